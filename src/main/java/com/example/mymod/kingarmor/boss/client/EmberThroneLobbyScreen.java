/*
 * Client screen for a shared boss-room lobby that draws a server-sent snapshot and turns button
 * presses and clicks into action packets sent back to the server. The snapshot picks one of two
 * layouts. With no own room, it lists rooms to join plus create, refresh and visit buttons. With
 * an own room, it shows members, banner and boss scaling, and for the owner while preparing, an
 * invite list. m_7856_ builds the buttons from the current snapshot, and applySnapshot swaps in a
 * new snapshot, clamps both scroll offsets and rebuilds them. Rendering and click hit-testing
 * compute the same coordinates separately, so a layout change in one needs the same change in the
 * other.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.EmberThroneRoomAccess;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomState;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.networking.EmberThroneLobbyActionPacket;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class EmberThroneLobbyScreen extends Screen {
    /**
     * Upper bounds only; panelWidth and panelHeight shrink the panel to the screen size less 16
     * pixels when the screen is smaller.
     */
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 276;
    private static final int HEADER_HEIGHT = 42;
    private static final int FOOTER_HEIGHT = 42;
    /**
     * Rows are drawn ROW_HEIGHT + 4 = 35 pixels apart, and the same stride is repeated in click
     * handling and in visibleRows.
     */
    private static final int ROW_HEIGHT = 31;

    private static final int GOLD = 0xffd3a64a;
    private static final int PALE_GOLD = 0xfff1d48a;
    private static final int MUTED = 0xff9c9284;
    private static final int RED = 0xffc3473f;
    private static final int GREEN = 0xff67b783;

    /**
     * Replaced wholesale by applySnapshot; every draw, click and scroll reads from whichever
     * snapshot is current.
     */
    private EmberThroneLobbySnapshotPacket snapshot;
    /**
     * Index of the first room row drawn in the lobby list, kept between 0 and rooms().size() -
     * visibleRows().
     */
    private int roomScroll;
    /**
     * Index of the first invite candidate drawn; three candidates show at a time, so it is kept
     * between 0 and onlinePlayers().size() - 3.
     */
    private int inviteScroll;
    /**
     * Banner item stacks keyed by banner id, built on first draw and reused for the life of the
     * screen, including entries for unknown ids.
     */
    private final Map<String, ItemStack> bannerIcons = new HashMap<>();

    public EmberThroneLobbyScreen(EmberThroneLobbySnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.ember_throne.title"));
        this.snapshot = snapshot;
    }

    public void applySnapshot(EmberThroneLobbySnapshotPacket updated) {
        this.snapshot = updated;
        // Clamped because the new list may be shorter: with roomScroll 5, six rooms and 4 visible
        // rows the upper bound is 2, so roomScroll becomes 2.
        roomScroll = Mth.m_14045_(roomScroll, 0, Math.max(0, updated.rooms().size() - visibleRows()));
        inviteScroll = Mth.m_14045_(inviteScroll, 0, Math.max(0, updated.onlinePlayers().size() - 3));
        // Buttons are rebuilt only when f_96541_ is set; m_7856_ re-reads the snapshot, so labels,
        // enabled flags and which buttons exist follow the update.
        if (f_96541_ != null) {
            m_169413_();
            m_7856_();
        }
    }

    @Override
    protected void m_7856_() {
        // With no own room the screen offers either a leave button while visiting the throne, or
        // create, refresh and an optional visit button; with a room, the buttons depend on its
        // state.
        int left = left();
        int top = top();
        EmberThroneLobbySnapshotPacket.OwnRoomView own = snapshot.ownRoom();
        if (own == null) {
            if (snapshot.visitingThrone()) {
                // While visiting, leaving is the only action offered, and the method returns
                // before create and refresh are added.
                m_142416_(Button.m_253074_(
                                Component.m_237115_("gui.fantasyweapons.ember_epilogue.leave"),
                                button -> send(EmberThroneRoomAction.LEAVE_THRONE, null))
                        .m_252987_(left + panelWidth() - 116, top + panelHeight() - 31, 96, 20)
                        .m_253136_());
                return;
            }
            // Footer buttons share y = top + panelHeight - 31. The right-hand slot at panelWidth -
            // 116 with width 96 ends 20 pixels from the panel edge, and start, leave, rejoin and
            // withdraw reuse that slot.
            Button create = m_142416_(Button.m_253074_(
                            Component.m_237115_("gui.fantasyweapons.ember_throne.create"),
                            button -> send(EmberThroneRoomAction.CREATE, null))
                    .m_252987_(left + panelWidth() - 116, top + panelHeight() - 31, 96, 20)
                    .m_253136_());
            // f_93623_ and the tooltip key both follow canCreate, so when creation is refused the
            // tooltip switches to the requires_banner text.
            create.f_93623_ = snapshot.canCreate();
            create.m_257544_(Tooltip.m_257550_(Component.m_237115_(snapshot.canCreate()
                    ? "gui.fantasyweapons.ember_throne.create.tooltip"
                    : "gui.fantasyweapons.ember_throne.create.requires_banner")));
            m_142416_(Button.m_253074_(
                            Component.m_237115_("gui.fantasyweapons.refresh"),
                            button -> send(EmberThroneRoomAction.REFRESH, null))
                    .m_252987_(left + 20, top + panelHeight() - 31, 76, 20)
                    .m_253136_());
            if (snapshot.canVisitThrone()) {
                // Centred in the footer: panelWidth / 2 - 49 with width 98 puts the button's
                // middle at panelWidth / 2.
                Button visit = m_142416_(Button.m_253074_(
                                Component.m_237115_("gui.fantasyweapons.ember_epilogue.visit"),
                                button -> send(EmberThroneRoomAction.VISIT_THRONE, null))
                        .m_252987_(left + panelWidth() / 2 - 49, top + panelHeight() - 31, 98, 20)
                        .m_253136_());
                visit.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                        "gui.fantasyweapons.ember_epilogue.visit.tooltip")));
            }
            return;
        }
        // Only PREPARING and IN_PROGRESS get buttons; TRANSFERRING and FINISHING rooms show no
        // buttons at all.
        if (own.state() == EmberThroneRoomState.PREPARING) {
            addPreparingButtons(own, left, top);
        } else if (own.state() == EmberThroneRoomState.IN_PROGRESS) {
            // A defeated member in a running fight gets no button; the side panel shows the
            // defeated_waiting text instead.
            if (own.defeated()) {
                return;
            }
            // One button changes meaning on canReturn: REJOIN when the player may return, WITHDRAW
            // otherwise, each with a matching label and tooltip.
            Button withdraw = m_142416_(Button.m_253074_(
                            Component.m_237115_(own.canReturn()
                                    ? "gui.fantasyweapons.ember_throne.rejoin"
                                    : "gui.fantasyweapons.ember_throne.withdraw"),
                            button -> send(own.canReturn() ? EmberThroneRoomAction.REJOIN : EmberThroneRoomAction.WITHDRAW, null))
                    .m_252987_(left + panelWidth() - 116, top + panelHeight() - 31, 96, 20)
                    .m_253136_());
            withdraw.m_257544_(Tooltip.m_257550_(Component.m_237115_(own.canReturn()
                    ? "gui.fantasyweapons.ember_throne.rejoin.tooltip"
                    : "gui.fantasyweapons.ember_throne.withdraw.tooltip")));
        }
    }

    private void addPreparingButtons(EmberThroneLobbySnapshotPacket.OwnRoomView own, int left, int top) {
        // self is null when f_96541_ or its f_91074_ is missing. In that case owner is false and
        // no member matches, so the viewer gets only the ready and leave buttons.
        UUID self = f_96541_ == null || f_96541_.f_91074_ == null ? null : f_96541_.f_91074_.m_20148_();
        boolean owner = self != null && own.ownerId().equals(self);
        // The viewer's own member entry decides whether the toggle reads unready or ready; with no
        // matching entry it reads ready.
        EmberThroneLobbySnapshotPacket.MemberView selfView = own.members().stream()
                .filter(member -> member.id().equals(self))
                .findFirst()
                .orElse(null);
        Button ready = m_142416_(Button.m_253074_(
                        Component.m_237115_(selfView != null && selfView.ready()
                                ? "gui.fantasyweapons.ember_throne.unready"
                                : "gui.fantasyweapons.ember_throne.ready"),
                        button -> send(EmberThroneRoomAction.TOGGLE_READY, null))
                .m_252987_(left + 20, top + panelHeight() - 31, 86, 20)
                .m_253136_());
        if (owner) {
            // Owner-only controls: the banner cycle in the side panel, access cycle, disband and
            // start.
            Button banner = m_142416_(Button.m_253074_(
                            Component.m_237110_("gui.fantasyweapons.ember_throne.team_banner",
                                    bannerName(own.selectedBanner())),
                            button -> send(EmberThroneRoomAction.CYCLE_BANNER, null))
                    .m_252987_(left + 306, top + HEADER_HEIGHT + 34, 106, 20)
                    .m_253136_());
            // The banner button is enabled only once a banner is selected; until then its label
            // falls back to the banner.none key through bannerName.
            banner.f_93623_ = !own.selectedBanner().isBlank();
            banner.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                    "gui.fantasyweapons.ember_throne.team_banner.tooltip")));
            Button access = m_142416_(Button.m_253074_(
                            accessName(own.access()),
                            button -> send(EmberThroneRoomAction.CYCLE_ACCESS, null))
                    .m_252987_(left + 112, top + panelHeight() - 31, 92, 20)
                    .m_253136_());
            access.m_257544_(Tooltip.m_257550_(Component.m_237115_(
                    "gui.fantasyweapons.ember_throne.access.tooltip")));
            m_142416_(Button.m_253074_(
                            Component.m_237115_("gui.fantasyweapons.ember_throne.disband"),
                            button -> send(EmberThroneRoomAction.DISBAND, null))
                    .m_252987_(left + 210, top + panelHeight() - 31, 76, 20)
                    .m_253136_());
            Button start = m_142416_(Button.m_253074_(
                            Component.m_237115_("gui.fantasyweapons.ember_throne.start"),
                            button -> send(EmberThroneRoomAction.START, null))
                    .m_252987_(left + panelWidth() - 116, top + panelHeight() - 31, 96, 20)
                    .m_253136_());
            // Start is enabled only when allReady is true, and its tooltip switches to the waiting
            // text otherwise.
            start.f_93623_ = own.allReady();
            start.m_257544_(Tooltip.m_257550_(Component.m_237115_(own.allReady()
                    ? "gui.fantasyweapons.ember_throne.start.tooltip"
                    : "gui.fantasyweapons.ember_throne.start.waiting")));
        } else {
            // Non-owners get a leave button in the slot where the owner has start.
            m_142416_(Button.m_253074_(
                            Component.m_237115_("gui.fantasyweapons.ember_throne.leave"),
                            button -> send(EmberThroneRoomAction.LEAVE, null))
                    .m_252987_(left + panelWidth() - 116, top + panelHeight() - 31, 96, 20)
                    .m_253136_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order: backdrop, filled panel, two nested outlines, header, then the body for
        // whichever layout the snapshot selects.
        m_280273_(graphics);
        int left = left();
        int top = top();
        int width = panelWidth();
        int height = panelHeight();
        graphics.m_280509_(left, top, left + width, top + height, 0xf2131113);
        graphics.m_280637_(left, top, width, height, 0xff7a2928);
        graphics.m_280637_(left + 3, top + 3, width - 6, height - 6, 0xff3d3230);
        renderHeader(graphics, left, top, width);
        if (snapshot.ownRoom() == null) {
            renderLobby(graphics, mouseX, mouseY, left, top, width);
        } else {
            renderOwnRoom(graphics, mouseX, mouseY, left, top, width, snapshot.ownRoom());
        }
        // super.m_88315_ runs after the panel is drawn, so whatever it draws appears over the
        // panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderHeader(GuiGraphics graphics, int left, int top, int width) {
        graphics.m_280509_(left + 1, top + 1, left + width - 1, top + HEADER_HEIGHT, 0xff241719);
        // The header underline is three strips that split the width into thirds; at width 430 the
        // seams fall at 143 and 286 pixels.
        graphics.m_280509_(left + 14, top + HEADER_HEIGHT - 3, left + width / 3, top + HEADER_HEIGHT - 1, 0xffb53b2f);
        graphics.m_280509_(left + width / 3, top + HEADER_HEIGHT - 3, left + width * 2 / 3, top + HEADER_HEIGHT - 1, 0xffbfc8d8);
        graphics.m_280509_(left + width * 2 / 3, top + HEADER_HEIGHT - 3, left + width - 14, top + HEADER_HEIGHT - 1, 0xff7560b8);
        graphics.m_280614_(f_96547_, f_96539_, left + 18, top + 12, PALE_GOLD, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.fantasyweapons.ember_throne.subtitle"),
                left + 18, top + 25, MUTED, false);
    }

    private void renderLobby(GuiGraphics graphics, int mouseX, int mouseY, int left, int top, int width) {
        // Room rows start 18 pixels under this heading, at top + HEADER_HEIGHT + 30, the same y
        // that m_6375_ uses to hit-test them.
        int contentTop = top + HEADER_HEIGHT + 12;
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.fantasyweapons.ember_throne.available"),
                left + 20, contentTop, 0xffe4dac8, false);
        List<EmberThroneLobbySnapshotPacket.RoomView> rooms = snapshot.rooms();
        // An empty list draws one centred note 74 pixels below the heading and no rows.
        if (rooms.isEmpty()) {
            graphics.m_280653_(f_96547_,
                    Component.m_237115_("gui.fantasyweapons.ember_throne.empty"),
                    left + width / 2, contentTop + 74, MUTED);
            return;
        }
        int rowY = contentTop + 18;
        // Draws at most visibleRows() rooms starting at roomScroll; end is capped by the list
        // size, so a short list draws fewer rows.
        int end = Math.min(rooms.size(), roomScroll + visibleRows());
        for (int index = roomScroll; index < end; index++) {
            EmberThroneLobbySnapshotPacket.RoomView room = rooms.get(index);
            renderRoomRow(graphics, mouseX, mouseY, left + 18, rowY, width - 36, room);
            rowY += ROW_HEIGHT + 4;
        }
    }

    private void renderRoomRow(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            int x,
            int y,
            int width,
            EmberThroneLobbySnapshotPacket.RoomView room
    ) {
        // Hover uses the same rectangle that m_6375_ tests for a join click.
        boolean hovered = inside(mouseX, mouseY, x, y, width, ROW_HEIGHT);
        boolean hasBanner = !room.selectedBanner().isBlank();
        // Background priority: the ember look wins over a banner, and a banner wins over the plain
        // colour; each choice has a lighter hovered shade.
        graphics.m_280509_(x, y, x + width, y + ROW_HEIGHT, room.ownerAppearance()
                ? (hovered ? 0xff3a211e : 0xff2c1c1b)
                : hasBanner
                ? legionBackground(room.selectedBanner(), hovered)
                : (hovered ? 0xff2d2525 : 0xff211d1e));
        // The border follows the same priority; plain rows get a warmer border while preparing
        // than in any other state.
        graphics.m_280637_(x, y, width, ROW_HEIGHT, room.ownerAppearance()
                ? 0xffb44d2a
                : hasBanner
                ? legionColor(room.selectedBanner())
                : (room.state() == EmberThroneRoomState.PREPARING ? 0xff66513e : 0xff47383a));
        if (room.ownerAppearance()) {
            // The room id hash seeds the animation, so different rooms pulse and move out of step.
            renderEmberFrame(graphics, x, y, width, ROW_HEIGHT, room.id().hashCode());
        }
        int textX = x + 20;
        // A banner adds a coloured stripe and a framed icon at the left edge, which pushes the
        // text start from x + 20 to x + 34.
        if (hasBanner) {
            int color = legionColor(room.selectedBanner());
            graphics.m_280509_(x + 1, y + 1, x + 5, y + ROW_HEIGHT - 1, color);
            graphics.m_280509_(x + 5, y + 3, x + 27, y + ROW_HEIGHT - 3, 0xb0161416);
            graphics.m_280637_(x + 5, y + 3, 22, 25, color);
            renderBannerIcon(graphics, room.selectedBanner(), x + 8, y + 7, 1.0F);
            textX = x + 34;
        }
        // The switch has no default, so every EmberThroneRoomState value needs a case here or the
        // class stops compiling; the same colour is reused for the state label on the right.
        int dotColor = switch (room.state()) {
            case PREPARING -> GREEN;
            case TRANSFERRING -> GOLD;
            case IN_PROGRESS -> RED;
            case FINISHING -> MUTED;
        };
        graphics.m_280509_(textX, y + 6, textX + 4, y + 10, dotColor);
        graphics.m_280056_(f_96547_, room.ownerName(), textX + 8, y + 4, 0xffe8dfd1, false);
        graphics.m_280614_(f_96547_,
                Component.m_237110_("gui.fantasyweapons.ember_throne.members",
                        room.memberCount(), room.maximumMembers()),
                textX + 8, y + 17, MUTED, false);
        // Age is floored at zero, so a room time later than the snapshot time shows 0; otherwise
        // the age is divided by 1200, so 3000 elapsed gives 2.
        long ageTicks = Math.max(0L, snapshot.serverGameTime() - room.createdAt());
        graphics.m_280614_(f_96547_,
                Component.m_237110_("gui.fantasyweapons.ember_throne.created", Math.max(0L, ageTicks / 1200L)),
                x + 111, y + 17, MUTED, false);
        if (!room.selectedBanner().isBlank()) {
            graphics.m_280614_(f_96547_,
                    Component.m_237110_("gui.fantasyweapons.ember_throne.room_banner",
                            bannerName(room.selectedBanner())),
                    x + 194, y + 17, legionColor(room.selectedBanner()), false);
        }
        // State and access labels share a column 116 pixels from the row's right edge, clear of
        // the join label at width - 38.
        graphics.m_280614_(f_96547_, stateName(room.state()), x + width - 116, y + 5, dotColor, false);
        graphics.m_280614_(f_96547_, accessName(room.access()), x + width - 116, y + 17, MUTED, false);
        // Only joinable rooms show the join label, matching m_6375_, which ignores clicks on other
        // rows.
        if (room.joinable()) {
            graphics.m_280614_(f_96547_,
                    Component.m_237115_("gui.fantasyweapons.ember_throne.join"),
                    x + width - 38, y + 11, hovered ? PALE_GOLD : GOLD, false);
        }
    }

    private void renderOwnRoom(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            int left,
            int top,
            int width,
            EmberThroneLobbySnapshotPacket.OwnRoomView own
    ) {
        int contentTop = top + HEADER_HEIGHT + 11;
        if (own.ownerAppearance()) {
            // The frame wraps the whole body: with a panel height of 276 it is 276 - 42 - 42 + 3 =
            // 195 pixels tall, starting 5 pixels under the header.
            renderEmberFrame(graphics, left + 12, top + HEADER_HEIGHT + 5,
                    width - 24, panelHeight() - HEADER_HEIGHT - FOOTER_HEIGHT + 3, own.id().hashCode());
        }
        graphics.m_280614_(f_96547_, stateName(own.state()), left + 20, contentTop,
                own.state() == EmberThroneRoomState.IN_PROGRESS ? RED : GOLD, false);
        if (!own.selectedBanner().isBlank()) {
            renderBannerIcon(graphics, own.selectedBanner(), left + 82, contentTop - 4, 1.0F);
            graphics.m_280614_(f_96547_,
                    Component.m_237110_("gui.fantasyweapons.ember_throne.room_banner",
                            bannerName(own.selectedBanner())),
                    left + 102, contentTop, legionColor(own.selectedBanner()), false);
        }
        // The multiplier is shown as a whole percent, so 1.25 becomes "125%".
        graphics.m_280614_(f_96547_,
                Component.m_237110_("gui.fantasyweapons.ember_throne.scaling",
                        String.format("%.0f%%", own.bossHealthMultiplier() * 100.0F)),
                left + width - 145, contentTop, MUTED, false);

        int memberX = left + 18;
        int memberY = contentTop + 18;
        // Member rows are 244 wide starting at left + 18, so the kick box at their right 22 pixels
        // spans left + 240 to left + 262, the area m_6375_ tests.
        int memberWidth = 244;
        // Members stack 26 pixels apart starting at top + HEADER_HEIGHT + 29, the same start y
        // that m_6375_ uses; rows are 25 tall, leaving a 1-pixel gap.
        for (EmberThroneLobbySnapshotPacket.MemberView member : own.members()) {
            renderMemberRow(graphics, mouseX, mouseY, memberX, memberY, memberWidth, member, own);
            memberY += 26;
        }

        // The side panel runs from left + 278 to 18 pixels short of the right edge, and down to
        // just above the footer.
        int sideX = left + 278;
        graphics.m_280509_(sideX, contentTop + 18, left + width - 18, top + panelHeight() - FOOTER_HEIGHT - 5, 0xff1d191a);
        graphics.m_280637_(sideX, contentTop + 18, left + width - 18 - sideX,
                top + panelHeight() - FOOTER_HEIGHT - 5 - contentTop - 18, 0xff4e4140);
        if (!own.selectedBanner().isBlank()) {
            int bannerColor = legionColor(own.selectedBanner());
            graphics.m_280509_(sideX + 1, contentTop + 19, left + width - 19, contentTop + 48,
                    legionBackground(own.selectedBanner(), false));
            graphics.m_280509_(sideX + 1, contentTop + 19, sideX + 5, contentTop + 48, bannerColor);
            graphics.m_280637_(sideX + 5, contentTop + 20, 23, 27, bannerColor);
            renderBannerIcon(graphics, own.selectedBanner(), sideX + 8, contentTop + 26, 1.0F);
        }
        // Only the owner of a preparing room sees the invite list; its left edge sideX + 8 = left
        // + 286 and width panelWidth - 322 match the click code.
        if (own.state() == EmberThroneRoomState.PREPARING && f_96541_ != null && f_96541_.f_91074_ != null
                && own.ownerId().equals(f_96541_.f_91074_.m_20148_())) {
            renderInvites(graphics, mouseX, mouseY, sideX + 8, contentTop + 55, left + width - sideX - 44);
        } else {
            // Otherwise a status message is shown: defeated takes priority over IN_PROGRESS, and
            // any other case uses the finishing key.
            Component message = Component.m_237115_(own.defeated()
                    ? "gui.fantasyweapons.ember_throne.defeated_waiting"
                    : own.state() == EmberThroneRoomState.IN_PROGRESS
                    ? "gui.fantasyweapons.ember_throne.battle_locked"
                    : "gui.fantasyweapons.ember_throne.finishing");
            // Centred between sideX and the side panel's right edge, and wrapped to the panel
            // width less 52 pixels with a 24-pixel floor; at width 430 that is 100 pixels.
            drawCenteredWrapped(graphics, message, (sideX + left + width - 18) / 2, contentTop + 65,
                    Math.max(24, left + width - sideX - 52), MUTED);
        }
    }

    private void renderMemberRow(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            int x,
            int y,
            int width,
            EmberThroneLobbySnapshotPacket.MemberView member,
            EmberThroneLobbySnapshotPacket.OwnRoomView own
    ) {
        // The ember look (fill, border and animated frame) marks members with appearanceUnlocked;
        // other members get a border that depends on ready.
        graphics.m_280509_(x, y, x + width, y + 25, member.appearanceUnlocked() ? 0xff2d1d1b : 0xff211d1e);
        graphics.m_280637_(x, y, width, 25, member.appearanceUnlocked()
                ? 0xffb34a28 : (member.ready() ? 0xff426850 : 0xff4d4140));
        if (member.appearanceUnlocked()) {
            renderEmberFrame(graphics, x, y, width, 25, member.id().hashCode());
        }
        // Offline members are muted whatever their ready flag; online ones are green when ready
        // and gold otherwise. This colour is used for both the dot and the state label.
        int status = !member.online() ? MUTED : (member.ready() ? GREEN : GOLD);
        graphics.m_280509_(x + 8, y + 8, x + 13, y + 13, status);
        graphics.m_280056_(f_96547_, member.name(), x + 20, y + 3,
                member.online() ? 0xffe5dcce : MUTED, false);
        boolean viewerOwner = f_96541_ != null && f_96541_.f_91074_ != null
                && own.ownerId().equals(f_96541_.f_91074_.m_20148_());
        // Kicking is offered only to the room owner, never against the host entry and only while
        // preparing, the same conditions that m_6375_ applies.
        boolean canKick = viewerOwner && !member.owner()
                && own.state() == EmberThroneRoomState.PREPARING;
        Component state = Component.m_237115_(member.owner()
                ? "gui.fantasyweapons.ember_throne.host"
                : member.ready() ? "gui.fantasyweapons.ember_throne.ready_state"
                : "gui.fantasyweapons.ember_throne.not_ready");
        // The state label is right-aligned, and it moves 18 pixels left when the kick marker takes
        // the row's right end.
        int stateRight = x + width - 8 - (canKick ? 18 : 0);
        graphics.m_280614_(f_96547_, state, stateRight - f_96547_.m_92852_(state), y + 3, status, false);
        // Whitespace-only titles are skipped; otherwise only the first line wrapped at width - 32
        // is drawn, so longer titles are cut.
        if (!member.title().getString().isBlank()) {
            int titleWidth = width - 32;
            List<FormattedCharSequence> titleLines = f_96547_.m_92923_(member.title(), titleWidth);
            if (!titleLines.isEmpty()) {
                graphics.m_280649_(f_96547_, titleLines.get(0), x + 20, y + 14, 0xffffffff, false);
            }
        }
        if (canKick) {
            graphics.m_280056_(f_96547_, "x", x + width - 15, y + 3,
                    inside(mouseX, mouseY, x + width - 22, y, 22, 25) ? 0xffff7166 : RED,
                    false);
        }
    }

    private void renderInvites(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int width) {
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.fantasyweapons.ember_throne.invite"),
                x, y, 0xffd8ccba, false);
        List<EmberThroneLobbySnapshotPacket.PlayerView> players = snapshot.onlinePlayers();
        // With no candidates, the row loop is skipped and a single note is drawn instead.
        if (players.isEmpty()) {
            graphics.m_280614_(f_96547_, Component.m_237115_("gui.fantasyweapons.ember_throne.no_candidates"),
                    x, y + 22, MUTED, false);
            return;
        }
        // Draws up to three candidates from inviteScroll, each 24 tall and 28 apart, starting 18
        // below the heading; the click code's start y of top + HEADER_HEIGHT + 84 equals this y.
        int rowY = y + 18;
        int end = Math.min(players.size(), inviteScroll + 3);
        for (int index = inviteScroll; index < end; index++) {
            EmberThroneLobbySnapshotPacket.PlayerView player = players.get(index);
            boolean hovered = inside(mouseX, mouseY, x, rowY, width, 24);
            graphics.m_280509_(x, rowY, x + width, rowY + 24, hovered ? 0xff302728 : 0xff251f20);
            graphics.m_280056_(f_96547_, player.name(), x + 6, rowY + 8, 0xffddd3c4, false);
            graphics.m_280056_(f_96547_, "+", x + width - 13, rowY + 8,
                    hovered ? PALE_GOLD : GOLD, false);
            rowY += 28;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is hit-tested here; other buttons and misses go to super.
        if (button == 0) {
            int left = left();
            int top = top();
            EmberThroneLobbySnapshotPacket.OwnRoomView own = snapshot.ownRoom();
            // In the lobby layout, the first joinable row under the cursor sends JOIN with that
            // room's id; non-joinable rows are passed over, so a click on them falls through.
            if (own == null) {
                int rowY = top + HEADER_HEIGHT + 30;
                int end = Math.min(snapshot.rooms().size(), roomScroll + visibleRows());
                for (int index = roomScroll; index < end; index++) {
                    EmberThroneLobbySnapshotPacket.RoomView room = snapshot.rooms().get(index);
                    if (room.joinable() && inside(mouseX, mouseY, left + 18, rowY, panelWidth() - 36, ROW_HEIGHT)) {
                        send(EmberThroneRoomAction.JOIN, room.id());
                        return true;
                    }
                    rowY += ROW_HEIGHT + 4;
                }
            } else if (own.state() == EmberThroneRoomState.PREPARING && f_96541_ != null
                    && f_96541_.f_91074_ != null && own.ownerId().equals(f_96541_.f_91074_.m_20148_())) {
                // Kick boxes are tested before invite rows, and the host row is skipped, so a
                // click there never sends KICK.
                int memberY = top + HEADER_HEIGHT + 29;
                for (EmberThroneLobbySnapshotPacket.MemberView member : own.members()) {
                    if (!member.owner() && inside(mouseX, mouseY, left + 240, memberY, 22, 25)) {
                        send(EmberThroneRoomAction.KICK, member.id());
                        return true;
                    }
                    memberY += 26;
                }
                int inviteX = left + 286;
                int inviteY = top + HEADER_HEIGHT + 84;
                int inviteWidth = panelWidth() - 322;
                // Candidate rows use the same scroll window as renderInvites; a hit sends INVITE
                // with that player's id.
                int end = Math.min(snapshot.onlinePlayers().size(), inviteScroll + 3);
                for (int index = inviteScroll; index < end; index++) {
                    EmberThroneLobbySnapshotPacket.PlayerView player = snapshot.onlinePlayers().get(index);
                    if (inside(mouseX, mouseY, inviteX, inviteY, inviteWidth, 24)) {
                        send(EmberThroneRoomAction.INVITE, player.id());
                        return true;
                    }
                    inviteY += 28;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only one list scrolls at a time: rooms in the lobby layout, invite candidates otherwise.
        // Each notch moves one row, and a positive delta scrolls back toward index 0.
        if (snapshot.ownRoom() == null) {
            // Only the sign of delta counts, so a delta of 3.0 still moves one row; the clamp
            // keeps the index within the current list.
            roomScroll = Mth.m_14045_(roomScroll - (int) Math.signum(delta), 0,
                    Math.max(0, snapshot.rooms().size() - visibleRows()));
            return true;
        }
        inviteScroll = Mth.m_14045_(inviteScroll - (int) Math.signum(delta), 0,
                Math.max(0, snapshot.onlinePlayers().size() - 3));
        // The event is reported as handled even when the list cannot move.
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // The server is told the screen is closing before the close itself runs.
        send(EmberThroneRoomAction.CLOSE, null);
        super.m_7379_();
    }

    /**
     * subjectId is null for untargeted actions; it carries a room id for JOIN and a player id for
     * KICK and INVITE.
     */
    private void send(EmberThroneRoomAction action, UUID subjectId) {
        ModMessages.sendToServer(new EmberThroneLobbyActionPacket(action, subjectId));
    }

    private int panelWidth() {
        // Keeps an 8-pixel margin on each side: a screen 400 wide gives min(430, 384) = 384, and
        // max(1, ...) keeps the width positive on tiny screens.
        return Math.min(PANEL_WIDTH, Math.max(1, f_96543_ - 16));
    }

    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(1, f_96544_ - 16));
    }

    private int left() {
        // Centres the panel horizontally: a screen width of 400 with a 384-wide panel gives left =
        // 8.
        return (f_96543_ - panelWidth()) / 2;
    }

    private int top() {
        return (f_96544_ - panelHeight()) / 2;
    }

    private int visibleRows() {
        // At full height this gives (276 - 42 - 42 - 34) / 35 = 158 / 35 = 4 rows; the floor of 2
        // holds even when the panel is too short to fit them.
        return Math.max(2, (panelHeight() - HEADER_HEIGHT - FOOTER_HEIGHT - 34) / (ROW_HEIGHT + 4));
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Bounds are half-open: the right and bottom edges are excluded, so a point on a shared
        // edge matches only one box.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private void drawCenteredWrapped(
            GuiGraphics graphics,
            Component text,
            int centerX,
            int y,
            int maxWidth,
            int color
    ) {
        // Lines are drawn 10 pixels apart, and each is shifted left by half its own width, so
        // every line is centred on centerX.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(text, maxWidth);
        for (int index = 0; index < lines.size(); index++) {
            FormattedCharSequence line = lines.get(index);
            graphics.m_280649_(f_96547_, line, centerX - f_96547_.m_92724_(line) / 2, y + index * 10, color, false);
        }
    }

    private static Component stateName(EmberThroneRoomState state) {
        // The key comes from the lower-cased constant name; for example, IN_PROGRESS becomes
        // ...state.in_progress.
        return Component.m_237115_("gui.fantasyweapons.ember_throne.state."
                + state.name().toLowerCase());
    }

    private static Component accessName(EmberThroneRoomAccess access) {
        return Component.m_237115_("gui.fantasyweapons.ember_throne.access."
                + access.name().toLowerCase());
    }

    private static Component bannerName(String bannerId) {
        // Null or blank ids fall back to the banner.none key; any other id is appended to the
        // banner key prefix.
        if (bannerId == null || bannerId.isBlank()) {
            return Component.m_237115_("gui.fantasyweapons.ember_throne.banner.none");
        }
        return Component.m_237115_("gui.fantasyweapons.ember_throne.banner." + bannerId);
    }

    /**
     * Ids other than the three listed fall back to MUTED, the same colour used for secondary text.
     */
    private static int legionColor(String bannerId) {
        return switch (bannerId) {
            case "jinjun" -> 0xffe59a37;
            case "yueshen" -> 0xffb8c8ee;
            case "huguan" -> 0xffb487dc;
            default -> MUTED;
        };
    }

    /**
     * Unknown ids get the plain row colours used in renderRoomRow, with a lighter shade when
     * hovered.
     */
    private static int legionBackground(String bannerId, boolean hovered) {
        return switch (bannerId) {
            case "jinjun" -> hovered ? 0xff38291b : 0xff2b221a;
            case "yueshen" -> hovered ? 0xff252d3c : 0xff202631;
            case "huguan" -> hovered ? 0xff31253b : 0xff282130;
            default -> hovered ? 0xff2d2525 : 0xff211d1e;
        };
    }

    private void renderBannerIcon(GuiGraphics graphics, String bannerId, int x, int y, float scale) {
        if (bannerId == null || bannerId.isBlank()) {
            return;
        }
        // Each stack is built once per id. An unknown id caches ItemStack.f_41583_, and any cached
        // stack for which m_41619_ is true is never drawn.
        ItemStack stack = bannerIcons.computeIfAbsent(bannerId, id -> switch (id) {
            case "jinjun" -> LegionBannerFactory.create(LegionType.JINJUN);
            case "yueshen" -> LegionBannerFactory.create(LegionType.YUESHEN);
            case "huguan" -> LegionBannerFactory.create(LegionType.HUGUAN);
            default -> ItemStack.f_41583_;
        });
        if (stack.m_41619_()) {
            return;
        }
        // The stack is drawn at 0,0, so its place and size come from the offset to (x, y, 180) and
        // the scale applied between the paired calls on m_280168_.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 180.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280480_(stack, 0, 0);
        graphics.m_280168_().m_85849_();
    }

    private void renderEmberFrame(GuiGraphics graphics, int x, int y, int width, int height, int seed) {
        // Everything animates from wall-clock milliseconds plus seed, so no state is kept between
        // frames and boxes with equal seeds move in step.
        long millis = Util.m_137550_();
        // wave stays between 0 and 1, so pulse spans 0 to 34; the seed shifts the phase.
        double wave = (Math.sin(millis / 260.0D + seed * 0.013D) + 1.0D) * 0.5D;
        int pulse = (int) (wave * 34.0D);
        // Channels stay within 8 bits: red runs from 198 to 232 and green from 72 to 89. At pulse
        // 17 the hot colour has red 215 and green 80.
        int hot = 0xff000000 | (198 + pulse) << 16 | (72 + pulse / 2) << 8 | 0x20;
        int inner = 0xff000000 | (118 + pulse / 2) << 16 | (49 + pulse / 4) << 8 | 0x26;

        // Edge lines with a pulsing top edge, then a pulsing inner outline.
        graphics.m_280509_(x + 2, y, x + width - 2, y + 1, hot);
        graphics.m_280509_(x + 2, y + height - 1, x + width - 2, y + height, 0xff8e3424);
        graphics.m_280509_(x, y + 2, x + 1, y + height - 2, 0xffce5528);
        graphics.m_280509_(x + width - 1, y + 2, x + width, y + height - 2, 0xff742522);
        // Sizes are floored at 1, so small or zero-sized boxes still give a valid outline.
        graphics.m_280637_(x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4), inner);

        // Corner brackets over the edges.
        renderEmberCorners(graphics, x, y, width, height, hot);

        // floorMod keeps the runner offsets between 0 and railLength - 1, even when the int cast
        // of the time value wraps negative; the top runner moves right and the bottom one moves
        // left.
        int railLength = Math.max(1, width - 24);
        int topRunner = x + 12 + Math.floorMod((int) (millis / 22L + seed), railLength);
        int bottomRunner = x + width - 12 - Math.floorMod((int) (millis / 27L + seed * 3L), railLength);
        // Runner segments are clipped at the right and left ends so they stay inside the frame.
        graphics.m_280509_(topRunner, y + 1, Math.min(x + width - 5, topRunner + 9), y + 2, 0xffffce68);
        graphics.m_280509_(Math.max(x + 4, bottomRunner - 7), y + height - 2, bottomRunner, y + height - 1, 0xd8f28a36);

        // The sheen sweeps from 42 pixels before the box to 42 pixels past its far side over a
        // cycle of width + 84, clipped to the inner area; when it is fully outside, nothing is
        // drawn.
        int sheenCycle = Math.max(1, width + 84);
        int sheen = x - 42 + Math.floorMod((int) (millis / 20L + seed * 5L), sheenCycle);
        int sheenLeft = Math.max(x + 3, sheen);
        int sheenRight = Math.min(x + width - 3, sheen + 14);
        if (sheenLeft < sheenRight) {
            graphics.m_280509_(sheenLeft, y + 3, sheenRight, y + height - 3, 0x0cffb14a);
        }

        // Rising ember particles.
        int count = Math.max(9, Math.min(22, width / 19));
        // The particle count is width / 19, held between 9 and 22: a 394-wide room row gets 20
        // particles and a 244-wide member row gets 12.
        for (int index = 0; index < count; index++) {
            // Each particle's fixed hash sets its horizontal start and rise phase, and drift
            // slides it sideways at one of five speeds.
            int hash = seed * 31 + index * 7919;
            int drift = (int) (millis / (390L + index % 5 * 64L));
            int px = x + 5 + Math.floorMod(hash + drift, Math.max(1, width - 10));
            int visibleRise = Math.max(1, height - 4);
            int idleDistance = 8 + (index % 4) * 3;
            int cycle = visibleRise + idleDistance;
            long particleStep = (millis / (62L + index % 4 * 11L));
            // rise cycles through visibleRise + idleDistance steps, and values at or past
            // visibleRise are a hidden pause. With height 31 and index 1, 27 steps are drawn and
            // 11 are hidden.
            int rise = Math.floorMod(particleStep + hash, cycle);
            if (rise >= visibleRise) {
                continue;
            }
            int py = y + height - 3 - rise;
            // Every third particle is bright and taller; the rest alternate between two dimmer
            // colours.
            boolean bright = index % 3 == 0;
            int color = bright ? 0xe8ffd477 : ((index & 1) == 0 ? 0xd8ef792d : 0xa8b94128);
            graphics.m_280509_(px, py, px + 1, py + (bright ? 2 : 1), color);
            // The trail below a bright particle needs a height of at least 20 and room above the
            // bottom edge; the side pixel needs a height of 28 and must clear the right edge.
            if (height >= 20 && bright && py + 2 < y + height - 1) {
                graphics.m_280509_(px, py + 2, px + 1, py + 3, 0x705a211c);
            }
            if (height >= 28 && index % 5 == 0 && px + 1 < x + width - 3) {
                graphics.m_280509_(px + 1, py + 1, px + 2, py + 2, 0x80e35b28);
            }
        }
    }

    private static void renderEmberCorners(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            int hot
    ) {
        int gold = 0xffe1a34c;
        int shadow = 0xff4d1d1b;
        // Arm length is a third of the shorter side, held between 5 and 10: 10 for a 31-tall room
        // row and 8 for a 25-tall member row.
        int arm = Math.max(5, Math.min(10, Math.min(width, height) / 3));

        // Each corner draws a 2-pixel shadow bracket first, then a 1-pixel gold horizontal line
        // and a hot vertical line over it.
        graphics.m_280509_(x, y, x + arm, y + 2, shadow);
        graphics.m_280509_(x, y, x + 2, y + arm, shadow);
        graphics.m_280509_(x + 2, y, x + arm - 1, y + 1, gold);
        graphics.m_280509_(x, y + 2, x + 1, y + arm - 1, hot);

        graphics.m_280509_(x + width - arm, y, x + width, y + 2, shadow);
        graphics.m_280509_(x + width - 2, y, x + width, y + arm, shadow);
        graphics.m_280509_(x + width - arm + 1, y, x + width - 2, y + 1, gold);
        graphics.m_280509_(x + width - 1, y + 2, x + width, y + arm - 1, hot);

        graphics.m_280509_(x, y + height - 2, x + arm, y + height, shadow);
        graphics.m_280509_(x, y + height - arm, x + 2, y + height, shadow);
        graphics.m_280509_(x + 2, y + height - 1, x + arm - 1, y + height, gold);
        graphics.m_280509_(x, y + height - arm + 1, x + 1, y + height - 2, hot);

        graphics.m_280509_(x + width - arm, y + height - 2, x + width, y + height, shadow);
        graphics.m_280509_(x + width - 2, y + height - arm, x + width, y + height, shadow);
        graphics.m_280509_(x + width - arm + 1, y + height - 1, x + width - 2, y + height, gold);
        graphics.m_280509_(x + width - 1, y + height - arm + 1, x + width, y + height - 2, hot);
    }
}
