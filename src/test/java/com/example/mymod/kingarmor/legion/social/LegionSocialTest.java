/*
 * Checks that a player's melee hit on his own commander deals no damage and sets off a social
 * reaction sent to the client in a LegionSocialVisualPacket. The test uses the shared default
 * player, so it moves him to a fresh floor, notes which leaders he already owns in order to find
 * the new commander, and restores his position at the end. The first hit must give FORMAL_BOW and
 * the first-hit message key, and a second hit gives DOUBLE_CROUCH.
 */
package com.example.mymod.kingarmor.legion.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.example.mymod.Game;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingWorld;
import com.example.mymod.kingarmor.legion.social.client.ClientLegionSocialState;
import com.example.mymod.networking.LegionSocialVisualPacket;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** J67: legion social: hitting one's own commander deals no damage; he bows and speaks through LegionSocialVisualPacket. */
class LegionSocialTest {
    @Test
    void hittingOwnCommanderMakesHimBowAndSpeakOnTheClient() {
        ServerPlayer owner = Game.player();
        Vec3 home = owner.m_20182_();
        KingWorld.floor(9000, 0);
        owner.m_6034_(9000.5, 64, 0.5);
        CommandSourceStack source = CommandSourceStack.forPlayer(owner, 2);
        // Leaders from earlier tests may still belong to this player, so the new commander is the
        // one missing from this snapshot.
        var before = KingGuardTracker.ownedLeaders(owner.m_20148_());
        Game.LOADER.commands.m_230957_(source, "fantasyweapons legion summon jinjun commander");
        Skeleton commander = KingGuardTracker.ownedLeaders(owner.m_20148_()).stream().filter(l -> !before.contains(l)).findFirst().orElseThrow();
        Game.tick(101); // a calm moment: the owner's last fight (earlier tests) is past the combat grace
        SimpleChannel channel = Game.channel();
        // Deliveries are cleared only after the calm wait, so the search below finds the packet
        // caused by this hit.
        channel.clearDeliveries();
        float health = commander.m_21223_();

        owner.m_5706_(commander);
        assertEquals(health, commander.m_21223_());
        Game.tick(12);
        // After twelve ticks a LegionSocialVisualPacket must have been delivered with no failure.
        var delivery = channel.deliveries().stream().filter(d -> d.type() == LegionSocialVisualPacket.class).findFirst().orElseThrow();
        assertNull(delivery.failure());
        // The client copy, looked up by the commander's entity id, must now hold the bow and a
        // translatable text whose key marks a first hit.
        assertEquals(LegionSocialAnimation.FORMAL_BOW, ClientLegionSocialState.animation(commander.m_19879_(), 0).animation());
        assertEquals("message.fantasyweapons.legion.social.hit.first",
                ((TranslatableContents) ClientLegionSocialState.text(commander.m_19879_()).text().m_214077_()).m_237508_());

        // A second hit soon after the first gives a different reaction, DOUBLE_CROUCH, within 8
        // ticks.
        owner.m_5706_(commander);
        Game.tick(8);
        assertEquals(LegionSocialAnimation.DOUBLE_CROUCH, ClientLegionSocialState.animation(commander.m_19879_(), 0).animation());
        Game.LOADER.commands.m_230957_(source, "fantasyweapons legion clear");
        owner.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
    }
}
