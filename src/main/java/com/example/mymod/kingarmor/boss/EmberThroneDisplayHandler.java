/*
 * Turns a placed legion banner or broken crown item into a group of entities standing on top of
 * the clicked block. The group is one Interaction root, which stores a one-item copy of the placed
 * stack, plus block, item and text display parts built around it. The root and its parts share a
 * random group UUID in their persistent data, and every part offset is rotated by the yaw chosen
 * at placement. When a player uses or attacks a root, the stored item is handed over and the
 * entities carrying that group UUID near the root are discarded. ACTIVE_ROOTS tracks roots per
 * dimension so the level tick can emit particles around them; it is filled on placement or load
 * and emptied on claim, unload, failed lookup or server stop.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;
import com.example.mymod.kingarmor.legion.LegionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 旧制军旗和破损王冠使用 Display 实体构成陈列模型，只有 Interaction 主体承载物品和寻回逻辑。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class EmberThroneDisplayHandler {
    /**
     * Persistent-data string that marks an entity as part of a display. The root gets "banner" or
     * "crown" and each display piece gets "part"; emitAtmosphere reads it to choose between crown
     * and banner effects.
     */
    private static final String DISPLAY_KEY = "fantasyweapons:ember_display";

    /**
     * Saved one-item reward stack, stored on the root only. onJoin, the level tick and
     * retrieveDisplay all use its presence to recognise a live root.
     */
    private static final String ITEM_KEY = "fantasyweapons:ember_display_item";

    /**
     * Legion kind id, written only on banner roots and read back through parseKind.
     */
    private static final String KIND_KEY = "fantasyweapons:ember_display_kind";

    /**
     * UUID shared by a root and all its parts; retrieveDisplay matches on it to find the entities
     * to discard.
     */
    private static final String GROUP_KEY = "fantasyweapons:ember_display_group";

    /**
     * Set on the root as soon as a claim starts, so a second event for the same root returns false
     * instead of giving the item twice. It is cleared again only when the stored stack turns out
     * empty.
     */
    private static final String CLAIMING_KEY = "fantasyweapons:ember_display_claiming";

    /**
     * Maps a root entity UUID to the dimension it was placed or loaded in. The map is static and
     * shared by every level, so the tick compares the dimension to skip roots that belong to other
     * levels.
     */
    private static final Map<UUID, ResourceKey<Level>> ACTIVE_ROOTS = new HashMap<>();

    private EmberThroneDisplayHandler() {
    }

    /**
     * Returns true only once the root entity has been added to the level. Any false return leaves
     * the held stack untouched, because consume runs last.
     */
    static boolean placeLegionBanner(ServerLevel level, UseOnContext ctx,
            OldKingdomLegionKind kind) {
        // Only a click on the top face counts, and the display is built in the block space above
        // the clicked block.
        if (ctx.m_43719_() != Direction.UP) {
            return false;
        }
        BlockPos floor = ctx.m_8083_().m_7494_();
        // Turns the display half a turn from the placer's yaw, so a placer at yaw 90 gives yaw
        // 270; with no player the yaw is 0.
        float yaw = ctx.m_43723_() == null ? 0.0F : ctx.m_43723_().m_146908_() + 180.0F;
        UUID group = UUID.randomUUID();
        // The 2.7 by 3.4 root box covers the tall pole and banner. A null root means the entity
        // type produced no entity.
        Interaction root = createRoot(level, floor, yaw, ctx.m_43722_(), "banner", group, 2.7F, 3.4F);
        if (root == null) {
            return false;
        }
        // Written before the root is added, so the kind is already in its data when onJoin and the
        // tick read it.
        root.getPersistentData().m_128359_(KIND_KEY, kind.m_7912_());
        // Parts are spawned only after the root is in the world, so a refused root leaves no parts
        // behind.
        if (!level.m_7967_(root)) {
            return false;
        }
        spawnBannerDisplay(level, floor, yaw, group, kind);
        ACTIVE_ROOTS.put(root.m_20148_(), level.m_46472_());
        consume(ctx);
        level.m_5594_(null, floor, SoundEvents.f_12200_, SoundSource.BLOCKS, 0.9F, 0.82F);
        return true;
    }

    /**
     * Follows the banner flow with a lower, wider root box (2.8 by 2.2) and no kind tag; the
     * placed crown itself is shown and its tag supplies the inscription.
     */
    static boolean placeBrokenCrown(ServerLevel level, UseOnContext ctx) {
        if (ctx.m_43719_() != Direction.UP) {
            return false;
        }
        BlockPos floor = ctx.m_8083_().m_7494_();
        float yaw = ctx.m_43723_() == null ? 0.0F : ctx.m_43723_().m_146908_() + 180.0F;
        UUID group = UUID.randomUUID();
        Interaction root = createRoot(level, floor, yaw, ctx.m_43722_(), "crown", group, 2.8F, 2.2F);
        if (root == null || !level.m_7967_(root)) {
            return false;
        }
        spawnCrownDisplay(level, floor, yaw, group, ctx.m_43722_());
        ACTIVE_ROOTS.put(root.m_20148_(), level.m_46472_());
        consume(ctx);
        level.m_5594_(null, floor, SoundEvents.f_12200_, SoundSource.BLOCKS, 0.88F, 1.02F);
        return true;
    }

    /**
     * Builds the root but does not add it to the level. Width, height and response are written
     * into the entity's own saved tag and loaded back, and that is how this code sets the
     * Interaction's size and response flag. Returns null when no entity could be created.
     */
    private static Interaction createRoot(ServerLevel level, BlockPos floor, float yaw,
            ItemStack stack, String displayType, UUID group, float width, float height) {
        Interaction root = EntityType.f_271243_.m_20615_(level);
        if (root == null) {
            return null;
        }
        CompoundTag rootTag = root.m_20240_(new CompoundTag());
        rootTag.m_128350_("width", width);
        rootTag.m_128350_("height", height);
        rootTag.m_128379_("response", true);
        root.m_20258_(rootTag);
        // Centres the root on the floor block horizontally, at the block's bottom y, with the
        // chosen yaw.
        root.m_7678_(floor.m_123341_() + 0.5, floor.m_123342_(), floor.m_123343_() + 0.5, yaw, 0.0F);
        CompoundTag data = root.getPersistentData();
        data.m_128359_(DISPLAY_KEY, displayType);
        data.m_128362_(GROUP_KEY, group);
        // The copy is trimmed to a count of one, so a display placed from a stack of 16 gives back
        // 1 item, not 16.
        ItemStack reward = stack.m_41777_();
        reward.m_41764_(1);
        data.m_128365_(ITEM_KEY, reward.m_41739_(new CompoundTag()));
        return root;
    }

    /**
     * Builds the banner display: a scaled base block, a smaller trim block and a thin pole at
     * rising heights, then the legion banner near the top with the kind's weapon and a second item
     * angled at -38 and +38 degrees on either side. Every part glows with the kind's color.
     */
    private static void spawnBannerDisplay(ServerLevel level, BlockPos floor, float yaw,
            UUID group, OldKingdomLegionKind kind) {
        // These kind switches have no default branch, so a new OldKingdomLegionKind constant must
        // be added to each of them and to playerLegionType.
        Block base = switch (kind) {
            case JINJUN -> Blocks.f_50706_;
            case YUESHEN -> Blocks.f_152490_;
            case HUGUAN -> Blocks.f_50723_;
        };
        Block trim = switch (kind) {
            case JINJUN -> Blocks.f_50735_;
            case YUESHEN -> Blocks.f_50472_;
            case HUGUAN -> Blocks.f_50692_;
        };
        int glow = kind.color();
        spawnBlock(level, floor, yaw, group, base, new Vec3(0, 0.02, 0),
                new Vector3f(1.65F, 0.28F, 1.35F), glow);
        spawnBlock(level, floor, yaw, group, trim, new Vec3(0, 0.30, 0),
                new Vector3f(1.12F, 0.16F, 0.92F), glow);
        // The pole is 0.055 wide and 2.48 tall and starts at y 0.38, so its top reaches about 2.86
        // above the floor; YUESHEN uses a different pole block.
        spawnBlock(level, floor, yaw, group, kind == OldKingdomLegionKind.YUESHEN
                ? Blocks.f_50075_ : Blocks.f_50074_, new Vec3(0, 0.38, 0),
                new Vector3f(0.055F, 2.48F, 0.055F), glow);
        // This is the only part pushed 0.045 forward along the facing, through the extra spawnItem
        // argument.
        spawnItem(level, floor, yaw, group, LegionBannerFactory.create(playerLegionType(kind)),
                new Vec3(0, 2.06, 0), new Vector3f(1.52F, 1.52F, 1.52F),
                new Quaternionf(), glow, 0.045);
        Item weapon = switch (kind) {
            case JINJUN -> MyMod.BLAZING_SUN.get();
            case YUESHEN -> MyMod.MOON_RITE.get();
            case HUGUAN -> MyMod.SPIRIT_FOX.get();
        };
        spawnItem(level, floor, yaw, group, new ItemStack(weapon), new Vec3(-0.48, 0.80, 0.13),
                new Vector3f(0.86F, 0.86F, 0.86F),
                new Quaternionf().rotateZ((float) Math.toRadians(-38.0)), glow);
        spawnItem(level, floor, yaw, group, new ItemStack(Items.f_42383_), new Vec3(0.48, 0.80, 0.13),
                new Vector3f(0.82F, 0.82F, 0.82F),
                new Quaternionf().rotateZ((float) Math.toRadians(38.0)), glow);
    }

    /**
     * Builds the crown display: three shrinking blocks form a plinth, a one-item crown copy sits
     * at height 1.15 tilted back 8 degrees, two smaller items lean on either side, and a text
     * label stands 0.80 in front in local space.
     */
    private static void spawnCrownDisplay(ServerLevel level, BlockPos floor, float yaw,
            UUID group, ItemStack stack) {
        spawnBlock(level, floor, yaw, group, Blocks.f_50735_, new Vec3(0, 0.02, 0),
                new Vector3f(1.85F, 0.30F, 1.55F), 0xA13E24);
        spawnBlock(level, floor, yaw, group, Blocks.f_50080_, new Vec3(0, 0.32, 0),
                new Vector3f(1.18F, 0.28F, 0.92F), 0xA13E24);
        spawnBlock(level, floor, yaw, group, Blocks.f_50706_, new Vec3(0, 0.60, 0),
                new Vector3f(0.72F, 0.15F, 0.58F), 0xD16D2B);
        ItemStack crown = stack.m_41777_();
        crown.m_41764_(1);
        spawnItem(level, floor, yaw, group, crown, new Vec3(0, 1.15, 0),
                new Vector3f(1.18F, 1.18F, 1.18F),
                new Quaternionf().rotateX((float) Math.toRadians(-8.0)), 0xE2642D);
        spawnItem(level, floor, yaw, group, new ItemStack(Items.f_42587_), new Vec3(-0.62, 0.52, 0.16),
                new Vector3f(0.46F, 0.46F, 0.46F),
                new Quaternionf().rotateZ((float) Math.toRadians(-48.0)), 0xE09A3F);
        spawnItem(level, floor, yaw, group, new ItemStack(Items.f_42587_), new Vec3(0.58, 0.47, 0.10),
                new Vector3f(0.40F, 0.40F, 0.40F),
                new Quaternionf().rotateZ((float) Math.toRadians(35.0)), 0xE09A3F);
        // The inscription reads the original stack's tag, which is still intact here because
        // consume runs only after this method returns.
        spawnText(level, floor, yaw, group, crownInscription(stack), new Vec3(0, 0.42, 0.80));
    }

    /**
     * The state tag holds only the block's registry name, so the block shows in its default state;
     * requireNonNull throws if the block has no registry key.
     */
    private static void spawnBlock(ServerLevel level, BlockPos floor, float yaw, UUID group,
            Block block, Vec3 offset, Vector3f scale, int glow) {
        Display.BlockDisplay display = EntityType.f_268573_.m_20615_(level);
        if (display == null) {
            return;
        }
        CompoundTag tag = display.m_20240_(new CompoundTag());
        CompoundTag state = new CompoundTag();
        state.m_128359_("Name", Objects.requireNonNull(ForgeRegistries.BLOCKS.getKey(block)).toString());
        tag.m_128365_("block_state", state);
        // A translation of minus half the scale on x and z centres the scaled block on the part
        // position, while its bottom stays at the offset height. For example, scale 1.65 gives
        // -0.825, so the block spans -0.825 to 0.825.
        configureDisplayTag(tag, new Vector3f(-scale.x / 2.0F, 0.0F, -scale.z / 2.0F),
                scale, new Quaternionf(), glow);
        display.m_20258_(tag);
        placePart(display, floor, yaw, group, offset);
        level.m_7967_(display);
    }

    /**
     * Same as the overload below, with no forward shift.
     */
    private static void spawnItem(ServerLevel level, BlockPos floor, float yaw, UUID group,
            ItemStack stack, Vec3 offset, Vector3f scale, Quaternionf rotation, int glow) {
        spawnItem(level, floor, yaw, group, stack, offset, scale, rotation, glow, 0.0);
    }

    /**
     * Shows the stack with the FIXED display context and zero translation, so the item is centred
     * on the part position.
     */
    private static void spawnItem(ServerLevel level, BlockPos floor, float yaw, UUID group,
            ItemStack stack, Vec3 offset, Vector3f scale, Quaternionf rotation, int glow,
            double forward) {
        Display.ItemDisplay display = EntityType.f_268643_.m_20615_(level);
        if (display == null) {
            return;
        }
        display.m_141942_(0).m_142104_(stack.m_41777_());
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128359_("item_display", ItemDisplayContext.FIXED.m_7912_());
        configureDisplayTag(tag, new Vector3f(), scale, rotation, glow);
        display.m_20258_(tag);
        placePart(display, floor, yaw, group, offset);
        // Moves the part along the yaw direction: x drops by sin(yaw)·forward and z grows by
        // cos(yaw)·forward. At yaw 0 the banner's 0.045 shift adds 0.045 to z only; at yaw 90 it
        // subtracts 0.045 from x.
        if (forward != 0.0) {
            double radians = Math.toRadians(yaw);
            display.m_6034_(display.m_20185_() - Math.sin(radians) * forward,
                    display.m_20186_(), display.m_20189_() + Math.cos(radians) * forward);
        }
        level.m_7967_(display);
    }

    /**
     * The label uses center billboarding, so it turns toward the viewer instead of keeping the
     * display yaw.
     */
    private static void spawnText(ServerLevel level, BlockPos floor, float yaw, UUID group,
            Component text, Vec3 offset) {
        Display.TextDisplay display = EntityType.f_268607_.m_20615_(level);
        if (display == null) {
            return;
        }
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128359_("text", Component.Serializer.m_130703_(text));
        tag.m_128359_("billboard", "center");
        tag.m_128405_("line_width", 220);
        tag.m_128405_("background", 0x9A120F10);
        tag.m_128344_("text_opacity", (byte) 235);
        tag.m_128379_("shadow", true);
        configureDisplayTag(tag, new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F),
                new Quaternionf(), 0xD89048);
        // configureDisplayTag has just written a view range of 1.60; this later put replaces it,
        // so the label renders only from much closer than the other parts.
        tag.m_128350_("view_range", 0.14F);
        display.m_20258_(tag);
        placePart(display, floor, yaw, group, offset);
        level.m_7967_(display);
    }

    /**
     * Applies the look every part shares: the given translation, scale and left rotation, an
     * identity right rotation, view range, shadow, glow color override, and full block and sky
     * brightness, so parts stay lit whatever the surrounding light.
     */
    private static void configureDisplayTag(CompoundTag tag, Vector3f translation, Vector3f scale,
            Quaternionf rotation, int glow) {
        CompoundTag transform = new CompoundTag();
        transform.m_128365_("translation", vector(translation));
        transform.m_128365_("scale", vector(scale));
        transform.m_128365_("left_rotation", quaternion(rotation));
        transform.m_128365_("right_rotation", quaternion(new Quaternionf()));
        tag.m_128365_("transformation", transform);
        tag.m_128350_("view_range", 1.60F);
        tag.m_128350_("shadow_radius", 0.45F);
        tag.m_128350_("shadow_strength", 0.55F);
        tag.m_128405_("glow_color_override", glow);
        CompoundTag brightness = new CompoundTag();
        brightness.m_128405_("block", 15);
        brightness.m_128405_("sky", 15);
        tag.m_128365_("brightness", brightness);
    }

    /**
     * Writes x, y, z as a three-float list, the form used inside the transformation tag.
     */
    private static ListTag vector(Vector3f vector) {
        ListTag list = new ListTag();
        list.add(FloatTag.m_128566_(vector.x));
        list.add(FloatTag.m_128566_(vector.y));
        list.add(FloatTag.m_128566_(vector.z));
        return list;
    }

    /**
     * Writes the components in x, y, z, w order.
     */
    private static ListTag quaternion(Quaternionf quaternion) {
        ListTag list = new ListTag();
        list.add(FloatTag.m_128566_(quaternion.x));
        list.add(FloatTag.m_128566_(quaternion.y));
        list.add(FloatTag.m_128566_(quaternion.z));
        list.add(FloatTag.m_128566_(quaternion.w));
        return list;
    }

    /**
     * Sets the part's position to the floor centre plus the offset rotated about the vertical axis
     * by -yaw, with y left unrotated. At yaw 90, cos is 0 and sin is -1, so x' = z and z' = -x:
     * the banner's side item at (-0.48, 0.80, 0.13) lands at x +0.13, z +0.48 from the centre. At
     * yaw 0 the offsets are used as given.
     */
    private static void placePart(Entity entity, BlockPos floor,
            float yaw, UUID group, Vec3 offset) {
        double radians = Math.toRadians(-yaw);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = offset.f_82479_ * cos - offset.f_82481_ * sin;
        double z = offset.f_82479_ * sin + offset.f_82481_ * cos;
        entity.m_7678_(floor.m_123341_() + 0.5 + x, floor.m_123342_() + offset.f_82480_,
                floor.m_123343_() + 0.5 + z, yaw, 0.0F);
        // Parts get no ITEM_KEY, so onJoin never tracks them; they are found only through the
        // group UUID.
        entity.getPersistentData().m_128359_(DISPLAY_KEY, "part");
        entity.getPersistentData().m_128362_(GROUP_KEY, group);
    }

    /**
     * Without a tag the label uses the unknown text key. Otherwise EmberClearDate, EmberPartySize
     * and EmberPartyNames fill the inscription, and absent keys read as the tag's default string
     * or 0.
     */
    private static Component crownInscription(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return Component.m_237115_("display.fantasyweapons.broken_crown.unknown");
        }
        return Component.m_237110_("display.fantasyweapons.broken_crown.inscription",
                tag.m_128461_("EmberClearDate"), tag.m_128451_("EmberPartySize"),
                tag.m_128461_("EmberPartyNames"));
    }

    /**
     * Takes one item unless the placer has the instant-build ability; with no player, one item is
     * always taken.
     */
    private static void consume(UseOnContext ctx) {
        if (ctx.m_43723_() == null || !ctx.m_43723_().m_150110_().f_35937_) {
            ctx.m_43722_().m_41774_(1);
        }
    }

    /**
     * HIGHEST priority makes the claim run before lower-priority listeners, and cancelling with
     * SUCCESS stops the usual interaction once the item is given. This handler and
     * onInteractSpecific can both fire for one right click, and the CLAIMING_KEY flag turns the
     * second call into a no-op.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget() instanceof Interaction root
                && event.getEntity() instanceof ServerPlayer player
                && retrieveDisplay(player, root)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getTarget() instanceof Interaction root
                && event.getEntity() instanceof ServerPlayer player
                && retrieveDisplay(player, root)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * A hit on the root also claims the display, and the attack itself is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        if (event.getTarget() instanceof Interaction root
                && event.getEntity() instanceof ServerPlayer player
                && retrieveDisplay(player, root)) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns false, changing nothing, unless the root has a reward, has a group and is not
     * already being claimed. Otherwise it gives the reward, plays a sound, untracks the root and
     * discards the group.
     */
    private static boolean retrieveDisplay(ServerPlayer player, Interaction root) {
        CompoundTag rootData = root.getPersistentData();
        if (!rootData.m_128441_(ITEM_KEY) || !rootData.m_128403_(GROUP_KEY)
                || rootData.m_128471_(CLAIMING_KEY)) {
            return false;
        }
        // The flag is set before the reward is read or given, so any re-entry for this root stops
        // at the check above.
        rootData.m_128379_(CLAIMING_KEY, true);
        ItemStack reward = ItemStack.m_41712_(rootData.m_128469_(ITEM_KEY));
        // An empty or unreadable stored stack clears the flag and leaves the display standing.
        if (reward.m_41619_()) {
            rootData.m_128473_(CLAIMING_KEY);
            return false;
        }
        UUID group = rootData.m_128342_(GROUP_KEY);
        // Collects the members before anything is discarded, searching the root's box grown by 5
        // horizontally and 4 vertically. The root carries the group UUID too, so it is among the
        // members, and parts of a display with another group are not matched.
        List<Entity> members = new ArrayList<>(player.m_284548_().m_6249_(
                (Entity) null, root.m_20191_().m_82377_(5.0, 4.0, 5.0),
                entity -> group.equals(groupId(entity))));
        EmberThroneRewardService.giveSafely(player, reward);
        player.m_9236_().m_5594_(null, root.m_20183_(), SoundEvents.f_11681_,
                SoundSource.BLOCKS, 0.72F, 0.82F);
        // Untracking happens here as well as in onLeave, because the discard below triggers the
        // leave path.
        ACTIVE_ROOTS.remove(root.m_20148_());
        members.forEach(Entity::m_146870_);
        return true;
    }

    /**
     * Returns null for an entity without a group tag, and null never equals the group in the
     * filter.
     */
    private static UUID groupId(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_(GROUP_KEY) ? data.m_128342_(GROUP_KEY) : null;
    }

    /**
     * ACTIVE_ROOTS lives only in memory, so a saved root that loads back in on the server side is
     * tracked again here.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Interaction root
                && root.getPersistentData().m_128441_(ITEM_KEY)) {
            ACTIVE_ROOTS.put(root.m_20148_(), event.getLevel().m_46472_());
        }
    }

    /**
     * Untracks any Interaction leaving a server level, whether it was unloaded or discarded;
     * onJoin adds it back if it loads again.
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof Interaction) {
            ACTIVE_ROOTS.remove(event.getEntity().m_20148_());
        }
    }

    /**
     * Acts only at the end phase of a server level's tick, on game times divisible by 8, so each
     * root emits at most once every 8 ticks.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)
                || level.m_46467_() % 8L != 0L) {
            return;
        }
        // Loops over a copy, so entries can be removed inside the loop; entries for other
        // dimensions are left for their own level's tick.
        for (Map.Entry<UUID, ResourceKey<Level>> scanned : List.copyOf(ACTIVE_ROOTS.entrySet())) {
            if (!scanned.getValue().equals(level.m_46472_())) {
                continue;
            }
            Entity entity = level.m_8791_(scanned.getKey());
            // A root not found in this level, or one that no longer carries a reward, is dropped
            // from tracking.
            if (!(entity instanceof Interaction root)
                    || !root.getPersistentData().m_128441_(ITEM_KEY)) {
                ACTIVE_ROOTS.remove(scanned.getKey());
                continue;
            }
            emitAtmosphere(level, root);
        }
    }

    /**
     * Emits nothing unless some player is within 10 blocks of the root.
     */
    private static void emitAtmosphere(ServerLevel level, Interaction root) {
        if (level.m_45930_(root, 10.0) == null) {
            return;
        }
        String type = root.getPersistentData().m_128461_(DISPLAY_KEY);
        if ("crown".equals(type)) {
            level.m_8767_(ParticleTypes.f_175834_, root.m_20185_(), root.m_20186_() + 0.88,
                    root.m_20189_(), 1, 0.16, 0.06, 0.16, 0.001);
            // Emission happens only on multiples of 8, so this check passes on every third
            // emission, once per 24 ticks.
            if (level.m_46467_() % 24L == 0L) {
                level.m_8767_(ParticleTypes.f_123783_, root.m_20185_(), root.m_20186_() + 0.72,
                        root.m_20189_(), 2, 0.55, 0.16, 0.55, 0.003);
            }
            return;
        }
        // A missing or unrecognised kind id falls back to JINJUN.
        OldKingdomLegionKind kind = parseKind(root.getPersistentData().m_128461_(KIND_KEY));
        int color = kind.color();
        // Splits a 0xRRGGBB color into 0..1 channels; for instance 0xA13E24 gives 161/255 ≈ 0.63,
        // 62/255 ≈ 0.24 and 36/255 ≈ 0.14.
        Vector3f rgb = new Vector3f(((color >> 16) & 255) / 255.0F,
                ((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F);
        // The dust orbits at radius 0.52, 1.55 above the root. Its angle advances 0.09 rad per
        // tick, which is 0.72 rad between emissions, so one lap takes about nine emissions.
        double phasePos = level.m_46467_() * 0.09;
        level.m_8767_(new DustParticleOptions(rgb, 0.78F),
                root.m_20185_() + Math.cos(phasePos) * 0.52, root.m_20186_() + 1.55,
                root.m_20189_() + Math.sin(phasePos) * 0.52, 1, 0.01, 0.03, 0.01, 0.0);
        switch (kind) {
            case JINJUN -> level.m_8767_(ParticleTypes.f_175834_, root.m_20185_(),
                    root.m_20186_() + 0.30, root.m_20189_(), 1, 0.48, 0.04, 0.48, 0.003);
            case YUESHEN -> level.m_8767_(ParticleTypes.f_123810_, root.m_20185_(),
                    root.m_20186_() + 1.22, root.m_20189_(), 1, 0.46, 0.34, 0.46, 0.001);
            case HUGUAN -> level.m_8767_(ParticleTypes.f_123745_, root.m_20185_(),
                    root.m_20186_() + 0.32, root.m_20189_(), 1, 0.52, 0.06, 0.52, 0.001);
        }
    }

    /**
     * Compares the id with each constant's id in declaration order.
     */
    private static OldKingdomLegionKind parseKind(String id) {
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            if (kind.m_7912_().equals(id)) {
                return kind;
            }
        }
        return OldKingdomLegionKind.JINJUN;
    }

    /**
     * Maps each kind to the LegionType that LegionBannerFactory uses to build the shown banner.
     */
    private static LegionType playerLegionType(
            OldKingdomLegionKind kind) {
        return switch (kind) {
            case JINJUN -> LegionType.JINJUN;
            case YUESHEN -> LegionType.YUESHEN;
            case HUGUAN -> LegionType.HUGUAN;
        };
    }

    /**
     * Empties the tracking map when the server stops, so a later server in the same process starts
     * empty and onJoin refills it.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_ROOTS.clear();
    }
}
