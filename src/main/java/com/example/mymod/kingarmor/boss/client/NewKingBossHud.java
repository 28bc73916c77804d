/*
 * Draws a client-side boss panel for the nearest living, non-epilogue NewKingBossEntity within 192
 * blocks, once the player health overlay has been rendered. onRenderHud checks the overlay and
 * client state, resolveBoss finds the boss through a cache that is rescanned only at timed
 * intervals, and draw lays out the panel. The panel holds a title, a health bar, three legion
 * emblems, a status line, an optional warning banner, and two side panels for expedition progress
 * and remaining revives. The cache fields are static and shared across frames, and they are reset
 * whenever the client level instance changes.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class NewKingBossHud {
    /**
     * Rescan interval in game ticks while a boss is tracked; MISSING_LOOKUP_INTERVAL is the
     * shorter retry interval used when the last scan found none.
     */
    private static final int BOSS_LOOKUP_INTERVAL = 20;
    private static final int MISSING_LOOKUP_INTERVAL = 5;
    /**
     * Kept squared so it can be compared directly with the squared distance from m_20280_ without
     * a square root; 192 squared is 36864.
     */
    private static final double BOSS_LOOKUP_RADIUS_SQR = 192.0 * 192.0;
    private static final int PANEL = 0xC8161215;
    private static final int PANEL_EDGE = 0xD07D6444;
    private static final int BAR_BACK = 0xE0201716;
    private static final int BAR_HEALTH = 0xFFD54C3F;
    private static final int TEXT = 0xFFE8DFCE;
    private static final int MUTED = 0xFFB8AA94;
    /**
     * Cache state for resolveBoss: the level the cache belongs to, the entity id of the tracked
     * boss (-1 for none), and the game time at which the next full scan is allowed.
     */
    private static net.minecraft.client.multiplayer.ClientLevel cachedLevel;
    private static int cachedBossId = -1;
    private static long nextBossLookupTick;

    private NewKingBossHud() {}

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Drawing only after this one overlay keeps the panel to a single draw per frame instead
        // of one per overlay event.
        if (event.getOverlay() != VanillaGuiOverlay.PLAYER_HEALTH.type()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Skips drawing when there is no player or level yet, or when the f_92062_ option flag is
        // set.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) return;
        NewKingBossEntity boss = resolveBoss(minecraft);
        if (boss == null) return;
        draw(event.getGuiGraphics(), minecraft, boss);
    }

    private static NewKingBossEntity resolveBoss(Minecraft minecraft) {
        net.minecraft.client.multiplayer.ClientLevel level = minecraft.f_91073_;
        // Entity ids from an old level mean nothing in a new one, so the cached id is dropped and
        // the scan time is reset to 0, which forces an immediate rescan.
        if (cachedLevel != level) {
            cachedLevel = level;
            cachedBossId = -1;
            nextBossLookupTick = 0L;
        }
        // The cached id is looked up every frame; with id -1 or a removed entity the instanceof
        // test fails and cached is null.
        NewKingBossEntity cached = level.m_6815_(cachedBossId) instanceof NewKingBossEntity boss ? boss : null;
        boolean valid = cached != null && cached.m_6084_() && !cached.isEpilogueNpc()
                && minecraft.f_91074_.m_20280_(cached) <= BOSS_LOOKUP_RADIUS_SQR;
        long now = level.m_46467_();
        // Between scans the cache is trusted. A still-valid boss is returned, and an invalid one
        // yields null without rescanning, so a boss that dies or leaves the radius vanishes at
        // once, while a new boss appears only at the next scan.
        if (valid && now < nextBossLookupTick) return cached;
        if (!valid && now < nextBossLookupTick) return null;

        // Full scan: finds bosses in a box around the player widened by 192, keeps only living
        // non-epilogue ones, and picks the one with the smallest squared distance to the player.
        NewKingBossEntity found = level.m_6443_(NewKingBossEntity.class,
                        new AABB(minecraft.f_91074_.m_20183_()).m_82400_(192.0D),
                        entity -> entity.m_6084_() && !entity.isEpilogueNpc()).stream()
                .min(Comparator.comparingDouble(minecraft.f_91074_::m_20280_))
                .orElse(null);
        cachedBossId = found == null ? -1 : found.m_19879_();
        // Example: a scan at game time 100 that finds nothing sets the next scan to 105; a scan
        // that finds a boss sets it to 120.
        nextBossLookupTick = now + (found == null ? MISSING_LOOKUP_INTERVAL : BOSS_LOOKUP_INTERVAL);
        return found;
    }

    private static void draw(GuiGraphics graphics, Minecraft minecraft, NewKingBossEntity boss) {
        Font font = minecraft.f_91062_;
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        // The panel is 360 wide but keeps a 12-pixel margin on each side on narrow screens; on a
        // 320-wide screen width is 296 and left is 12.
        int width = Math.min(360, screenWidth - 24);
        int left = (screenWidth - width) / 2;
        int top = 8;
        int right = left + width;
        // The background spans 65 pixels from y=8, with one-pixel edge lines on its top and bottom
        // rows.
        graphics.m_280509_(left, top, right, top + 65, PANEL);
        graphics.m_280509_(left, top, right, top + 1, PANEL_EDGE);
        graphics.m_280509_(left, top + 64, right, top + 65, PANEL_EDGE);

        Component title = Component.m_237115_("hud.fantasyweapons.new_king.title");
        drawCentered(graphics, font, title, screenWidth / 2, top + 5, TEXT);

        int barLeft = left + 12;
        int barRight = right - 12;
        int barTop = top + 18;
        // Health as a fraction of max health. The divisor is floored at 1 so a zero max health
        // cannot divide by zero, and the result is clamped to 0..1.
        float health = Mth.m_14036_(boss.m_21223_() / Math.max(1.0F, boss.m_21233_()), 0.0F, 1.0F);
        graphics.m_280509_(barLeft, barTop, barRight, barTop + 7, BAR_BACK);
        // The fill is inset one pixel inside the background; at width 360 the inner span is 334,
        // so half health fills 167 pixels.
        graphics.m_280509_(barLeft + 1, barTop + 1, barLeft + 1 + Math.round((barRight - barLeft - 2) * health), barTop + 6, BAR_HEALTH);
        String healthText = Math.round(boss.m_21223_()) + " / " + Math.round(boss.m_21233_());
        // Right-aligned to the bar's right end by subtracting the text width.
        graphics.m_280056_(font, healthText, barRight - font.m_92895_(healthText), barTop - 1, TEXT, true);

        int emblemTop = top + 30;
        // Three emblems with 4-pixel gaps share the bar's span; at width 360 each is 109 wide, 335
        // in total, which fits inside the 336-pixel bar.
        int emblemWidth = (width - 32) / 3;
        drawArmy(graphics, font, boss, OldKingdomLegionKind.JINJUN, barLeft, emblemTop, emblemWidth);
        drawArmy(graphics, font, boss, OldKingdomLegionKind.YUESHEN, barLeft + emblemWidth + 4, emblemTop, emblemWidth);
        drawArmy(graphics, font, boss, OldKingdomLegionKind.HUGUAN, barLeft + (emblemWidth + 4) * 2, emblemTop, emblemWidth);

        String status = statusText(boss);
        graphics.m_280056_(font, status, barLeft, top + 53, MUTED, false);
        // The side panels are placed independently of the main panel: revives on the left edge,
        // vertically centred, and expedition at the top left.
        drawRevives(graphics, font, boss.getRemainingRevives(), screenWidth, screenHeight,
                minecraft.f_91073_.m_46467_());
        drawExpedition(graphics, font, boss, screenWidth);

        String warning = warningText(boss);
        // warningText returns an empty string when there is nothing to announce, and that
        // suppresses the banner. Otherwise the banner sits just below the 65-pixel panel, sized to
        // the text plus 10 pixels per side.
        if (!warning.isEmpty()) {
            int warningWidth = font.m_92895_(warning) + 20;
            int warningLeft = screenWidth / 2 - warningWidth / 2;
            graphics.m_280509_(warningLeft, top + 69, warningLeft + warningWidth, top + 83, 0xD0A32E24);
            drawCentered(graphics, font, Component.m_237113_(warning), screenWidth / 2, top + 72, 0xFFFFE7B0);
        }
    }

    private static void drawExpedition(GuiGraphics graphics, Font font, NewKingBossEntity boss, int screenWidth) {
        int reinforcementTicks = boss.getExpeditionReinforcementTicks();
        // A negative tick count hides this panel entirely.
        if (reinforcementTicks < 0) return;

        int panelWidth = Math.min(150, screenWidth - 10);
        int left = 5;
        int top = 8;
        graphics.m_280509_(left, top, left + panelWidth, top + 39, 0xC8181A19);
        graphics.m_280637_(left, top, panelWidth, 39, 0xB0C9C1A6);

        // Rounds ticks up to whole seconds: 21 ticks gives (21+19)/20 = 2, 20 ticks gives 1, and 0
        // ticks gives 0.
        int seconds = Math.max(0, (reinforcementTicks + 19) / 20);
        boolean prelude = !boss.hasExpeditionArrived();
        // Before the expedition arrives, the last six seconds count as incoming, which switches
        // the status text and colour and makes the flag flash.
        boolean incoming = prelude && seconds <= 6;
        // Bit 0 of f_19797_/5 flips every 5 ticks, so the flag alternates between two colours in
        // 5-tick halves.
        int flagColor = incoming && (boss.f_19797_ / 5 & 1) == 0 ? 0xFFFFFFFF : 0xFFE1DDD0;
        graphics.m_280509_(left + 8, top + 7, left + 10, top + 30, flagColor);
        graphics.m_280509_(left + 10, top + 7, left + 23, top + 16, flagColor);
        graphics.m_280509_(left + 10, top + 15, left + 21, top + 18, 0xFF504C49);

        Component count = Component.m_237110_("hud.fantasyweapons.new_king.expedition.count",
                new Object[]{boss.getExpeditionCount()});
        graphics.m_280614_(font, count, left + 29, top + 6, 0xFFF0EBDD, false);

        // Three cases in priority order: imminent with no numbers, then the pre-arrival countdown
        // in seconds, then after arrival the seconds plus getExpeditionKillProgress.
        Component status = incoming
                ? Component.m_237115_("hud.fantasyweapons.new_king.expedition.imminent")
                : prelude
                        ? Component.m_237110_("hud.fantasyweapons.new_king.expedition.solo_phase",
                                new Object[]{Integer.valueOf(seconds)})
                        : Component.m_237110_("hud.fantasyweapons.new_king.expedition.status",
                                new Object[]{Integer.valueOf(seconds), Integer.valueOf(boss.getExpeditionKillProgress())});
        graphics.m_280614_(font, status, left + 29, top + 21, incoming ? 0xFFFFD878 : 0xFFBDB6A6, false);
    }

    private static void drawRevives(GuiGraphics graphics, Font font, int remaining, int screenWidth,
                                    int screenHeight, long gameTime) {
        // The display is built around seven slots, so counts above 7 show as 7 and negative counts
        // show as 0.
        int lives = Mth.m_14045_(remaining, 0, 7);
        Component label = Component.m_237115_("hud.fantasyweapons.new_king.revives.short");
        // At least 38 wide, or the label width plus 10 if that is larger, but never wider than the
        // screen minus 10.
        int width = Math.min(screenWidth - 10, Math.max(38, font.m_92852_(label) + 10));
        int height = 99;
        int left = 5;
        // Centres the 99-pixel panel vertically but keeps it at least 72 from the top where space
        // allows. On a 240-high screen maxTop is 133 and minTop is 72, so the centred value 70 is
        // clamped up to 72. On very short screens maxTop falls to 8 and minTop follows it.
        int maxTop = Math.max(8, screenHeight - height - 8);
        int minTop = Math.min(72, maxTop);
        int top = Mth.m_14045_((screenHeight - height) / 2, minTop, maxTop);
        int right = left + width;
        int bottom = top + height;
        // With two or fewer lives the sine term gives a pulse from 0 to 36, which is added to the
        // second-lowest byte of the accent colour. That byte starts at 0xB2, so the sum stays
        // below 0x100 and never carries into the next byte. At zero lives a fixed colour is used
        // instead.
        int pulse = lives <= 2 ? (int) ((Math.sin(gameTime * 0.28D) + 1.0D) * 18.0D) : 0;
        int accent = lives == 0 ? 0xFFD04A3A : 0xFFFFB23F + (pulse << 8);

        graphics.m_280509_(left, top, right, bottom, 0xD8181112);
        graphics.m_280509_(left, top, right, top + 1, 0xE0886541);
        graphics.m_280509_(left, bottom - 1, right, bottom, 0xC05C4635);
        graphics.m_280509_(left, top, left + 3, bottom, accent);
        graphics.m_280509_(left + 4, top + 3, right - 3, top + 4, 0x705C3924);

        graphics.m_280614_(font, label, left + (width - font.m_92852_(label)) / 2, top + 7,
                lives > 0 ? 0xFFFFD78A : 0xFFFF8A78, true);
        String count = lives + "/7";
        graphics.m_280056_(font, count, left + (width - font.m_92895_(count)) / 2, top + 18,
                lives > 0 ? 0xFFFFB14A : 0xFFFF6759, true);
        graphics.m_280509_(left + 7, top + 30, right - 6, top + 31, 0x906D4932);

        int pipWidth = Math.min(22, width - 14);
        int pipHeight = 6;
        int gap = 3;
        int pipLeft = left + (width - pipWidth) / 2;
        int pipTop = top + 34;
        // Pips fill from the bottom: a pip burns when its index is at least 7 - lives, so with 3
        // lives indices 4, 5 and 6 burn. Seven rows of 6 pixels with 3-pixel gaps end at top+94,
        // inside the 99-pixel panel.
        for (int index = 0; index < 7; index++) {
            int y = pipTop + index * (pipHeight + gap);
            boolean burning = index >= 7 - lives;
            graphics.m_280509_(pipLeft, y, pipLeft + pipWidth, y + pipHeight,
                    burning ? 0xFF6B2E18 : 0xFF2B2525);
            graphics.m_280509_(pipLeft + 1, y + 1, pipLeft + pipWidth - 1, y + pipHeight - 1,
                    burning ? 0xFFE96B25 : 0xFF3A3332);
            if (burning) {
                graphics.m_280509_(pipLeft + 4, y, pipLeft + pipWidth - 4, y + 2, 0xFFFFD064);
            }
        }

        // The corner accents are drawn last so they sit over the border lines and the left accent
        // strip.
        graphics.m_280509_(left, top, left + 9, top + 2, 0xFFFFC15A);
        graphics.m_280509_(left, bottom - 2, left + 9, bottom, 0xFF9F3E25);
        graphics.m_280509_(right - 6, top, right, top + 1, 0xFFB77A42);
        graphics.m_280509_(right - 6, bottom - 1, right, bottom, 0xFF70422D);
    }

    private static void drawArmy(GuiGraphics graphics, Font font, NewKingBossEntity boss,
                                 OldKingdomLegionKind kind, int left, int top, int width) {
        // Each legion kind owns one bit in both masks. The emblem strip takes the kind's own
        // colour while the champion lives, grey while only soldiers remain, and dark once both are
        // gone.
        boolean championAlive = (boss.getChampionMask() & kind.bit()) != 0;
        boolean soldiersAlive = (boss.getArmyMask() & kind.bit()) != 0;
        int color = championAlive ? 0xFF000000 | kind.color() : soldiersAlive ? 0xFF6A6058 : 0xFF332F2D;
        int health = boss.getChampionHealth(kind);
        String label = Component.m_237115_("hud.fantasyweapons.new_king.army." + kind.m_7912_()).getString();
        graphics.m_280509_(left, top, left + width, top + 17, 0xA8201B1A);
        graphics.m_280509_(left, top, left + 3, top + 17, color);
        graphics.m_280056_(font, label, left + 7, top + 2, championAlive ? TEXT : MUTED, false);
        graphics.m_280509_(left + 7, top + 12, left + width - 4, top + 14, BAR_BACK);
        if (championAlive) {
            // Champion health is read against a fixed scale of 1000. The fill runs over width -
            // 11, the same span as the bar background, so 500 health at width 109 fills 49 pixels.
            int fill = Math.round((width - 11) * Mth.m_14036_(health / 1000.0F, 0.0F, 1.0F));
            graphics.m_280509_(left + 7, top + 12, left + 7 + fill, top + 14, color);
        }
    }

    private static String statusText(NewKingBossEntity boss) {
        // Each living champion is one set bit in the mask.
        int champions = Integer.bitCount(boss.getChampionMask());
        float chestReduction = Math.min(0.40F, 0.10F + boss.getConquestLayers() * 0.01F);
        // The reductions combine multiplicatively. The chest part grows 1% per conquest layer from
        // 10% up to a 40% cap, reached at 30 layers, and each living champion multiplies the
        // remainder by 0.8. With 5 layers and 3 champions the total is 1 - 0.85 × 0.512 = 0.5648,
        // shown as 56.
        float totalReduction = 1.0F - (1.0F - chestReduction) * (float) Math.pow(0.80D, champions);
        String phase = Component.m_237115_("hud.fantasyweapons.new_king.phase."
                + phaseKey(boss.getEncounterPhase())).getString();
        return Component.m_237110_("hud.fantasyweapons.new_king.status",
                new Object[]{phase, boss.getConquestLayers(), boss.getSoldierCount(), Math.round(totalReduction * 100.0F)})
                .getString();
    }

    private static String warningText(NewKingBossEntity boss) {
        // A pending reinforcement takes priority over the warning codes, so only one banner shows
        // at a time.
        if (boss.getReinforcementKind() >= 0) {
            OldKingdomLegionKind kind = OldKingdomLegionKind.byIndex(boss.getReinforcementKind());
            return Component.m_237110_("hud.fantasyweapons.new_king.reinforcement", new Object[]{
                    Component.m_237115_("hud.fantasyweapons.new_king.army." + kind.m_7912_())
            }).getString();
        }
        // Codes 1 to 4 map to fixed translation keys; any other value, including 0, gives an empty
        // string and therefore no banner.
        return switch (boss.getWarning()) {
            case 1 -> Component.m_237115_("hud.fantasyweapons.new_king.warning.war_stomp").getString();
            case 2 -> Component.m_237115_("hud.fantasyweapons.new_king.warning.royal_meteor").getString();
            case 3 -> Component.m_237115_("hud.fantasyweapons.new_king.warning.meteor").getString();
            case 4 -> Component.m_237115_("hud.fantasyweapons.new_king.warning.iron_cavalry").getString();
            default -> "";
        };
    }

    private static String phaseKey(NewKingEncounterPhase phase) {
        // Switch expression over the phase enum with no default, so every phase constant needs a
        // case here. The keys mostly match the constant names in lower case, except
        // LONE_KING_TRANSITION, which maps to lone_transition.
        return switch (phase) {
            case INTRO -> "intro";
            case THREE_ARMIES -> "three_armies";
            case THRONE_UNSTEADY -> "throne_unsteady";
            case LONE_KING_TRANSITION -> "lone_transition";
            case LONE_KING -> "lone_king";
            case VICTORY -> "victory";
            case RESETTING -> "resetting";
        };
    }

    private static void drawCentered(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color) {
        // Shifts x left by half the text width so the text is centred on centerX.
        graphics.m_280614_(font, text, centerX - font.m_92852_(text) / 2, y, color, true);
    }
}
