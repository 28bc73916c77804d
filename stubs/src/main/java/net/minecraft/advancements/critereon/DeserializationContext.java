// Stand-in for Minecraft 1.20.1 net.minecraft.advancements.critereon.DeserializationContext: the context criteria are read in (the stand-in needs nothing from it).
package net.minecraft.advancements.critereon;

import net.minecraft.resources.ResourceLocation;

public class DeserializationContext {
    public DeserializationContext(ResourceLocation id) {
    }
}
