/*
 * Builds damage sources of the mod's YingJie damage types for a server player, and recognises them
 * again later. Each builder looks up its type by key in the level's damage-type registry and names
 * the player as the causing entity. isYingJie accepts the three YingJie keys, the BING_JIE key, or
 * a direct entity that carries a persistent-data flag.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.ModDamageSources;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class YingJieDamage {
    private YingJieDamage() {
    }

    public static DamageSource physical(ServerPlayer player) {
        // The player is both the direct and the causing entity here.
        return physical(player, player);
    }

    public static DamageSource physical(ServerPlayer player, Entity directEntity) {
        Holder<DamageType> type = player.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.YING_JIE_PHYSICAL);
        // The direct entity may differ from the player, while the player stays the causing entity
        // for credit.
        return new DamageSource(type, directEntity, player);
    }

    public static DamageSource magic(ServerPlayer player) {
        Holder<DamageType> type = player.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.YING_JIE_MAGIC);
        return new DamageSource(type, player, player);
    }

    public static DamageSource trueDamage(ServerPlayer player) {
        Holder<DamageType> type = player.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(ModDamageSources.YING_JIE_TRUE);
        return new DamageSource(type, player, player);
    }

    public static boolean isYingJie(DamageSource source) {
        // Any one match is enough. The last test reads a boolean flag from the persistent data of
        // the entity returned by m_7640_, and it counts only when that entity is non-null and the
        // flag is set.
        return source.m_276093_(ModDamageSources.YING_JIE_PHYSICAL)
                || source.m_276093_(ModDamageSources.YING_JIE_MAGIC)
                || source.m_276093_(ModDamageSources.YING_JIE_TRUE)
                || source.m_276093_(ModDamageSources.BING_JIE)
                || source.m_7640_() != null && source.m_7640_().getPersistentData().m_128471_("mymod:from_ying_jie");
    }
}
