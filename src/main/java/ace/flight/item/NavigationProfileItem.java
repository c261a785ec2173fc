/*
 * Stores one navigation profile definition in a single-stack item's custom data under a namespaced
 * key. readDefinition sorts what it finds into four states: not a profile item, no key, wrong tag
 * type or failed decode, and valid. Invalid and valid results also carry a copy of the raw tag.
 * Create methods write a new definition with a random id and 0 as the second argument; update
 * methods need a valid current read and build on it. The name and tooltip add details only for
 * valid waypoint routes.
 */
package ace.flight.item;

import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public final class NavigationProfileItem extends Item {
	/**
	 * Key under which snapshotRawProfile wraps the raw tag, since that tag need not be a compound.
	 */
	private static final String RAW_PROFILE_VALUE = "value";

	public NavigationProfileItem(Properties properties) {
		super(properties.stacksTo(1));
	}

	/**
	 * Empty stacks count as non-profiles even if their item type matches.
	 */
	public static boolean isNavigationProfile(ItemStack stack) {
		return !stack.isEmpty() && stack.getItem() instanceof NavigationProfileItem;
	}

	@Override
	public Component getName(ItemStack stack) {
		Component base = super.getName(stack);
		ProfileReadResult result = readDefinition(stack);
		if (!result.valid()) {
			return base;
		}
		// orElseThrow cannot throw here, because the record constructor ties a present definition
		// to VALID.
		NavigationProfileDefinition definition = result.definition().orElseThrow();
		if (!definition.isWaypointRoute()) {
			return base;
		}
		// Appends a middle-dot separator and the route's profile name to the normal item name.
		return base.copy().append(" \u00b7 ").append(Component.literal(definition.waypointRoute().profileName()));
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
		super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
		ProfileReadResult result = readDefinition(stack);
		if (!result.valid()) {
			return;
		}
		NavigationProfileDefinition definition = result.definition().orElseThrow();
		if (!definition.isWaypointRoute()) {
			return;
		}
		NavigationProfileDefinition.WaypointRoute route = definition.waypointRoute();
		tooltipComponents.add(Component.literal(route.profileName()).withStyle(ChatFormatting.AQUA));
		tooltipComponents.add(Component.translatable(
			"tooltip.create_flight_control.navigation_profile.path_count",
			route.paths().size()
		).withStyle(ChatFormatting.DARK_GRAY));
	}

	public static ProfileReadResult readDefinition(ItemStack stack) {
		if (!isNavigationProfile(stack)) {
			return ProfileReadResult.notProfile();
		}

		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		// Decoding works on copies, so the stack's own data is never altered by reading.
		CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
		Tag profileTag = tag.get("create_flight_control:navigation_profile");
		if (profileTag == null) {
			return ProfileReadResult.unconfigured();
		}
		// The snapshot is taken before the type check so that a wrong-type result still keeps the
		// raw tag.
		CustomData rawProfileData = snapshotRawProfile(profileTag);
		if (!(profileTag instanceof CompoundTag compoundTag)) {
			return ProfileReadResult.invalid("profile_subtag_wrong_type", rawProfileData);
		}
		NavigationProfileCodec.DecodeResult decoded = NavigationProfileCodec.decode(compoundTag.copy());
		if (!decoded.valid()) {
			return ProfileReadResult.invalid(decoded.error(), rawProfileData);
		}
		return ProfileReadResult.valid(decoded.definition().orElseThrow(), rawProfileData);
	}

	/**
	 * Throws IllegalArgumentException for a non-profile stack and NullPointerException for a null
	 * definition. Only the profile key is replaced, so other custom data survives.
	 */
	public static void writeDefinition(ItemStack stack, NavigationProfileDefinition definition) {
		requireNavigationProfile(stack);
		Objects.requireNonNull(definition, "definition");

		CustomData existing = stack.get(DataComponents.CUSTOM_DATA);
		CompoundTag root = existing == null ? new CompoundTag() : existing.copyTag();
		root.put("create_flight_control:navigation_profile", NavigationProfileCodec.encode(definition));
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
	}

	/**
	 * Overwrites any existing profile, valid or not, with a new random id.
	 */
	public static NavigationProfileDefinition createProfile(
		ItemStack stack,
		NavigationProfileDefinition.Target target,
		NavigationProfileDefinition.DirectFlyTo directFlyTo
	) {
		NavigationProfileDefinition definition = NavigationProfileDefinition.create(
			UUID.randomUUID(),
			0L,
			target,
			directFlyTo
		);
		writeDefinition(stack, definition);
		return definition;
	}

	public static NavigationProfileDefinition updateProfile(
		ItemStack stack,
		NavigationProfileDefinition.Target target,
		NavigationProfileDefinition.DirectFlyTo directFlyTo
	) {
		// Unlike create, this throws IllegalStateException with the read error attached, for
		// example "profile_not_valid:profile_unconfigured".
		ProfileReadResult current = readDefinition(stack);
		if (!current.valid()) {
			throw new IllegalStateException("profile_not_valid:" + current.error());
		}
		NavigationProfileDefinition updated = current.definition().orElseThrow().updated(target, directFlyTo);
		writeDefinition(stack, updated);
		return updated;
	}

	public static NavigationProfileDefinition createWaypointRoute(
		ItemStack stack,
		NavigationProfileDefinition.WaypointRoute route
	) {
		NavigationProfileDefinition definition = NavigationProfileDefinition.createWaypointRoute(
			UUID.randomUUID(),
			0L,
			Objects.requireNonNull(route, "route")
		);
		writeDefinition(stack, definition);
		return definition;
	}

	public static NavigationProfileDefinition updateWaypointRoute(
		ItemStack stack,
		NavigationProfileDefinition.WaypointRoute route
	) {
		// Same rule as updateProfile: an unconfigured, invalid or non-profile stack throws rather
		// than getting a new route.
		ProfileReadResult current = readDefinition(stack);
		if (!current.valid()) {
			throw new IllegalStateException("profile_not_valid:" + current.error());
		}
		NavigationProfileDefinition updated = current.definition().orElseThrow().updatedWaypointRoute(
			Objects.requireNonNull(route, "route")
		);
		writeDefinition(stack, updated);
		return updated;
	}

	private static CustomData snapshotRawProfile(Tag profileTag) {
		CompoundTag wrapper = new CompoundTag();
		// Copies the tag so later edits to the stack's data do not reach the snapshot.
		wrapper.put(RAW_PROFILE_VALUE, profileTag.copy());
		return CustomData.of(wrapper);
	}

	private static void requireNavigationProfile(ItemStack stack) {
		if (!isNavigationProfile(stack)) {
			throw new IllegalArgumentException("not_navigation_profile");
		}
	}

	public enum Status {
		NOT_PROFILE,
		UNCONFIGURED,
		INVALID,
		VALID
	}

	public record ProfileReadResult(
		Status status,
		Optional<NavigationProfileDefinition> definition,
		String error,
		CustomData rawProfileData
	) {
		/**
		 * Status, definition and raw data must be non-null, and a null error becomes "". A
		 * definition must be present exactly when status is VALID, or IllegalArgumentException is
		 * thrown.
		 */
		public ProfileReadResult {
			Objects.requireNonNull(status, "status");
			definition = Objects.requireNonNull(definition, "definition");
			error = error == null ? "" : error;
			Objects.requireNonNull(rawProfileData, "rawProfileData");
			if (definition.isPresent() != (status == Status.VALID)) {
				throw new IllegalArgumentException("profile_read_state_mismatch");
			}
		}

		public boolean valid() {
			return status == Status.VALID;
		}

		private static ProfileReadResult notProfile() {
			// Non-profile and unconfigured results carry CustomData.EMPTY rather than a snapshot.
			return new ProfileReadResult(Status.NOT_PROFILE, Optional.empty(), "not_navigation_profile", CustomData.EMPTY);
		}

		private static ProfileReadResult unconfigured() {
			return new ProfileReadResult(Status.UNCONFIGURED, Optional.empty(), "profile_unconfigured", CustomData.EMPTY);
		}

		private static ProfileReadResult invalid(String error, CustomData rawProfileData) {
			// A null or blank decoder error is reported as "invalid_profile".
			return new ProfileReadResult(
				Status.INVALID,
				Optional.empty(),
				error == null || error.isBlank() ? "invalid_profile" : error,
				rawProfileData
			);
		}

		private static ProfileReadResult valid(
			NavigationProfileDefinition definition,
			CustomData rawProfileData
		) {
			return new ProfileReadResult(Status.VALID, Optional.of(definition), "", rawProfileData);
		}
	}
}
