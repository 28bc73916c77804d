// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.BannerItem: a banner of one base colour (patterns live in its BlockEntityTag NBT).
package net.minecraft.world.item;

public class BannerItem extends Item {
    private final DyeColor color;

    public BannerItem(DyeColor color, Item.Properties properties) {
        super(properties);
        this.color = color;
    }

    /** getColor */
    public DyeColor m_40545_() {
        return color;
    }
}
