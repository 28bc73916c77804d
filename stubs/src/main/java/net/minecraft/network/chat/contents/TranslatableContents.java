// Stand-in for Minecraft 1.20.1 net.minecraft.network.chat.contents.TranslatableContents: a translation key with arguments.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** getKey */
    public String m_237508_() {
        return key;
    }

    /** getFallback */
    @Nullable
    public String m_264577_() {
        return fallback;
    }

    /** getArgs */
    public Object[] m_237523_() {
        return args;
    }

    /** No language files exist: the key (or the fallback text), then each argument after a space. */
    @Override
    public String plainText() {
        StringBuilder sb = new StringBuilder(fallback != null ? fallback : key);
        for (Object arg : args) {
            sb.append(' ').append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hash(key, fallback) + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        // Leaves out the fallback, which Minecraft's text shows as fallback='…' after the key when
        // one is set.
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
