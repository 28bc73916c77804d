// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.item.ItemEntity: a dropped stack that falls, waits out its pickup delay and is picked up by a touching player (EntityItemPickupEvent).
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public class ItemEntity extends Entity {
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;
    private int age;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.f_46441_.m_188500_() * 0.2D - 0.1D, 0.2D, level.f_46441_.m_188500_() * 0.2D - 0.1D);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        this.m_6034_(x, y, z);
        this.m_20334_(dx, dy, dz);
        this.item = stack;
    }

    public ItemStack m_32055_() {
        return this.item;
    }

    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.item.m_41619_()) {
            this.m_146870_();
            return;
        }
        if (this.pickupDelay > 0 && this.pickupDelay != INFINITE_PICKUP_DELAY) {
            this.pickupDelay--;
        }
        Vec3 motion = this.m_20184_();
        if (!this.m_20068_()) {
            motion = motion.m_82520_(0.0D, -0.04D, 0.0D);
        }
        double x = this.m_20185_() + motion.f_82479_;
        double y = this.m_20186_() + motion.f_82480_;
        double z = this.m_20189_() + motion.f_82481_;
        BlockPos at = BlockPos.m_274561_(x, y, z);
        // A solid block at the new position lifts the item onto it, whereas Minecraft moves items
        // with full collision and slows them by block friction.
        if (motion.f_82480_ <= 0.0D && !this.m_9236_().m_8055_(at).m_60795_()) {
            y = at.m_123342_() + 1.0D;
            motion = new Vec3(motion.f_82479_ * 0.5D, 0.0D, motion.f_82481_ * 0.5D);
            this.m_6853_(true);
        } else {
            this.m_6853_(false);
        }
        this.m_6034_(x, y, z);
        this.m_20256_(motion.m_82490_(0.98D));
        if (!this.m_9236_().f_46443_) {
            this.touchPlayers();
            // Discards at lifespan without Forge's ItemExpireEvent, which in Forge can extend the
            // lifespan.
            if (++this.age >= this.lifespan) {
                this.m_146870_();
            }
        }
    }

    /** Touching players pick this up (the player-side touch check, done from here). */
    private void touchPlayers() {
        for (Player player : this.m_9236_().m_6443_(Player.class, this.m_20191_().m_82377_(1.0D, 0.5D, 1.0D),
                p -> p.m_6084_() && !p.m_5833_())) {
            if (this.m_213877_()) {
                return;
            }
            this.m_6123_(player);
        }
    }

    @Override
    public void m_6123_(Player player) {
        if (this.m_9236_().f_46443_ || this.pickupDelay > 0 || this.m_213877_()) {
            return;
        }
        EntityItemPickupEvent event = new EntityItemPickupEvent(player, this);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        // Only the inventory add is done; Minecraft also plays the take animation and counts the
        // pickup.
        player.m_150109_().m_36054_(this.item);
        if (this.item.m_41619_()) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", this.age);
        tag.m_128405_("PickupDelay", this.pickupDelay);
        tag.m_128405_("Lifespan", this.lifespan);
        if (!this.item.m_41619_()) tag.m_128365_("Item", this.item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.age = tag.m_128451_("Age");
        this.pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128441_("Lifespan")) this.lifespan = tag.m_128451_("Lifespan");
        this.item = ItemStack.m_41712_(tag.m_128469_("Item"));
    }
}
