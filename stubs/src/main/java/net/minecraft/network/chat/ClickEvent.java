// Stand-in for Minecraft 1.20.1 net.minecraft.network.chat.ClickEvent: an action and its value, held by a Style.
package net.minecraft.network.chat;

import java.util.Locale;
import java.util.Objects;

/**
 * An immutable pair of a click action and its value, compared by value.
 */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public Action m_130622_() {
        return action;
    }

    /** getValue */
    public String m_130623_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD;

        /** getName */
        public String m_130675_() {
            return name().toLowerCase(Locale.ROOT);
        }

        static Action byName(String name) {
            // Throws IllegalArgumentException for an unknown name, unlike vanilla's lookup, which
            // returns null.
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }
}
