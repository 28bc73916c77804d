// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.boss.enderdragon.EnderDragon: the dragon boss with its head part, which takes full damage (other parts a quarter).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EnderDragon extends Mob implements Enemy {
    public final EnderDragonPart f_31080_;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.f_31080_ = new EnderDragonPart(this, "head", 1.0F, 1.0F);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 ahead = Vec3.m_82498_(0.0F, this.m_146908_()).m_82490_(6.5D);
        this.f_31080_.m_6034_(this.m_20185_() + ahead.f_82479_, this.m_20186_() + 1.0D, this.m_20189_() + ahead.f_82481_);
    }

    /** Damage arriving through a part: the head takes it whole, other parts a quarter. */
    public boolean m_31120_(EnderDragonPart part, DamageSource source, float amount) {
        if (part != this.f_31080_) {
            amount = amount / 4.0F + Math.min(amount, 1.0F);
        }
        return this.m_6469_(source, amount);
    }
}
