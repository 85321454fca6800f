/*
 * Turns a companion's activity code into a short next step, a longer explanation and an attention
 * flag. forMenu reads the code from a CompanionDetailsMenu and chooses the text. Two code ranges
 * go to the mining helper as staircase or tunnel excavation statuses, and code 72 goes to a
 * per-kind explanation. The note and need helpers differ only in the attention flag, which need
 * sets for states where the text asks the player to fix something. The side, seeds and food
 * helpers fill in wording that depends on the menu's kind, radius or chosen planting crop.
 */
package dev.corey.deviations.menu;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.SecondaryJob;

/** Plain, actionable explanation for the companion's current state. */
public record CompanionJobFeedback(String nextStep, String detail, boolean attention) {
    /**
     * Wraps the two strings with attention cleared; every non-urgent case in this record is built
     * through here.
     */
    private static CompanionJobFeedback note(String next, String detail) {
        return new CompanionJobFeedback(next, detail, false);
    }

    /**
     * Same as note but with attention set, used where the text asks the player to change something
     * before work can continue.
     */
    private static CompanionJobFeedback need(String next, String detail) {
        return new CompanionJobFeedback(next, detail, true);
    }

    /**
     * Derives feedback from the activity code, reading the menu's home, kind, radius or planting
     * crop only where the wording needs them. The two excavation ranges are tested before the
     * switch because each code in them is a status offset from a base value. Any code that matches
     * neither a range nor a case falls back to the generic Work, Follow and Stay explanation.
     */
    public static CompanionJobFeedback forMenu(CompanionDetailsMenu menu) {
        int code = menu.activityId();
        // Staircase statuses start at base 45, so code 51, for example, becomes status 6, the
        // water or lava hazard text.
        if (code >= 45 && code <= 55) return mining(code - 45, false);
        // Tunnel statuses use the same numbering from base 60, and the tunnel flag only changes
        // the wording of status 0, so code 60 asks for a tunnel entrance.
        if (code >= 60 && code <= 70) return mining(code - 60, true);
        return switch (code) {
            // Both branches set attention and share the same detail; only the next step changes,
            // asking for a link when the menu reports no home and for a check of the existing
            // stone otherwise.
            case 0 -> menu.home() == null
                    ? need("Link a Bondstone first", "The companion needs its own placed, loaded Bondstone in this dimension. A different stone does not replace the bond.")
                    : need("Check the bonded stone is available", "The companion needs its own placed, loaded Bondstone in this dimension. A different stone does not replace the bond.");
            case 1 -> note("Choose Resume when ready", "Recall keeps this companion resting until you choose Resume. Food alone does not cancel a recall.");
            case 2 -> note("Keep the route home clear", "Returning with cargo or heading home to rest. Keep supported ground and an accessible entrance to the Bondstone.");
            // The suggested food depends on the companion kind, e.g. a FARMER reads "Let them
            // rest, or offer a carrot".
            case 3 -> note("Let them rest, or offer " + food(menu.kind()), "Energy recovers while resting safely. Automatic recovery ends near full energy; Fern also needs enough health. Feeding uses real food from your pack.");
            // These codes share one reassurance because each is a normal working state that needs
            // no player action.
            case 4, 9, 10, 11, 12, 17, 18, 19, 23, 24, 25 ->
                    note("No help needed; work is underway", "The current action uses the normal time, energy and supplies. Work pauses if its target or safe approach changes.");
            case 5, 6 -> note("Give Fern a clear, safe firing lane", "Fern avoids firing through you and your companions. He can reposition or choose another target when a shot stays blocked.");
            case 7 -> note("No help needed; Fern is on guard", "Standing watch is normal when no suitable threat needs attention. Use Job settings to change his duty or patrol.");
            case 8 -> note("Choose Work when ready for jobs", "Following takes priority over gathering. Fern can still protect you while following.");
            case 13 -> note("Keep the approach to the job clear", "The companion has a selected job and is travelling to a safe working position.");
            case 15 -> need("Leave room in the Bondstone", "At home with cargo still to deliver. Anything that does not fit stays with the companion. Leave space in the bonded stone's storage; delivery retries automatically.");
            case 16 -> note("Choose Work or Follow when ready", "Stay keeps this companion at the chosen spot. It does not mean a job is missing.");
            case 20, 21 -> note("No help needed; enjoying the campfire", "This is a short leisure activity. Work and urgent needs take priority through the normal companion routine.");
            // The whole detail comes from side, so it reflects the kind's side-job description and
            // the capped radius.
            case 22 -> note("Keep the route to forage clear", side(menu));
            case 26, 27 -> note("Keep stairs and the firing edge clear", "Fern uses reachable, supported lookouts. A quiet lookout is normal guard duty; high ground can be changed in Job settings.");
            case 28, 44 -> note("Let the companion ahead pass", "The doorway is shared. This companion waits for its turn and continues automatically when the entrance is free.");
            case 29 -> need("Clear the doorway and its approach", "Check both sides for obstructions and supported space. The companion retries its safe route; it will not break your door or walls.");
            case 30 -> note("Make the entrance safe", "A nearby enemy makes this crossing unsafe. The companion waits rather than walking through danger.");
            case 31 -> need("Place the bonded stone again", "Place the same carried Bondstone in this dimension and keep its terrain loaded. The companion retains its bond and cargo.");
            case 32 -> note("Check access to nearby jobs", "A route or work position was blocked. Other jobs are tried first; changed terrain or the normal retry can reopen this job.");
            case 33 -> note("Let the other worker finish", "Another companion has reserved this work site. The reservation is temporary; there is no need to issue the order again.");
            case 34 -> note("Leave another safe side open", "The companion is trying another supported approach to its job.");
            // The crop name follows the menu's planting crop; codes 35 and 74 produce identical
            // feedback.
            case 35 -> need("Add " + seeds(menu) + " to the Bondstone", "Clover needs the planting supply selected in Job settings. Put it in her bonded stone; she collects supplies there. Another crop's stock does not replace it.");
            case 36 -> note("Leave a safe dry bank beside water", "Brook is looking for a supported, clear fishing position. Open source water and a safe approach are needed.");
            case 37 -> note("Give Fern cover and a clear shot", "He is finding a safe position rather than firing through friends or stepping off an unsafe edge.");
            case 38 -> need("Check the path back to the Bondstone", "Clear both sides of the entrance and restore supported ground. The companion tries other safe home arrivals; cargo stays carried.");
            case 39, 40, 41 -> note("Let the danger pass", "Safety takes priority over work. The companion keeps its order and can resume when the area is quiet and it is ready.");
            case 42 -> note("Keep the route to the rest spot clear", "The companion is heading to a supported resting place near home. A mat is optional.");
            case 43 -> need("Open a route to a free rest spot", "Leave a clear entrance and supported room floor, or an accessible free mat near home. The companion retries resting places automatically.");
            // Codes 56 and 73 both lead to the same request to enable at least one work type.
            case 56, 73 -> need("Select work types in Job settings", "Open More options and enable at least one matching block, tree or harvest type for the main job.");
            case 57 -> need("Ask the world owner to allow mob work", "The world's mob-griefing rule prevents this gathering job. This is a world permission, not missing energy or supplies.");
            case 58 -> need("Check the owner's building permissions", "This gathering job requires an owner who may modify blocks. The companion respects the world's permissions.");
            case 71 -> note("Give the search a moment", "Nearby work is checked in small batches. The companion still needs a matching job and a safe route inside its work area.");
            // Code 72 is the only case whose whole text depends on the kind; see missing.
            case 72 -> missing(menu);
            case 74 -> need("Add " + seeds(menu) + " to the Bondstone", "Clover needs the planting supply selected in Job settings. Put it in her bonded stone; she collects supplies there. Another crop's stock does not replace it.");
            case 75 -> need("The owner needs to be active here", "The companion needs its owner online in this dimension, alive and outside Spectator mode for this work.");
            case 80 -> note("Keep Fern's marked route clear", "He walks the saved stops in order. Combat, deliveries and rest can interrupt the route; patrol resumes afterward.");
            case 81 -> note("No help needed; watching this stop", "The short pause is part of patrol. Fern moves on automatically.");
            case 82 -> need("Check the blocked patrol stop", "Restore a safe supported route, or edit the stops in Job settings > Patrol route. Fern retries without being pushed toward an edge.");
            case 83 -> need("Add two stops in Patrol route", "Bring Fern with Follow, mark safe positions within 32 blocks of home, then choose Start patrol. The route supports two to eight stops.");
            case 84 -> note("Give the side-job search a moment", side(menu));
            // Appends the side-job text after the fixed sentences, so this detail is longer than
            // the other side-job cases.
            case 85 -> note("No help needed; side jobs retry soon", "A short pause follows side-job attempts and completed trips. Recently used spots need time before reuse. " + side(menu));
            case 86 -> note("Check for nearby side-job habitat", side(menu));
            default -> note("Check the current order and Job settings", "Work gathers, Follow travels with you, and Stay waits at the chosen spot. Job preferences do not change the current order.");
        };
    }

    /**
     * Explains an unfound job differently for each kind. The switch names every CompanionKind
     * constant and has no default, so a new kind needs a case here before it compiles; a null kind
     * makes the switch throw NullPointerException.
     */
    private static CompanionJobFeedback missing(CompanionDetailsMenu menu) {
        return switch (menu.kind()) {
            case MINER -> note("Check ore filters, range and safe access", "No matching work is selected yet. Rivet needs permitted exposed blocks and a safe approach. His saved staircase and tunnel structures remain protected.");
            case BEAVER -> note("Check tree choices, range and safe access", "Chipper needs a matching natural tree with a safe working side. Decorative logs are not automatically treated as trees.");
            case FARMER -> note("Check crop settings and ready farmland", "Clover needs a ready job allowed by her planting/harvest mode, selected crop and harvest filters. Planting also needs the matching supply; immature crops can simply need time.");
            case FISHER -> note("Check water, a dry bank and work range", "Brook needs suitable open source water, a reachable dry bank and a clear cast. Increase the work area only if suitable water lies outside it.");
            case RANGER -> note("Check Fern's duty in Job settings", "Guarding without a target is normal. Follow, Guard home and Patrol are separate duty choices.");
        };
    }

    /**
     * Maps an excavation status to feedback, with the tunnel flag affecting only status 0's
     * wording. Statuses 1 to 3 and any status outside 0 to 10 all give the same in-progress text.
     */
    private static CompanionJobFeedback mining(int status, boolean tunnel) {
        return switch (status) {
            case 0 -> need("Set an entrance in Job settings", "Choose a safe entrance for the " + (tunnel ? "tunnel" : "staircase") + " before excavation can begin.");
            case 1, 2, 3 -> note("No help needed; excavation is underway", "Rivet clears the selected section and walks onto supported ground using his normal paid mining actions.");
            case 4 -> note("Choose another job when ready", "The selected excavation is complete. Adjust its length/depth or switch to ore gathering in Job settings.");
            case 5 -> need("Check the marked opening or floor", "Inspect the marked section. Restore supported dry ground or safely close the opening; Rivet checks the section again automatically.");
            case 6 -> need("Make the marked section dry and safe", "Water or lava threatens the next cut. Fix the marked hazard safely; Rivet checks again automatically and does not fill it with free blocks.");
            case 7 -> need("Inspect the next marked section", "A protected or unsafe block prevents excavation. Respect building permissions and check for falling blocks or structures before adjusting the route.");
            case 8 -> need("Restore a safe route through the mine", "Rivet needs both a safe next step and a way home. Check headroom, supported floor and access to the entrance.");
            case 9 -> need("Check the excavation's home range", "The next cut is outside the permitted depth, work area or world bounds. Review the entrance and work area in Job settings.");
            case 10 -> note("Keep the next section's terrain loaded", "Rivet waits for loaded terrain instead of loading distant chunks himself.");
            default -> note("No help needed; excavation is underway", "Rivet clears the selected section and walks onto supported ground using his normal paid mining actions.");
        };
    }

    /**
     * Builds the side-job detail from the kind's SecondaryJob description and a reach that is the
     * menu radius capped at 16. A radius of 32 therefore reads "within 16 blocks", while a radius
     * of 8 reads "within 8 blocks".
     */
    private static String side(CompanionDetailsMenu menu) {
        return SecondaryJob.forKind(menu.kind()).description() + " Needs safe access within " + Math.min(16, menu.radius()) + " blocks of the Bondstone. Side jobs retry automatically.";
    }

    /**
     * Names the supply in the form shown after "Add", e.g. BEETROOT gives "Add beetroot seeds to
     * the Bondstone"; every planting crop needs a case, as there is no default.
     */
    private static String seeds(CompanionDetailsMenu menu) {
        return switch (menu.plantingCrop()) {
            case WHEAT -> "wheat seeds";
            case CARROTS -> "carrots";
            case POTATOES -> "potatoes";
            case BEETROOT -> "beetroot seeds";
        };
    }

    /**
     * Picks the food named in the resting hint; like missing, it has no default, so each
     * CompanionKind constant needs a case here.
     */
    private static String food(CompanionKind kind) {
        return switch (kind) {
            case MINER -> "bread";
            case BEAVER -> "wheat";
            case FARMER -> "a carrot";
            case FISHER -> "raw cod";
            case RANGER -> "sweet berries";
        };
    }
}
