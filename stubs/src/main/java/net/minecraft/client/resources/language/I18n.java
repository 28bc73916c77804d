// Stand-in for the host's net.minecraft.client.resources.language.I18n (Minecraft 1.20.1 / Forge): skeleton, members as the mod calls them.
package net.minecraft.client.resources.language;

public class I18n {
}
