/*
 * Makes a monster go after one fixed player, pausing while it has a live target from m_5448_ and
 * stopping once it is within stopDist. The constructor squares both distances so that m_8036_,
 * m_8045_ and m_8037_ can compare them directly with m_20280_. m_8056_ zeroes the repath countdown
 * and m_8041_ halts navigation. When the player is far enough away and teleporting is enabled,
 * teleportToOwner places the mob beside the player instead of pathing.
 */
package com.example.mymod.kingarmor;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * 跟随玩家目标：让守卫跟随玩家，保持一定距离
 */
public class FollowPlayerGoal extends Goal {

    private final Monster mob;
    private final Player playerToFollow;
    private final double speedModifier;
    private final float startDistSqr;      // 平方距离
    private final float stopDistSqr;       // 平方距离
    private final boolean teleportToPlayer;

    private int ticksUntilNextPathRecalculation;

    /**
     * 构造函数
     * @param mob 守卫实体
     * @param playerToFollow 要跟随的玩家
     * @param speedModifier 移动速度修饰符
     * @param startDist 开始跟随的距离（米）
     * @param stopDist 停止跟随的距离（米）
     * @param teleportToPlayer 距离平方达到 startDist² 的 15 倍时是否传送
     */
    public FollowPlayerGoal(Monster mob, Player playerToFollow, double speedModifier,
                            float startDist, float stopDist, boolean teleportToPlayer) {
        this.mob = mob;
        this.playerToFollow = playerToFollow;
        this.speedModifier = speedModifier;
        // Example: startDist 4 gives 16, so the teleport check in m_8037_ fires at 16 × 15 = 240,
        // about 15.5 blocks.
        this.startDistSqr = startDist * startDist;
        this.stopDistSqr = stopDist * stopDist;
        this.teleportToPlayer = teleportToPlayer;
        // Claims both MOVE and LOOK, so other goals that use either flag do not run alongside this
        // one.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // 检查玩家是否有效
        if (playerToFollow == null || !playerToFollow.m_6084_()) {
            return false;
        }
        // 如果有敌对目标，优先攻击，不跟随
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return false;
        }
        // Starts only when strictly beyond startDist, while m_8045_ keeps going until stopDist is
        // reached, so a startDist above stopDist leaves a gap that stops the goal flipping every
        // tick.
        return mob.m_20280_(playerToFollow) > startDistSqr;
    }

    @Override
    public boolean m_8045_() {
        // 有活的攻击目标时暂停跟随
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return false;
        }
        if (playerToFollow == null || !playerToFollow.m_6084_()) {
            return false;
        }
        return mob.m_20280_(playerToFollow) > stopDistSqr;
    }

    @Override
    public void m_8056_() {
        // Zero makes the pre-decrement in m_8037_ reach -1, so the first tick repaths at once.
        ticksUntilNextPathRecalculation = 0;
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (playerToFollow == null) {
            return;
        }

        // 看向玩家
        mob.m_21563_().m_24960_(playerToFollow, 10.0F, mob.m_8132_());

        double distanceSqr = mob.m_20280_(playerToFollow);

        // 到达停止距离时停止移动
        if (distanceSqr <= stopDistSqr) {
            // Halts any path inside stopDist; m_8045_ then returns false at the same threshold.
            mob.m_21573_().m_26573_();
            return;
        }

        // 重新计算路径
        if (--ticksUntilNextPathRecalculation <= 0) {
            // Throttles repathing; the reset value comes from m_183277_(10).
            ticksUntilNextPathRecalculation = this.m_183277_(10);

            // No path or teleport is issued while m_21523_ or m_20159_ is true, but the countdown
            // still resets.
            if (!mob.m_21523_() && !mob.m_20159_()) {
                // 距离过远时传送
                if (teleportToPlayer && distanceSqr >= startDistSqr * 15.0) {
                    teleportToOwner();
                } else {
                    mob.m_21573_().m_5624_(playerToFollow, speedModifier);
                }
            }
        }
    }

    private void teleportToOwner() {
        // 在玩家附近随机位置传送
        int x = playerToFollow.m_146903_() + mob.m_217043_().m_188503_(5) - 2;
        int y = playerToFollow.m_146904_();
        int z = playerToFollow.m_146907_() + mob.m_217043_().m_188503_(5) - 2;

        // 检查位置是否安全
        if (mob.m_9236_().m_8055_(new BlockPos(x, y, z)).m_60795_()) {
            mob.m_7678_(x + 0.5, y, z + 0.5, mob.m_146908_(), mob.m_146909_());
            // Drops the old path, which led toward the mob's previous position.
            mob.m_21573_().m_26573_();
        }
    }
}
