/*
 * Builds the ranger's settings panel on the shared job-settings screen base. createControls lays
 * out the buttons once. refreshControls re-reads the menu's synced values to set labels,
 * highlights and which buttons can be pressed. labels draws the text for the page being shown: the
 * patrol route page when extraPage is set, the overview when more is false, and a lookout and
 * status page otherwise.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.CompanionOrder;
import dev.corey.deviations.menu.RangerSettingsMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class RangerSettingsScreen extends JobSettingsScreen<RangerSettingsMenu> {
    private HearthButton follow, guard, patrol, highGround, recall, volley, beeJar, add, remove, clear, start;
    public RangerSettingsScreen(RangerSettingsMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, CompanionKind.RANGER, null, 0);
    }
    @Override
    protected void createControls() {
        follow = button(false, "Follow me", 12, 128, 96, 0);
        guard = button(false, "Guard home", 112, 128, 96, 1);
        patrol = button(false, "Patrol", 212, 128, 96, 6);
        tip(patrol, "Walk the marked stops in a loop. Add at least two stops under Patrol route. Combat, safety and rest take priority.");
        highGround = button(false, "", 12, 157, 296, 3);
        tip(highGround, "Use safe reachable lookouts while guarding or fighting. Quiet patrol follows its marked stops; ledge protection stays active.");
        // Opens the route page by setting extraPage locally instead of passing a number like the
        // other buttons.
        button(false, "Patrol route", 12, 184, 296, () -> extraPage = true);
        volley = button(true, "", 12, 147, 144, 4);
        tip(volley, "Learn Volley to enable three paid arrows. Each arrow retains its normal energy cost.");
        beeJar = button(true, "", 164, 147, 144, 5);
        tip(beeJar, "Allow bee-jar throws with their normal energy cost and recharge.");
        recall = button(true, "", 12, 188, 296, 2);
        add = extraButton("Add stop here", 12, 94, 296, 7);
        tip(add, "Records the safe floor where you stand, within 32 blocks of the Bondstone. Use Follow me to bring Fern while marking stops. Up to eight stops.");
        remove = extraButton("Remove last", 12, 123, 144, 8);
        clear = extraButton("Clear route", 164, 123, 144, 9);
        // Carries the same trailing value, 6, as the Patrol button.
        start = extraButton("Start patrol", 12, 152, 296, 6);
    }
    @Override
    protected void refreshControls() {
        // At most one mode button is highlighted: pausing clears all three, and WORK splits into
        // guard or patrol by patrolEnabled.
        chosen(follow, menu.order() == dev.corey.deviations.entity.CompanionOrder.FOLLOW && !menu.paused());
        chosen(guard, menu.order() == dev.corey.deviations.entity.CompanionOrder.WORK && !menu.patrolEnabled() && !menu.paused());
        chosen(patrol, menu.order() == dev.corey.deviations.entity.CompanionOrder.WORK && menu.patrolEnabled() && !menu.paused());
        // Patrol needs at least two stops and is disabled while patrolling is already the running
        // mode, so it only switches into patrol.
        patrol.active = menu.stopCount() >= 2 && (menu.order() != dev.corey.deviations.entity.CompanionOrder.WORK || !menu.patrolEnabled() || menu.paused());
        highGround.setMessage(Component.literal("Use high ground: " + (menu.highGround() ? "On" : "Off")));
        highGround.selected(menu.highGround());
        recall.setMessage(Component.literal(menu.paused() ? "Resume duty" : "Recall to rest"));
        // Volley reads Off and cannot be pressed until it is learned, even if the stored setting
        // is on.
        volley.setMessage(Component.literal("Volley: " + (menu.canVolley() && menu.volley() ? "On" : "Off")));
        volley.selected(menu.canVolley() && menu.volley());
        volley.active = menu.canVolley();
        beeJar.setMessage(Component.literal("Bee jar: " + (menu.beeJar() ? "On" : "Off")));
        beeJar.selected(menu.beeJar());
        // These bounds match the eight-stop limit and two-stop minimum stated in the labels and
        // tips.
        add.active = menu.stopCount() < 8;
        remove.active = clear.active = menu.stopCount() > 0;
        start.active = menu.stopCount() >= 2;
    }
    @Override
    protected void labels(GuiGraphicsExtractor graphics) {
        if (extraPage) {
            text(graphics, "Patrol stops: " + menu.stopCount() + " / 8", 12, 35);
            // patrolIndex is shown one-based, so index 0 reads as Next stop 1.
            muted(graphics, menu.stopCount() == 0 ? "No stops marked yet." : "Next stop " + (menu.patrolIndex() + 1) + ": " + menu.nextStop(), 12, 55);
            muted(graphics, "Mark stops where you stand, then start patrol.", 12, 75);
            muted(graphics, "Follows stops in order and loops back around.", 12, 181);
            muted(graphics, "Keep each stop within 32 blocks of home.", 12, 196);
            return;
        }
        if (!more) {
            // Paused takes precedence over every order; WORK with patrol, FOLLOW and STAY each get
            // their own line, and any other order reads Guarding home.
            muted(graphics, menu.paused() ? "Recalled to rest. Resume from the overview." : menu.order() == dev.corey.deviations.entity.CompanionOrder.WORK && menu.patrolEnabled() ? "Patrolling " + menu.stopCount() + " marked stops." : menu.order() == dev.corey.deviations.entity.CompanionOrder.FOLLOW ? "Following and protecting you." : menu.order() == CompanionOrder.STAY ? "Staying at your chosen spot." : "Guarding home.", 12, 116);
            return;
        }
        text(graphics, "Lookout setup", 12, 35);
        text(graphics, "Provide stairs and a 2 x 2 landing.", 12, 57);
        text(graphics, "Leave an open edge for a clear shot.", 12, 76);
        muted(graphics, "Lookouts: within 12 blocks, 2-8 blocks high.", 12, 99);
        muted(graphics, "Patrol resumes after combat or recovery.", 12, 117);
        muted(graphics, "High ground off still keeps ledge protection.", 12, 136);
        // Health and energy appear only on this third page.
        muted(graphics, "Health: " + menu.health() + " / " + menu.maxHealth() + "   Energy: " + menu.energy() + " / " + menu.maxEnergy(), 12, 174);
    }
}
