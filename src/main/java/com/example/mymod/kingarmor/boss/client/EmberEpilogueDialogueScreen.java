/*
 * Shows a dialogue panel near the bottom of the screen, with the packet's speaker lines on the
 * left and one button per option stacked on the right. Clicking a button sends the actor and
 * option id back to the server. The button layout and the drawing code compute the same panel
 * geometry, so the buttons line up beside the text column.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.networking.EmberEpilogueDialogueChoicePacket;
import com.example.mymod.networking.EmberEpilogueDialoguePacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class EmberEpilogueDialogueScreen extends Screen {
    private static final int PANEL_HEIGHT = 210;
    private static final int MAX_WIDTH = 760;
    private static final int GOLD = 0xFFE7C77A;
    private static final int TEXT = 0xFFF0E8DC;

    private final EmberEpilogueDialoguePacket dialogue;

    public EmberEpilogueDialogueScreen(EmberEpilogueDialoguePacket dialogue) {
        super(Component.m_237115_("gui.fantasyweapons.ember_epilogue.dialogue"));
        this.dialogue = dialogue;
    }

    @Override
    protected void m_7856_() {
        // Keeps an 18px margin on each side, capped at 760 wide; on a 500-wide screen panelWidth
        // is 464 and left is 18.
        int panelWidth = Math.min(MAX_WIDTH, this.f_96543_ - 36);
        int left = (this.f_96543_ - panelWidth) / 2;
        int top = this.f_96544_ - PANEL_HEIGHT - 20;
        // Buttons are at most a third of the panel and never wider than 190; they sit 16px in from
        // the right edge and stack downward in 24px steps.
        int buttonWidth = Math.min(190, panelWidth / 3);
        int x = left + panelWidth - buttonWidth - 16;
        int y = top + 24;
        for (EmberEpilogueDialoguePacket.Option option : dialogue.options()) {
            this.m_142416_(Button.m_253074_(
                            option.label(),
                            button -> choose(option.id()))
                    .m_252987_(x, y, buttonWidth, 20)
                    .m_253136_());
            y += 24;
        }
    }

    /**
     * Every choice goes to the server; only close and depart also dismiss the screen locally.
     */
    private void choose(String choice) {
        ModMessages.sendToServer(new EmberEpilogueDialogueChoicePacket(dialogue.actor(), choice));
        if (("close".equals(choice) || "depart".equals(choice)) && this.f_96541_ != null) {
            this.f_96541_.m_91152_(null);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = Math.min(MAX_WIDTH, this.f_96543_ - 36);
        int left = (this.f_96543_ - panelWidth) / 2;
        int top = this.f_96544_ - PANEL_HEIGHT - 20;
        int right = left + panelWidth;
        int bottom = top + PANEL_HEIGHT;
        int optionWidth = Math.min(190, panelWidth / 3);
        // The text column stops before the button column, leaving an extra 38px gap.
        int textRight = right - optionWidth - 38;
        // The first fill covers the whole panel, the second a 5px strip at the left edge in the
        // actor's colour, and the third a 2px band just under the top.
        graphics.m_280509_(left, top, right, bottom, 0xF0191516);
        graphics.m_280509_(left, top, left + 5, bottom, actorColor(dialogue.actor()));
        graphics.m_280509_(left + 12, top + 1, right - 12, top + 3, 0xFF6D4933);
        graphics.m_280637_(left, top, panelWidth, PANEL_HEIGHT, 0xFF715342);
        // Each entry takes a 13px speaker row, up to three 10px rows and a 7px gap, so a full
        // entry is 50px; after three full entries y is top+167, and the fourth still fits before
        // the bottom.
        int y = top + 17;
        for (EmberEpilogueDialoguePacket.Line line : dialogue.lines()) {
            graphics.m_280614_(this.f_96547_, line.speaker(), left + 20, y, GOLD, false);
            y += 13;
            List<FormattedCharSequence> wrapped = new ArrayList<>(this.f_96547_.m_92923_(line.text(), textRight - left - 24));
            // Wrapped rows past the third are dropped.
            for (int index = 0; index < Math.min(3, wrapped.size()); index++) {
                graphics.m_280649_(this.f_96547_, wrapped.get(index), left + 20, y, TEXT, false);
                y += 10;
            }
            y += 7;
            // The check comes after drawing, so an entry is only skipped once the previous one has
            // passed bottom-18.
            if (y > bottom - 18) {
                break;
            }
        }
        // Calling the superclass last draws the option buttons over the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private static int actorColor(String actor) {
        // Unrecognised actors get the gold colour.
        return switch (actor) {
            case "jinjun" -> 0xFFCB5332;
            case "yueshen" -> 0xFF98B7DB;
            case "huguan" -> 0xFF9275BC;
            default -> 0xFFD3A64A;
        };
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
