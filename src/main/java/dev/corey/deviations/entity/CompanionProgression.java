/*
 * Computes a companion's level, progress and level-based stat bonuses from its total experience,
 * using only static, stateless arithmetic. Each level step costs 50 more than the last, starting
 * at 100, so the level cap is reached at exactly MAX_EXPERIENCE. Level arguments are clamped to
 * 1..MAX_LEVEL and experience to 0..MAX_EXPERIENCE, so out-of-range input never yields negative or
 * unbounded results.
 */
package dev.corey.deviations.entity;

public final class CompanionProgression {
    public static final int MAX_LEVEL = 20;
    /**
     * Equals experienceAtLevel(MAX_LEVEL): 100 * 19 + 25 * 19 * 18 = 10450.
     */
    public static final int MAX_EXPERIENCE = 100 * (MAX_LEVEL - 1) + 25 * (MAX_LEVEL - 1) * (MAX_LEVEL - 2);
    public static final int MINING_XP = 12;
    public static final int STONE_MINING_XP = 4;
    public static final int LOGGING_XP = 8;
    public static final int PLANTING_XP = 2;
    public static final int HARVEST_XP = 6;
    public static final int RANGER_HIT_XP = 5;
    public static final int RANGER_KILL_BONUS_XP = 15;

    private CompanionProgression() {
    }

    public static int miningExperience(boolean ore) {
        return ore ? MINING_XP : STONE_MINING_XP;
    }

    public static int clampExperience(int experience) {
        return Math.clamp(experience, 0, MAX_EXPERIENCE);
    }

    public static int experienceAtLevel(int level) {
        int completedLevels = Math.clamp(level, 1, MAX_LEVEL) - 1;
        // Sum of step costs 100, 150, 200 and so on; level 3 needs 100 + 150 = 250.
        return 100 * completedLevels + 25 * completedLevels * (completedLevels - 1);
    }

    public static int level(int totalXp) {
        int experience = clampExperience(totalXp);
        int level = 1;

        // Experience exactly on a threshold counts as the higher level, and the loop runs at most
        // 19 times.
        while (level < MAX_LEVEL && experience >= experienceAtLevel(level + 1)) {
            level++;
        }

        return level;
    }

    public static int experienceInLevel(int totalXp) {
        int experience = clampExperience(totalXp);
        int level = level(experience);
        return experience - experienceAtLevel(level);
    }

    public static int experienceToNextLevel(int totalXp) {
        int level = level(totalXp);
        // Matches experienceAtLevel(level + 1) - experienceAtLevel(level); at level 2 that is 150.
        // Zero at the cap.
        return level == MAX_LEVEL ? 0 : 100 + 50 * (level - 1);
    }

    public static int workSpeedBonusPercent(int level) {
        int steps = Math.clamp(level, 1, MAX_LEVEL) - 1;
        // Integer division truncates, so level 4 gives 18 + 3 = 21 percent and level 20 gives 114
        // + 120 = 234.
        return 6 * steps + steps * steps / 3;
    }

    public static int arrowDamageBonusPercent(int level) {
        return 5 * (Math.clamp(level, 1, MAX_LEVEL) - 1);
    }

    public static int healthBonus(int level) {
        return 2 * (Math.clamp(level, 1, MAX_LEVEL) - 1);
    }

    public static int energyCapacityBonus(int level) {
        return 10 * (Math.clamp(level, 1, MAX_LEVEL) - 1);
    }

    public static int maxEnergy(int level) {
        return 100 + energyCapacityBonus(level);
    }

    public static int recoverySpeedBonusPercent(int level) {
        return 10 * (Math.clamp(level, 1, MAX_LEVEL) - 1);
    }

    public static int clampEnergy(int energy, int level) {
        return Math.clamp(energy, 0, maxEnergy(level));
    }

    public static int recoveryUnits(int level, boolean comfortable) {
        // Level 1 gives 300 when comfortable and 200 otherwise, and each level adds 10 percent of
        // that base.
        return (comfortable ? 3 : 2) * (100 + recoverySpeedBonusPercent(level));
    }

    public static int energyResumeThreshold(int level) {
        // Ceiling of 90 percent of max energy: level 1 gives 90, level 2 gives (990 + 9) / 10 =
        // 99.
        return (maxEnergy(level) * 9 + 9) / 10;
    }

    public static int workTicks(int baseTicks, int level) {
        // Base 40 at level 4 uses speed 121, so 4000 / 121 rounds up to 34; a negative base counts
        // as zero and yields one tick.
        int speedPercent = 100 + workSpeedBonusPercent(level);
        // Ceiling division of the scaled base ticks by the speed percentage, at least one tick.
        return (int) Math.max(1L, ((long) Math.max(0, baseTicks) * 100L + speedPercent - 1L) / speedPercent);
    }
}
