/*
 * Client screen for an army standard that either configures and summons a legion or manages one
 * that is already active, chosen once by the activeLegion flag. With no active legion it draws a
 * two-entry mode selector and three legion-type cards that mouse clicks select, plus escort/hold
 * buttons and a summon button. With an active legion it shows the stored type, mode and command,
 * and offers escort, hold and dismiss. The selected type, mode and command fields are shared by
 * rendering, click handling and the button callbacks. Panel geometry is recomputed from the screen
 * size on every init, render and click, so hit tests match what is drawn.
 */
package com.example.mymod.kingarmor.standard.client;

import com.example.mymod.kingarmor.legion.LegionCommand;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.kingarmor.standard.ArmyStandardAction;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;
import com.example.mymod.networking.ArmyStandardActionPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ArmyStandardScreen extends Screen {
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 218;
    private static final int CARD_WIDTH = 72;
    private static final int CARD_HEIGHT = 82;
    private static final int CARD_GAP = 12;
    private static final int MODE_WIDTH = 78;
    private static final int MODE_HEIGHT = 18;
    private static final List<LegionType> TYPES = List.of(LegionType.JINJUN, LegionType.YUESHEN, LegionType.HUGUAN);
    private static final List<ArmyStandardSummonMode> MODES = List.of(ArmyStandardSummonMode.LEGION, ArmyStandardSummonMode.CHAMPION);
    private final boolean activeLegion;
    private final int cooldownTicks;
    private LegionType selectedType;
    private ArmyStandardSummonMode selectedMode;
    private LegionCommand selectedCommand;
    private Button escortButton;
    private Button holdButton;

    /**
     * The constructor clamps cooldownTicks at zero, so a negative value hides the cooldown line
     * instead of showing a negative count. Type and command come from string ids through fromId,
     * while the mode is taken as given.
     */
    public ArmyStandardScreen(boolean activeLegion, String legionType, ArmyStandardSummonMode summonMode, String command, int cooldownTicks) {
        super(Component.m_237115_("gui.fantasyweapons.army_standard.title"));
        this.activeLegion = activeLegion;
        this.cooldownTicks = Math.max(0, cooldownTicks);
        this.selectedType = LegionType.fromId(legionType);
        this.selectedMode = summonMode;
        this.selectedCommand = LegionCommand.fromId(command);
    }

    @Override
    protected void m_7856_() {
        // Builds the three bottom buttons in one row. With a 320 panel the width is (320 - 40 -
        // 12) / 3 = 89, placing buttons at left+20, left+115 and left+210. Only the third button
        // differs between the two states.
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = (this.f_96543_ - panelWidth) / 2;
        int top = (this.f_96544_ - panelHeight) / 2;
        int buttonY = top + panelHeight - 48;
        int gap = 6;
        int buttonWidth = (panelWidth - 40 - gap * 2) / 3;
        int buttonX = left + 20;
        this.escortButton = this.m_142416_(Button.m_253074_(Component.m_237115_("message.fantasyweapons.legion.command.escort"), button -> selectCommand(LegionCommand.ESCORT)).m_252987_(buttonX, buttonY, buttonWidth, 20).m_253136_());
        this.escortButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.fantasyweapons.army_standard.escort.tooltip")));
        this.holdButton = this.m_142416_(Button.m_253074_(Component.m_237115_("message.fantasyweapons.legion.command.hold"), button -> selectCommand(LegionCommand.HOLD)).m_252987_(buttonX + buttonWidth + gap, buttonY, buttonWidth, 20).m_253136_());
        this.holdButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.fantasyweapons.army_standard.hold.tooltip")));
        if (this.activeLegion) {
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.fantasyweapons.army_standard.dismiss"), button -> send(ArmyStandardAction.DISMISS))
                    .m_252987_(buttonX + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).m_253136_());
        } else {
            // The summon button reads selectedCommand when it is clicked, not when the screen is
            // built, so escort/hold choices made afterwards decide between SUMMON_HOLD and
            // SUMMON_ESCORT.
            this.m_142416_(Button.m_253074_(Component.m_237115_("gui.fantasyweapons.army_standard.summon"), button ->
                            send(selectedCommand == LegionCommand.HOLD ? ArmyStandardAction.SUMMON_HOLD : ArmyStandardAction.SUMMON_ESCORT))
                    .m_252987_(buttonX + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).m_253136_());
        }
        // Called after both command buttons are assigned so that their flags already reflect the
        // initial command.
        updateCommandButtons();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = (this.f_96543_ - panelWidth) / 2;
        int top = (this.f_96544_ - panelHeight) / 2;
        // The panel is filled first and the super call comes last, so anything it draws lands over
        // the panel and the content.
        graphics.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xF0181715);
        graphics.m_280637_(left, top, panelWidth, panelHeight, 0xFFB9913B);
        graphics.m_280637_(left + 3, top + 3, panelWidth - 6, panelHeight - 6, 0xFF51452F);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 13, 0xFFE8D39B);
        graphics.m_280509_(left + 24, top + 30, left + panelWidth - 24, top + 31, 0xFF6C5630);

        if (this.activeLegion) {
            renderActiveLegion(graphics, left, top, panelWidth);
        } else {
            renderModeSelector(graphics, mouseX, mouseY, left, top, panelWidth);
            renderTypeCards(graphics, mouseX, mouseY, left, top, panelWidth, panelHeight);
        }
        if (this.cooldownTicks > 0) {
            // Remaining cooldown shown in whole seconds, rounded up
            graphics.m_280653_(this.f_96547_, Component.m_237110_("gui.fantasyweapons.army_standard.cooldown", (this.cooldownTicks + 19) / 20),
                    this.f_96543_ / 2, top + panelHeight - 20, 0xFFD76B5B);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Handles only button 0 and only when no legion is active. Anything else, or a click
        // outside every region, falls through to the super call.
        if (!this.activeLegion && button == 0) {
            int panelWidth = panelWidth();
            int panelHeight = panelHeight();
            int left = (this.f_96543_ - panelWidth) / 2;
            int top = (this.f_96544_ - panelHeight) / 2;
            // These hit boxes must use the same formulas as renderModeSelector and
            // renderTypeCards, or clicks would select a different entry from the highlighted one.
            // Modes span y 38 to 56 and cards start at 68, so the two loops never overlap.
            int modeStartX = left + (panelWidth - (MODE_WIDTH * 2)) / 2;
            int modeY = top + 38;
            for (int index = 0; index < MODES.size(); index++) {
                int x = modeStartX + index * MODE_WIDTH;
                if (mouseX >= x && mouseX < x + MODE_WIDTH && mouseY >= modeY && mouseY < modeY + MODE_HEIGHT) {
                    this.selectedMode = MODES.get(index);
                    playSelectionSound();
                    return true;
                }
            }
            int cardWidth = cardWidth(panelWidth);
            int cardHeight = cardHeight(panelHeight);
            // With a 320 panel and 72-wide cards this centres the row: (320 - (216 + 24)) / 2 =
            // 40, so the cards start at left+40, left+124 and left+208.
            int startX = left + (panelWidth - (cardWidth * 3 + CARD_GAP * 2)) / 2;
            for (int index = 0; index < TYPES.size(); index++) {
                int x = startX + index * (cardWidth + CARD_GAP);
                int y = top + 68;
                if (mouseX >= x && mouseX < x + cardWidth && mouseY >= y && mouseY < y + cardHeight) {
                    this.selectedType = TYPES.get(index);
                    playSelectionSound();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void renderTypeCards(GuiGraphics graphics, int mouseX, int mouseY, int left, int top, int panelWidth, int panelHeight) {
        int cardWidth = cardWidth(panelWidth);
        int cardHeight = cardHeight(panelHeight);
        int startX = left + (panelWidth - (cardWidth * 3 + CARD_GAP * 2)) / 2;
        for (int index = 0; index < TYPES.size(); index++) {
            LegionType type = TYPES.get(index);
            int x = startX + index * (cardWidth + CARD_GAP);
            int y = top + 68;
            // Fill and border colours are chosen in priority order: selected first, then hovered,
            // then idle. A selected card that is also hovered keeps its selected colours.
            boolean selected = type == this.selectedType;
            boolean hovered = mouseX >= x && mouseX < x + cardWidth && mouseY >= y && mouseY < y + cardHeight;
            int fill = selected ? 0xFF3B3020 : hovered ? 0xFF2B2925 : 0xFF22211F;
            int border = selected ? 0xFFE0B95B : hovered ? 0xFF8E7950 : 0xFF514B40;
            graphics.m_280509_(x, y, x + cardWidth, y + cardHeight, fill);
            graphics.m_280637_(x, y, cardWidth, cardHeight, border);
            ItemStack banner = banner(type);
            // Smaller icon placement for cramped cards
            float iconScale = cardHeight < 64 ? 1.5F : 2.0F;
            float iconCenterY = cardHeight < 64 ? 15.0F : 30.0F;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + cardWidth / 2.0F, y + iconCenterY, 0.0F);
            graphics.m_280168_().m_85841_(iconScale, iconScale, 1.0F);
            // The -8, -8 offset centres the 16-pixel item on the translated point before scaling
            // takes effect.
            graphics.m_280480_(banner, -8, -8);
            graphics.m_280168_().m_85849_();
            int labelY = y + cardHeight - (cardHeight < 64 ? 11 : 21);
            graphics.m_280653_(this.f_96547_, typeName(type), x + cardWidth / 2, labelY, selected ? 0xFFFFDE87 : 0xFFD8CBA9);
            if (hovered) {
                graphics.m_280557_(this.f_96547_, typeName(type), mouseX, mouseY);
            }
        }
    }

    /**
     * Shows the legion stored at construction. selectedCommand changes only through selectCommand,
     * which also sends the command and calls m_7379_, so the displayed command is the one passed
     * in.
     */
    private void renderActiveLegion(GuiGraphics graphics, int left, int top, int panelWidth) {
        int centerX = left + panelWidth / 2;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, top + 72.0F, 0.0F);
        graphics.m_280168_().m_85841_(2.6F, 2.6F, 1.0F);
        graphics.m_280480_(banner(this.selectedType), -8, -8);
        graphics.m_280168_().m_85849_();
        graphics.m_280653_(this.f_96547_, typeName(this.selectedType), centerX, top + 104, 0xFFFFDE87);
        graphics.m_280653_(this.f_96547_, modeName(this.selectedMode), centerX, top + 119, 0xFFD8CBA9);
        graphics.m_280653_(this.f_96547_, this.selectedCommand.displayName(), centerX, top + 134, 0xFFB9A77D);
    }

    private void renderModeSelector(GuiGraphics graphics, int mouseX, int mouseY, int left, int top, int panelWidth) {
        // The two 78-wide mode boxes sit edge to edge with no gap. On a 320 panel they start at
        // left + (320 - 156) / 2 = left+82.
        int startX = left + (panelWidth - (MODE_WIDTH * 2)) / 2;
        int y = top + 38;
        for (int index = 0; index < MODES.size(); index++) {
            ArmyStandardSummonMode mode = MODES.get(index);
            int x = startX + index * MODE_WIDTH;
            boolean selected = mode == this.selectedMode;
            boolean hovered = mouseX >= x && mouseX < x + MODE_WIDTH && mouseY >= y && mouseY < y + MODE_HEIGHT;
            graphics.m_280509_(x, y, x + MODE_WIDTH, y + MODE_HEIGHT, selected ? 0xFF574323 : hovered ? 0xFF342F25 : 0xFF24231F);
            graphics.m_280637_(x, y, MODE_WIDTH, MODE_HEIGHT, selected ? 0xFFE0B95B : hovered ? 0xFF8E7950 : 0xFF514B40);
            graphics.m_280653_(this.f_96547_, modeName(mode), x + MODE_WIDTH / 2, y + 5, selected ? 0xFFFFDE87 : 0xFFD8CBA9);
            if (hovered) {
                graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.army_standard.mode." + mode.id() + ".tooltip"), mouseX, mouseY);
            }
        }
    }

    /**
     * With no active legion this only records the command for the later summon. With an active
     * legion it sends ESCORT or HOLD at once through send.
     */
    private void selectCommand(LegionCommand command) {
        this.selectedCommand = command;
        updateCommandButtons();
        if (this.activeLegion) {
            send(command == LegionCommand.HOLD ? ArmyStandardAction.HOLD : ArmyStandardAction.ESCORT);
        }
    }

    /**
     * Sets f_93623_ to false on the button matching the current command and true on the other. The
     * null checks let the method run before the buttons are created.
     */
    private void updateCommandButtons() {
        if (this.escortButton != null) {
            this.escortButton.f_93623_ = this.selectedCommand != LegionCommand.ESCORT;
        }
        if (this.holdButton != null) {
            this.holdButton.f_93623_ = this.selectedCommand != LegionCommand.HOLD;
        }
    }

    /**
     * Every action, including DISMISS, ESCORT and HOLD, carries the currently selected type and
     * mode. After sending, the method calls m_7379_.
     */
    private void send(ArmyStandardAction action) {
        ModMessages.sendToServer(new ArmyStandardActionPacket(action, this.selectedType, this.selectedMode));
        this.m_7379_();
    }

    private void playSelectionSound() {
        // Skips the sound when either the screen's f_96541_ reference or its f_91074_ field is
        // null.
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5496_(SoundEvents.f_12490_.get(), 0.7F, 1.2F);
        }
    }

    private static Component typeName(LegionType type) {
        // Translation keys are built by appending the id, so every LegionType id needs a matching
        // language entry.
        return Component.m_237115_("gui.fantasyweapons.army_standard.type." + type.id());
    }

    private static Component modeName(ArmyStandardSummonMode mode) {
        return Component.m_237115_("gui.fantasyweapons.army_standard.mode." + mode.id());
    }

    private static ItemStack banner(LegionType type) {
        return new ItemStack(switch (type) {
            case JINJUN -> Items.f_42664_;
            case YUESHEN -> Items.f_42671_;
            case HUGUAN -> Items.f_42660_;
        });
    }

    private int panelWidth() {
        // Keeps an 8-pixel margin on each side and never returns less than 1. For example, a
        // screen 250 wide gives min(320, 234) = 234.
        return Math.min(PANEL_WIDTH, Math.max(1, this.f_96543_ - 16));
    }

    private int panelHeight() {
        return Math.min(PANEL_HEIGHT, Math.max(1, this.f_96544_ - 16));
    }

    private static int cardWidth(int panelWidth) {
        // Example: a 234 panel gives (234 - 36 - 24) / 3 = 58. A 320 panel gives 86, which is
        // capped at 72. Very narrow panels still get 34, so the cards can overflow the panel.
        return Math.min(CARD_WIDTH, Math.max(34, (panelWidth - 36 - CARD_GAP * 2) / 3));
    }

    private static int cardHeight(int panelHeight) {
        // The 124 accounts for the space above the cards (they start 68 down) and the button row
        // and cooldown line below them. The result is capped at 82 and never goes below 40.
        return Math.min(CARD_HEIGHT, Math.max(40, panelHeight - 124));
    }
}
