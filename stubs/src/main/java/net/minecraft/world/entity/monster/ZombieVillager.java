// Stand-in for the host's net.minecraft.world.entity.monster.ZombieVillager (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.world.entity.monster;

public class ZombieVillager {
}
