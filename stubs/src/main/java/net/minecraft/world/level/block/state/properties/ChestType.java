// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.block.state.properties.ChestType: single or half of a double chest.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
