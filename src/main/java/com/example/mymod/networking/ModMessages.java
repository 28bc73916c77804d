/*
 * Sets up one Forge SimpleChannel that carries the custom messages between client and server, and
 * wraps its send calls. register() builds the channel and stores it in a static field. It then
 * binds each message class to a numeric id, a direction, a decoder, an encoder and a handler. The
 * send helpers route a message object through that stored channel to one player, to trackers, to a
 * whole dimension, to a radius around a point, or to the server. register() must run before any
 * helper is used, and the registration order must match on both sides because the ids come from a
 * counter.
 */
package com.example.mymod.networking;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Used only through static members. INSTANCE and packetId are shared by register() and the send
 * helpers.
 */
public class ModMessages {
    /**
     * Sent as the channel's protocol version. Both acceptance checks compare a peer's version to
     * this string with equals, so client and server must carry exactly the same value or the check
     * fails. A peer that lacks this channel also fails it. Change it whenever the message list or
     * any wire format changes.
     */
    private static final String PROTOCOL_VERSION = "5.24";
    /**
     * Holds the channel built by register() and is read by every send helper. It is null until
     * register() runs, so a helper called earlier throws NullPointerException.
     */
    private static SimpleChannel INSTANCE;
    /**
     * Next id to hand out. It starts at 0 and is never reset, so each id depends only on how many
     * registrations ran before it. After register() finishes it holds 70.
     */
    private static int packetId = 0;

    /**
     * Post-increment returns the current value and then bumps the counter, so the first call
     * yields 0 and the second yields 1. Each messageBuilder call below takes exactly one id, so
     * the ids follow source order.
     */
    private static int id() {
        return packetId++;
    }

    /**
     * Builds the channel and registers every message type. Forge identifies a message on the wire
     * by its id, so client and server must run these registrations in the same order. Inserting a
     * new message in the middle shifts every later id. Appending one at the end keeps the existing
     * ids. Runs once, before any send helper.
     */
    public static void register() {
        // The channel name uses namespace fantasyweapons and path messages, and both sides must
        // use the same name for their packets to meet. The three lambdas and method references all
        // defer to PROTOCOL_VERSION, so changing that constant updates what is sent and what is
        // accepted together.
        final SimpleChannel net = NetworkRegistry.ChannelBuilder
                .named(new ResourceLocation("fantasyweapons", "messages"))
                .networkProtocolVersion(() -> PROTOCOL_VERSION)
                .clientAcceptedVersions(PROTOCOL_VERSION::equals)
                .serverAcceptedVersions(PROTOCOL_VERSION::equals)
                .simpleChannel();

        // Publishes the channel to the static field used by the send helpers. The registrations
        // below work through the local net, which is the same object.
        INSTANCE = net;

        // Gets id 0. The same pattern repeats for each message. The decoder is the class's
        // constructor reading the incoming buffer, and the encoder is toBytes writing it, so both
        // must handle the same fields in the same order. consumerMainThread queues handle onto the
        // receiving side's main game thread, so handlers can touch game state directly.
        // PLAY_TO_CLIENT means the server sends this message and the client handles it.
        net.messageBuilder(PlayEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(PlayEffectPacket::new)
                .encoder(PlayEffectPacket::toBytes)
                .consumerMainThread(PlayEffectPacket::handle)
                .add();

        // Id 1. Server-to-client, like most of the registrations that follow.
        net.messageBuilder(GrandJudgmentVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GrandJudgmentVisualPacket::new)
                .encoder(GrandJudgmentVisualPacket::toBytes)
                .consumerMainThread(GrandJudgmentVisualPacket::handle)
                .add();

        net.messageBuilder(OpenLegacyChoiceGuiPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenLegacyChoiceGuiPacket::new)
                .encoder(OpenLegacyChoiceGuiPacket::toBytes)
                .consumerMainThread(OpenLegacyChoiceGuiPacket::handle)
                .add();

        // Id 3, the first client-to-server entry. PLAY_TO_SERVER means the client sends it and
        // handle runs on the server's main thread.
        net.messageBuilder(PlayerChoseLegacyPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(PlayerChoseLegacyPacket::new)
                .encoder(PlayerChoseLegacyPacket::toBytes)
                .consumerMainThread(PlayerChoseLegacyPacket::handle)
                .add();

        // Id 4. Every registration from here on follows the decoder, encoder and handler pattern
        // of id 0; only the YingJieAttackPacket entry differs in its encoder.
        net.messageBuilder(SyncDotToClientPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncDotToClientPacket::new)
                .encoder(SyncDotToClientPacket::toBytes)
                .consumerMainThread(SyncDotToClientPacket::handle)
                .add();

        net.messageBuilder(StareAtPlayerPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(StareAtPlayerPacket::new)
                .encoder(StareAtPlayerPacket::toBytes)
                .consumerMainThread(StareAtPlayerPacket::handle)
                .add();
        net.messageBuilder(VisualGlitchPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(VisualGlitchPacket::new)
                .encoder(VisualGlitchPacket::toBytes)
                .consumerMainThread(VisualGlitchPacket::handle)
                .add();

        net.messageBuilder(SyncErosionLevelToClientPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncErosionLevelToClientPacket::new)
                .encoder(SyncErosionLevelToClientPacket::toBytes)
                .consumerMainThread(SyncErosionLevelToClientPacket::handle)
                .add();

        net.messageBuilder(BingJieEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(BingJieEffectPacket::new)
                .encoder(BingJieEffectPacket::toBytes)
                .consumerMainThread(BingJieEffectPacket::handle)
                .add();

        // Id 9.
        net.messageBuilder(SyncAscendedStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncAscendedStatePacket::new)
                .encoder(SyncAscendedStatePacket::toBytes)
                .consumerMainThread(SyncAscendedStatePacket::handle)
                .add();
        net.messageBuilder(GefaFeedbackPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GefaFeedbackPacket::new)
                .encoder(GefaFeedbackPacket::toBytes)
                .consumerMainThread(GefaFeedbackPacket::handle)
                .add();

        net.messageBuilder(SyncMengZhaoStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncMengZhaoStatePacket::new)
                .encoder(SyncMengZhaoStatePacket::toBytes)
                .consumerMainThread(SyncMengZhaoStatePacket::handle)
                .add();

        // Id 12. Client-to-server, so it is sent through sendToServer and handled on the server.
        net.messageBuilder(YingJieSkillPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(YingJieSkillPacket::new)
                .encoder(YingJieSkillPacket::toBytes)
                .consumerMainThread(YingJieSkillPacket::handle)
                .add();

        net.messageBuilder(TriggerAfterimageEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TriggerAfterimageEffectPacket::new)
                .encoder(TriggerAfterimageEffectPacket::toBytes)
                .consumerMainThread(TriggerAfterimageEffectPacket::handle)
                .add();

        // Id 14, sent by the client. SyncGlideStatePacket at id 15 is registered the other way,
        // server to client.
        net.messageBuilder(UpdateGlideStatePacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(UpdateGlideStatePacket::new)
                .encoder(UpdateGlideStatePacket::toBytes)
                .consumerMainThread(UpdateGlideStatePacket::handle)
                .add();

        net.messageBuilder(SyncGlideStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncGlideStatePacket::new)
                .encoder(SyncGlideStatePacket::toBytes)
                .consumerMainThread(SyncGlideStatePacket::handle)
                .add();

        // Id 16, sent by the client. The next registration, SendLootResultPacket, takes id 17 and
        // is registered in the opposite direction.
        net.messageBuilder(RequestLootPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(RequestLootPacket::new)
                .encoder(RequestLootPacket::toBytes)
                .consumerMainThread(RequestLootPacket::handle)
                .add();
        net.messageBuilder(SendLootResultPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SendLootResultPacket::new)
                .encoder(SendLootResultPacket::toBytes)
                .consumerMainThread(SendLootResultPacket::handle)
                .add();

        net.messageBuilder(RequestLootPoolSyncPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(RequestLootPoolSyncPacket::new)
                .encoder(RequestLootPoolSyncPacket::toBytes)
                .consumerMainThread(RequestLootPoolSyncPacket::handle)
                .add();

        net.messageBuilder(SyncLootPoolsPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncLootPoolsPacket::new)
                .encoder(SyncLootPoolsPacket::toBytes)
                .consumerMainThread(SyncLootPoolsPacket::handle)
                .add();

        // Id 20, client-to-server. LootWarehouseFeedbackPacket follows with id 21,
        // server-to-client.
        net.messageBuilder(LootWarehouseActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(LootWarehouseActionPacket::new)
                .encoder(LootWarehouseActionPacket::toBytes)
                .consumerMainThread(LootWarehouseActionPacket::handle)
                .add();

        net.messageBuilder(LootWarehouseFeedbackPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LootWarehouseFeedbackPacket::new)
                .encoder(LootWarehouseFeedbackPacket::toBytes)
                .consumerMainThread(LootWarehouseFeedbackPacket::handle)
                .add();
        net.messageBuilder(WorldEffectPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(WorldEffectPacket::new)
                .encoder(WorldEffectPacket::toBytes)
                .consumerMainThread(WorldEffectPacket::handle)
                .add();

        net.messageBuilder(SyncApotheosisPathPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncApotheosisPathPacket::new)
                .encoder(SyncApotheosisPathPacket::toBytes)
                .consumerMainThread(SyncApotheosisPathPacket::handle)
                .add();

        // Id 24. The encoder is an empty lambda, so this message is sent with no payload bytes.
        // Its constructor used as the decoder therefore must read nothing from the buffer. Adding
        // a field here requires both a real encoder and a matching constructor.
        net.messageBuilder(YingJieAttackPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(YingJieAttackPacket::new)
                .encoder((pkt, buf) -> {})
                .consumerMainThread(YingJieAttackPacket::handle)
                .add();

        net.messageBuilder(YingJieComboVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YingJieComboVisualPacket::new)
                .encoder(YingJieComboVisualPacket::toBytes)
                .consumerMainThread(YingJieComboVisualPacket::handle)
                .add();

        // Id 26, client-to-server. The two CelestialRift entries after it, ids 27 and 28, are
        // server-to-client.
        net.messageBuilder(CelestialRiftAttackPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(CelestialRiftAttackPacket::new)
                .encoder(CelestialRiftAttackPacket::toBytes)
                .consumerMainThread(CelestialRiftAttackPacket::handle)
                .add();

        net.messageBuilder(CelestialRiftAnimationPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialRiftAnimationPacket::new)
                .encoder(CelestialRiftAnimationPacket::toBytes)
                .consumerMainThread(CelestialRiftAnimationPacket::handle)
                .add();

        net.messageBuilder(CelestialRiftVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(CelestialRiftVisualPacket::new)
                .encoder(CelestialRiftVisualPacket::toBytes)
                .consumerMainThread(CelestialRiftVisualPacket::handle)
                .add();

        // Id 29.
        net.messageBuilder(SyncStepHeightPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncStepHeightPacket::new)
                .encoder(SyncStepHeightPacket::toBytes)
                .consumerMainThread(SyncStepHeightPacket::handle)
                .add();

        net.messageBuilder(StarlightDodgePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(StarlightDodgePacket::new)
                .encoder(StarlightDodgePacket::toBytes)
                .consumerMainThread(StarlightDodgePacket::handle)
                .add();

        net.messageBuilder(SyncStasisDataPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncStasisDataPacket::new)
                .encoder(SyncStasisDataPacket::toBytes)
                .consumerMainThread(SyncStasisDataPacket::handle)
                .add();

        // Id 32. This and SuperlightFireVolleyPacket at id 33 are both client-to-server.
        net.messageBuilder(SuperlightLockPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(SuperlightLockPacket::new)
                .encoder(SuperlightLockPacket::toBytes)
                .consumerMainThread(SuperlightLockPacket::handle)
                .add();

        net.messageBuilder(SuperlightFireVolleyPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(SuperlightFireVolleyPacket::new)
                .encoder(SuperlightFireVolleyPacket::toBytes)
                .consumerMainThread(SuperlightFireVolleyPacket::handle)
                .add();

        net.messageBuilder(SyncRadiancePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncRadiancePacket::new)
                .encoder(SyncRadiancePacket::toBytes)
                .consumerMainThread(SyncRadiancePacket::handle)
                .add();

        // Id 35. This one is registered PLAY_TO_SERVER, so the client sends it and the server
        // handles it, even though its name begins with Sync.
        net.messageBuilder(SyncHymnStatePacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(SyncHymnStatePacket::new)
                .encoder(SyncHymnStatePacket::toBytes)
                .consumerMainThread(SyncHymnStatePacket::handle)
                .add();
        net.messageBuilder(PerformDashPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(PerformDashPacket::new)
                .encoder(PerformDashPacket::toBytes)
                .consumerMainThread(PerformDashPacket::handle)
                .add();

        // Id 37. The decoder and encoder calls share one line but are registered the same way as
        // in the other entries.
        net.messageBuilder(SyncDecoyPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncDecoyPacket::new).encoder(SyncDecoyPacket::toBytes)
                .consumerMainThread(SyncDecoyPacket::handle)
                .add();
        net.messageBuilder(SyncPlayerDataPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncPlayerDataPacket::new).encoder(SyncPlayerDataPacket::toBytes)
                .consumerMainThread(SyncPlayerDataPacket::handle)
                .add();
        net.messageBuilder(OpenCodexPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenCodexPacket::new).encoder(OpenCodexPacket::toBytes)
                .consumerMainThread(OpenCodexPacket::handle)
                .add();
        net.messageBuilder(RevealCodexEntryPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(RevealCodexEntryPacket::new).encoder(RevealCodexEntryPacket::toBytes)
                .consumerMainThread(RevealCodexEntryPacket::handle)
                .add();
        // Id 41, client-to-server.
        net.messageBuilder(ConceptDeconstructionActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(ConceptDeconstructionActionPacket::new)
                .encoder(ConceptDeconstructionActionPacket::toBytes)
                .consumerMainThread(ConceptDeconstructionActionPacket::handle)
                .add();
        net.messageBuilder(VoidWalkerReturnPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(VoidWalkerReturnPacket::new)
                .encoder(VoidWalkerReturnPacket::toBytes)
                .consumerMainThread(VoidWalkerReturnPacket::handle)
                .add();

        net.messageBuilder(OpenArmyStandardScreenPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(OpenArmyStandardScreenPacket::new)
                .encoder(OpenArmyStandardScreenPacket::toBytes)
                .consumerMainThread(OpenArmyStandardScreenPacket::handle)
                .add();

        net.messageBuilder(ArmyStandardActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(ArmyStandardActionPacket::new)
                .encoder(ArmyStandardActionPacket::toBytes)
                .consumerMainThread(ArmyStandardActionPacket::handle)
                .add();
        // Id 45.
        net.messageBuilder(TriggerMamasBagPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TriggerMamasBagPacket::new)
                .encoder(TriggerMamasBagPacket::toBytes)
                .consumerMainThread(TriggerMamasBagPacket::handle)
                .add();
        net.messageBuilder(TriggerMagicalCirclePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TriggerMagicalCirclePacket::new)
                .encoder(TriggerMagicalCirclePacket::toBytes)
                .consumerMainThread(TriggerMagicalCirclePacket::handle)
                .add();

        // Id 47.
        net.messageBuilder(SyncGodformFlightPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncGodformFlightPacket::new)
                .encoder(SyncGodformFlightPacket::toBytes)
                .consumerMainThread(SyncGodformFlightPacket::handle)
                .add();
        net.messageBuilder(SyncLegionIdentityPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncLegionIdentityPacket::new)
                .encoder(SyncLegionIdentityPacket::toBytes)
                .consumerMainThread(SyncLegionIdentityPacket::handle)
                .add();

        net.messageBuilder(LegionSocialVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LegionSocialVisualPacket::new)
                .encoder(LegionSocialVisualPacket::toBytes)
                .consumerMainThread(LegionSocialVisualPacket::handle)
                .add();

        net.messageBuilder(MeteorFallSoundPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(MeteorFallSoundPacket::new)
                .encoder(MeteorFallSoundPacket::toBytes)
                .consumerMainThread(MeteorFallSoundPacket::handle)
                .add();

        net.messageBuilder(BlazingSunLeapPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(BlazingSunLeapPacket::new)
                .encoder(BlazingSunLeapPacket::toBytes)
                .consumerMainThread(BlazingSunLeapPacket::handle)
                .add();

        net.messageBuilder(LeylineFootfallPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(LeylineFootfallPacket::new)
                .encoder(LeylineFootfallPacket::toBytes)
                .consumerMainThread(LeylineFootfallPacket::handle)
                .add();

        net.messageBuilder(GoldenRushVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GoldenRushVisualPacket::new)
                .encoder(GoldenRushVisualPacket::toBytes)
                .consumerMainThread(GoldenRushVisualPacket::handle)
                .add();

        // Id 54, client-to-server. SyncYingJieAscensionPacket and YingJieAscensionVisualPacket
        // take ids 55 and 56 in the other direction.
        net.messageBuilder(YingJieAscensionActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(YingJieAscensionActionPacket::new)
                .encoder(YingJieAscensionActionPacket::toBytes)
                .consumerMainThread(YingJieAscensionActionPacket::handle)
                .add();

        net.messageBuilder(SyncYingJieAscensionPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SyncYingJieAscensionPacket::new)
                .encoder(SyncYingJieAscensionPacket::toBytes)
                .consumerMainThread(SyncYingJieAscensionPacket::handle)
                .add();

        net.messageBuilder(YingJieAscensionVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(YingJieAscensionVisualPacket::new)
                .encoder(YingJieAscensionVisualPacket::toBytes)
                .consumerMainThread(YingJieAscensionVisualPacket::handle)
                .add();

        net.messageBuilder(EmberThroneLobbySnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberThroneLobbySnapshotPacket::new)
                .encoder(EmberThroneLobbySnapshotPacket::toBytes)
                .consumerMainThread(EmberThroneLobbySnapshotPacket::handle)
                .add();

        // Id 58, client-to-server.
        net.messageBuilder(EmberThroneLobbyActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(EmberThroneLobbyActionPacket::new)
                .encoder(EmberThroneLobbyActionPacket::toBytes)
                .consumerMainThread(EmberThroneLobbyActionPacket::handle)
                .add();

        net.messageBuilder(EmberEpilogueDialoguePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberEpilogueDialoguePacket::new)
                .encoder(EmberEpilogueDialoguePacket::toBytes)
                .consumerMainThread(EmberEpilogueDialoguePacket::handle)
                .add();

        net.messageBuilder(EmberEpilogueDialogueChoicePacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(EmberEpilogueDialogueChoicePacket::new)
                .encoder(EmberEpilogueDialogueChoicePacket::toBytes)
                .consumerMainThread(EmberEpilogueDialogueChoicePacket::handle)
                .add();

        // Id 61, server-to-client. TitleActionPacket at id 62 goes the other way.
        net.messageBuilder(TitleCatalogPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(TitleCatalogPacket::new)
                .encoder(TitleCatalogPacket::toBytes)
                .consumerMainThread(TitleCatalogPacket::handle)
                .add();

        net.messageBuilder(TitleActionPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(TitleActionPacket::new)
                .encoder(TitleActionPacket::toBytes)
                .consumerMainThread(TitleActionPacket::handle)
                .add();

        net.messageBuilder(EmberRewardShopSnapshotPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(EmberRewardShopSnapshotPacket::new)
                .encoder(EmberRewardShopSnapshotPacket::toBytes)
                .consumerMainThread(EmberRewardShopSnapshotPacket::handle)
                .add();

        // Id 64, client-to-server.
        net.messageBuilder(EmberRewardPurchasePacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(EmberRewardPurchasePacket::new)
                .encoder(EmberRewardPurchasePacket::toBytes)
                .consumerMainThread(EmberRewardPurchasePacket::handle)
                .add();

        net.messageBuilder(ExpeditionDialoguePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ExpeditionDialoguePacket::new)
                .encoder(ExpeditionDialoguePacket::toBytes)
                .consumerMainThread(ExpeditionDialoguePacket::handle)
                .add();

        net.messageBuilder(IronCavalryStatePacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(IronCavalryStatePacket::new)
                .encoder(IronCavalryStatePacket::toBytes)
                .consumerMainThread(IronCavalryStatePacket::handle)
                .add();

        net.messageBuilder(IronCavalryVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(IronCavalryVisualPacket::new)
                .encoder(IronCavalryVisualPacket::toBytes)
                .consumerMainThread(IronCavalryVisualPacket::handle)
                .add();

        // Id 68, the last numbered entry. The VictoryVisualPacket registration after it takes 69,
        // leaving packetId at 70. New messages appended after that keep every earlier id
        // unchanged.
        net.messageBuilder(VictoryAttackPacket.class, id(), NetworkDirection.PLAY_TO_SERVER)
                .decoder(VictoryAttackPacket::new)
                .encoder(VictoryAttackPacket::toBytes)
                .consumerMainThread(VictoryAttackPacket::handle)
                .add();

        // 注册胜利攻击视觉包
        net.messageBuilder(VictoryVisualPacket.class, id(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(VictoryVisualPacket::new)
                .encoder(VictoryVisualPacket::toBytes)
                .consumerMainThread(VictoryVisualPacket::handle)
                .add();
    }

    /**
     * Targets only the given player's connection; the supplier just returns the captured player.
     * Needs a ServerPlayer, so it is called on the server side.
     */
    public static <MSG> void sendToPlayer(MSG message, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Goes to every player whose client tracks this player's entity, plus the player themself.
     * That way effects on the player reach both the player and nearby onlookers. A player with
     * nobody nearby still receives it.
     */
    public static <MSG> void sendToTrackingAndSelf(MSG message, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), message);
    }

    /**
     * Goes to every player currently in the given dimension, wherever they stand in it.
     */
    public static <MSG> void sendToDimension(MSG message, ResourceKey<Level> dimension) {
        INSTANCE.send(PacketDistributor.DIMENSION.with(() -> dimension), message);
    }

    /**
     * Sends to players in the given dimension within the radius of point (x, y, z). For example,
     * with (0, 64, 0) and radius 16, a player at (10, 64, 10) is about 14.1 blocks away and
     * receives it, while one at (20, 64, 0) is 20 away and does not.
     */
    public static <MSG> void sendToAllAround(MSG message, ResourceKey<Level> dimension, double x, double y, double z, double radius) {
        // Null when no server is running, such as on a client not hosting a world. The null test
        // must come first because the other two conditions call methods on server.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Only send from the server thread and when the target dimension is loaded
        if (server == null || !server.m_18695_() || server.m_129880_(dimension) == null) {
            // Any failed condition drops the message with no exception, log or retry, so callers
            // get no signal that nothing was sent.
            return;
        }
        // The five-argument TargetPoint names no excluded player, so a source player inside the
        // radius receives the message too.
        INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(x, y, z, radius, dimension)), message);
    }

    /**
     * Sends over the client's connection to the server, where the matching PLAY_TO_SERVER handler
     * registered above runs. Used from the client side with messages registered as PLAY_TO_SERVER.
     */
    public static <MSG> void sendToServer(MSG message) {
        INSTANCE.sendToServer(message);
    }
}
