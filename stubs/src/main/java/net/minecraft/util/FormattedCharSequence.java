// Stand-in for Minecraft 1.20.1 net.minecraft.util.FormattedCharSequence: styled characters fed one by one to a sink.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** EMPTY */
    FormattedCharSequence f_13691_ = sink -> true;

    /** accept: feeds each character; stops (false) when the sink does. */
    boolean m_13731_(FormattedCharSink sink);
}
