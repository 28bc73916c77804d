// Stand-in for Minecraft 1.20.1 net.minecraft.network.chat.ComponentContents: what a component says (literal text, a translation key, nothing).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** EMPTY */
    ComponentContents f_237124_ = new ComponentContents() {
        @Override
        public String plainText() {
            return "";
        }

        @Override
        public String toString() {
            return "empty";
        }
    };

    /** The stand-in's text of these contents (no language files: a translation shows its key, then its arguments). */
    String plainText();
}
