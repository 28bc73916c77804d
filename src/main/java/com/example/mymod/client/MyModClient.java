/*
 * Registers two client key mappings and supplies color helpers for animated text. The nested
 * ClientModEvents listener, on the mod bus for the client only, passes both ModKeyBindings
 * constants to RegisterKeyMappingsEvent. Every color helper reads System.currentTimeMillis() on
 * each call, so results animate only when callers rebuild them; the text helpers emit one styled
 * child component per char.
 */
package com.example.mymod.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.awt.Color;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public class MyModClient {

    // 客户端按键绑定类
    public class ModKeyBindings {
        public static final KeyMapping GOLDEN_RUSH_KEY = new KeyMapping(
                "key.fantasyweapons.golden_rush",
                InputConstants.Type.KEYSYM,
                86, // 默认绑定到 V 键
                "key.categories.fantasyweapons" // 按键分类
        );
        public static final KeyMapping YING_JIE_DALUO_KEY = new KeyMapping(
                "key.fantasyweapons.ying_jie_daluo",
                InputConstants.Type.KEYSYM,
                88, // 默认绑定到 X 键
                "key.categories.fantasyweapons"
        );
    }

    /**
     * 在Mod事件总线上监听的静态内部类，用于处理客户端MOD相关的事件
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public class ClientModEvents {
        /**
         * A KeyMapping added to ModKeyBindings also needs its own register call here.
         */
        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            // 将所有自定义按键注册到游戏中
            event.register(ModKeyBindings.GOLDEN_RUSH_KEY);
            event.register(ModKeyBindings.YING_JIE_DALUO_KEY);
        }
    }

    public static int getDynamicColor() {
        // 每2000毫秒完成一次色相循环
        long time = System.currentTimeMillis();
        // With a time ending in 1500 ms of the 2000 ms window, hue is 0.75; HSBtoRGB sets the
        // alpha byte to 0xFF, so the color is opaque.
        float hue = (time % 2000L) / 2000.0f; // 色相值在0.0到1.0之间循环
        return Color.HSBtoRGB(hue, 1.0f, 1.0f); // 饱和度和亮度最大，以获得最鲜艳的颜色
    }

    /**
     * 计算呼吸动画的颜色
     *
     * @param baseHue    基础色相 (0.0 - 1.0)
     * @param periodMillis 一个完整呼吸循环的时长 (毫秒)
     * @param minBrightness 最小亮度 (0.0 - 1.0)
     * @param maxBrightness 最大亮度 (0.0 - 1.0)
     * @return ARGB颜色值
     */
    public static int getBreathingColor(float baseHue, long periodMillis, float minBrightness, float maxBrightness) {
        long time = System.currentTimeMillis();
        // periodMillis must be nonzero; the cycle is tied to the wall clock, so callers passing
        // the same period pulse in step.
        double sinWave = Math.sin(time * 2 * Math.PI / periodMillis);
        // Maps the sine from -1..1 onto 0..1; with min 0.4 and max 1.0, a peak gives 1.0, a trough
        // 0.4 and a zero crossing 0.7.
        float brightnessFactor = (float) (sinWave + 1) / 2.0f;
        float brightness = minBrightness + (maxBrightness - minBrightness) * brightnessFactor;

        // 微调饱和度，让颜色更柔和
        float saturation = 0.9f;

        return Color.HSBtoRGB(baseHue, saturation, brightness);
    }

    /**
     * 生成一个新的MutableComponent，该Component为其传入的字符串应用了极光效果
     *
     * @param text 要应用效果的原始文本
     * @return 包含渐变颜色的新MutableComponent
     */
    public static MutableComponent getAuroraText(String text) {
        MutableComponent finalComponent = Component.m_237113_("");
        long time = System.currentTimeMillis();

        for (int i = 0; i < text.length(); i++) {
            // Spreads hues over at most 0.3 of the wheel; in a 10-char text char 5 is offset 0.15,
            // and the modulo below wraps sums past 1.0; empty text skips the loop entirely.
            float offset = (float) i / text.length() * 0.3f;

            // 色相循环
            float hue = ((time % 3000L) / 3000.0f + offset) % 1.0f;

            // 亮度呼吸动画
            double sinWave = Math.sin(time * 2 * Math.PI / 5000 + i * 0.5);
            // 控制整体的亮度范围在0.8到1.0之间
            float brightness = 0.8f + (float) (sinWave + 1) / 2.0f * 0.2f;

            // 固定饱和度
            float saturation = 0.9f;

            int charColor = Color.HSBtoRGB(hue, saturation, brightness);

            finalComponent.m_7220_(Component.m_237113_(String.valueOf(text.charAt(i)))
                    .m_130938_(style -> style.m_178520_(charColor)));
        }

        return finalComponent;
    }

    /**
     * 生成一个新的MutableComponent，该Component为其传入的字符串应用了星光效果
     * (使用固定或低频变化的颜色，模拟星星闪烁)
     *
     * @param text 要应用效果的原始文本
     * @param baseColor 文本的基础颜色 (ARGB)
     * @param twinkleColor 星星闪烁时的高光颜色 (ARGB)
     * @return 包含动态闪烁效果的新MutableComponent
     */
    public static MutableComponent getStarlightText(String text, int baseColor, int twinkleColor) {
        MutableComponent finalComponent = Component.m_237113_("");
        long time = System.currentTimeMillis();
        java.util.Random random = new java.util.Random(); // 用于生成伪随机闪烁间隔

        for (int i = 0; i < text.length(); i++) {
            // 每个字符有自己的闪烁节奏和相位，使用字符本身作为种子，使其稳定
            random.setSeed(text.charAt(i) * i);
            long period = 2000 + random.nextInt(3000); // 闪烁周期在2到5秒之间
            long phase = random.nextInt(5000);          // 随机相位

            // 判断当前字符是否应该高亮
            // (time + phase) % period < 150 表示在周期的前0.15秒内闪烁
            boolean isTwinkling = (time + phase) % period < 150;

            int finalColor = isTwinkling ? twinkleColor : baseColor;

            finalComponent.m_7220_(Component.m_237113_(String.valueOf(text.charAt(i)))
                    .m_130938_(style -> style.m_178520_(finalColor)));
        }
        return finalComponent;
    }

    /**
     * 生成一个新的MutableComponent，该Component为其传入的字符串应用了心跳效果
     * (一束从中心扩散到两边的强光)
     *
     * @param text 要应用效果的原始文本
     * @param baseColor 文本的基础颜色 (ARGB)
     * @param pulseColor 心跳亮起时的颜色 (ARGB)
     * @return 包含动态脉冲效果的新MutableComponent
     */
    public static MutableComponent getHeartbeatText(String text, int baseColor, int pulseColor) {
        MutableComponent finalComponent = Component.m_237113_("");
        long time = System.currentTimeMillis();

        // 定义一个心跳周期为2秒
        int period = 2000;
        float pulsePosition = (float)(time % period) / period; // 归一化的脉冲位置 (0.0 to 1.0)

        float textCenter = text.length() / 2.0f;
        float pulseWidth = 0.3f; // 脉冲的宽度 (占文本总长的30%)

        for (int i = 0; i < text.length(); i++) {
            // 计算当前字符到中心的距离 (归一化)
            float distFromCenter = Math.abs(i - textCenter) / textCenter;

            // 判断当前字符是否在脉冲波前的宽度范围内
            if (distFromCenter > pulsePosition - pulseWidth && distFromCenter < pulsePosition) {
                // 在脉冲宽度内，根据距离前沿的远近插值颜色
                float factor = (distFromCenter - (pulsePosition - pulseWidth)) / pulseWidth;
                int interpolatedColor = interpolateColor(pulseColor, baseColor, factor);
                finalComponent.m_7220_(Component.m_237113_(String.valueOf(text.charAt(i)))
                        .m_130938_(style -> style.m_178520_(interpolatedColor)));
            } else {
                // 其余部分使用基础颜色
                finalComponent.m_7220_(Component.m_237113_(String.valueOf(text.charAt(i)))
                        .m_130938_(style -> style.m_178520_(baseColor)));
            }
        }
        return finalComponent;
    }

    /**
     * 辅助方法：在两个ARGB颜色之间进行线性插值
     */
    private static int interpolateColor(int color1, int color2, float factor) {
        // Bounds factor to 0..1 via m_14036_, so 0 yields color1 and 1 yields color2.
        factor = Mth.m_14036_(factor, 0.0f, 1.0f);
        int a1 = (color1 >> 24) & 0xFF, r1 = (color1 >> 16) & 0xFF, g1 = (color1 >> 8) & 0xFF, b1 = color1 & 0xFF;
        int a2 = (color2 >> 24) & 0xFF, r2 = (color2 >> 16) & 0xFF, g2 = (color2 >> 8) & 0xFF, b2 = color2 & 0xFF;
        // Each channel blends on its own and is truncated by the cast; red 255 to 55 at factor 0.5
        // gives 155.
        int a = (int) (a1 + (a2 - a1) * factor);
        int r = (int) (r1 + (r2 - r1) * factor);
        int g = (int) (g1 + (g2 - g1) * factor);
        int b = (int) (b1 + (b2 - b1) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
