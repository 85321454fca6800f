/*
 * Layers a reaction-driven facial expression and a short idle gesture onto a companion model whose
 * base pose is already set. expressionWeight turns the reaction timer into a 0–1 fade-in/fade-out
 * envelope that exists only while the companion is awake. gestureWeight zeroes that envelope while
 * walking, working, using the bow, carrying wood or playing a personality animation. apply derives
 * happy, focus and surprise amounts, passes them to CompanionEyes for eye shape and gaze, then
 * adds offsets to the head, ears, brows and tail, ending with a per-kind gesture. Every change is
 * added to the existing pose, so the parts must be posed fresh for the frame before this runs, or
 * the offsets would pile up.
 */
package dev.corey.deviations.client;

import dev.corey.deviations.entity.CompanionKind;
import dev.corey.deviations.entity.CompanionReactions;
import dev.corey.deviations.entity.FishingCastTiming;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class CompanionExpressionPresentation {
    private CompanionExpressionPresentation() {
    }

    /**
     * True only when the companion is not resting, is visible, is not dying, and both the ranger
     * rest and campfire blends are at or below 0.02; expression, gaze and ear alertness all use
     * this gate.
     */
    private static boolean awake(DeviationRenderState state) {
        return !state.resting && !state.isInvisible && state.deathTime <= 0F
                && state.rangerRest <= 0.02F && state.campfireAmount <= 0.02F;
    }

    /**
     * Fades in over the first 5 units of reaction time and out between 28 and 40, each edge using
     * the settle curve. Example: at 2.5, in = settle(0.5) = 0.5 and out = 1 because the fade-out
     * input clamps to 0, giving 0.5; at 34, in = 1 and out = 1 − settle(0.5) = 0.5. Invalid
     * reaction types, non-finite, negative or ≥ 40 times give 0.
     */
    public static float expressionWeight(DeviationRenderState state) {
        if (!awake(state) || !CompanionReactions.valid(state.reactionType)
                || !Float.isFinite(state.reactionTime)
                || state.reactionTime < 0F || state.reactionTime >= 40F) {
            return 0F;
        }
        float in = CompanionMotion.settle(state.reactionTime / 5F);
        float out = 1F - CompanionMotion.settle((state.reactionTime - 28F) / 12F);
        return in * out;
    }

    /**
     * Because && binds tighter than ||, the work-visual and personality tests each need both of
     * their halves true to block the gesture. Otherwise the expression weight is scaled down by
     * the work and bow-aim blends, so the gesture reaches 0 when either blend reaches 1.
     */
    public static float gestureWeight(DeviationRenderState state) {
        if (state.walkAnimationSpeed > 0.03F || state.working
                || state.bowDraw > 0F || state.bowRelease >= 0F || state.woodCarry > 0.02F
                || state.workVisualAction != 0 && state.workVisualPhase >= 0F
                || state.personalityTime >= 0F && state.personalityAmount > 0.02F) {
            return 0F;
        }
        return expressionWeight(state)
                * (1F - CompanionMotion.settle(state.workAmount))
                * (1F - CompanionMotion.settle(state.bowAim));
    }

    public static void apply(DeviationRenderState state, CompanionKind kind, ModelPart head,
                             ModelPart eyes, ModelPart leftEar, ModelPart rightEar, ModelPart tail) {
        float event = expressionWeight(state);
        float gesture = gestureWeight(state);
        // Rangers take focus from the settled bow aim; other kinds take the raw work amount,
        // scaled by 0.25 for fishers and 0.55 for the rest. Focus is 0 when not awake.
        float focus = awake(state) ? kind == CompanionKind.RANGER
                ? CompanionMotion.settle(state.bowAim) : state.workAmount * (kind == CompanionKind.FISHER ? 0.25F : 0.55F) : 0F;
        // Reaction type 3 cuts the happy amount to a quarter and gives the surprise amount the
        // full event weight instead.
        boolean prize = state.reactionType == 3;
        float happy = event * (1F - focus) * (prize ? 0.25F : 1F);
        float surprise = prize ? event * (1F - focus) : 0F;
        if (kind == CompanionKind.FISHER && awake(state) && state.fishing) {
            // A fish bite adds its own surprise: it rises over the first 2 reel ticks and falls
            // between 5 and 12. Example: bite 1 gives settle(0.5) × 1 = 0.5, and bite 8.5 gives 1
            // × (1 − settle(0.5)) = 0.5. Math.max keeps a stronger reaction surprise.
            float bite = FishingCastTiming.elapsedReelTicks(state.fishingPhase, state.fishingDuration);
            surprise = Math.max(surprise,
                    CompanionMotion.settle(bite / 2F) * (1F - CompanionMotion.settle((bite - 5F) / 7F)));
        }
        CompanionEyes.expression(eyes, happy, focus, surprise);
        float attention = awake(state) ? 1F : 0F;
        // Yaw saturates at ±50 degrees and pitch at ±45. Example: yRot 25 gives 0.5, which moves
        // the gaze by 0.0525.
        float yaw = Mth.clamp(state.yRot / 50F, -1F, 1F);
        float pitch = Mth.clamp(state.xRot / 45F, -1F, 1F);
        CompanionEyes.look(eyes, yaw * attention, pitch * attention);
        // The event weight is subtracted, so head roll and ear tilt from turning fade out while a
        // reaction plays.
        float free = CompanionLifeMotion.freedom(state) * attention * (1F - event);
        // Only the part of the head yaw (radians, capped at ±0.7) not already covered by
        // motionLookYaw drives the roll. Example: yRot 30° ≈ 0.524 rad, minus a motionLookYaw of
        // 0.2, leaves 0.324 before scaling by free.
        float turn = (Mth.clamp(state.yRot * (float) (Math.PI / 180D), -0.7F, 0.7F) - state.motionLookYaw) * free;
        head.zRot += turn * 0.055F;
        if (leftEar != null) {
            // Only the ear on the side the yaw points to is tipped: the left ear for positive yaw,
            // the right ear for negative.
            leftEar.xRot -= Math.max(0F, yaw) * free * 0.09F;
            leftEar.zRot -= turn * 0.10F;
        }
        if (rightEar != null) {
            rightEar.xRot -= Math.max(0F, -yaw) * free * 0.09F;
            rightEar.zRot -= turn * 0.10F;
        }
        // The reaction time doubles as the clock for the gesture wobbles; soft swings between −1
        // and 1, while bob keeps only the positive half of its sine.
        float beat = state.reactionTime;
        float soft = Mth.sin(beat * 0.42F);
        float bob = Math.max(0F, Mth.sin(beat * 0.55F));
        float alert = kind == CompanionKind.RANGER && awake(state)
                ? CompanionMotion.settle(state.rangerThreat) : 0F;
        // Brows are optional head children named by side; multiplying by direction mirrors the
        // tilt so the two brows rotate in opposite senses. Happiness and surprise both raise them.
        for (int direction = -1; direction <= 1; direction += 2) {
            String name = direction < 0 ? "brow_-1" : "brow_1";
            if (head.hasChild(name)) {
                ModelPart brow = head.getChild(name);
                brow.y -= happy * 0.12F + surprise * 0.20F;
                brow.zRot += direction * (focus * 0.12F - happy * 0.10F - surprise * 0.05F);
            }
        }
        // A settled ranger threat tips both ears back by up to 0.12 rad, independent of the
        // gesture weight.
        if (alert > 0F) {
            if (leftEar != null) {
                leftEar.xRot -= alert * 0.12F;
            }
            if (rightEar != null) {
                rightEar.xRot -= alert * 0.12F;
            }
        }
        // Below this weight no per-kind gesture is added.
        if (gesture <= 0.001F) {
            return;
        }
        // Each kind has its own gesture; named children are looked up and skipped when the model
        // lacks them, and kinds without a case get none.
        switch (kind) {
            case MINER -> {
                head.xRot -= gesture * 0.055F;
                head.zRot += gesture * soft * 0.025F;
                perk(leftEar, rightEar, gesture * (prize ? 0.16F : 0.09F));
                if (tail != null) {
                    tail.yRot += gesture * soft * 0.13F;
                }
                if (head.hasChild("snout")) {
                    head.getChild("snout").xRot += gesture * soft * 0.012F;
                }
            }
            case BEAVER -> {
                head.xRot -= gesture * 0.040F;
                perk(leftEar, rightEar, gesture * 0.065F);
                if (tail != null) {
                    tail.yRot += gesture * soft * 0.07F;
                    tail.xRot += gesture * bob * 0.026F;
                }
                if (head.hasChild("jaw")) {
                    ModelPart jaw = head.getChild("jaw");
                    jaw.xRot += gesture * 0.045F;
                    jaw.y += gesture * 0.1F;
                }
                // Uses the same 0.42 happiness threshold that CompanionEyes uses to show the
                // pleased eyes.
                if (head.hasChild("mouth") && happy > 0.42F) {
                    ModelPart mouth = head.getChild("mouth");
                    mouth.visible = true;
                    mouth.yScale = 0.32F;
                    mouth.xScale = 1.06F;
                }
            }
            case FARMER -> {
                head.zRot += gesture * soft * 0.035F;
                perk(leftEar, rightEar, gesture * (0.075F + bob * 0.110F));
                if (head.hasChild("nose")) {
                    ModelPart nose = head.getChild("nose");
                    // The farmer's sniff uses its own faster sine, so the nose bobs and widens
                    // more often than the head sways.
                    float sniff = Mth.sin(beat * 0.90F);
                    nose.y += gesture * sniff * 0.075F;
                    nose.xScale = 1F + gesture * sniff * 0.025F;
                }
                if (tail != null) {
                    tail.yRot += gesture * soft * 0.040F;
                }
            }
            case RANGER -> {
                head.xRot -= gesture * 0.045F;
                perk(leftEar, rightEar, gesture * 0.090F);
                if (tail != null) {
                    tail.yRot += gesture * soft * 0.10F;
                }
            }
            case FISHER -> {
                head.xRot -= gesture * 0.060F;
                head.zRot += gesture * soft * 0.030F;
                perk(leftEar, rightEar, gesture * 0.080F);
                if (tail != null) {
                    tail.yRot += gesture * soft * 0.080F;
                }
                if (head.hasChild("snout")) {
                    ModelPart snout = head.getChild("snout");
                    snout.xRot += gesture * soft * 0.016F;
                    // The two smile children are mirrored through direction, so both corners turn
                    // outward together.
                    for (int direction = -1; direction <= 1; direction += 2) {
                        String name = direction < 0 ? "smile_-1" : "smile_1";
                        if (snout.hasChild(name)) {
                            snout.getChild(name).zRot += direction * gesture * 0.10F;
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Rolls the two ears in opposite z directions and tips both back by 30% of the same amount; a
     * null ear is skipped.
     */
    private static void perk(ModelPart left, ModelPart right, float amount) {
        if (left != null) {
            left.zRot -= amount;
            left.xRot -= amount * 0.30F;
        }
        if (right != null) {
            right.zRot += amount;
            right.xRot -= amount * 0.30F;
        }
    }
}
