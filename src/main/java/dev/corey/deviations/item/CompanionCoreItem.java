/*
 * Shows a packed companion's saved state in its tooltip and deploys that companion onto a
 * bondstone. The tooltip reads progress, perk, talent and energy values from the stack's custom
 * data. It runs them through the companion helpers' clamps and sanitizers, so out-of-range saves
 * still display within limits. Using the item on a block finds the bondstone, claims it for the
 * player and hands the stack to CompanionRecruitment.deploy.
 */
package dev.corey.deviations.item;

import dev.corey.deviations.block.ContainmentBlock;
import dev.corey.deviations.block.ContainmentBlockEntity;
import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.CompanionPerks;
import dev.corey.deviations.entity.CompanionProgression;
import dev.corey.deviations.entity.CompanionTalents;
import dev.corey.deviations.recruitment.CompanionRecruitment;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

/// Deployment core carrying a packed companion's saved progress and settings.
public final class CompanionCoreItem extends Item {
    /**
     * Fixed per registered item. It picks the talent tree, the feeding line and the extra hints in
     * the tooltip, and it is the kind passed to deploy.
     */
    private final CompanionKind kind;

    public CompanionCoreItem(Properties properties, CompanionKind kind) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        TooltipContext context,
        TooltipDisplay display,
        Consumer<Component> lines,
        TooltipFlag flag
    ) {
        lines.accept(Component.literal("Use on a Bondstone to deploy.").withStyle(ChatFormatting.AQUA));
        // A stack with no custom data reads as an empty tag, so each defaulted read below yields
        // its default: experience 0, perks 0, revision 0 and energy 100.
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Clamping before the level is derived keeps negative or excessive experience within
        // levels 1 to 20 as the helpers define them.
        var experience = Math.clamp(data.getIntOr("CompanionExperience", 0),
            0, CompanionProgression.experienceAtLevel(20));
        var companionLevel = CompanionProgression.level(experience);
        // At level 20 the XP part reads MAX. Otherwise it shows experience within the current
        // level over the amount needed for the next level, such as "Level 5/20 | XP 40/120".
        var progress = "Level " + companionLevel + "/20"
            + (companionLevel == 20 ? " | MAX" : " | XP "
            + CompanionProgression.experienceInLevel(experience) + "/"
            + CompanionProgression.experienceToNextLevel(experience));
        lines.accept(Component.literal(progress).withStyle(ChatFormatting.LIGHT_PURPLE));
        // Order matters here. Perks are sanitized against the level first. The saved ranks are
        // then read with the revision and those perks, and sanitized again against the level. As a
        // result, energy, recovery and the talent lines use only ranks the level allows.
        var perks = CompanionPerks.sanitize(data.getIntOr("PerkChoices", 0), companionLevel);
        var revision = data.getIntOr("TalentRevision", 0);
        var talents = CompanionTalents.sanitize(kind,
            CompanionTalents.savedRanks(kind, data.getLong("TalentRanks"), revision, perks,
                companionLevel), companionLevel);
        var maximumEnergy = CompanionTalents.maxEnergy(kind, talents, companionLevel);
        // Energy is clamped to the talent-adjusted maximum. The capacity figure is that maximum
        // minus 100, so a maximum of 120 shows "+20 capacity".
        var energy = Math.clamp(data.getIntOr("Energy", 100), 0, maximumEnergy);
        lines.accept(Component.literal("Energy " + energy + "/" + maximumEnergy + " | +"
            + (maximumEnergy - 100) + " capacity").withStyle(ChatFormatting.YELLOW));
        lines.accept(Component.literal("Rest recovery: +"
            + CompanionTalents.recoveryBonus(kind, talents, companionLevel) + "% speed")
            .withStyle(ChatFormatting.DARK_GRAY));
        var ranked = 0;
        for (var position = 0; position < 21; position++) {
            if (CompanionTalents.rank(talents, position) > 0) {
                ranked++;
            }
        }
        var shown = 0;
        // Talents are counted across all 21 positions first. At most four are then listed in
        // position order, so with six ranked, four lines appear followed by "+2 more talents".
        for (var position = 0; position < 21 && shown < 4; position++) {
            var rank = CompanionTalents.rank(talents, position);
            if (rank > 0) {
                lines.accept(Component.literal("Talent: " + CompanionTalents.talent(kind, position).name()
                    + " " + rank + "/" + CompanionTalents.talent(kind, position).maxRank())
                    .withStyle(ChatFormatting.DARK_GRAY));
                shown++;
            }
        }
        if (ranked > shown) {
            lines.accept(Component.literal("+" + (ranked - shown)
                + " more talents. View the tree in details.").withStyle(ChatFormatting.DARK_GRAY));
        }
        // Despite its name, this holds available(), the unspent points, and the line appears only
        // when the value is positive.
        var spent = CompanionTalents.available(talents, companionLevel);
        if (spent > 0) {
            lines.accept(Component.literal("Unspent talent points: " + spent).withStyle(ChatFormatting.GOLD));
        }
        // The switch covers all five kinds with no default, so adding a CompanionKind constant
        // will not compile until it gets a line here.
        lines.accept(Component.literal(switch (kind) {
            case MINER -> "Mines selected ores and stone. Feed bread.";
            case BEAVER -> "Cuts selected trees and replants. Feed wheat.";
            case FARMER -> "Plants, harvests mature crops, and replants. Feed carrots.";
            case RANGER -> "Guards home or provides ranged support. Feed sweet berries.";
            case FISHER -> "Fishes from banks and docks. Feed raw cod.";
        }).withStyle(ChatFormatting.GRAY));
        lines.accept(Component.literal("Empty-hand right-click: details and Work / Follow / Stay.")
            .withStyle(ChatFormatting.DARK_GRAY));
        if (kind == CompanionKind.FARMER) {
            lines.accept(Component.literal("Put seeds or planting vegetables in the Bondstone.")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
        if (kind == CompanionKind.BEAVER) {
            lines.accept(Component.literal("Keep matching saplings in the Bondstone.")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
        if (kind == CompanionKind.FISHER) {
            lines.accept(Component.literal("Needs open water and a clear path. No bait needed.")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        Player player = context.getPlayer();
        // A use with no player passes. A player who may not build, such as one in adventure mode,
        // fails before any block is looked up.
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (!player.getAbilities().mayBuild) {
            return InteractionResult.FAIL;
        }

        ContainmentBlockEntity home = ContainmentBlock.home(level, context.getClickedPos());
        if (home == null) {
            player.sendOverlayMessage(Component.literal("Place a bondstone, then use this core on it."));
            return InteractionResult.FAIL;
        }
        // Deployment proceeds only when claim accepts this player. A false result is reported as
        // the stone belonging to someone else.
        if (!home.claim(player)) {
            player.sendOverlayMessage(Component.literal("This bondstone belongs to another player."));
            return InteractionResult.FAIL;
        }
        return CompanionRecruitment.deploy(player, home, this.kind, context.getItemInHand())
            ? InteractionResult.SUCCESS
            : InteractionResult.FAIL;
    }
}
