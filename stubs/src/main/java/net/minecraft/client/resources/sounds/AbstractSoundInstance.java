// Stand-in for Minecraft 1.20.1 net.minecraft.client.resources.sounds.AbstractSoundInstance: the sound's id, category, volume, pitch and position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Exposes only the sound's id. Minecraft's class also resolves weighted sound variants and reports
 * volume, pitch, position and looping.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation f_119572_;
    protected final SoundSource f_119571_;
    protected final RandomSource f_119581_;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    protected boolean f_119582_;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.f_119572_ = sound.m_11660_();
        this.f_119571_ = source;
        this.f_119581_ = random;
    }

    @Override
    public ResourceLocation m_7904_() {
        return f_119572_;
    }
}
