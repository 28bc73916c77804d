// Stand-in for Minecraft 1.20.1 net.minecraft.client.player.LocalPlayer: the player this client controls, with its movement input; closing its container closes the server twin's, as the close packet would.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public void m_6915_() {
        super.m_6915_();
        if (m_9236_() instanceof ClientLevel level && level.mirrored() != null) {
            Player server = level.mirrored().m_46003_(m_20148_());
            if (server != null && server != this && server.f_36096_ != server.f_36095_) server.m_6915_();
        }
    }
}
