/*
 * Plays guard sounds on the server with a varied pitch. playGuardVoice plays any registered sound
 * at a position, with a pitch from 0.9 up to 1.1 drawn from one shared Random.
 * playRandomAttackVoice plays GUARD_ATTACK at the guard and throttles it with a next-allowed tick
 * stored in the guard's persistent data, so calls made during the cooldown do nothing.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.RegistryObject;

/**
 * Guard 语音/音效处理
 * 在守卫的特殊时刻播放差异化音色
 */
public class GuardVoiceHandler {
    private static final String NEXT_ATTACK_VOICE_TICK = "fantasyweapons:guard_attack_voice_next";
    private static final long ATTACK_VOICE_COOLDOWN_MIN = 60L;
    /**
     * Bound passed to the guard's m_188503_ for the extra delay added on top of the minimum.
     */
    private static final long ATTACK_VOICE_COOLDOWN_RANGE = 81L;

    private static final Random random = new Random();

    /**
     * 播放指定音效
     * @param level 服务器世界
     * @param pos 位置
     * @param soundEvent 音效
     * @param volume 音量
     */
    public static void playGuardVoice(ServerLevel level, BlockPos pos, RegistryObject<SoundEvent> soundEvent, float volume) {
        float pitch = 0.9f + random.nextFloat() * 0.2f;  // 轻微音调变化
        level.m_5594_(null, pos, soundEvent.get(), SoundSource.AMBIENT, volume, pitch);
    }

    public static void playRandomAttackVoice(LivingEntity guard) {
        // Does nothing off a ServerLevel or when m_6084_ is false.
        if (!(guard.m_9236_() instanceof ServerLevel level) || !guard.m_6084_()) return;
        long now = level.m_46467_();
        long nextVoice = guard.getPersistentData().m_128454_(NEXT_ATTACK_VOICE_TICK);
        // A stored tick later than m_46467_ means the cooldown is still running.
        if (now < nextVoice) return;
        // Stores the next allowed tick before the sound plays: now + 60 + m_188503_(81).
        guard.getPersistentData().m_128356_(NEXT_ATTACK_VOICE_TICK,
                now + ATTACK_VOICE_COOLDOWN_MIN + guard.m_217043_().m_188503_((int) ATTACK_VOICE_COOLDOWN_RANGE));
        // Uses the HOSTILE source at volume 4.0, unlike the AMBIENT source in playGuardVoice.
        level.m_5594_(null, guard.m_20183_(), MyMod.GUARD_ATTACK.get(), SoundSource.HOSTILE,
                4.0f, 0.88f + guard.m_217043_().m_188501_() * 0.24f);
    }
}
