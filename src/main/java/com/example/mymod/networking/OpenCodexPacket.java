/*
 * Sends the codex contents to the receiving side and opens the codex screen there. toBytes writes
 * the total entry count, then the list size, then six fields per discovery. readDiscoveries
 * consumes that same sequence, and handle passes the decoded values to ClientPacketHandler on the
 * main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoverySource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record OpenCodexPacket(int totalEntries, List<CodexDiscovery> discoveries) {

	public OpenCodexPacket(FriendlyByteBuf buffer) {
		this(buffer.m_130242_(), readDiscoveries(buffer));
	}

	public void toBytes(FriendlyByteBuf buffer) {
		// totalEntries is sent on its own and need not equal the list size written next.
		buffer.m_130130_(this.totalEntries);
		buffer.m_130130_(this.discoveries.size());
		for (CodexDiscovery discovery : this.discoveries) {
			buffer.m_130070_(discovery.itemId());
			buffer.m_130103_(discovery.day());
			buffer.m_130070_(discovery.dimensionId());
			buffer.m_130070_(discovery.biomeId());
			buffer.m_130068_(discovery.source());
			buffer.writeBoolean(discovery.revealed());
		}
	}

	public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> ClientPacketHandler.openCodexScreen(this.totalEntries, this.discoveries));
		context.setPacketHandled(true);
	}

	private static List<CodexDiscovery> readDiscoveries(FriendlyByteBuf buffer) {
		// Reads at most 256 discoveries, whatever count the sender wrote; a count of 300 yields
		// 256 entries.
		int count = Math.min(buffer.m_130242_(), 256);
		List<CodexDiscovery> discoveries = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			discoveries.add(new CodexDiscovery(
					buffer.m_130277_(),
					buffer.m_130258_(),
					buffer.m_130277_(),
					buffer.m_130277_(),
					buffer.m_130066_(CodexDiscoverySource.class),
					buffer.readBoolean()));
		}
		// The returned list is unmodifiable, so the screen cannot change the packet's data.
		return List.copyOf(discoveries);
	}
}
