/*
 * Defines each companion kind's six-tier perk tree and turns a packed choice mask plus a companion
 * level into concrete bonuses. A mask holds two bits per tier: 0 means no choice, 1 the first
 * option and 2 the second. selected decodes the mask, has and bonus also check the tier's unlock
 * level, and the bonus helpers add perk amounts to CompanionProgression's level-based values. Perk
 * cards are built once, lazily, into a table indexed by kind ordinal, tier and option, so choice
 * hands back the same Perk instances on every call.
 */
package dev.corey.deviations.entity;

/**
 * A fixed perk tree: milestones at levels 3/6/9/12/15/18 each unlock one tier
 * with two options to choose from.
 */
public final class CompanionPerks {
	public static final int TIERS = 6;
	/**
	 * Covers the twelve low bits, two per tier. selected treats any mask with a bit outside this
	 * range as holding no choices at all.
	 */
	public static final int CHOICE_MASK = (1 << (TIERS * 2)) - 1;

	/**
	 * Kinds of effect a perk grants. bonus sums perk amounts by this value, and JOB_ABILITY perks
	 * carry amount 0, so they never add to a numeric bonus.
	 */
	public enum Effect {
		WORK_SPEED,
		ENERGY_SAVING,
		JOB_XP,
		RECOVERY_SPEED,
		MAX_ENERGY,
		ARROW_DAMAGE,
		JOB_ABILITY
	}

	public record Perk(String name, String description, Effect effect, int amount, String details) {
		/**
		 * Tooltip text prefers the longer details line. It falls back to the card description when
		 * details is empty, which is the case for basic perks other than option A of tiers 1 and
		 * 2.
		 */
		public String tooltipDescription() {
			return details.isEmpty() ? description : details;
		}
	}

	/**
	 * Perk names per kind. The row is chosen by kind ordinal and the column by tier * 2 + option.
	 * Advanced tiers name their perks inline, so only columns 0 to 5 are read.
	 */
	private static final String[][] NAMES = {
			{"Quick Swing", "Steady Paws", "Prospector", "Hearth Glow", "Vein Follower", "Long Shift"},
			{"Keen Teeth", "Patient Gnawer", "Timber Wisdom", "Cozy Lodge", "Master Woodworker", "Stout Heart"},
			{"Nimble Gardener", "Gentle Paws", "Field Scholar", "Sunny Rest", "Master Gardener", "Deep Roots"},
			{"Quick Draw", "Measured Shots", "Sharp Eye", "Hearth Watch", "True Aim", "Tireless Ranger"},
			{"Nimble Reel", "Patient Angler", "River Wisdom", "Dockside Doze", "Master Angler", "Long Haul"}
	};
	private CompanionPerks() {}

	public static int levelForTier(int tier) {
		// Tiers unlock every three levels starting at 3, so tier 0 opens at 3 and tier 5 at 18. An
		// out-of-range tier returns Integer.MAX_VALUE, so any level >= check against it fails.
		return tier >= 0 && tier < TIERS ? 3 + tier * 3 : Integer.MAX_VALUE;
	}

	public static int[] tiersInLevelOrder() {
		// A new array is returned on each call, so a caller may reorder or modify it without
		// affecting anyone else.
		return new int[] {0, 1, 2, 3, 4, 5};
	}

	public static String milestoneLevelsText() {
		// Hand-written text that must be kept in step with levelForTier.
		return "3, 6, 9, 12, 15, and 18";
	}

	/**
	 * Holder class: the JVM initializes it, and so runs build, only on the first choice call. By
	 * then the outer class and its NAMES table are ready.
	 */
	private static final class Choices {
		static final Perk[][][] ALL = build();

		private static Perk[][][] build() {
			// Every kind's perks come from createChoice. A new CompanionKind constant therefore
			// needs a NAMES row, or building throws on its tier 0 lookup, and a case in each
			// exhaustive kind switch.
			Perk[][][] result = new Perk[CompanionKind.values().length][TIERS][2];
			for (CompanionKind kind : CompanionKind.values()) {
				for (int tier = 0; tier < TIERS; tier++) {
					for (int option = 0; option < 2; option++) {
						result[kind.ordinal()][tier][option] = createChoice(kind, tier, option);
					}
				}
			}
			return result;
		}
	}

	public static Perk choice(CompanionKind kind, int tier, int option) {
		if (kind == null || tier < 0 || tier >= TIERS || option < 0 || option > 1) return null;
		// Returns the shared prebuilt instance. An invalid kind, tier or option gives null, which
		// has relies on to reject bad arguments.
		return Choices.ALL[kind.ordinal()][tier][option];
	}

	private static Perk createChoice(CompanionKind kind, int tier, int option) {
		if (kind == null || tier < 0 || tier >= TIERS || option < 0 || option > 1) return null;
		// Tiers 3 to 5 are hand-written abilities; the code below builds only the three basic
		// tiers.
		if (tier >= 3) return advancedChoice(kind, tier, option);
		// Option B of the basic tiers is energy saving, then recovery speed, then maximum energy.
		// Option A is work speed or job XP, which the ranger swaps for arrow damage in tiers 1 and
		// 2.
		Effect effect = option == 1 ? switch (tier) {
			case 0 -> Effect.ENERGY_SAVING;
			case 1 -> Effect.RECOVERY_SPEED;
			default -> Effect.MAX_ENERGY;
		} : switch (tier) {
			case 0 -> Effect.WORK_SPEED;
			case 1 -> kind == CompanionKind.RANGER ? Effect.ARROW_DAMAGE : Effect.JOB_XP;
			default -> kind == CompanionKind.RANGER ? Effect.ARROW_DAMAGE : Effect.WORK_SPEED;
		};
		int amount = switch (tier) {
			case 0 -> option == 0 ? 15 : 25;
			case 1 -> effect == Effect.ARROW_DAMAGE ? 20 : 25;
			case 2 -> 30;
			default -> 30;
		};
		// These overrides replace two switch results. The final amounts are: tier 0 gives 30 for
		// option A and 25 for option B; tier 1 gives 25 (20 for ranger arrow damage) and 50; tier
		// 2 gives 30 for both options.
		if (tier == 0 && option == 0) amount = 30;
		else if (tier == 1 && option == 1) amount = 50;
		String action = switch (kind) {
			case MINER -> "mining";
			case BEAVER -> "woodcutting";
			case FARMER -> "farming";
			case RANGER -> "bow";
			case FISHER -> "fishing";
		};
		// The energy-saving, XP and maximum-energy texts state fixed numbers that match the
		// amounts above, so changing an amount means changing its text too.
		String description = switch (effect) {
			case WORK_SPEED -> kind == CompanionKind.RANGER
					? "+" + amount + "% draw and firing speed."
					: "+" + amount + "% " + action + " speed.";
			case ENERGY_SAVING -> "Uses 25% less energy for " + action + ".";
			case JOB_XP -> "+25% XP from completed " + action + ".";
			case RECOVERY_SPEED -> "+" + amount + "% rest recovery speed.";
			case MAX_ENERGY -> "+30 maximum energy.";
			case ARROW_DAMAGE -> "+" + amount + "% arrow damage.";
			case JOB_ABILITY -> "";
		};
		String details = "";
		// Option A of later basic tiers shows a behavior summary on the card and the effect in the tooltip.
		if (option == 0 && tier > 0) {
			var behavior = behavior(kind, tier);
			// The tooltip keeps the numeric effect text first. For example, a farmer's tier 1 card
			// reads "Age-1 seedlings. +25% XP.", while its tooltip starts "+25% XP from completed
			// farming." and is followed by the behavior detail.
			details = description + " " + behavior[1];
			description = behavior[0];
		}
		// Tier 2 option B, for example, reads column 5 of the kind's row.
		return new Perk(NAMES[kind.ordinal()][tier * 2 + option], description, effect, amount, details);
	}

	private static Perk ability(String name, String card, String details) {
		// Ability perks use JOB_ABILITY with amount 0, so they change nothing in bonus. Their
		// effects are tested by tier and option through has, as in the mining and forestry helpers
		// below.
		return new Perk(name, card, Effect.JOB_ABILITY, 0, details);
	}

	/**
	 * Only Forest Scholar, Heartwood and River Scholar are built as numeric perks, so bonus counts
	 * their 40 toward JOB_XP or WORK_SPEED. Every other advanced perk is an ability.
	 */
	private static Perk advancedChoice(CompanionKind kind, int tier, int option) {
		return switch (kind) {
			case MINER -> switch (tier) {
				case 3 -> option == 0
						? ability("Deep Delver", "Below home: +35% speed.",
								"Mine targets below the Bondstone 35% faster. Reachable paths, exposed blocks, your filters and permissions still apply.")
						: ability("Quarry Hand", "Stone: +35% speed.",
								"Mine stone, deepslate, granite, diorite, andesite and tuff 35% faster. Ores and other excavation blocks are unchanged.");
				case 4 -> option == 0
						? ability("Ore Appraiser", "Ores: +40% XP, +15% speed.",
								"Mine ores 15% faster and earn 40% more XP from successful ore mining, added to other XP perks. Building stone keeps its normal reward.")
						: ability("Stone Scholar", "Stone: +75% XP, +20% speed.",
								"Mine stone, deepslate, granite, diorite, andesite and tuff 20% faster and earn 75% more XP from those successful harvests. Ores and other excavation blocks are unchanged.");
				default -> option == 0
						? ability("Gemcutter", "Fortune III on ores.",
								"Use Fortune III for real vanilla ore drops, upgrading Prospector's Fortune I. Cargo must fit before the block is removed.")
						: ability("Quarry Master", "Stone: 25% extra-drop chance.",
								"Mining stone, deepslate, granite, diorite, andesite or tuff has a 25% chance to yield one extra normal building-block drop. Works in gathering and staircase modes. The complete batch must fit; no extra XP or ore drops.");
			};
			case BEAVER -> switch (tier) {
				case 3 -> option == 0
						? ability("Rhythm Gnaw", "Each log builds bite speed.",
								"Each completed log in the current verified tree adds 10% gnawing speed, up to 30%. The next tree starts a fresh rhythm.")
						: ability("Sapling Pouch", "Collects and replants real saplings.",
								"Collect nearby real fallen matching saplings after a finished tree. With replanting enabled, if home lacks a full planting batch, use matching saplings from cargo instead. The complete planting footprint must be supplied; no free saplings or mixed partial stock.");
				case 4 -> option == 0
						? ability("Orchard Gatherer", "Waits briefly for real fruit/sticks.",
								"After finishing a tree, wait by its stump for up to 8 seconds to collect real fallen apples and sticks within 5 blocks. Orders, recall, exhaustion, full cargo, danger or lost permissions end the wait. Reserved drops stay protected; no seeking or free leaf loot.")
						: new Perk("Forest Scholar", "+40% XP, +15% logging speed.", Effect.JOB_XP, 40,
								"Gnaw logs 15% faster and earn 40% more XP from successful log gathering, added to Timber Wisdom's XP bonus. The speed benefit remains at maximum level; failed jobs and pickups earn no XP.");
				default -> option == 0
						? ability("Millwright", "Choose logs or matching planks.",
								"Unlock a Logs / Planks choice under More options. Logs keeps normal harvested logs; Planks converts each normal log into its vanilla four matching planks. The complete chosen batch must fit before harvesting. Other drops stay intact; no extra resources are created.")
						: new Perk("Heartwood", "+40% speed, less energy.", Effect.WORK_SPEED, 40,
								"Gnaw 40% faster and use 15% less work energy, added to earlier efficiency choices. The discount keeps exact fractional credit; work never becomes free.");
			};
			case FARMER -> switch (tier) {
				case 3 -> option == 0
						? ability("Row Tender", "Planting: +40% speed.",
								"Planting real seeds and crops is 40% faster. Harvest and crop growth keep their usual rules.")
						: ability("Reaping Rhythm", "Harvesting: +25% speed.",
								"Gather mature selected crops 25% faster. Immature crops are left to grow.");
				case 4 -> option == 0
						? ability("Careful Harvest", "Fortune I crop drops.",
								"Use a Fortune I hoe for real vanilla mature crop drops. Replanting still costs a real seed, and every remaining drop must fit.")
						: ability("Bloom Tender", "Uses real bone meal on crops.",
								"With Use bone meal On in More options, tend selected immature crops using actual home bone meal in planting or mixed mode. Only real growth consumes one bone meal, costs 2 base energy and earns 1 XP.");
				default -> option == 0
						? ability("Harvest Moon", "Fortune III; 25% extra produce.",
								"Upgrade mature crops to Fortune III and gain a 25% chance of one extra actual wheat, carrot, potato or beetroot drop. The whole batch must fit before harvesting. Normal replant costs and rewards apply; Fortune I is replaced, not added.")
						: ability("Seed Guardian", "Plants advanced seedlings.",
								"Plant and replant at growth stage 3, or stage 2 for beetroot so it is never instantly mature, while consuming the usual real seed. Upgrades Field Scholar's stage-1 seedlings; harvest-only mode never replants.");
			};
			case RANGER -> switch (tier) {
				case 3 -> option == 0
						? ability("Longshot", "Distant shots: +25% damage.",
								"Arrows released at a hostile at least 8 blocks away deal 25% more damage. Distance is checked at release; friendly protection still applies.")
						: ability("Close Guard", "Close shots: +25% damage.",
								"Arrows released at a hostile within 6 blocks deal 25% more damage. Distance is checked at release; friendly protection still applies.");
				case 4 -> option == 0
						? ability("Hunter's Mark", "Arrows and bees reveal foes for 8s.",
								"Real damaging arrow and bee-swarm hits reveal surviving hostiles for eight seconds. Blocked hits, misses and friendly creatures grant no mark or XP.")
						: ability("Pinning Shot", "Hits slow foes more strongly.",
								"Damaging hostile hits apply Slowness II for three seconds, upgrading Sharp Eye's Slowness I. Blocked arrows and friendly creatures receive no effect.");
				default -> option == 0
						? ability("Volley", "Optional 3-arrow volley; costs more.",
								"With Volley On in More options and enough energy, release a narrow three-arrow volley. Each successfully released arrow pays its own normal energy cost. Low energy uses one shot; misses earn nothing and arrows cannot be picked up.")
						: ability("Guardian's Rally", "Hostile kills heal allies.",
								"A real hostile kill by Fern's arrow or bee swarm heals him for one heart and his living owner for one heart within 8 blocks. Each kill triggers once; blocked or friendly hits grant no healing.");
			};
			case FISHER -> switch (tier) {
				case 3 -> option == 0
						? ability("Dawn Angler", "Dawn/dusk: +25% speed.",
								"Casts are 25% faster during the early morning or sunset hours. The duration is chosen once at cast start and never jumps midway.")
						: ability("Night Fisher", "At night: +25% speed.",
								"Casts are 25% faster during the night. Cast duration stays fixed even as the time changes.");
				case 4 -> option == 0
						? ability("Shoal Finder", "Fish schools: +1 catch.",
								"Catch one extra fish when at least three living vanilla cod or salmon are within 4 blocks of the water center. Fish entities are left alive; the whole catch must fit.")
						: new Perk("River Scholar", "+40% XP, +15% fishing speed.", Effect.JOB_XP, 40,
								"Casts are 15% faster and completed fishing earns 40% more XP, added to River Wisdom. The speed remains useful at maximum level. Invalid water, cancelled casts and full cargo earn nothing.");
				default -> option == 0
						? ability("Net Caster", "+1 fish per catch.",
								"Catch one extra fish per completed cast. Combines with deep water and fish schools; the complete catch must fit before awarding fish, XP or energy cost.")
						: ability("Swift Current", "River casts: +40% speed.",
								"Casts in river or frozen-river biomes are 40% faster, chosen at cast start. Safe dry banks and open source water are still required.");
			};
		};
	}

	public static int miningSpeedBonus(int mask, int level, boolean ore, boolean belowHome) {
		// Deep Delver and Quarry Hand share tier 3, and a tier stores one choice, so the result is
		// 0 or 35, never 70.
		return (belowHome && has(CompanionKind.MINER, mask, level, 3, 0) ? 35 : 0)
				+ (!ore && has(CompanionKind.MINER, mask, level, 3, 1) ? 35 : 0);
	}

	public static int miningXpBonus(int mask, int level, boolean ore) {
		// Tier 4 option A counts only for ore and option B only for non-ore, so a miner with Stone
		// Scholar who is mining ore gets 0.
		return ore && has(CompanionKind.MINER, mask, level, 4, 0) ? 40
				: !ore && has(CompanionKind.MINER, mask, level, 4, 1) ? 75 : 0;
	}

	/** Rhythm Gnaw: 10% per completed log, up to 30%. */
	public static int forestryRhythmBonus(int mask, int level, int completedLogs) {
		// Negative counts give 0, and anything past three logs stays at 30. For example, five logs
		// with the perk selected gives 30.
		return has(CompanionKind.BEAVER, mask, level, 3, 0)
				? 10 * Math.clamp(completedLogs, 0, 3)
				: 0;
	}

	/** True when an XP perk applies, so fractional XP progress is kept. */
	public static boolean keepsXpRemainder(CompanionKind kind, int mask, int level) {
		// Level 15 is tier 4's unlock. Either miner tier 4 choice counts here because those XP
		// bonuses come from miningXpBonus rather than from a JOB_XP perk.
		return bonus(kind, mask, level, Effect.JOB_XP) > 0
				|| kind == CompanionKind.MINER && level >= levelForTier(4) && selected(mask, 4) != 0;
	}

	/** Card summary and tooltip detail line for option A of basic tiers 1 and 2. */
	private static String[] behavior(CompanionKind kind, int tier) {
		// Index 0 is the short card text, and index 1 is the tooltip text that createChoice
		// appends after the effect line.
		return switch (kind) {
			case MINER -> tier == 1
					? new String[] {
							"Fortune I, ore speed and XP.",
							"Ore mining uses Fortune I on its real drops and gains 5% / 10% / 15% permanent ore mining speed. The XP bonus grows with rank; stone drops are unchanged."}
					: new String[] {
							"Diagonal gathering veins. +30% speed.",
							"Extend basic gathering vein following to exposed diagonal branches of the same ore. This does not choose staircase targets; the mining speed bonus still applies there. Filters, range, permission and safe paths still apply."};
			case BEAVER -> tier == 1
					? new String[] {
							"Ranked sapling pickup. +25% XP.",
							"For 30 seconds after a finished tree, collect real fallen saplings within 3 / 4 / 5 blocks of Chipper and 5 / 6 / 7 blocks of the stump. Handle up to 8 / 10 / 12 real item stacks per one-second pass. Cargo, filters, permissions and other players' reserved drops remain protected; no items are created."}
					: new String[] {
							"Finishes trees. +30% speed.",
							"Finish the current tree before voluntary unloading. Full cargo, exhaustion and orders still interrupt safely."};
			case FARMER -> tier == 1
					? new String[] {
							"Age-1 seedlings. +25% XP.",
							"Plant and replant crops one growth stage ahead using the usual real seed. Watering and fertilizing are also 5% / 10% / 15% faster by rank; planting, harvesting and water refills receive no extra Scholar speed."}
					: new String[] {
							"Keeps seed stock. +30% speed.",
							"Reserve up to eight harvested seeds per enabled crop for future planting. Harvest-only mode still delivers every seed."};
			case RANGER -> tier == 1
					? new String[] {
							"Hits slow foes. +20% damage.",
							"A damaging hostile hit applies Slowness I for two seconds. Misses, blocked shots and friendly creatures receive no effect."}
					: new String[] {
							"Hits push foes. +30% damage.",
							"Damaging hits push surviving hostiles away from Fern. The target's knockback resistance still applies."};
			case FISHER -> tier == 1
					? new String[] {
							"Ranked fishing speed, rain and XP.",
							"Casts gain 5% / 10% / 15% permanent fishing speed by rank. Rain reaching the water still makes casts take 20% less time. Duration is chosen once per cast; the XP bonus also grows with rank."}
					: new String[] {
							"Deep water: 2 fish. +30% speed.",
							"Catch two fish where the source-water center is at least four blocks deep. Depth is checked when reeling in; the whole catch must fit in cargo."};
		};
	}

	public static boolean has(CompanionKind kind, int mask, int level, int tier, int option) {
		// Checks three things: that the arguments name a real perk, that the level has reached its
		// tier, and that the mask stores option + 1 for that tier.
		return choice(kind, tier, option) != null && level >= levelForTier(tier) && selected(mask, tier) == option + 1;
	}

	public static int selected(int mask, int tier) {
		// A negative mask, stray high bits or a bad tier all read as no choice, and the stored
		// value 3 is also treated as none.
		if (tier < 0 || tier >= TIERS || mask < 0 || (mask & ~CHOICE_MASK) != 0) return 0;
		int value = (mask >>> (tier * 2)) & 0b11;
		return value <= 2 ? value : 0;
	}

	/** Discards choices made above the current level and malformed future-tier data. */
	public static int sanitize(int mask, int level) {
		int clean = 0;
		for (int tier = 0; tier < TIERS; tier++) {
			// Tiers not yet unlocked are cleared. Because selected returns 0 for any mask with
			// bits outside CHOICE_MASK, such a mask sanitizes to 0 for every tier.
			if (level >= levelForTier(tier)) clean |= selected(mask, tier) << (tier * 2);
		}
		return clean;
	}

	public static int available(int mask, int level) {
		int count = 0;
		for (int tier = 0; tier < TIERS; tier++) {
			// Counts unlocked tiers still awaiting a choice. At level 10 with an empty mask, tiers
			// 0 to 2 are open, giving 3.
			if (level >= levelForTier(tier) && selected(mask, tier) == 0) count++;
		}
		return count;
	}

	public static int bonus(CompanionKind kind, int mask, int level, Effect effect) {
		int result = 0;
		for (int tier = 0; tier < TIERS; tier++) {
			int selected = selected(mask, tier);
			if (selected == 0 || level < levelForTier(tier)) continue;
			// selected is 1 or 2 here, so subtracting one gives the option index that choice
			// expects.
			Perk perk = choice(kind, tier, selected - 1);
			if (perk != null && perk.effect() == effect) result += perk.amount();
		}
		// Heartwood's Perk records only its 40 work speed, so its 15 energy saving is added here.
		// A beaver with Heartwood and tier 0 option B gets 25 + 15 = 40.
		if (effect == Effect.ENERGY_SAVING && has(kind, mask, level, 5, 1) && kind == CompanionKind.BEAVER) {
			result += 15;
		}
		return result;
	}

	public static int maxEnergy(int mask, int level) {
		// Level 9 and tier 2 option B together mean the maximum-energy perk. The +30 is written
		// here rather than read from the Perk.
		return CompanionProgression.maxEnergy(level)
				+ (level >= 9 && selected(mask, 2) == 2 ? 30 : 0);
	}

	public static int workSpeedBonus(CompanionKind kind, int mask, int level) {
		// Rangers get no level-based work speed, only perk work speed, which their basic tiers
		// grant only at tier 0.
		return (kind == CompanionKind.RANGER ? 0 : CompanionProgression.workSpeedBonusPercent(level))
				+ bonus(kind, mask, level, Effect.WORK_SPEED);
	}

	public static int arrowDamageBonus(int mask, int level) {
		return CompanionProgression.arrowDamageBonusPercent(level)
				+ bonus(CompanionKind.RANGER, mask, level, Effect.ARROW_DAMAGE);
	}

	public static int recoverySpeedBonus(int mask, int level) {
		// Matches tier 1 option B, whose perk amount is 50 and whose unlock level is 6; the 50 is
		// written here rather than read from the Perk.
		return CompanionProgression.recoverySpeedBonusPercent(level)
				+ (level >= 6 && selected(mask, 1) == 2 ? 50 : 0);
	}

	/** Energy recovery units; comfortable resting is 50% faster. */
	public static int recoveryUnits(int mask, int level, boolean comfortable) {
		// With a 50% recovery bonus, resting gives 2 * 150 = 300 units, or 3 * 150 = 450 when
		// comfortable.
		return (comfortable ? 3 : 2) * (100 + recoverySpeedBonus(mask, level));
	}

	/** Energy needed to resume work: 90% of maximum, rounded up. */
	public static int energyResumeThreshold(int mask, int level) {
		// Adding 9 before dividing by 10 rounds up. A maximum of 101 gives (909 + 9) / 10 = 91,
		// while 100 gives exactly 90.
		return (maxEnergy(mask, level) * 9 + 9) / 10;
	}

	public static int workTicks(int entityTicks, CompanionKind kind, int mask, int level) {
		// Converts a base tick count into the work duration after both level and perk speed
		// bonuses.
		return scaledTicks(entityTicks, workSpeedBonus(kind, mask, level));
	}

	public static int scaledTicks(int entityTicks, int speedBonus) {
		// Divides by (100 + bonus)% and rounds up, since 99 + bonus is the divisor minus one; 40
		// ticks at +30 gives 4129 / 130 = 31. Negative input is treated as 0, long math keeps the
		// product from overflowing, and the result is never below 1 tick.
		return (int) Math.max(1L, (Math.max(0, entityTicks) * 100L + 99L + speedBonus) / (100 + speedBonus));
	}
}
