// Stand-in for Minecraft 1.20.1 net.minecraft.network.syncher.EntityDataAccessor: the id and serializer of one synced entity value.
package net.minecraft.network.syncher;

/**
 * Record equality adds the serializer; vanilla compares accessors by id alone.
 */
public record EntityDataAccessor<T>(int f_135010_, EntityDataSerializer<T> f_135011_) {
}
