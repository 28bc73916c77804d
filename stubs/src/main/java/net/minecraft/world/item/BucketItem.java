// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.BucketItem: a bucket (empty, water or lava); placing fluids is not simulated.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Item.Properties properties) {
        super(properties);
    }
}
