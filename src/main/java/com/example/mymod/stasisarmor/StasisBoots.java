/*
 * Defines the boots piece of the stasis armor set as an epic ArmorItem with a stack size of 1 and
 * the STASIS material. Both its armor texture and its tooltip depend on how many stasis pieces
 * StasisArmorHandler counts. The texture goes transparent at the full count of 4, matching the
 * condition under which StasisAuraRenderer draws its aura. The tooltip shows set progress for the
 * client player from ClientTooltipContext, or the full mechanic description while shift is held.
 */
package com.example.mymod.stasisarmor;

import com.example.mymod.client.ClientTooltipContext;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class StasisBoots extends ArmorItem {
  public StasisBoots() {
    super(StasisArmorMaterial.STASIS, ArmorItem.Type.BOOTS,
        new Item.Properties()
            .m_41487_(1)
            .m_41497_(Rarity.EPIC)
            .m_41486_());
  }

  /**
   * Non-player entities and partial sets get a layer chosen by the slot argument, layer 2 only for
   * LEGS; at exactly 4 pieces the transparent texture leaves only the aura visible.
   */
  @Override
  public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
    if (entity instanceof Player player) {
      int count = StasisArmorHandler.getStasisArmorCount(player);
      if (count == 4) {
        return "fantasyweapons:textures/models/armor/transparent_armor.png"; // Transparent texture
      }
    }
    return slot == EquipmentSlot.LEGS ? "fantasyweapons:textures/models/armor/stasis_layer_2.png"
        : "fantasyweapons:textures/models/armor/stasis_layer_1.png";
  }

  @Override
  public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    super.m_7373_(stack, level, tooltip, flag);
    // Stops after the default lines unless a level is present and level.m_5776_() holds, and again
    // below when ClientTooltipContext has no player.
    if (level == null || !level.m_5776_())
      return;
    Player player = ClientTooltipContext.getPlayer();
    if (player == null)
      return;

    // Holding shift clears the whole tooltip, including the lines super added, and replaces it
    // with the mechanic description keys.
    if (ClientTooltipContext.hasShiftDown()) {
      tooltip.clear();
      tooltip.add(Component.m_237113_(""));
      tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.title"));
      tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage1"));
      tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage2"));
      tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage3"));
      tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.stage4"));
      tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.broken"));
      tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_mechanic.reshape"));
    } else {
      // Effect lines accumulate with the count, so a count of 2 lists the one and two lines, and
      // the four line only appears with all pieces; the header turns green only at 4.
      int count = StasisArmorHandler.getStasisArmorCount(player);
      ChatFormatting progressColor = count == 4 ? ChatFormatting.GREEN : ChatFormatting.GRAY;
      tooltip.add(Component.m_237113_("套裝效果 [" + count + "/4]").m_130940_(progressColor));

      if (count >= 1)
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.one"));
      if (count >= 2)
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.two"));
      if (count >= 3)
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.three"));
      if (count == 4)
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.stasis_set_effect.four"));

      // A blank line separates the effects from the shift hint.
      tooltip.add(Component.m_237113_(""));
      tooltip.add(Component.m_237115_("tooltip.fantasyweapons.hold_shift"));
    }
  }
}
