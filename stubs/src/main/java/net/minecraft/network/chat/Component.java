// Stand-in for Minecraft 1.20.1 net.minecraft.network.chat.Component: text with contents, style and siblings; factories and JSON form.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Defines text as contents plus a style and child siblings. Plain or styled character output comes
 * from walking the siblings depth-first, each child merging its style over its parent's.
 * Components also convert to and from JSON. Unlike vanilla, this interface extends only Message
 * and not FormattedText.
 */
public interface Component extends Message {
    /** getStyle */
    Style m_7383_();

    /** getContents */
    ComponentContents m_214077_();

    /** getSiblings */
    List<Component> m_7360_();

    /** The plain text: contents, then each sibling's text. */
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder();
        visitParts(this, Style.f_131099_, (text, style) -> sb.append(text));
        return sb.toString();
    }

    /** copy: same contents, style and siblings (siblings shared, list copied). */
    default MutableComponent m_6881_() {
        return new MutableComponent(m_214077_(), new ArrayList<>(m_7360_()), m_7383_());
    }

    /** getVisualOrderText: the characters with their resolved styles, legacy section-sign codes applied. */
    default FormattedCharSequence m_7532_() {
        return sink -> {
            List<Object[]> parts = new ArrayList<>();
            visitParts(this, Style.f_131099_, (text, style) -> parts.add(new Object[]{text, style}));
            int index = 0;
            for (Object[] part : parts) {
                String text = (String) part[0];
                Style base = (Style) part[1];
                Style style = base;
                for (int i = 0; i < text.length(); ) {
                    char c = text.charAt(i);
                    if (c == '\u00a7' && i + 1 < text.length()) {
                        ChatFormatting f = legacyCode(text.charAt(i + 1));
                        if (f != null) {
                            style = f == ChatFormatting.RESET ? base : f.m_126664_() ? base.m_131157_(f) : style.m_131157_(f);
                        }
                        i += 2;
                        continue;
                    }
                    int cp = text.codePointAt(i);
                    if (!sink.m_6411_(index++, style, cp)) {
                        return false;
                    }
                    i += Character.charCount(cp);
                }
            }
            return true;
        };
    }

    @Nullable
    private static ChatFormatting legacyCode(char code) {
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.toString().charAt(1) == Character.toLowerCase(code)) {
                return f;
            }
        }
        return null;
    }

    private static void visitParts(Component c, Style parent, BiConsumer<String, Style> out) {
        Style style = c.m_7383_().m_131146_(parent);
        String text = c.m_214077_().plainText();
        if (!text.isEmpty()) {
            out.accept(text, style);
        }
        for (Component sibling : c.m_7360_()) {
            visitParts(sibling, style, out);
        }
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(new LiteralContents(text));
    }

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, new Object[0]));
    }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
    }

    /** empty */
    static MutableComponent m_237119_() {
        return MutableComponent.m_237204_(ComponentContents.f_237124_);
    }

    /** Component <-> JSON text, in the host's shape ({"text"|"translate","with",style keys,"extra"}). */
    class Serializer {
        private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

        private Serializer() {
        }

        /** toJson */
        public static String m_130703_(Component component) {
            return GSON.toJson(toTree(component));
        }

        /** fromJson: null for null/blank input. */
        @Nullable
        public static MutableComponent m_130701_(String json) {
            if (json == null || json.isBlank()) {
                return null;
            }
            return fromTree(JsonParser.parseString(json));
        }

        static JsonElement toTree(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.m_214077_();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) {
                    o.addProperty("fallback", t.m_264577_());
                }
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.m_237523_()) {
                        with.add(arg instanceof Component ac ? toTree(ac) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    o.add("with", with);
                }
            } else {
                o.addProperty("text", contents.plainText());
            }
            Style s = c.m_7383_();
            if (s.color != null) o.addProperty("color", s.color.m_131274_());
            if (s.bold != null) o.addProperty("bold", s.bold);
            if (s.italic != null) o.addProperty("italic", s.italic);
            if (s.underlined != null) o.addProperty("underlined", s.underlined);
            if (s.strikethrough != null) o.addProperty("strikethrough", s.strikethrough);
            if (s.obfuscated != null) o.addProperty("obfuscated", s.obfuscated);
            if (s.clickEvent != null) {
                JsonObject e = new JsonObject();
                e.addProperty("action", s.clickEvent.m_130622_().m_130675_());
                e.addProperty("value", s.clickEvent.m_130623_());
                o.add("clickEvent", e);
            }
            if (s.hoverEvent != null) {
                // Only show_text hover events are written; vanilla also serializes show_item and
                // show_entity, which this stub drops without error.
                Component shown = s.hoverEvent.m_130823_(HoverEvent.Action.f_130831_);
                if (shown != null) {
                    JsonObject e = new JsonObject();
                    e.addProperty("action", HoverEvent.Action.f_130831_.m_130674_());
                    e.add("contents", toTree(shown));
                    o.add("hoverEvent", e);
                }
            }
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : c.m_7360_()) {
                    extra.add(toTree(sibling));
                }
                o.add("extra", extra);
            }
            return o;
        }

        static MutableComponent fromTree(JsonElement json) {
            if (json.isJsonPrimitive()) {
                return m_237113_(json.getAsString());
            }
            if (json.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement e : json.getAsJsonArray()) {
                    MutableComponent part = fromTree(e);
                    if (first == null) {
                        first = part;
                    } else {
                        first.m_7220_(part);
                    }
                }
                return first == null ? m_237119_() : first;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        MutableComponent arg = fromTree(with.get(i));
                        boolean plain = arg.m_214077_() instanceof LiteralContents && arg.m_7383_().m_131179_() && arg.m_7360_().isEmpty();
                        args[i] = plain ? arg.getString() : arg;
                    }
                }
                String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                c = MutableComponent.m_237204_(new TranslatableContents(o.get("translate").getAsString(), fallback, args));
            } else if (o.has("text")) {
                String text = o.get("text").getAsString();
                c = MutableComponent.m_237204_(new LiteralContents(text));
            } else {
                // Vanilla also accepts score, selector, keybind and nbt objects and throws
                // JsonParseException for anything else; here every such object ends in
                // IllegalArgumentException.
                throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
            }
            Style s = Style.f_131099_;
            if (o.has("color")) s = s.m_131148_(TextColor.m_131268_(o.get("color").getAsString()));
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.m_178522_(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.m_178524_(o.get("obfuscated").getAsBoolean());
            if (o.has("clickEvent")) {
                JsonObject e = o.getAsJsonObject("clickEvent");
                s = s.m_131142_(new ClickEvent(ClickEvent.Action.byName(e.get("action").getAsString()), e.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject e = o.getAsJsonObject("hoverEvent");
                // Hover events with any other action are skipped on read, so the style ends up
                // with no hover event.
                if (HoverEvent.Action.f_130831_.m_130674_().equals(e.get("action").getAsString())) {
                    s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, fromTree(e.get("contents"))));
                }
            }
            c.m_6270_(s);
            if (o.has("extra")) {
                for (JsonElement e : o.getAsJsonArray("extra")) {
                    c.m_7220_(fromTree(e));
                }
            }
            return c;
        }
    }
}
