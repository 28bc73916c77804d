/*
 * Immutable description of one player title, holding its translation keys, look, ranking priority
 * and two player tests: one for earning it and one for whether the player may see it at all. The
 * formatting methods build chat text from these fields.
 */
package com.example.mymod.title;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public record PlayerTitleDefinition(
        String id,
        String translationKey,
        String descriptionKey,
        String unlockHintKey,
        ChatFormatting color,
        boolean bold,
        int priority,
        boolean countsTowardCollection,
        Predicate<ServerPlayer> condition,
        Predicate<ServerPlayer> visibility
) {
    public boolean matches(ServerPlayer player) {
        return this.condition.test(player);
    }

    public boolean visibleTo(ServerPlayer player) {
        return this.visibility.test(player);
    }

    public MutableComponent displayName() {
        return Component.m_237115_(this.translationKey);
    }

    /**
     * Puts the display name between the 【 and 】 bracket characters, then applies this title's
     * color and bold flag to the whole result.
     */
    public MutableComponent decoratedName() {
        return Component.m_237113_("【")
                .m_7220_(this.displayName())
                .m_130946_("】")
                .m_130938_(style -> style.m_131140_(this.color).m_131136_(this.bold));
    }

    /**
     * Falls back to 0xFFFFFF when the configured color yields no value, so callers always get an
     * int.
     */
    public int rgbColor() {
        Integer value = this.color.m_126665_();
        return value == null ? 0xFFFFFF : value;
    }
}
