// Stand-in for Forge 1.20.1 net.minecraftforge.client.event.InputEvent: raw key/mouse input and the attack/use/pick interaction hook.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    /** A mouse button changed (action: GLFW_PRESS 1 / GLFW_RELEASE 0). */
    public abstract static class MouseButton extends InputEvent {
        private final int button;
        /**
         * Forge's MouseButton event also carries the modifier flags, which this stub drops.
         */
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() {
            return button;
        }

        public int getAction() {
            return action;
        }

        @Cancelable
        public static class Pre extends MouseButton {
            public Pre(int button, int action) {
                super(button, action);
            }

            @Override
            public boolean isCancelable() {
                return true;
            }
        }

        public static class Post extends MouseButton {
            public Post(int button, int action) {
                super(button, action);
            }
        }
    }

    /** The mouse wheel turned outside a screen; cancel stops the hotbar scroll. */
    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
        /**
         * This carries no scroll amount or cursor position, while Forge's scrolling event exposes
         * both.
         */
        @Override
        public boolean isCancelable() {
            return true;
        }
    }

    /** A keyboard key changed (action: GLFW_PRESS 1 / GLFW_RELEASE 0). */
    public static class Key extends InputEvent {
        private final int key;
        /**
         * Only key and action are kept, while Forge's Key event also reports the scan code and
         * modifier flags.
         */
        private final int action;

        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }

        public int getKey() {
            return key;
        }

        public int getAction() {
            return action;
        }
    }

    /** Attack (button 0), use (1) or pick block (2) fired; cancel stops the vanilla action. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        /**
         * No hand or key mapping is carried, while Forge's event also gives the InteractionHand
         * and the KeyMapping that fired.
         */
        private final int button;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button) {
            this.button = button;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }

        public boolean isAttack() {
            return button == 0;
        }

        public boolean isUseItem() {
            return button == 1;
        }

        public boolean isPickBlock() {
            return button == 2;
        }

        public boolean shouldSwingHand() {
            return swingHand;
        }

        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }
    }
}
