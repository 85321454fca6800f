/*
 * Builds the written book players read as the companion guide. content() lists 23 pages in a fixed
 * order. page gives each one a bold title over plain text, recipePage and companion build on that
 * layout, and link adds clickable entries that jump elsewhere in the book. Link targets are
 * one-based page numbers, while recipeForPage takes zero-based list indexes. Adding, removing or
 * moving a page in content() therefore means updating every link and every case in recipeForPage
 * to match.
 */
package dev.corey.deviations.guide;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.CompanionPerks;
import dev.corey.deviations.recruitment.CompanionRecruitment;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.component.WrittenBookContent;

/// Player-facing field manual, built as written book content.
public final class HearthFieldGuide {
    public static final String TITLE = "Hearth Folk Field Guide";
    /**
     * Equals the number of entries built in content(), which is also the last one-based page a
     * link can target.
     */
    public static final int PAGE_COUNT = 23;

    private HearthFieldGuide() {}

    /**
     * List positions, zero-based: 0 contents, 1 getting started, 2 Bondstone, 3 recruiting, 4 to 7
     * Miner, Beaver, Farmer and Ranger, 8 to 13 care through orders, 14 Fisher, 15 talents, 16 bee
     * jar, 17 to 21 the five mats, 22 recipe index.
     */
    public static WrittenBookContent content() {
        List<Component> pages = List.of(
            contents(),
            recipePage("Getting started",
                "Book + any sapling",
                "Any sapling.\nShapeless recipe.\nCraft a table for\nyour first guide."),
            recipePage("The Bondstone",
                "S A S\nS T S\nS C S\nS: cobblestone\nA: any sapling\nT: torch\nC: chest",
                "Any sapling.\nKeep the space\naround it clear."),
            recruiting(),
            companion(CompanionKind.MINER,
                "Mines exposed ores\nand selected stone.\nOpen Work settings\nto choose blocks\nand a 16-64 block\nrange around home."),
            companion(CompanionKind.BEAVER,
                "Cuts selected trees.\nSet range in Work\nsettings. Replants\nwith matching saplings\nfrom home."),
            companion(CompanionKind.FARMER,
                "Crops: wheat, carrot,\npotato or beetroot.\nPlants and harvests\nripe crops. Stock\nseeds/veg at home.\nChoose work settings."),
            companion(CompanionKind.RANGER,
                "Meat: beef, porkchop,\nchicken, mutton\nor rabbit.\nGuards home. Follow\nfor ranged support.\nRest heals injuries."),
            page("Daily care",
                "Empty-hand click\nopens details.\nFeed for energy\nand mood.\n\nRivet: bread\nChipper: wheat\nClover: carrot\nFern: sweet berries\nBrook: raw cod\nRecall pauses orders.\nResume keeps orders."),
            page("Comforts at home",
                "Rest at home to\nrecover energy\nand health.\n\nNearby comforts:\nRivet: torch\nChipper: sapling\nClover: composter\nFern: hay bale\nBrook: barrel\n\nWithin 2 blocks."),
            page("Growing together",
                "Work earns XP,\nup to level 20.\n\nLevels improve\nhealth, energy,\nrest recovery\nand work pace.\n\nDeeper talents unlock\nnew job abilities.\nChoose in details."),
            recipePage("The whistle",
                ". C .\n. A C\nC . .\nC: copper ingot\nA: amethyst shard",
                "Use: resume.\nSneak + use: recall.\nRange: 96 blocks."),
            page("Moving home",
                "Choose Pack into\ncore in details, or\nsneak + right-click\nwith an empty hand.\nKeep the newest core.\n\nLevel, health, energy\nand settings travel.\nCarried items drop.\n\nUse the core on\nyour new Bondstone."),
            page("Companion orders",
                "Work: do their job.\nFern guards home.\nFollow: walk with you.\nWorkers pause jobs.\nStay: wait right here.\n\nRecall pauses orders.\nResume or whistle\nrestores your order.\n\nKeep storage free.\nLeave paths clear."),
            companion(CompanionKind.FISHER,
                "Fish: cod or salmon.\nFishes from a bank\nby open 3x3 still\nwater, 2 deep.\nAdjust Work range.\nReturns fish home."),
            page("Talent trees",
                "One point per level.\n\nThree job branches.\n21 ranked talents.\nEarlier skills open\ndeeper choices.\n\nSelect an icon,\nthen Learn rank.\nReset to rebuild.\nTalents travel\nin packed cores."),
            page("Fern's bee jar",
                "Fern throws jars\nat nearby enemies.\n\n5 bees, 7 seconds.\n6 energy per jar.\n30-second cooldown.\n\nNo jar item needed.\nFriends are safe.\nStay cancels bees."),
            recipePage("Ochre resting mat", "1 yellow wool",
                "Yellow wool.\nAny grid slot.\nPlace near home."),
            recipePage("Rust resting mat", "1 brown wool",
                "Brown wool.\nAny grid slot.\nPlace near home."),
            recipePage("Sage resting mat", "1 lime wool",
                "Lime wool.\nAny grid slot.\nPlace near home."),
            recipePage("Forest resting mat", "1 green wool",
                "Green wool.\nAny grid slot.\nPlace near home."),
            recipePage("Blue resting mat", "1 light blue wool",
                "Light blue wool.\nAny grid slot.\nPlace near home."),
            page("Crafting recipes", "")
                .append(link("Replacement guide", 2)).append("\n")
                .append(link("Bondstone", 3)).append("\n")
                .append(link("Whistle", 12)).append("\n")
                .append(link("Ochre mat", 18)).append("\n")
                .append(link("Rust mat", 19)).append("\n")
                .append(link("Sage mat", 20)).append("\n")
                .append(link("Forest mat", 21)).append("\n")
                .append(link("Blue mat", 22))
        );
        // The title and pages are wrapped with passThrough, so no separate filtered text exists.
        // The author is fixed, generation 0 is passed, and the final flag marks the pages as
        // already resolved.
        return new WrittenBookContent(
            Filterable.passThrough(TITLE),
            "Hearth Folk",
            0,
            pages.stream().map(Filterable::passThrough).toList(),
            true
        );
    }

    /**
     * The bold title is a separate child of an unstyled root, so the bold stays on the title and
     * the body after the blank line is plain. With an empty body, as in contents(), the result is
     * the title plus two newlines, ready for links.
     */
    private static MutableComponent page(String title, String body) {
        return Component.empty().append(Component.literal(title)
            .withStyle(ChatFormatting.BOLD)).append(
            "\n\n" + body
        );
    }

    /// Level milestones as a comma-separated list, three per line.
    private static String milestoneLines() {
        var levels = new StringBuilder();
        var order = CompanionPerks.tiersInLevelOrder();
        for (var i = 0; i < order.length; i++) {
            if (i > 0) {
                // A separator goes before every entry but the first, and every third entry starts
                // a new line, so six tiers at levels a to f read "a, b, c," then "d, e, f" on the
                // next line.
                levels.append(i % 3 == 0 ? ",\n" : ", ");
            }
            levels.append(CompanionPerks.levelForTier(order[i]));
        }
        return levels.toString();
    }

    /**
     * Each link takes the one-based page: "Getting started" at 2 opens list entry 1, "Levels" at
     * 11 opens "Growing together", and "Crafting recipes" at 23 opens the last page.
     */
    private static Component contents() {
        return page("Hearth Folk", "")
            .append(link("Getting started", 2))
            .append("\n").append(link("The Bondstone", 3))
            .append("\n").append(link("Recruiting folk", 4))
            .append("\n").append(link("Daily care", 9))
            .append("\n").append(link("Comforts at home", 10))
            .append("\n").append(link("Levels", 11))
            .append("\n").append(link("The whistle", 12))
            .append("\n").append(link("Packing & moving", 13))
            .append("\n").append(link("Companion orders", 14))
            .append("\n").append(link("Meet Brook", 15))
            .append("\n").append(link("Talent trees", 16))
            .append("\n").append(link("Crafting recipes", 23));
    }

    /**
     * The body ends with a blank line so the links start below it. The Fisher link targets 15
     * because that page sits after the orders page, not with the other four companions.
     */
    private static Component recruiting() {
        return page("Recruiting folk",
            "Open the Bondstone.\nKeep offerings in\nyour own inventory.\nChoose Summon.\nOne of each folk\nper player.\n\n")
            .append(link(CompanionRecruitment.name(CompanionKind.MINER), 5))
            .append("\n").append(link(CompanionRecruitment.name(CompanionKind.BEAVER), 6))
            .append("\n").append(link(CompanionRecruitment.name(CompanionKind.FARMER), 7))
            .append("\n").append(link(CompanionRecruitment.name(CompanionKind.RANGER), 8))
            .append("\n").append(link(CompanionRecruitment.name(CompanionKind.FISHER), 15));
    }

    private static MutableComponent recipePage(String title, String ingredients, String notes) {
        return page(title, ingredients + "\n\n" + notes);
    }

    /// Crafting recipe id for a zero-based recipe page; null for
    /// non-recipe pages.
    public static String recipeForPage(int page) {
        // Cases are zero-based list positions, one less than the matching link targets: 1 is
        // getting started, 2 the Bondstone, 11 the whistle, and 17 to 21 the mats. Every other
        // value, including out-of-range ones, yields null.
        return switch (page) {
            case 1 -> "field_guide";
            case 2 -> "containment_unit";
            case 11 -> "deviation_whistle";
            case 17 -> "ochre_resting_mat";
            case 18 -> "rust_resting_mat";
            case 19 -> "sage_resting_mat";
            case 20 -> "forest_resting_mat";
            case 21 -> "blue_resting_mat";
            default -> null;
        };
    }

    /**
     * Lays out name in bold, role, a blank line, then one "count label" line for each offering,
     * then the description. The loop is fixed at two, so slots 0 and 1 are read for every kind.
     */
    private static Component companion(CompanionKind kind, String description) {
        var page = Component.empty()
            .append(Component.literal(CompanionRecruitment.name(kind)).withStyle(ChatFormatting.BOLD))
            .append("\n" + CompanionRecruitment.role(kind) + "\n\n");
        for (var slot = 0; slot < 2; slot++) {
            var count = CompanionRecruitment.required(kind, slot);
            page.append(count + " " + offeringLabel(kind, slot) + "\n");
        }
        return page.append("\n" + description);
    }

    /**
     * Three slots get a category label instead of the item name from CompanionRecruitment: the
     * Farmer's first, the Ranger's second and the Fisher's second. Each description then lists
     * those choices by name.
     */
    private static String offeringLabel(CompanionKind kind, int slot) {
        if (kind == CompanionKind.FARMER && slot == 0) {
            return "starter crops";
        }
        if (kind == CompanionKind.RANGER && slot == 1) {
            return "raw meat";
        }
        if (kind == CompanionKind.FISHER && slot == 1) {
            return "raw fish";
        }
        return CompanionRecruitment.offeringName(kind, slot);
    }

    /**
     * Styles the label with a fixed color and underline and attaches a ChangePage event, so
     * clicking it turns the open book to the given one-based page.
     */
    private static Component link(String label, int page) {
        return Component.literal(label).withStyle(style -> style
            .withColor(4350011)
            .withUnderlined(true)
            .withClickEvent(new ClickEvent.ChangePage(page)));
    }
}
