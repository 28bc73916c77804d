/*
 * Moves the client view onto an invisible armor stand placed around the ascension domain while the
 * local player's snapshot reports daluo phase 1 and a domain frame exists, and puts the old view
 * back otherwise. On each end-of-tick pass the state is checked. begin() then builds a frame from
 * the domain nodes plus the player, scores candidate spots by line of sight, and registers the
 * stand under a negative ID. It also saves the previous camera type and entity in static fields.
 * restore() replays and clears all of that static state, and it also runs on logout.
 */
package com.example.mymod.YingJie.ascension.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client camera policy for YingJie Daluo traversal.
 *
 * <p>While traversing, the local camera is temporarily moved to an immovable framing rig.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieDaluoCamera {
	/**
	 * Shared counter that restore never resets, so each begin takes a fresh ID; starting at half
	 * of Integer.MIN_VALUE leaves about a billion decrements before it would wrap.
	 */
	private static final AtomicInteger NEXT_CAMERA_ID =
			new AtomicInteger(Integer.MIN_VALUE / 2);

	/**
	 * Non-null means the camera is currently taken over; restore sets it back to null.
	 */
	private static ArmorStand cameraAnchor;
	/**
	 * Zero means no ID is registered; restore only removes by ID when this is nonzero.
	 */
	private static int cameraEntityId;
	private static CameraType previousCameraType;
	private static Entity previousCameraEntity;
	/**
	 * Computed once by setAnchor and re-applied every tick so the anchor's view never drifts.
	 */
	private static float fixedYaw;
	private static float fixedPitch;

	private YingJieDaluoCamera() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		var player = minecraft.f_91074_;
		// A missing snapshot counts as not traversing, so the camera is released as soon as state
		// data disappears.
		boolean traversing = player != null
				&& ClientYingJieAscensionState.get(player.m_20148_())
				.map(snapshot -> snapshot.daluoPhase() == 1)
				.orElse(false);
		if (!traversing || minecraft.f_91073_ == null) {
			restore(minecraft);
			return;
		}

		var frame = ClientYingJieAscensionState.domainFrame(player.m_20148_()).orElse(null);
		if (frame == null) {
			restore(minecraft);
			return;
		}

		// The anchor is rebuilt when it is missing, removed, or belongs to a level other than the
		// current one.
		if (cameraAnchor == null || cameraAnchor.m_213877_() || cameraAnchor.m_9236_() != minecraft.f_91073_) {
			begin(minecraft, player, frame);
		}
		// begin can return early without creating an anchor, so this check is needed.
		if (cameraAnchor == null) {
			return;
		}

		// Both the camera type and the camera entity are reasserted every tick in case something
		// else changed them during traversal.
		if (minecraft.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
			minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
		}
		if (minecraft.m_91288_() != cameraAnchor) {
			minecraft.m_91118_(cameraAnchor);
		}
		lockOrientation(cameraAnchor, fixedYaw, fixedPitch);
	}

	@SubscribeEvent
	public static void onComputeFov(ViewportEvent.ComputeFov event) {
		if (cameraAnchor != null) {
			// This only ever raises the FOV: 70 becomes 86, while 100 stays 100.
			event.setFOV(Math.max(event.getFOV(), 86.0D));
		}
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		restore(Minecraft.m_91087_());
	}

	private static void begin(Minecraft minecraft, LocalPlayer player, ClientYingJieAscensionState.DomainFrame frame) {
		// Restoring first ensures the saved previous state is the real camera rather than a stale
		// anchor from an earlier pass.
		restore(minecraft);
		if (minecraft.f_91073_ == null) {
			return;
		}

		CinematicFrame cinematic = composeFrame(player, frame);
		CameraPlacement placement = selectCameraPlacement(minecraft, player, cinematic);

		ArmorStand anchor = EntityType.f_20529_.m_20615_(minecraft.f_91073_);
		if (anchor == null) {
			return;
		}
		anchor.m_6842_(true);
		anchor.m_20225_(true);
		anchor.m_20331_(true);
		anchor.m_20242_(true);
		anchor.f_19794_ = true;
		setAnchor(anchor, placement.position(), placement.focus());

		// The previous state is captured only after anchor creation succeeded, so a failed begin
		// leaves nothing for restore to replay.
		previousCameraType = minecraft.f_91066_.m_92176_();
		previousCameraEntity = minecraft.m_91288_();
		// The ID is set before the stand is added, so the level holds the anchor under the same ID
		// that restore later looks up.
		cameraEntityId = allocateCameraId(minecraft.f_91073_);
		anchor.m_20234_(cameraEntityId);
		minecraft.f_91073_.m_104627_(cameraEntityId, anchor);
		cameraAnchor = anchor;

		minecraft.f_91066_.m_92157_(CameraType.FIRST_PERSON);
		minecraft.m_91118_(anchor);
	}

	/**
	 * Hands out camera entity IDs from a far negative range, counting downward and skipping any ID
	 * already taken in the level.
	 */
	private static int allocateCameraId(ClientLevel level) {
		// Counts down until the level has no entity with that ID; for example, if -1073741824 is
		// taken, -1073741825 is tried next.
		int candidate;
		do {
			candidate = NEXT_CAMERA_ID.getAndDecrement();
		} while (level.m_6815_(candidate) != null);
		return candidate;
	}

	private static CinematicFrame composeFrame(LocalPlayer player, ClientYingJieAscensionState.DomainFrame frame) {
		List<Vec3> targets = new ArrayList<>(frame.nodes().size() + 1);
		for (Vec3 node : frame.nodes()) {
			targets.add(node.m_82520_(0.0D, 0.8D, 0.0D));
		}
		// The player point is always appended last; selectCameraPlacement relies on this to tell
		// whether the player is visible.
		targets.add(player.m_20182_().m_82520_(0.0D, 0.9D, 0.0D));

		double minX = targets.stream().mapToDouble(point -> point.f_82479_).min().orElse(player.m_20185_());
		double minY = targets.stream().mapToDouble(point -> point.f_82480_).min().orElse(player.m_20186_());
		double minZ = targets.stream().mapToDouble(point -> point.f_82481_).min().orElse(player.m_20189_());
		double maxX = targets.stream().mapToDouble(point -> point.f_82479_).max().orElse(player.m_20185_());
		double maxY = targets.stream().mapToDouble(point -> point.f_82480_).max().orElse(player.m_20186_());
		double maxZ = targets.stream().mapToDouble(point -> point.f_82481_).max().orElse(player.m_20189_());
		// The focus is the centre of the bounding box, not the mean. Nodes at (0,0,0) and (10,0,0)
		// with the player at (5,0,0) give a focus of (5,0.85,0) and a radius near 5.0, which
		// becomes 6.5 after the +1.5 margin.
		Vec3 focus = new Vec3((minX + maxX) * 0.5D, (minY + maxY) * 0.5D, (minZ + maxZ) * 0.5D);
		double radius = targets.stream().mapToDouble(point -> point.m_82554_(focus)).max().orElse(frame.radius());
		return new CinematicFrame(focus, Mth.m_14008_(radius + 1.5D, 5.0D, 72.0D), List.copyOf(targets));
	}

	private static CameraPlacement selectCameraPlacement(Minecraft minecraft, LocalPlayer player, CinematicFrame frame) {
		// The preferred direction is behind the player, horizontally. When looking straight up or
		// down this is nearly zero, so it falls back to focus-to-player, then to +Z.
		Vec3 preferred = player.m_20154_().m_82542_(-1.0D, 0.0D, -1.0D);
		if (preferred.m_82556_() < 0.01D) {
			preferred = player.m_20182_().m_82546_(frame.focus()).m_82542_(1.0D, 0.0D, 1.0D);
		}
		if (preferred.m_82556_() < 0.01D) {
			preferred = new Vec3(0.0D, 0.0D, 1.0D);
		}
		preferred = preferred.m_82541_();

		// With a radius of 6.5, the distance is 14.775 and the height is 4.93, before the scales
		// are applied.
		double distance = Mth.m_14008_(frame.radius() * 1.35D + 6.0D, 13.0D, 104.0D);
		double height = Mth.m_14008_(frame.radius() * 0.22D + 3.5D, 4.5D, 20.0D);
		// Ten angles, four distance scales and three height scales give 120 candidates in total.
		double[] angles = {
				0.0D, Math.PI / 6.0D, -Math.PI / 6.0D,
				Math.PI / 3.0D, -Math.PI / 3.0D,
				Math.PI / 2.0D, -Math.PI / 2.0D,
				Math.PI * 2.0D / 3.0D, -Math.PI * 2.0D / 3.0D,
				Math.PI
		};
		double[] distanceScales = {1.0D, 0.82D, 0.64D, 0.48D};
		double[] heightScales = {1.0D, 0.68D, 0.38D};

		CameraPlacement best = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (double angle : angles) {
			Vec3 direction = rotateHorizontal(preferred, angle);
			for (double distanceScale : distanceScales) {
				for (double heightScale : heightScales) {
					Vec3 candidate = frame.focus()
							.m_82549_(direction.m_82490_(distance * distanceScale))
							.m_82520_(0.0D, height * heightScale, 0.0D);
					// Candidates whose block has a non-empty collision shape are skipped.
					if (!isCameraSpaceClear(minecraft.f_91073_, candidate)) {
						continue;
					}

					List<Vec3> visible = frame.targets().stream()
							.filter(target -> hasClearView(minecraft, player, candidate, target))
							.toList();
					boolean centerVisible = hasClearView(minecraft, player, candidate, frame.focus());
					boolean playerVisible = visible.contains(frame.targets().get(frame.targets().size() - 1));
					// When the centre is hidden, the view aims at the mean of the targets that can
					// still be seen.
					Vec3 focus = centerVisible
							? frame.focus()
							: (visible.isEmpty() ? frame.focus() : average(visible));
					// A full-scale candidate at angle 0 that sees three targets, the player and
					// the centre scores 72+22+8+2=104. Strict > keeps the earliest candidate on
					// ties.
					double score = visible.size() * 24.0D
							+ (playerVisible ? 22.0D : 0.0D)
							+ (centerVisible ? 8.0D : 0.0D)
							- Math.abs(angle) * 0.8D
							+ distanceScale * 2.0D;
					if (score > bestScore) {
						bestScore = score;
						best = new CameraPlacement(candidate, focus);
					}
				}
			}
		}
		// best stays null only when every candidate sat inside a block with collision.
		return best != null ? best : fallbackPlacement(minecraft, player, frame);
	}

	private static CameraPlacement fallbackPlacement(Minecraft minecraft, LocalPlayer player, CinematicFrame frame) {
		Vec3 playerFocus = player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D);
		Vec3 behind = player.m_20154_().m_82542_(-1.0D, 0.0D, -1.0D);
		if (behind.m_82556_() < 0.01D) {
			behind = new Vec3(0.0D, 0.0D, 1.0D);
		}
		// The desired spot is 5 blocks behind and 2.5 above a point one block over the player's
		// feet.
		Vec3 desired = playerFocus.m_82549_(behind.m_82541_().m_82490_(5.0D)).m_82520_(0.0D, 2.5D, 0.0D);
		HitResult hit = minecraft.f_91073_.m_45547_(new ClipContext(
				playerFocus, desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		Vec3 position = desired;
		// On a hit, the camera is pulled 0.35 back from the hit point toward the player, or put on
		// the player if the two points coincide.
		if (hit.m_6662_() != HitResult.Type.MISS) {
			Vec3 towardPlayer = playerFocus.m_82546_(hit.m_82450_());
			position = towardPlayer.m_82556_() > 1.0E-7D
					? hit.m_82450_().m_82549_(towardPlayer.m_82541_().m_82490_(0.35D))
					: playerFocus;
		}
		Vec3 focus = hasClearView(minecraft, player, position, frame.focus()) ? frame.focus() : playerFocus;
		return new CameraPlacement(position, focus);
	}

	/**
	 * Rotates about the Y axis and drops any vertical part of the input.
	 */
	private static Vec3 rotateHorizontal(Vec3 direction, double angle) {
		double cosine = Math.cos(angle);
		double sine = Math.sin(angle);
		return new Vec3(direction.f_82479_ * cosine - direction.f_82481_ * sine, 0.0D,
				direction.f_82479_ * sine + direction.f_82481_ * cosine);
	}

	/**
	 * An empty list would divide by zero; the caller only passes visible lists that are not empty.
	 */
	private static Vec3 average(List<Vec3> points) {
		return points.stream().reduce(Vec3.f_82478_, Vec3::m_82549_).m_82490_(1.0D / points.size());
	}

	/**
	 * Only block colliders count as blocking; fluids are ignored and the player is passed as the
	 * ray's context entity.
	 */
	private static boolean hasClearView(Minecraft minecraft, LocalPlayer player, Vec3 camera, Vec3 target) {
		return minecraft.f_91073_.m_45547_(new ClipContext(
				camera, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
	}

	private static boolean isCameraSpaceClear(net.minecraft.client.multiplayer.ClientLevel level, Vec3 position) {
		BlockPos blockPos = BlockPos.m_274446_(position);
		return level.m_8055_(blockPos).m_60812_(level, blockPos).m_83281_();
	}

	private static void setAnchor(ArmorStand anchor, Vec3 cameraPosition, Vec3 focus) {
		// Eye height is subtracted so the anchor's eye lands at cameraPosition.
		anchor.m_6034_(cameraPosition.f_82479_, cameraPosition.f_82480_ - anchor.m_20192_(), cameraPosition.f_82481_);
		Vec3 direction = focus.m_82546_(cameraPosition);
		double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
		// A focus straight along +X gives atan2(-1,0) = -90 degrees of yaw. An upward direction
		// gives a negative pitch.
		fixedYaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_, direction.f_82481_));
		fixedPitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_, horizontal));
		lockOrientation(anchor, fixedYaw, fixedPitch);
		anchor.m_146867_();
	}

	/**
	 * Writes the same yaw to every rotation setter and field used here, and the same pitch to both
	 * pitch slots, so nothing is left to rotate between ticks.
	 */
	private static void lockOrientation(ArmorStand anchor, float yaw, float pitch) {
		anchor.m_146922_(yaw);
		anchor.f_19859_ = yaw;
		anchor.m_146926_(pitch);
		anchor.f_19860_ = pitch;
		anchor.m_5616_(yaw);
		anchor.f_20886_ = yaw;
		anchor.m_5618_(yaw);
		anchor.f_20884_ = yaw;
	}

	private static void restore(Minecraft minecraft) {
		// This early return makes the per-tick call cheap when no camera is held.
		if (cameraAnchor == null && previousCameraType == null && previousCameraEntity == null) {
			return;
		}
		if (previousCameraType != null) {
			minecraft.f_91066_.m_92157_(previousCameraType);
		}
		Entity restoreEntity = previousCameraEntity;
		// A saved entity that was removed or lives in another level falls back to the local
		// player.
		if (restoreEntity == null || restoreEntity.m_213877_() || minecraft.f_91073_ == null
				|| restoreEntity.m_9236_() != minecraft.f_91073_) {
			restoreEntity = minecraft.f_91074_;
		}
		if (restoreEntity != null) {
			minecraft.m_91118_(restoreEntity);
		}
		if (cameraAnchor != null) {
			// The anchor is removed through the level only if its ID still maps to it; otherwise
			// it is discarded directly.
			if (cameraAnchor.m_9236_() instanceof net.minecraft.client.multiplayer.ClientLevel level
					&& cameraEntityId != 0 && level.m_6815_(cameraEntityId) == cameraAnchor) {
				level.m_171642_(cameraEntityId, Entity.RemovalReason.DISCARDED);
			} else {
				cameraAnchor.m_146870_();
			}
		}
		cameraAnchor = null;
		cameraEntityId = 0;
		previousCameraType = null;
		previousCameraEntity = null;
		fixedYaw = 0.0F;
		fixedPitch = 0.0F;
	}

	/**
	 * targets holds the raised node points followed by the player point; radius is clamped to 5 to
	 * 72.
	 */
	private record CinematicFrame(Vec3 focus, double radius, List<Vec3> targets) {
	}

	private record CameraPlacement(Vec3 position, Vec3 focus) {
	}
}
