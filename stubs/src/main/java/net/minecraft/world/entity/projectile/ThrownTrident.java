// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.projectile.ThrownTrident: a thrown trident arrow that deals its damage once and keeps its item.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownTrident extends AbstractArrow {
    private ItemStack tridentItem = new ItemStack(Items.f_42713_);
    private boolean dealtDamage;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    public ThrownTrident(Level level, LivingEntity shooter, ItemStack stack) {
        super(EntityType.f_20488_, shooter, level);
        this.tridentItem = stack.m_41777_();
    }

    @Override
    protected ItemStack m_7941_() {
        return this.tridentItem.m_41777_();
    }

    @Override
    protected EntityHitResult m_6351_(Vec3 start, Vec3 end) {
        return this.dealtDamage ? null : super.m_6351_(start, end);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        Entity target = hit.m_82443_();
        Entity owner = this.m_19749_();
        this.dealtDamage = true;
        // Damage is a flat 8 here; Minecraft adds the trident's enchantment damage bonus, plays a
        // hit sound and can call lightning with Channeling, none of which this stub does.
        if (target.m_6469_(this.m_269291_().m_269525_(this, owner == null ? this : owner), 8.0F)
                && target instanceof LivingEntity living) {
            this.m_7761_(living);
        }
        this.m_20256_(this.m_20184_().m_82542_(-0.01D, -0.1D, -0.01D));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Trident", this.tridentItem.m_41739_(new CompoundTag()));
        tag.m_128379_("DealtDamage", this.dealtDamage);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Trident")) this.tridentItem = ItemStack.m_41712_(tag.m_128469_("Trident"));
        this.dealtDamage = tag.m_128471_("DealtDamage");
    }
}
