// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.player.Player: inventory, food, experience, abilities, cooldowns, menus, dropping items (ItemTossEvent), received messages, the pose sneaking gives, PlayerTickEvent.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Team;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public abstract class Player extends LivingEntity {
    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, OTHER_PROBLEM, NOT_SAFE
    }

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChest = new net.minecraft.world.inventory.PlayerEnderChestContainer();
    private final GameProfile gameProfile;
    private final List<Component> receivedMessages = new ArrayList<>();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    protected int f_36081_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.m_5776_(), this);
        this.f_36096_ = f_36095_;
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, yRot, 0.0f);
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1f)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_)
                .m_22266_(net.minecraftforge.common.ForgeMod.BLOCK_REACH.get()).m_22266_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get());
    }

    // ---- identity ----
    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }

    // Forge: the shown name, decorated by PlayerEvent.NameFormat listeners; recomputed on refreshDisplayName().
    private Component displayname;

    public void refreshDisplayName() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        displayname = event.getDisplayname();
    }

    @Override
    public Component m_5446_() {
        // The name gets no team prefix, colour or hover text here, which the game adds around it.
        if (displayname == null) refreshDisplayName();
        return displayname;
    }

    // ---- stats ----
    private final java.util.Map<Stat<?>, Integer> stats = new java.util.HashMap<>();

    public void m_36246_(Stat<?> stat) {
        stats.merge(stat, 1, Integer::sum);
    }

    // How often a stat was awarded to this player, for a run to read.
    public int getStatCount(Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    // ---- inventory and equipment ----
    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    public net.minecraft.world.inventory.PlayerEnderChestContainer m_36327_() {
        return enderChest;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.m_36056_();
        if (slot == EquipmentSlot.OFFHAND) return inventory.f_35976_.get(0);
        return inventory.f_35975_.get(slot.m_20749_());
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.f_41583_;
        if (slot == EquipmentSlot.MAINHAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else if (slot == EquipmentSlot.OFFHAND) inventory.f_35976_.set(0, stack);
        else inventory.f_35975_.set(slot.m_20749_(), stack);
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return inventory.f_35975_;
    }

    /**
     * Always the right arm here; the game reads the main arm from the player's synced options.
     */
    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    // Finds arrows for a bow: offhand first, then the main hand, then the inventory; creative players always have one.
    public ItemStack m_6298_(ItemStack weapon) {
        // Only ArrowItem stacks count here; the game asks the weapon which held projectiles it
        // takes, so a crossbow also finds fireworks.
        if (!(weapon.m_41720_() instanceof net.minecraft.world.item.ProjectileWeaponItem)) return ItemStack.f_41583_;
        if (m_21206_().m_41720_() instanceof net.minecraft.world.item.ArrowItem) return m_21206_();
        if (m_21205_().m_41720_() instanceof net.minecraft.world.item.ArrowItem) return m_21205_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41720_() instanceof net.minecraft.world.item.ArrowItem) return stack;
        }
        return abilities.f_35937_ ? new ItemStack(net.minecraft.world.item.Items.f_42412_) : ItemStack.f_41583_;
    }

    /**
     * includeThrowerName is ignored here, where the game records the player as thrower when it is
     * true; the throw also gets no random spread.
     */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        ItemEntity drop = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack.m_41777_());
        drop.m_32010_(40);
        drop.m_20256_(m_20154_().m_82490_(0.3));
        stack.m_41764_(0);
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(drop, this))) return null; // Forge's toss hook: a cancelled toss is lost
        if (!m_9236_().m_5776_()) m_9236_().m_7967_(drop);
        return drop;
    }

    // ---- messages ----
    public void m_213846_(Component message) {
        receivedMessages.add(message);
    }

    public void m_5661_(Component message, boolean actionBar) {
        receivedMessages.add(message);
    }

    // Everything sent to this player (system messages and action-bar text), in order, for a run to read.
    public List<Component> getReceivedMessages() {
        return receivedMessages;
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.PLAYERS;
    }

    @Override
    public boolean m_6087_() {
        return !m_5833_() && super.m_6087_();
    }

    // ---- game mode ----
    public boolean m_5833_() {
        // Fixed false here; the game makes this abstract and each player class answers from its
        // game mode.
        return false;
    }

    public boolean m_7500_() {
        // Also fixed false, unlike the game's abstract per-class answer.
        return false;
    }

    public void m_6885_() {
    }

    // ---- experience ----
    public void m_6756_(int amount) {
        // Unlike the game, the score is not raised and Forge's PlayerXpEvent.XpChange is not
        // posted before the progress changes.
        f_36080_ += (float) amount / m_36323_();
        f_36079_ = Math.max(0, Math.min(f_36079_ + amount, Integer.MAX_VALUE));
        while (f_36080_ < 0.0f) {
            float taken = f_36080_ * m_36323_();
            if (f_36078_ > 0) {
                m_6749_(-1);
                f_36080_ = 1.0f + taken / m_36323_();
            } else {
                m_6749_(-1);
                f_36080_ = 0.0f;
            }
        }
        while (f_36080_ >= 1.0f) {
            f_36080_ = (f_36080_ - 1.0f) * m_36323_();
            m_6749_(1);
            f_36080_ /= m_36323_();
        }
    }

    public void m_6749_(int levels) {
        // No PlayerXpEvent.LevelChange and no level-up sound every fifth level, unlike the game.
        f_36078_ += levels;
        if (f_36078_ < 0) {
            f_36078_ = 0;
            f_36080_ = 0.0f;
            f_36079_ = 0;
        }
    }

    public int m_36323_() {
        if (f_36078_ >= 30) return 112 + (f_36078_ - 30) * 9;
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    // ---- combat ----
    public void m_36334_() {
        f_36081_ = 0;
    }

    public float m_36403_(float partialTick) {
        float delay = (float) (1.0 / m_21133_(Attributes.f_22283_) * 20.0);
        return Math.max(0.0f, Math.min(1.0f, (f_36081_ + partialTick) / delay));
    }

    public void m_36399_(float exhaustion) {
        if (!abilities.f_35934_ && !m_9236_().m_5776_()) foodData.m_38703_(exhaustion);
    }

    public boolean m_7099_(Player other) {
        Team team = m_5647_();
        // A shared team always blocks harm here; the game still allows it when that team has
        // friendly fire on.
        return team == null || team != other.m_5647_();
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return super.m_6673_(source) || abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source)) return false;
        if (abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) return false;
        if (m_21224_()) return false;
        // No difficulty scaling here, while the game changes some damage by difficulty before
        // applying it.
        return amount == 0.0f ? false : super.m_6469_(source, amount);
    }

    // interactOn: Forge's EntityInteract first (a cancel answers its result); the stand-in's entities have no own interaction.
    public net.minecraft.world.InteractionResult m_36157_(Entity entity, net.minecraft.world.InteractionHand hand) {
        net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event =
                new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return net.minecraft.world.InteractionResult.PASS;
    }

    // The vanilla melee hit: AttackEntityEvent, then damage from the attack-damage attribute scaled by the attack strength.
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.m_6097_()) return;
        // No critical hits, sweeping, enchantment bonus or Forge CriticalHitEvent here, unlike the
        // game's attack.
        float damage = (float) m_21133_(Attributes.f_22281_);
        float strength = m_36403_(0.5f);
        damage *= 0.2f + strength * strength * 0.8f;
        m_36334_();
        if (damage <= 0.0f) return;
        if (target.m_6469_(m_269291_().m_269075_(this), damage)) {
            m_21335_(target);
            if (target instanceof LivingEntity living) {
                living.m_147240_(0.4, Math.sin(Math.toRadians(m_146908_())), -Math.cos(Math.toRadians(m_146908_())));
            }
            m_36399_(0.1f);
        }
    }

    // ---- menus ----
    public void m_6915_() {
        f_36096_ = f_36095_;
    }

    // ---- tick ----
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        f_19794_ = m_5833_();
        super.m_8119_();
        if (!m_9236_().m_5776_() && f_36096_ != null && !f_36096_.m_6875_(this)) {
            m_6915_();
            f_36096_ = f_36095_;
        }
        cooldowns.tick();
        updatePlayerPose();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** updatePlayerPose: a sneaking player who isn't flying crouches, else stands; the other poses (sleeping, gliding, dying) are set where they begin. */
    private void updatePlayerPose() {
        Pose pose = m_20089_();
        // No check that the wanted pose fits the space around the player, which the game makes
        // before changing pose.
        if (pose != Pose.STANDING && pose != Pose.CROUCHING) return;
        Pose wanted = m_6144_() && !abilities.f_35935_ ? Pose.CROUCHING : Pose.STANDING;
        if (wanted != pose) m_20124_(wanted);
    }

    @Override
    public void m_8107_() {
        f_36081_++;
        inventory.m_36068_();
        if (!m_9236_().m_5776_()) foodData.m_38710_(this);
        super.m_8107_();
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0f;
    }

    @Override
    protected float m_6380_(Pose pose, net.minecraft.world.entity.EntityDimensions dimensions) {
        return switch (pose) {
            case CROUCHING -> 1.27f;
            case SLEEPING -> 0.2f;
            case FALL_FLYING, SWIMMING, SPIN_ATTACK -> 0.4f;
            default -> 1.62f;
        };
    }

    @Override
    public net.minecraft.world.entity.EntityDimensions m_6972_(Pose pose) {
        return pose == Pose.CROUCHING ? net.minecraft.world.entity.EntityDimensions.m_20395_(0.6f, 1.5f) : super.m_6972_(pose);
    }

    @Override
    public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpTotal", f_36079_);
        foodData.m_38715_(tag);
    }

    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        // The saved Inventory list is not read back here, unlike the game; abilities, score and
        // ender chest items are neither saved nor loaded.
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36080_ = tag.m_128457_("XpP");
        f_36079_ = tag.m_128451_("XpTotal");
        foodData.m_38713_(tag);
    }
}
