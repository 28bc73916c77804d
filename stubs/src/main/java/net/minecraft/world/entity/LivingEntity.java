// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.LivingEntity: health, attributes, effects, equipment, item use and the hurt pipeline with Forge's events.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

public abstract class LivingEntity extends Entity {
    private static final TagKey<DamageType> BYPASSES_ARMOR = tag("bypasses_armor");
    private static final TagKey<DamageType> BYPASSES_SHIELD = tag("bypasses_shield");
    private static final TagKey<DamageType> BYPASSES_COOLDOWN = tag("bypasses_cooldown");
    private static final TagKey<DamageType> BYPASSES_EFFECTS = tag("bypasses_effects");
    private static final TagKey<DamageType> BYPASSES_RESISTANCE = tag("bypasses_resistance");
    private static final TagKey<DamageType> NO_ANGER = tag("no_anger");

    private static TagKey<DamageType> tag(String path) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", path));
    }

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    protected boolean f_20890_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public float f_20900_, f_20901_, f_20902_;
    public boolean f_20911_;
    public InteractionHand f_20912_;
    public int f_20913_;
    protected float f_20898_;
    protected ItemStack f_20935_ = ItemStack.f_41583_;
    protected int f_20936_;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected Player f_20888_;
    protected int f_20889_;
    private DamageSource lastDamageSource;
    private long lastDamageStamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(supplierFor(type));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.f_41583_);
            lastEquipment.put(slot, ItemStack.f_41583_);
        }
        this.health = m_21233_();
        this.f_20885_ = this.f_20883_ = m_146908_();
    }

    // The supplier the loader recorded for the type (EntityAttributeCreationEvent), else the class's plain default.
    private AttributeSupplier supplierFor(EntityType<? extends LivingEntity> type) {
        if (type != null && DefaultAttributes.m_22301_(type)) return DefaultAttributes.m_22297_(type);
        if (this instanceof Player) return Player.m_36340_().m_22265_();
        if (this instanceof Mob) {
            AttributeSupplier.Builder builder = Mob.m_21552_();
            if (type != null && type.m_20674_() == MobCategory.MONSTER) builder.m_22268_(Attributes.f_22281_, 2.0).m_22268_(Attributes.f_22279_, 0.25);
            return builder.m_22265_();
        }
        return m_21183_().m_22265_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    // ---- health ----
    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0f, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public float m_6103_() {
        return absorption;
    }

    public void m_7911_(float amount) {
        this.absorption = Math.max(0.0f, amount);
    }

    public boolean m_21224_() {
        return health <= 0.0f;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0f;
    }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount <= 0.0f) return;
        if (health > 0.0f) m_21153_(health + amount);
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    public int m_21230_() {
        return attributes.m_22171_(Attributes.f_22284_) ? (int) Math.floor(m_21133_(Attributes.f_22284_)) : 0;
    }

    // ---- effects ----
    public boolean m_7292_(MobEffectInstance instance) {
        return m_147207_(instance, null);
    }

    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        if (!m_7301_(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            m_142540_(instance, source);
            return true;
        }
        if (old.m_19558_(instance)) {
            m_141973_(old, true, source);
            return true;
        }
        return false;
    }

    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != net.minecraftforge.eventbus.api.Event.Result.DEFAULT) {
            return event.getResult() == net.minecraftforge.eventbus.api.Event.Result.ALLOW;
        }
        if (m_6336_() == MobType.f_21641_) {
            MobEffect effect = instance.m_19544_();
            return effect != MobEffects.f_19605_ && effect != MobEffects.f_19614_;
        }
        return true;
    }

    protected void m_142540_(MobEffectInstance instance, Entity source) {
        if (instance.m_19544_() == MobEffects.f_19609_) m_6842_(true);
        if (!m_9236_().m_5776_()) instance.m_19544_().m_6385_(this, attributes, instance.m_19564_());
    }

    protected void m_141973_(MobEffectInstance instance, boolean reapply, Entity source) {
        if (reapply && !m_9236_().m_5776_()) {
            MobEffect effect = instance.m_19544_();
            effect.m_6386_(this, attributes, instance.m_19564_());
            effect.m_6385_(this, attributes, instance.m_19564_());
        }
    }

    protected void m_7285_(MobEffectInstance instance) {
        if (instance.m_19544_() == MobEffects.f_19609_) m_6842_(false);
        if (!m_9236_().m_5776_()) instance.m_19544_().m_6386_(this, attributes, instance.m_19564_());
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    public MobEffectInstance m_6234_(MobEffect effect) {
        return activeEffects.remove(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance present = activeEffects.get(effect);
        if (present == null || MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, present))) return false;
        MobEffectInstance removed = m_6234_(effect);
        m_7285_(removed);
        return true;
    }

    public boolean m_21219_() {
        if (m_9236_().m_5776_()) return false;
        boolean any = false;
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, instance))) continue;
            activeEffects.remove(instance.m_19544_());
            m_7285_(instance);
            any = true;
        }
        return any;
    }

    protected void m_21217_() {
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            if (activeEffects.get(instance.m_19544_()) != instance) continue;
            if (!instance.m_19552_(this, () -> m_141973_(instance, true, null))) {
                if (!m_9236_().m_5776_() && !MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance))) {
                    activeEffects.remove(instance.m_19544_());
                    m_7285_(instance);
                }
            }
        }
    }

    // ---- equipment ----
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public Iterable<ItemStack> m_6168_() {
        return List.of(equipment.get(EquipmentSlot.FEET), equipment.get(EquipmentSlot.LEGS), equipment.get(EquipmentSlot.CHEST),
                equipment.get(EquipmentSlot.HEAD));
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_6844_(EquipmentSlot.MAINHAND) : m_6844_(EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /**
     * Always the right arm in this stub; in Minecraft this method is abstract, and each kind of
     * entity gives its own main arm, a player's coming from its settings.
     */
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    // Compares each slot with last tick's stack: posts LivingEquipmentChangeEvent and moves the item attribute modifiers.
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack previous = lastEquipment.get(slot);
            ItemStack current = m_6844_(slot);
            if (ItemStack.m_41728_(current, previous)) continue;
            MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, previous, current));
            if (!previous.m_41619_()) attributes.m_22178_(previous.m_41638_(slot));
            if (!current.m_41619_()) attributes.m_22161_(current.m_41638_(slot));
            lastEquipment.put(slot, current.m_41777_());
        }
    }

    // ---- using items ----
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        if (MinecraftForge.EVENT_BUS.post(event) || event.getDuration() <= 0) return;
        f_20935_ = stack;
        f_20936_ = event.getDuration();
        usedHand = hand;
    }

    public boolean m_6117_() {
        return !f_20935_.m_41619_();
    }

    public ItemStack m_21211_() {
        return f_20935_;
    }

    public int m_21212_() {
        return f_20936_;
    }

    public int m_21252_() {
        return m_6117_() ? f_20935_.m_41779_() - f_20936_ : 0;
    }

    public InteractionHand m_7655_() {
        return usedHand;
    }

    public void m_5810_() {
        f_20935_ = ItemStack.f_41583_;
        f_20936_ = 0;
    }

    public void m_21253_() {
        if (!f_20935_.m_41619_()) {
            // No LivingEntityUseItemEvent.Stop is posted, so handlers cannot cancel the release as
            // they can in Forge.
            f_20935_.m_41720_().m_5551_(f_20935_, m_9236_(), this, f_20936_);
        }
        m_5810_();
    }

    protected void m_8095_() {
        if (f_20935_.m_41619_()) return;
        ItemStack used = f_20935_;
        ItemStack before = used.m_41777_();
        ItemStack result = used.m_41720_().m_5922_(used, m_9236_(), this);
        LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(this, before, f_20936_, result);
        MinecraftForge.EVENT_BUS.post(event);
        result = event.getResultStack();
        if (result != used) m_21008_(usedHand, result);
        m_5810_();
    }

    private void updatingUsingItem() {
        if (!m_6117_()) return;
        // The same item still in hand (a fresh copy after a slot sync, say) keeps being used; anything else stops it.
        if (!ItemStack.m_41656_(m_21120_(usedHand), f_20935_)) {
            m_5810_();
            return;
        }
        f_20935_ = m_21120_(usedHand);
        // No LivingEntityUseItemEvent.Tick is posted, so handlers cannot change the remaining use
        // duration each tick as they can in Forge.
        f_20935_.m_41720_().m_5929_(m_9236_(), this, f_20935_, f_20936_);
        if (--f_20936_ <= 0 && !m_9236_().m_5776_()) m_8095_();
    }

    public boolean m_21254_() {
        if (!m_6117_() || f_20935_.m_41619_()) return false;
        return f_20935_.m_41720_().m_6164_(f_20935_) == UseAnim.BLOCK && f_20935_.m_41779_() - f_20936_ >= 5;
    }

    public boolean m_21255_() {
        return m_20089_() == Pose.FALL_FLYING;
    }

    public boolean m_5803_() {
        return m_20089_() == Pose.SLEEPING;
    }

    public void m_6674_(InteractionHand hand) {
        m_21011_(hand, false);
    }

    /**
     * Restarts the swing on every call and sends nothing to clients whatever broadcast is;
     * Minecraft leaves a running swing alone until it is halfway done and, on the server,
     * broadcasts the swing.
     */
    public void m_21011_(InteractionHand hand, boolean broadcast) {
        f_20911_ = true;
        f_20912_ = hand;
        f_20913_ = 0;
    }

    public void m_21190_(InteractionHand hand) {
    }

    // ---- combat ----
    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    public boolean m_6162_() {
        return false;
    }

    public boolean m_6779_(LivingEntity target) {
        return !(target instanceof Player && m_9236_().m_46791_() == net.minecraft.world.Difficulty.PEACEFUL) && target.m_142066_();
    }

    public boolean m_142066_() {
        return !m_20147_() && !m_5833_() && m_6084_();
    }

    public boolean m_142582_(Entity other) {
        // A client level shows the server level it mirrors: the entities seen through it are in the same world.
        if (other.m_9236_() != m_9236_() && !(m_9236_() instanceof net.minecraft.client.multiplayer.ClientLevel client
                && client.mirrored() == other.m_9236_())) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0) return false;
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public void m_6703_(LivingEntity attacker) {
        lastHurtByMob = attacker;
        lastHurtByMobTimestamp = f_19797_;
    }

    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    public void m_21335_(Entity target) {
        lastHurtMob = target instanceof LivingEntity living ? living : null;
        lastHurtMobTimestamp = f_19797_;
    }

    public void m_6598_(Player player) {
        f_20888_ = player;
        f_20889_ = f_19797_;
    }

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength() * (1.0 - m_21133_(Attributes.f_22278_));
        x = event.getRatioX();
        z = event.getRatioZ();
        if (strength <= 0.0) return;
        f_19812_ = true;
        Vec3 motion = m_20184_();
        double len = Math.sqrt(x * x + z * z);
        double kx = len < 1.0E-4 ? 0.0 : x / len * strength;
        double kz = len < 1.0E-4 ? 0.0 : z / len * strength;
        m_20334_(motion.f_82479_ / 2.0 - kx, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - kz);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        distance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        MobEffectInstance jump = m_21124_(MobEffects.f_19603_);
        float reduce = jump == null ? 0.0f : jump.m_19564_() + 1;
        int damage = (int) Math.ceil((distance - 3.0f - reduce) * multiplier);
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    /**
     * Piercing arrows are blocked here like any other source, unlike Minecraft, where an arrow
     * with Piercing gets past a raised shield.
     */
    public boolean m_21275_(DamageSource source) {
        if (!m_21254_() || source.m_269533_(BYPASSES_SHIELD)) return false;
        Vec3 at = source.m_7270_();
        if (at == null) return false;
        Vec3 view = m_20252_(1.0f);
        Vec3 towards = m_20182_().m_82546_(at);
        towards = new Vec3(towards.f_82479_, 0.0, towards.f_82481_).m_82541_();
        return towards.m_82526_(view) < 0.0;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!(this instanceof Player) && MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source) || m_9236_().m_5776_() || m_21224_()) return false;
        if (source.m_269533_(DamageTypeTags.f_268745_) && m_21023_(MobEffects.f_19607_)) return false;
        boolean blocked = false;
        if (amount > 0.0f && m_21275_(source)) {
            ShieldBlockEvent event = new ShieldBlockEvent(this, source, amount);
            if (!MinecraftForge.EVENT_BUS.post(event)) {
                amount -= event.getBlockedDamage();
                blocked = amount <= 0.0f;
                if (!source.m_269533_(DamageTypeTags.f_268524_) && source.m_7640_() instanceof LivingEntity attacker) {
                    attacker.m_147240_(0.5, attacker.m_20185_() - m_20185_(), attacker.m_20189_() - m_20189_());
                }
            }
        }
        boolean fresh = true;
        if (f_19802_ > 10 && !source.m_269533_(BYPASSES_COOLDOWN)) {
            if (amount <= f_20898_) return false;
            m_6475_(source, amount - f_20898_);
            f_20898_ = amount;
            fresh = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && !source.m_269533_(NO_ANGER)) m_6703_(living);
            if (attacker instanceof Player player) m_6598_(player);
        }
        if (fresh && !blocked && source.m_7640_() != null && attacker != null) {
            f_19864_ = true;
            double dx = attacker.m_20185_() - m_20185_(), dz = attacker.m_20189_() - m_20189_();
            m_147240_(0.4, dx, dz);
        }
        // Dies at once when health reaches zero; the totem of undying check that Minecraft makes
        // before letting the entity die is not done here.
        if (m_21224_()) m_6667_(source);
        boolean hurt = !blocked || amount > 0.0f;
        if (hurt) {
            lastDamageSource = source;
            lastDamageStamp = m_9236_().m_46467_();
        }
        return hurt;
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0.0f) return;
        amount = m_21161_(source, amount);
        amount = m_6515_(source, amount);
        float afterAbsorption = Math.max(amount - m_6103_(), 0.0f);
        m_7911_(m_6103_() - (amount - afterAbsorption));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorption);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        float dealt = damage.getAmount();
        if (dealt != 0.0f) m_21153_(m_21223_() - dealt);
    }

    /**
     * Armor pieces lose no durability here, unlike Minecraft, which damages the worn armor before
     * reducing the damage by armor and toughness.
     */
    protected float m_21161_(DamageSource source, float amount) {
        if (source.m_269533_(BYPASSES_ARMOR)) return amount;
        float armor = m_21230_();
        float toughness = (float) (attributes.m_22171_(Attributes.f_22285_) ? m_21133_(Attributes.f_22285_) : 0.0);
        float f = 2.0f + toughness / 4.0f;
        float effective = Math.max(armor * 0.2f, Math.min(armor - amount / f, 20.0f));
        return amount * (1.0f - effective / 25.0f);
    }

    /**
     * Only Resistance reduces the damage here; Minecraft goes on to reduce it by protection
     * enchantments on the armor unless the source bypasses them.
     */
    protected float m_6515_(DamageSource source, float amount) {
        if (source.m_269533_(BYPASSES_EFFECTS)) return amount;
        MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
        if (resistance != null && !source.m_269533_(BYPASSES_RESISTANCE)) {
            int k = (resistance.m_19564_() + 1) * 5;
            amount = Math.max(amount * (25 - k) / 25.0f, 0.0f);
        }
        return amount;
    }

    @Override
    public void m_6074_() {
        m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE);
    }

    // ---- death ----
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        if (!m_9236_().m_5776_()) {
            Entity killer = source.m_7639_();
            if (killer instanceof LivingEntity living) living.m_21335_(this);
            m_6668_(source);
        }
        m_20124_(Pose.DYING);
        // Non-players are removed at once here; in Minecraft they stay in the world for the death
        // animation and are removed once their death counter reaches 20 ticks.
        if (!(this instanceof Player)) m_142687_(RemovalReason.KILLED);
    }

    protected void m_6668_(DamageSource source) {
        captureDrops(new ArrayList<>());
        boolean recentlyHit = f_20888_ != null && f_19797_ - f_20889_ < 100;
        // Looting is always 0 and the doMobLoot game rule is not checked, unlike Minecraft, which
        // takes the looting level from the killer's weapon through Forge and skips loot when that
        // rule is off.
        m_7472_(source, 0, recentlyHit);
        m_5907_();
        Collection<ItemEntity> drops = captureDrops(null);
        LivingDropsEvent event = new LivingDropsEvent(this, source, drops, 0, recentlyHit);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            for (ItemEntity drop : event.getDrops()) m_9236_().m_7967_(drop);
        }
        if (recentlyHit && !(this instanceof Player)) {
            net.minecraftforge.event.entity.living.LivingExperienceDropEvent xp =
                    new net.minecraftforge.event.entity.living.LivingExperienceDropEvent(this, f_20888_, m_213860_());
            if (!MinecraftForge.EVENT_BUS.post(xp) && xp.getDroppedExperience() > 0) {
                // The whole amount goes into a single orb, while Minecraft splits dropped
                // experience over several orbs of standard sizes.
                m_9236_().m_7967_(new ExperienceOrb(m_9236_(), m_20185_(), m_20186_(), m_20189_(), xp.getDroppedExperience()));
            }
        }
    }

    public int m_213860_() {
        return 0;
    }

    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    protected void m_5907_() {
    }

    // ---- tick ----
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        updatingUsingItem();
        if (!m_9236_().m_5776_()) detectEquipmentUpdates();
        m_8107_();
        // A swing always lasts 6 ticks here; in Minecraft Haste shortens it and Mining Fatigue
        // lengthens it.
        if (f_20911_ && ++f_20913_ >= 6) {
            f_20913_ = 0;
            f_20911_ = false;
        }
    }

    @Override
    public void m_6075_() {
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        super.m_6075_();
        if (m_6084_() && m_6060_() && !m_5825_() && !m_21023_(MobEffects.f_19607_) && m_20094_() % 20 == 0) {
            m_6469_(m_269291_().m_269387_(), 1.0f);
        }
        if (m_6084_() && !m_9236_().m_5776_()) breathe();
        if (f_20916_ > 0) f_20916_--;
        if (f_19802_ > 0) f_19802_--;
        if (m_21224_() && !m_213877_()) f_20919_++;
        m_21217_();
    }

    // Air under water, the Forge way: LivingBreatheEvent decides whether the entity breathes or loses air (and drowns).
    private void breathe() {
        BlockPos eyes = BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_());
        boolean eyesInWater = m_9236_().m_8055_(eyes).m_60713_(net.minecraft.world.level.block.Blocks.f_49990_);
        boolean canBreathe = !eyesInWater || m_21023_(MobEffects.f_19608_) || m_21023_(MobEffects.f_19592_)
                || this instanceof Player player && player.m_150110_().f_35934_;
        net.minecraftforge.event.entity.living.LivingBreatheEvent event =
                new net.minecraftforge.event.entity.living.LivingBreatheEvent(this, canBreathe, !eyesInWater, 1, 4);
        MinecraftForge.EVENT_BUS.post(event);
        if (!event.canBreathe()) {
            m_20301_(m_20146_() - event.getConsumeAirAmount());
            if (m_20146_() <= -20) {
                m_20301_(0);
                m_6469_(m_269291_().m_269063_(), 2.0f);
            }
        } else if (event.canRefillAir() && m_20146_() < m_6062_()) {
            m_20301_(Math.min(m_20146_() + event.getRefillAirAmount(), m_6062_()));
        }
    }

    /**
     * A fixed 0.42 in this stub; Minecraft scales it by the jump factor of the block underfoot, so
     * honey lowers it.
     */
    protected float m_6118_() {
        return 0.42f;
    }

    // A jump: upward motion (jump boost adds to it) and Forge's LivingJumpEvent; nothing else moves the entity here.
    public void m_6135_() {
        MobEffectInstance boost = m_21124_(MobEffects.f_19603_);
        double power = m_6118_() + (boost == null ? 0.0 : 0.1f * (boost.m_19564_() + 1));
        Vec3 motion = m_20184_();
        // No forward boost is added for a sprinting jump, which Minecraft adds along the facing
        // direction.
        m_20334_(motion.f_82479_, power, motion.f_82481_);
        f_19812_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    public void m_8107_() {
    }

    // ---- rotation ----
    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        f_20883_ = yBodyRot;
    }

    /**
     * Always false in this stub, so ladders and vines never count as climbable; Minecraft checks
     * the block the entity stands in.
     */
    public boolean m_6147_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public boolean m_6094_() {
        return m_6084_() && !m_5833_() && !m_6147_();
    }

    // ---- NBT ----
    @Override
    public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        // Attributes, death time, hurt-by timestamp, fall flying and the other state Minecraft
        // saves are not written here, so only health, absorption, hurt time and effects survive a
        // save.
        tag.m_128350_("Health", health);
        tag.m_128350_("AbsorptionAmount", absorption);
        tag.m_128405_("HurtTime", f_20916_);
        if (!activeEffects.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (MobEffectInstance instance : activeEffects.values()) list.add(instance.m_19555_(new net.minecraft.nbt.CompoundTag()));
            tag.m_128365_("active_effects", list);
        }
    }

    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        m_7911_(tag.m_128457_("AbsorptionAmount"));
        // Assigned without the clamp of m_21153_, so a saved health above the maximum is kept;
        // Minecraft loads it through setHealth, which clamps it to the maximum.
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
        f_20916_ = tag.m_128451_("HurtTime");
        if (tag.m_128441_("active_effects")) {
            net.minecraft.nbt.ListTag list = tag.m_128437_("active_effects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance instance = MobEffectInstance.m_19560_(list.m_128728_(i));
                if (instance != null) activeEffects.put(instance.m_19544_(), instance);
            }
        }
    }
}
