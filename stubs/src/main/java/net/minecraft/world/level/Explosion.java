// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.Explosion: an explosion's source and the blocks it will clear (the level applies it).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;

public class Explosion {
    @Nullable
    private final Entity source;
    private final boolean destroysBlocks;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean destroysBlocks) {
        // Level, position and radius are ignored, unlike Minecraft's Explosion, which keeps them.
        this.source = source;
        this.destroysBlocks = destroysBlocks;
    }

    /** getIndirectSourceEntity: who set it off (a lit TNT's owner, a projectile's living owner, or the living source itself). */
    @Nullable
    public LivingEntity m_253049_() {
        if (source instanceof PrimedTnt tnt) return tnt.m_19749_();
        if (source instanceof LivingEntity living) return living;
        return source instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner ? owner : null;
    }

    public List<BlockPos> m_46081_() { return toBlow; }

    public boolean destroysBlocks() { return destroysBlocks; }
}
