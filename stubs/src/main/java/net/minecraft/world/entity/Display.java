// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.Display (+ Block/Item/TextDisplay): display entities keeping their NBT-set look (transformation, billboard, item, block, text).
package net.minecraft.world.entity;

import java.util.Locale;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private CompoundTag transformation = new CompoundTag();
    private BillboardConstraints billboard = BillboardConstraints.FIXED;
    private float viewRange = 1.0F;
    private float shadowRadius;
    private float shadowStrength = 1.0F;
    private int glowColorOverride = -1;
    private CompoundTag brightness;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // The transformation and brightness compounds are copied as given rather than decoded, and
        // width, height and interpolation keys are neither written nor read, unlike Minecraft.
        tag.m_128365_("transformation", this.transformation.m_6426_());
        tag.m_128359_("billboard", this.billboard.m_7912_());
        tag.m_128350_("view_range", this.viewRange);
        tag.m_128350_("shadow_radius", this.shadowRadius);
        tag.m_128350_("shadow_strength", this.shadowStrength);
        tag.m_128405_("glow_color_override", this.glowColorOverride);
        if (this.brightness != null) tag.m_128365_("brightness", this.brightness.m_6426_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("transformation")) this.transformation = tag.m_128469_("transformation").m_6426_();
        if (tag.m_128441_("billboard")) this.billboard = BillboardConstraints.byName(tag.m_128461_("billboard"));
        if (tag.m_128441_("view_range")) this.viewRange = tag.m_128457_("view_range");
        if (tag.m_128441_("shadow_radius")) this.shadowRadius = tag.m_128457_("shadow_radius");
        if (tag.m_128441_("shadow_strength")) this.shadowStrength = tag.m_128457_("shadow_strength");
        if (tag.m_128441_("glow_color_override")) this.glowColorOverride = tag.m_128451_("glow_color_override");
        if (tag.m_128441_("brightness")) this.brightness = tag.m_128469_("brightness").m_6426_();
    }

    public enum BillboardConstraints implements StringRepresentable {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER;

        static BillboardConstraints byName(String name) {
            for (BillboardConstraints value : values()) {
                if (value.m_7912_().equals(name)) return value;
            }
            // An unknown billboard name falls back to FIXED here, where Minecraft logs the error
            // and keeps the current value.
            return FIXED;
        }

        @Override
        public String m_7912_() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    public static class BlockDisplay extends Display {
        private CompoundTag blockState = new CompoundTag();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            super.m_7380_(tag);
            tag.m_128365_("block_state", this.blockState.m_6426_());
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            super.m_7378_(tag);
            if (tag.m_128441_("block_state")) this.blockState = tag.m_128469_("block_state").m_6426_();
        }
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.f_41583_;
        private String itemTransform = "none";

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public SlotAccess m_141942_(int slot) {
            // Any slot but 0 gives null here, unlike Minecraft, which returns SlotAccess.NULL.
            return slot != 0 ? null : new SlotAccess() {
                @Override
                public ItemStack m_142196_() {
                    return ItemDisplay.this.item;
                }

                @Override
                public boolean m_142104_(ItemStack stack) {
                    ItemDisplay.this.item = stack;
                    return true;
                }
            };
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            super.m_7380_(tag);
            tag.m_128365_("item", this.item.m_41739_(new CompoundTag()));
            tag.m_128359_("item_display", this.itemTransform);
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            super.m_7378_(tag);
            if (tag.m_128441_("item")) this.item = ItemStack.m_41712_(tag.m_128469_("item"));
            if (tag.m_128441_("item_display")) this.itemTransform = tag.m_128461_("item_display");
        }
    }

    public static class TextDisplay extends Display {
        private String text = "";
        private int lineWidth = 200;
        private int background = 0x40000000;
        private byte textOpacity = -1;
        private boolean shadow;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            super.m_7380_(tag);
            tag.m_128359_("text", this.text);
            tag.m_128405_("line_width", this.lineWidth);
            tag.m_128405_("background", this.background);
            tag.m_128344_("text_opacity", this.textOpacity);
            tag.m_128379_("shadow", this.shadow);
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            super.m_7378_(tag);
            if (tag.m_128441_("text")) this.text = tag.m_128461_("text");
            if (tag.m_128441_("line_width")) this.lineWidth = tag.m_128451_("line_width");
            if (tag.m_128441_("background")) this.background = tag.m_128451_("background");
            if (tag.m_128441_("text_opacity")) this.textOpacity = tag.m_128445_("text_opacity");
            // A missing shadow key resets the flag to false here, where Minecraft keeps the
            // current flag; the text is also kept as a raw string rather than parsed as a chat
            // component.
            this.shadow = tag.m_128471_("shadow");
        }
    }
}
