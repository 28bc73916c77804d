// Stand-in for Minecraft 1.20.1 net.minecraft.client.gui.Font: plain metrics (every character 6 wide, lines 9 high) and word wrapping; draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    /** The plain characters of a styled sequence. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder sb = new StringBuilder();
        text.m_13731_((index, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }

    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else if (!Character.isLowSurrogate(c)) {
                // Every character counts six wide here, unlike Minecraft, which adds up each
                // glyph's own advance, so narrow letters and bold text measure differently there.
                width += CHAR_WIDTH;
            }
        }
        return width;
    }

    public int m_92852_(Component text) {
        return m_92724_(text.m_7532_());
    }

    public int m_92724_(FormattedCharSequence text) {
        int[] count = new int[1];
        text.m_13731_((index, style, cp) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** plainSubstrByWidth: the longest prefix that fits. */
    public String m_92834_(String text, int maxWidth) {
        // Cuts by character count, not by the glyph widths that Minecraft's plainSubstrByWidth
        // measures.
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** split: word-wraps the text into lines no wider than maxWidth (breaking long words, honouring '\n'). */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.m_7532_().m_13731_((index, style, cp) -> {
            cps.add(cp);
            styles.add(style);
            return true;
        });
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < cps.size()) {
            int end = start;
            int lastSpace = -1;
            while (end < cps.size() && end - start < perLine && cps.get(end) != '\n') {
                if (cps.get(end) == ' ') lastSpace = end;
                end++;
            }
            int next = end;
            if (end < cps.size()) {
                int c = cps.get(end);
                if (c == '\n' || c == ' ') {
                    next = end + 1;
                } else if (lastSpace > start) {
                    end = lastSpace;
                    next = lastSpace + 1;
                }
            }
            lines.add(slice(cps.subList(start, end), styles.subList(start, end)));
            start = next;
        }
        if (lines.isEmpty()) lines.add(FormattedCharSequence.f_13691_);
        return lines;
    }

    private static FormattedCharSequence slice(List<Integer> cps, List<Style> styles) {
        List<Integer> c = List.copyOf(cps);
        List<Style> s = List.copyOf(styles);
        return sink -> {
            for (int i = 0; i < c.size(); i++) {
                if (!sink.m_6411_(i, s.get(i), c.get(i))) return false;
            }
            return true;
        };
    }

    /** drawInBatch (world-space text): nothing is drawn; returns the end x. */
    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                         DisplayMode mode, int backgroundColor, int light) {
        // Draws nothing, unlike Minecraft, which writes glyph quads into the given buffers.
        return (int) x + m_92852_(text);
    }
}
