/*
 * Mining companion's settings window on the shared job settings screen, with range buttons sending
 * ids 100 to 103. The basic page picks gather, strip tunnel or staircase mode and, once a plan
 * exists, its depth or length and its entrance. The details page shows the block filter grid when
 * no plan is set, or the plan's entrance, facing and progress when one is. All state is read from
 * the menu, so refreshControls only mirrors it onto buttons.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.MiningStaircase;
import dev.corey.deviations.entity.MiningTarget;
import dev.corey.deviations.entity.MiningTunnel;
import dev.corey.deviations.menu.MiningSettingsMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class MiningSettingsScreen extends JobSettingsScreen<MiningSettingsMenu> {
    /**
     * One toggle per mining target, indexed by ordinal; each button sends its target's ordinal as
     * its id.
     */
    private final HearthButton[] targets = new HearthButton[MiningTarget.values().length];
    private final HearthButton[] depths = new HearthButton[4];
    private HearthButton gather, stair, tunnel, entrance, ores, clear;

    public MiningSettingsScreen(MiningSettingsMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, CompanionKind.MINER, menu::radius, 100);
    }

    @Override
    protected void createControls() {
        // Mode buttons send 120 for gather, 123 for tunnel and 121 for staircase; depth buttons
        // send 130 to 133, entrance 122, Ores only 110 and None 111.
        gather = button(false, "Gather ore", 12, 128, 96, 120);
        tunnel = button(false, "Strip tunnel", 112, 128, 96, 123);
        stair = button(false, "Staircase", 212, 128, 96, 121);
        tip(gather, "Gather exposed selected blocks. Saved staircase and tunnel floors, walls and supports are protected.");
        tip(tunnel, "Dig a straight one-wide, three-high tunnel. Stand at its start and face the direction to mine. Only the planned line is excavated.");
        for (int i = 0; i < 4; i++) {
            depths[i] = button(false, MiningStaircase.DEPTHS[i] + " down", 12 + i * 75,
                    164, 71, 130 + i);
        }
        entrance = button(false, "Set entrance here", 12, 188, 296, 122);
        tip(entrance, "Stand on a dry supported floor with three clear blocks and face the dig direction. A different entrance replaces only the selected plan. Work and Resume begin digging.");
        for (MiningTarget target : MiningTarget.values()) {
            int i = target.ordinal();
            // Three columns 102 pixels apart and rows 24 apart; ordinal 4 gives x 132, y 85.
            targets[i] = button(true, "", 30 + i % 3 * 102, 61 + i / 3 * 24, 80, i);
            tip(targets[i], target.label + ": click to include or exclude. Stone choices can include player-placed blocks.");
        }
        // Same row as the entrance button but on the details page, so the two never show together.
        ores = button(true, "Ores only", 12, 188, 144, 110);
        clear = button(true, "None", 164, 188, 144, 111);
    }

    @Override
    protected void refreshControls() {
        // Gather counts as chosen whenever no plan is active.
        chosen(gather, !menu.planned());
        chosen(stair, menu.staircase());
        chosen(tunnel, menu.tunnel());
        // These assignments override the page visibility set just before: depth and entrance
        // buttons need a plan, and the filter tools and grid need there to be none.
        entrance.visible = !more && menu.planned();
        ores.visible = clear.visible = more && !menu.planned();
        for (int i = 0; i < 4; i++) {
            depths[i].visible = !more && menu.planned();
            // Labels switch between long and down with the plan type, since the same values set
            // tunnel length.
            depths[i].setMessage(Component.literal(MiningStaircase.DEPTHS[i]
                    + (menu.tunnel() ? " long" : " down")));
            chosen(depths[i], menu.depth() == MiningStaircase.DEPTHS[i]);
        }
        for (MiningTarget t : MiningTarget.values()) {
            HearthButton b = targets[t.ordinal()];
            b.visible = more && !menu.planned();
            b.setMessage(Component.literal((t.enabled(menu.filter()) ? "[x] " : "[ ] ") + t.label));
            b.selected(t.enabled(menu.filter()));
        }
    }

    private String status() {
        return menu.tunnel() ? MiningTunnel.tunnelLabel(menu.status())
                : MiningStaircase.label(menu.status());
    }

    @Override
    protected String mainJob() {
        // While a plan exists, the basic-page summary for main-only mode shows its status.
        return menu.planned() ? status() : super.mainJob();
    }

    @Override
    protected void labels(GuiGraphicsExtractor g) {
        if (!more) {
            // With a plan this shows progress between the mode row at y 128 and the depth row at y
            // 164; without one it sums up the filter, counting set bits for a custom filter, so
            // 0b1011 reports 3 block types.
            if (menu.planned()) {
                text(g, (menu.tunnel() ? "Length - " : "Depth - ") + menu.step() + " / "
                        + menu.depth() + " dug", 12, 153);
            } else {
                // 511 is the ores-only filter mask
                text(g, menu.filter() == 0 ? "No blocks selected - Rivet will wait."
                        : menu.filter() == 511 ? "Mining: ores only"
                        : "Mining: custom (" + Integer.bitCount(menu.filter()) + " block types)", 12, 158);
                muted(g, "Choose blocks under More options.", 12, 176);
                muted(g, "Saved shafts and tunnel supports are protected.", 12, 190);
            }
            return;
        }
        // Without a plan the details page only needs headings for the target grid; its buttons and
        // icons are drawn elsewhere.
        if (!menu.planned()) {
            text(g, "Blocks to gather", 12, 35);
            muted(g, "Checked blocks are included.", 12, 47);
            return;
        }
        // With a plan the details page replaces the grid with plan information.
        text(g, menu.tunnel() ? "Straight tunnel setup" : "Staircase setup", 12, 35);
        muted(g, "Stand at the entrance and face the dig direction.", 12, 53);
        muted(g, menu.tunnel() ? "One block wide, three high, with a solid floor."
                : "The 4 x 4 spiral turns right, with headroom.", 12, 66);
        muted(g, "Set the entrance on the main page to begin.", 12, 79);
        text(g, menu.hasEntrance()
                ? "Entrance: " + menu.entrance().toShortString()
                : "Entrance: not set", 12, 104);
        text(g, "Facing: " + menu.facing().getName(), 12, 120);
        text(g, "Progress: " + menu.step() + " / " + menu.depth()
                + (menu.tunnel() ? " blocks long" : " blocks down"), 12, 136);
        text(g, status(), 12, 157);
        muted(g, "Repair a marked hazard; Rivet checks again.", 12, 178);
        muted(g, "Use Work and Resume on the overview.", 12, 191);
    }

    @Override
    protected void items(GuiGraphicsExtractor g) {
        // Icons sit 18 pixels left of and 2 pixels below each target button, and are drawn only
        // while the grid is visible.
        if (more && !menu.planned()) {
            for (MiningTarget t : MiningTarget.values()) {
                int i = t.ordinal();
                g.item(new ItemStack(t.icon), leftPos + 12 + i % 3 * 102, topPos + 63 + i / 3 * 24);
            }
        }
    }
}
