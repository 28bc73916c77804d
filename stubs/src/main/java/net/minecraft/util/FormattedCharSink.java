// Stand-in for Minecraft 1.20.1 net.minecraft.util.FormattedCharSink: receives one styled character.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** accept: false stops the feed. */
    boolean m_6411_(int index, Style style, int codePoint);
}
