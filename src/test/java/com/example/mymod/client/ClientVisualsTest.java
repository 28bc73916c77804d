/*
 * Runs client frames with the mod's entities in view. It collects every registered entity type
 * whose id namespace is fantasyweapons and checks that each has a renderer. One of each is added
 * to the client level, the two mod keys are pressed and released, and six frames are rendered
 * before the HUD text is checked. The finally block removes the added entities and ticks once even
 * when an assertion fails, so they do not stay in the level.
 */
package com.example.mymod.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Game;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** J79: client visuals: the mod's nine entity types have renderers, its keys are registered, and client frames with those entities in view run the renderers, HUDs and camera events without error. */
class ClientVisualsTest {
    @Test
    void entityRenderersKeysAndHudsRunOnClientFrames() {
        Minecraft mc = Minecraft.m_91087_();
        // One tick first, so the client's player and level are available before they are read.
        Game.tick(1);
        LocalPlayer player = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        // Filtering by namespace picks only the mod's types from the whole registry; the count
        // must be exactly 9.
        List<EntityType<?>> types = ForgeRegistries.ENTITY_TYPES.getValues().stream()
                .filter(type -> "fantasyweapons".equals(ForgeRegistries.ENTITY_TYPES.getKey(type).m_135827_())).toList();
        assertEquals(9, types.size());
        assertTrue(mc.f_91066_.keyMappings.containsAll(List.of(
                MyModClient.ModKeyBindings.GOLDEN_RUSH_KEY, MyModClient.ModKeyBindings.YING_JIE_DALUO_KEY)));

        List<Entity> spawned = new ArrayList<>();
        try {
            for (EntityType<?> type : types) {
                assertNotNull(EntityRenderers.providerFor(type), "no renderer for " + ForgeRegistries.ENTITY_TYPES.getKey(type));
                Entity entity = type.m_20615_(level);
                // Each entity sits 2 further along than the last, starting at 8 below the player's
                // x, so the nine land at offsets -8, -6, and so on up to +8, each 6 along the
                // third coordinate.
                entity.m_6034_(player.m_20185_() + 2.0D * spawned.size() - 8.0D, player.m_20186_(), player.m_20189_() + 6.0D);
                assertTrue(level.m_7967_(entity), "the client adds what the server's spawn packet brings");
                // Added to the list only after the level accepts it, so the cleanup removes
                // exactly what was added.
                spawned.add(entity);
                assertNotNull(mc.m_91290_().m_114382_(entity));
            }
            // Both keys are held for one tick before the release, so the handlers see the press.
            mc.pressKey(MyModClient.ModKeyBindings.GOLDEN_RUSH_KEY);
            mc.pressKey(MyModClient.ModKeyBindings.YING_JIE_DALUO_KEY);
            Game.tick(1);
            mc.releaseKey(MyModClient.ModKeyBindings.GOLDEN_RUSH_KEY);
            mc.releaseKey(MyModClient.ModKeyBindings.YING_JIE_DALUO_KEY);
            for (int frame = 0; frame < 6; frame++) {
                Game.tick(1);
                // Partial ticks of 0, 1/6 and so on up to 5/6 cover positions across a tick.
                mc.renderFrame(frame / 6.0F);
            }
            // Only the text of the last of the six frames is checked.
            assertTrue(mc.lastFrame().drawnText().contains("hud.fantasyweapons.new_king.title"), "the New King's HUD draws near the king");
        } finally {
            spawned.forEach(Entity::m_146870_);
            Game.tick(1);
        }
    }
}
