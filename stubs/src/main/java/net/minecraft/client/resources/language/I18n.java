// Stand-in for Minecraft 1.20.1 net.minecraft.client.resources.language.I18n: client translation; no language files are loaded, so no key has a translation.
package net.minecraft.client.resources.language;

public final class I18n {
    private I18n() {
    }

    public static boolean m_118936_(String key) {
        return false;
    }
}
