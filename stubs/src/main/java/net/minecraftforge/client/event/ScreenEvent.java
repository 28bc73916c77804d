// Stand-in for Forge 1.20.1 net.minecraftforge.client.event.ScreenEvent: screen hooks (Opening: cancel keeps the current screen).
package net.minecraftforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
    @Cancelable
    public static class Opening extends ScreenEvent {
        /**
         * There is no setNewScreen here, so unlike in Forge a listener can cancel the opening but
         * cannot swap in another screen.
         */
        private final Screen newScreen;

        public Opening(Screen newScreen) {
            this.newScreen = newScreen;
        }

        @Override
        public boolean isCancelable() {
            return true;
        }

        public Screen getNewScreen() {
            return newScreen;
        }
    }
}
