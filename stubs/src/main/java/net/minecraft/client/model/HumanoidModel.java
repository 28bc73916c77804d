// Stand-in for the host's net.minecraft.client.model.HumanoidModel (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> {
}
