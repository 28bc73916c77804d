package com.example.mymod.client;

import com.example.mymod.trident.ThunderTridentImpactRenderer;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 클라이언트 측에서 시각 효과를 생성하고 관리하는 클래스.
 * 각 클라이언트에서 독립적으로 파티클이나 사운드를 재생합니다.
 */
public class ClientEffectManager {

    private static final Random random = new Random();

    /**
     * 지정한 위치에 충격 이펙트를 재생합니다.
     * @param pos 이펙트가 발생할 위치
     */
    public static void playTeleportImpact(Vec3 pos) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        RandomSource r = level.f_46441_;

        // 1. 에너지 파열 (사방으로 퍼져나가는 파티클)
        int particleCount = 30;
        float baseRadius = 0.8f;
        for (int i = 0; i < particleCount; i++) {
            double theta = r.m_188500_() * 2 * Math.PI;
            double phi = Math.asin((r.m_188500_() * 2) - 1) * 0.5;
            
            // 각 성분마다 속도 배율을 따로 뽑음
            double vx = Math.cos(theta) * Math.cos(phi) * baseRadius * (0.5 + r.m_188500_() * 0.5);
            double vy = Math.sin(phi) * baseRadius * (0.5 + r.m_188500_() * 0.5);
            double vz = Math.sin(theta) * Math.cos(phi) * baseRadius * (0.5 + r.m_188500_() * 0.5);

            level.m_7106_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_ + 0.2, pos.f_82481_, vx, vy, vz);
        }

        // 2. 바닥 충격 파동 (원형으로 퍼지는 충격파)
        int rippleCount = 360;
        for (int i = 0; i < rippleCount; i += 5) {
            double angle = Math.toRadians(i);
            double rippleVx = Math.cos(angle) * 2.5;
            double rippleVz = Math.sin(angle) * 2.5;
            level.m_7106_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_ + 0.2, pos.f_82481_, rippleVx, 0.1, rippleVz);
        }

        // 3. 사운드
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8f, 1.5f);
    }

    /**
     * 두 지점 사이에 연쇄 번개 이펙트를 재생합니다.
     * @param startPos 이펙트 시작 지점
     * @param endPos 이펙트 종료 지점
     */
    public static void playChainLightning(Vec3 startPos, Vec3 endPos) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        // 시작점과 종료점 사이의 파티클 생성
        Vec3 direction = endPos.m_82546_(startPos);
        double distance = direction.m_82553_();
        if (distance < 0.1) return;
        direction = direction.m_82541_();

        int particleCount = (int)(distance * 5);
        for (int i = 0; i < particleCount; i++) {
            double progress = (double)i / particleCount;
            Vec3 particlePos = startPos.m_82549_(direction.m_82490_(progress * distance));
            
            // 랜덤한 오프셋으로 번개 형태 구현
            double offsetX = (random.nextDouble() - 0.5) * 0.2;
            double offsetY = (random.nextDouble() - 0.5) * 0.2;
            double offsetZ = (random.nextDouble() - 0.5) * 0.2;
            
            level.m_7106_(
                ParticleTypes.f_175830_,
                particlePos.f_82479_ + offsetX, particlePos.f_82480_ + offsetY, particlePos.f_82481_ + offsetZ,
                0, 0, 0
            );
        }

        // 사운드 재생
        level.m_6263_(null, startPos.f_82479_, startPos.f_82480_, startPos.f_82481_, SoundEvents.f_12521_, SoundSource.PLAYERS, 0.5f, 2.0f);
        level.m_6263_(null, endPos.f_82479_, endPos.f_82480_, endPos.f_82481_, SoundEvents.f_11915_, SoundSource.PLAYERS, 0.7f, 1.8f);
    }

    /**
     * 전방으로 퍼지는 소닉붐 파티클을 생성합니다.
     * @param center 발동 위치
     * @param look 파동의 진행 방향
     * @param range 파동의 크기
     */
    public static void createSonicBoom(Vec3 center, Vec3 look, float range) {
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        // 크기에 비례하는 파티클 수
        int particleCount = (int)(range * 35.0f); 
        
        // 진행 방향에 수직인 평면 위로 퍼져나가는 파동 생성
        Vec3 side = look.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 0.0001) side = look.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        Vec3 up = look.m_82537_(side).m_82541_();

        for (int i = 0; i < particleCount; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // 파동이 중심에서 끝까지 퍼져나가는 느낌을 주기 위해 반지름 조절
            double length = 1.0 + random.nextDouble() * (range - 1.0);
            double spread = Math.cos(angle) * length * side.f_82479_ + Math.sin(angle) * length * up.f_82479_;
            double spreadY = Math.cos(angle) * length * side.f_82480_ + Math.sin(angle) * length * up.f_82480_;
            double spreadZ = Math.cos(angle) * length * side.f_82481_ + Math.sin(angle) * length * up.f_82481_;

            Vec3 vel = new Vec3(spread, spreadY, spreadZ).m_82541_().m_82490_(0.3 + range * 0.1);

            // 소닉붐 파티클 생성
            level.m_6493_(ParticleTypes.f_123796_, true,
                             center.f_82479_, center.f_82480_, center.f_82481_,
                             vel.f_82479_, vel.f_82480_, vel.f_82481_);
        }
    }
    
    /**
     * 저지먼트폴 착탄 시 시각 효과를 생성합니다.
     * @param hitPos 착탄 위치
     * @param normal 방향 벡터
     */
    public static void createJudgmentfallImpact(Vec3 hitPos, Vec3 normal) {
        ThunderTridentImpactRenderer.start(hitPos, normal);
    }
}
