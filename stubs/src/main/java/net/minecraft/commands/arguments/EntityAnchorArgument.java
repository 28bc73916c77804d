// Stand-in for Minecraft 1.20.1 net.minecraft.commands.arguments.EntityAnchorArgument: the anchor (feet or eyes) an entity looks from.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"),
        EYES("eyes");

        private final String name;

        Anchor(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
