/*
 * Runs a companion's crop-watering job: it finds unwatered crops on farmland near the companion's
 * home, walks to a safe spot beside one, pours for a timed action, then wets the soil and
 * random-ticks the crop. Each watering spends a charge, and when charges reach zero the same loop
 * targets a water source block to refill them. The caller is expected to call tickClock every tick
 * and tick to drive the job. tick runs findSite when idle, which fills target, stand and
 * refilling, and otherwise validates the stand, travels to it or performs the action. Recently
 * watered positions are kept with expiry times on an internal clock, and they persist through
 * save/load or writeCore/readCore.
 */
package dev.corey.deviations.entity;

import dev.corey.deviations.block.ContainmentBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class WateringWork {
   /**
    * Upper bound on remembered watered positions; remember evicts beyond it and sites() serialises
    * at most this many.
    */
   private static final int MAX_SITES = 64;
   /**
    * Ticks of cooldown after a full search finds nothing, and the upper clamp for a restored
    * cooldown.
    */
   private static final int IDLE_COOLDOWN = 100;
   private final DeviationEntity rabbit;
   private final FarmingWork farm;
   private boolean enabled = true;
   private boolean refilling;
   private int charges;
   private int cooldown;
   private int progress;
   private int actionDuration;
   private int travelTicks;
   /**
    * Counts calls to tickClock; watered expiry values and the crop-eligibility check are compared
    * against it.
    */
   private long clock;
   /**
    * Crop being watered, or the water source when refilling; null means no job, which is what
    * busy() tests.
    */
   private BlockPos target;
   /**
    * Block position the companion's feet should occupy, horizontally adjacent to target (one block
    * higher is allowed when refilling).
    */
   private BlockPos stand;
   /**
    * Candidate accepted by the search whose stand options in pendingStands are still being tried,
    * possibly across several ticks.
    */
   private BlockPos pendingSite;
   /**
    * Stand for which alternateStands was last computed, so recoverStand builds the list only once
    * per failed stand.
    */
   private BlockPos recoveringFrom;
   private MiningSearch search;
   private final Deque<BlockPos> pendingStands = new ArrayDeque<>();
   private final Deque<BlockPos> alternateStands = new ArrayDeque<>();
   /**
    * Position to the clock tick at which it may be watered again, in insertion order so the oldest
    * entry is evicted first.
    */
   private final LinkedHashMap<BlockPos, Long> watered = new LinkedHashMap<>();

   WateringWork(DeviationEntity rabbit, FarmingWork farm) {
      this.rabbit = rabbit;
      this.farm = farm;
   }

   boolean enabled() {
      return this.enabled;
   }

   int charges() {
      return this.charges;
   }

   boolean busy() {
      return this.target != null;
   }

   boolean searching() {
      return this.search != null;
   }

   boolean watering() {
      return this.busy() && !this.refilling;
   }

   boolean refilling() {
      return this.busy() && this.refilling;
   }

   BlockPos target() {
      return this.target;
   }

   /**
    * Action progress as a percentage, e.g. progress 30 of actionDuration 120 gives 25; 0 when no
    * action is timed.
    */
   int phase() {
      return this.actionDuration <= 0 ? 0 : Math.clamp(this.progress * 100 / this.actionDuration, 0, 100);
   }

   void tickClock() {
      // Re-clamps charges to the current cap of 8 plus 4 per rank of talent 4 on every tick, so a
      // lower rank trims stored charges immediately.
      this.charges = Math.min(this.charges, 8 + this.rabbit.talentRank(4) * 4);
      this.clock++;
      if (this.cooldown > 0) {
         this.cooldown--;
      }
   }

   /**
    * Toggling always drops the current job and clears the cooldown, so a re-enabled job can search
    * on the next tick.
    */
   void configure(boolean value) {
      this.enabled = value;
      this.cancel();
      this.cooldown = 0;
   }

   /**
    * Releases the job claim and resets all per-job state, but leaves charges, cooldown, clock and
    * the watered map untouched; callers set cooldown themselves afterwards.
    */
   void cancel() {
      this.rabbit.jobBrain().release();
      this.recoveringFrom = null;
      this.pendingSite = null;
      this.stand = null;
      this.target = null;
      this.search = null;
      this.pendingStands.clear();
      this.alternateStands.clear();
      this.travelTicks = 0;
      this.actionDuration = 0;
      this.progress = 0;
      this.refilling = false;
      this.rabbit.farmPose(false, false);
   }

   /**
    * Returns true while the companion is searching, travelling, recovering a stand or mid-action,
    * and false when it is idle, cooling down, finished or gave up. Each failure path goes through
    * reject or cancel, so state never survives a false return with a target set.
    */
   boolean tick(ServerLevel level, Player player, ContainmentBlockEntity home) {
      if (!this.canWork(level, player, home)) {
         this.cancel();
         return false;
      } else if (this.cooldown > 0) {
         return false;
      } else {
         // New sites are only looked for on the ground; while airborne it just reports whether a
         // search is in progress.
         if (!this.busy()) {
            if (!this.rabbit.onGround()) {
               return this.searching();
            }

            this.findSite(level, player);
            if (!this.busy()) {
               return this.searching();
            }
         }

         // The target is rechecked every tick because the world can change while walking, for
         // example the crop growing to max age or the source freezing.
         if (!this.eligible(level, player, this.target, this.refilling)) {
            this.reject(100);
            return false;
         } else if (!this.safeStand(level, player, this.stand)
            || !this.safePoint(level, player, this.workPoint(level, this.stand, this.target))) {
            // Standing spot became unsafe: stop the pose and freeze movement by asking to move to
            // the current position at speed 0 before looking for another stand.
            this.actionDuration = 0;
            this.progress = 0;
            this.rabbit.farmPose(false, false);
            this.rabbit.getNavigation().stop();
            this.rabbit.getMoveControl().setWantedPosition(this.rabbit.getX(), this.rabbit.getY(), this.rabbit.getZ(), 0.0);
            int recovery = this.recoverStand(level, player);
            // recoverStand returning 1 or 2 keeps the job alive for another tick; only 0 abandons
            // the site.
            if (recovery == 0) {
               this.reject(200);
               return false;
            } else {
               return true;
            }
         } else {
            this.recoveringFrom = null;
            this.alternateStands.clear();
            // A crop is reclaimed each tick so two companions cannot water the same block; water
            // sources are not claimed, since several may refill from them.
            if (!this.refilling && !this.rabbit.jobBrain().claim(level, this.target)) {
               this.cancel();
               return false;
            } else {
               Vec3 destination = this.workPoint(level, this.stand, this.target);
               this.rabbit.getLookControl().setLookAt(this.target.getX() + 0.5, this.target.getY() + (this.refilling ? 0.85 : 0.35), this.target.getZ() + 0.5);
               // Arrival requires being within 0.08 blocks of the work point (0.0064 squared),
               // within 0.2 vertically, grounded, and with line of sight to the target.
               if (!(this.rabbit.distanceToSqr(destination) > 0.0064)
                  && !(Math.abs(this.rabbit.getY() - destination.y) > 0.2)
                  && this.rabbit.onGround()
                  && this.visible(level, this.rabbit.getEyePosition(), this.target, this.refilling)) {
                  this.rabbit.jobBrain().arrived();
                  this.rabbit.getNavigation().stop();
                  this.rabbit.getMoveControl().setWantedPosition(this.rabbit.getX(), this.rabbit.getY(), this.rabbit.getZ(), 0.0);
                  // Horizontal velocity is zeroed while vertical motion is kept, so the companion
                  // stays put during the action.
                  this.rabbit.setDeltaMovement(this.rabbit.getDeltaMovement().multiply(0.0, 1.0, 0.0));
                  double dx = this.target.getX() + 0.5 - this.rabbit.getX();
                  double dz = this.target.getZ() + 0.5 - this.rabbit.getZ();
                  // Converts the direction to the target into a yaw; a target straight along +Z
                  // gives atan2(1,0)=90 degrees, minus 90 is yaw 0.
                  float yaw = (float)Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
                  this.rabbit.setYRot(yaw);
                  this.rabbit.setYBodyRot(yaw);
                  this.rabbit.setYHeadRot(yaw);
                  this.rabbit.farmPose(true, true);
                  // The duration is fixed once per action: base 80 ticks to refill or 120 to
                  // water, passed through workDuration; watering is then scaled by 5 per rank of
                  // talent 2.
                  if (this.actionDuration <= 0) {
                     this.actionDuration = this.rabbit.workDuration(this.refilling ? 80 : 120);
                     if (!this.refilling) {
                        this.actionDuration = CompanionPerks.scaledTicks(this.actionDuration, this.rabbit.talentRank(2) * 5);
                     }
                  }

                  this.progress++;
                  this.rabbit.workVisual(this.refilling ? 14 : 13, this.progress, this.actionDuration, ItemStack.EMPTY);
                  this.rabbit.farmWaterTarget(this.refilling ? null : this.target);
                  this.pourEffects(level);
                  if (this.progress < this.actionDuration) {
                     return true;
                  } else if (!this.canWork(level, player, home)
                     || !this.eligible(level, player, this.target, this.refilling)
                     || !this.safeStand(level, player, this.stand)
                     || !this.visible(level, this.rabbit.getEyePosition(), this.target, this.refilling)) {
                     this.reject(100);
                     return false;
                  } else {
                     if (this.refilling) {
                        // A refill restores charges to the full cap instead of adding to them.
                        this.charges = 8 + this.rabbit.talentRank(4) * 4;
                     } else {
                        BlockPos soil = this.target.below();
                        BlockState farmland = level.getBlockState(soil);
                        // Flag 2 sends the block change to clients without a neighbour update; a
                        // failed setBlock aborts before any charge is spent.
                        if (farmland.getValue(FarmlandBlock.MOISTURE) < 7 && !level.setBlock(soil, farmland.setValue(FarmlandBlock.MOISTURE, 7), 2)) {
                           this.reject(100);
                           return false;
                        }

                        this.remember(this.target);
                        this.charges--;
                        BlockState crop = level.getBlockState(this.target);
                        // Watering grants one random tick to the crop, and a second with talent 17
                        // if the block is still a crop after the first.
                        crop.randomTick(level, this.target, this.rabbit.getRandom());
                        if (this.rabbit.hasTalent(17)) {
                           BlockState grown = level.getBlockState(this.target);
                           if (grown.getBlock() instanceof CropBlock) {
                              grown.randomTick(level, this.target, this.rabbit.getRandom());
                           }
                        }

                        if (this.rabbit.hasTalent(17) || this.rabbit.hasTalent(20)) {
                           this.waterNeighbors(level, player);
                        }

                        this.rabbit.finishFarmAction(1);
                     }

                     this.cancel();
                     // Short 20-tick pause before the next search after a completed action.
                     this.cooldown = 20;
                     return false;
                  }
               } else {
                  this.rabbit.farmPose(false, false);
                  this.actionDuration = 0;
                  this.progress = 0;
                  // 2 drops the job, 1 gives up on this site for a while
                  int retry = this.refilling ? 0 : this.rabbit.jobBrain().travel(level, this.target, this.stand, this.rabbit.waitingAtEntrance());
                  if (retry == 2) {
                     this.cancel();
                     return false;
                  } else if (retry == 1) {
                     this.reject(200);
                     return false;
                  } else if (!this.rabbit.waitingAtEntrance() && ++this.travelTicks > Math.max(240, this.farm.radius() * 12)) {
                     this.reject(200);
                     return false;
                  } else {
                     Path current = this.rabbit.getNavigation().getPath();
                     // A path already in progress must still pass safePath; a finished or missing
                     // path lets the steering logic below take over.
                     if (current == null || current.isDone() || this.safePath(level, player, current)) {
                        // Within one block of the work point, it steers directly in small steps
                        // instead of pathing, because the work point is offset from the block
                        // centre.
                        if (this.rabbit.distanceToSqr(destination) < 1.0 && this.safePoint(level, player, destination)) {
                           if (!this.rabbit.safetyRoutes().safeSmallStep(level, destination)) {
                              this.reject(200);
                              return false;
                           }

                           CompanionArrival.steer(this.rabbit, destination, 0.6);
                        } else if (this.rabbit.onGround() && (this.rabbit.getNavigation().isDone() || this.travelTicks % 20 == 1)) {
                           Path path = this.rabbit.getNavigation().createPath(this.stand, 0);
                           if (path == null || !path.canReach() || !this.safePath(level, player, path)) {
                              this.reject(200);
                              return false;
                           }

                           this.rabbit.getNavigation().moveTo(path, 1.0);
                        }

                        return true;
                     } else {
                        this.reject(200);
                        return false;
                     }
                  }
               }
            }
         }
      }
   }

   private void waterNeighbors(ServerLevel level, Player player) {
      // Requires the home block entity to be loaded and still pass canWork, since this runs after
      // the main crop has already been changed.
      if (this.rabbit.home() != null && level.hasChunkAt(this.rabbit.home()) && level.getBlockEntity(this.rabbit.home()) instanceof ContainmentBlockEntity box) {
         if (!this.canWork(level, player, box)) {
            return;
         }

         int tended = 0;

         for (Direction direction : Direction.Plane.HORIZONTAL) {
            // Limit is 2 extra crops with talent 17 plus 1 with talent 20, so up to 3; it also
            // stops when charges run out or energy would drop to 1.
            if (tended >= (this.rabbit.hasTalent(17) ? 2 : 0) + (this.rabbit.hasTalent(20) ? 1 : 0)
               || this.charges <= 0
               || this.rabbit.getEnergy() <= 1) {
               return;
            }

            BlockPos pos = this.target.relative(direction);
            // Neighbours must meet the same eligibility and line-of-sight rules as a primary
            // target, seen from the companion's current eye position.
            if (this.eligible(level, player, pos, false) && this.visible(level, this.rabbit.getEyePosition(), pos, false)) {
               BlockState soil = level.getBlockState(pos.below());
               if (soil.getValue(FarmlandBlock.MOISTURE) < 7 && !level.setBlock(pos.below(), soil.setValue(FarmlandBlock.MOISTURE, 7), 2)) {
                  continue;
               }

               level.getBlockState(pos).randomTick(level, pos, this.rabbit.getRandom());
               this.remember(pos);
               this.charges--;
               // Each neighbour costs one charge and one energy, unlike the primary crop, which
               // spends only a charge here.
               this.rabbit.spendJobEnergy(1);
               tended++;
            }
         }
      }
   }

   /**
    * Single conjunction of every precondition: the job enabled, farm mode not 2 (mode 0 also needs
    * a non-empty mask), secondary work free, the given player being the live owner found by UUID
    * and allowed to build, the companion alive and in WORK order and not in fluid or fire, the
    * home block entity at the anchor owned by that player, and mob griefing on.
    */
   private boolean canWork(ServerLevel level, Player player, ContainmentBlockEntity home) {
      BlockPos anchor = this.rabbit.home();
      return this.enabled
         && this.farm.mode() != 2
         && (this.farm.mode() != 0 || this.farm.mask() != 0)
         && this.rabbit.secondaryMode() != SecondaryWorkMode.SECONDARY
         && !this.rabbit.secondaryBusy()
         && this.rabbit.secondaryAvailable()
         && player != null
         && player.isAlive()
         && !player.isSpectator()
         && player.level() == level
         && this.rabbit.ownerId() != null
         && level.getPlayerByUUID(this.rabbit.ownerId()) == player
         && player.getAbilities().mayBuild
         && this.rabbit.isOwnedBy(player)
         && this.rabbit.isAlive()
         && !this.rabbit.isRemoved()
         && !this.rabbit.isNoAi()
         && this.rabbit.getEnergy() > 0
         && !this.rabbit.isPaused()
         && !this.rabbit.isResting()
         && this.rabbit.order() == CompanionOrder.WORK
         && !this.rabbit.isAtCampfire()
         && !this.rabbit.isInWater()
         && !this.rabbit.isInLava()
         && !this.rabbit.isOnFire()
         && anchor != null
         && level.hasChunkAt(anchor)
         && home != null
         && home.ownedBy(player.getUUID())
         && home.getBlockPos().equals(anchor)
         && level.getBlockEntity(anchor) == home
         && level.getGameRules().get(GameRules.MOB_GRIEFING);
   }

   /**
    * Checks a candidate position; source selects water-source rules instead of crop rules. Shared
    * conditions are loaded chunks, interaction permission at the block and the one below, no block
    * entity, and the job brain allowing the spot.
    */
   private boolean eligible(ServerLevel level, Player player, BlockPos pos, boolean source) {
      if (pos != null && this.rabbit.home() != null && !level.isOutsideBuildHeight(pos) && !level.isOutsideBuildHeight(pos.below())) {
         if (level.hasChunkAt(pos)
            && level.hasChunkAt(pos.below())
            && level.mayInteract(player, pos)
            && level.mayInteract(player, pos.below())
            && level.getBlockEntity(pos) == null
            && this.rabbit.jobBrain().available(level, pos)) {
            int dx = pos.getX() - this.rabbit.home().getX();
            int dz = pos.getZ() - this.rabbit.home().getZ();
            int dy = pos.getY() - this.rabbit.home().getY();
            // Horizontal distance is a disc around home plus a vertical band of -4 to +5, e.g.
            // radius 8 accepts dx 5 dz 6 (61 ≤ 64) but not dx 6 dz 6 (72).
            if (dx * dx + dz * dz <= this.farm.radius() * this.farm.radius() && dy >= -4 && dy <= 5) {
               BlockState state = level.getBlockState(pos);
               if (source) {
                  // A source is only eligible while charges are exactly zero, so refilling never
                  // happens with charges left.
                  return this.charges == 0 && state.is(Blocks.WATER) && state.getFluidState().isSource();
               } else {
                  FarmCrop crop = FarmCrop.from(state);
                  // Mode 1 matches a single crop by ordinal; any other mode matches crops whose
                  // bit is set in the mask.
                  boolean selected = crop != null && (this.farm.mode() == 1 ? crop.ordinal() == this.farm.cropId() : (this.farm.mask() & crop.bit()) != 0);
                  return this.charges > 0
                     && selected
                     && !crop.block.isMaxAge(state)
                     && this.watered.getOrDefault(pos, 0L) <= this.clock
                     && level.getBlockState(pos.below()).is(Blocks.FARMLAND);
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private void findSite(ServerLevel level, Player player) {
      // Expired watered entries are pruned before each search step so the map only holds active
      // cooldowns.
      this.watered.entrySet().removeIf(entry -> entry.getValue() <= this.clock);
      boolean needsWater = this.charges == 0;
      if (this.search == null) {
         // A search persists across ticks and is only discarded when a site is chosen or by
         // cancel; each tick advances it by up to 256 positions.
         this.search = new MiningSearch(this.rabbit.home(), this.farm.radius(), this.rabbit.position());
      }

      this.search.advance(pos -> (needsWater || this.rabbit.jobBrain().available(level, pos)) && this.eligible(level, player, pos, needsWater), 256);
      if (!needsWater) {
         // driest soil first, then the cheapest route
         this.search
            .prioritize(
               pos -> level.getBlockState(pos.below()).getValue(FarmlandBlock.MOISTURE) * 10000
                  + this.rabbit.jobBrain().routeScore(pos)
            );
      }

      // At most two stand attempts per tick; pendingSite and pendingStands carry leftover options
      // into the next tick.
      for (int attempt = 0; attempt < 2; attempt++) {
         if (this.pendingSite == null) {
            BlockPos candidate = this.search.poll();
            if (candidate == null) {
               break;
            }

            if (!this.eligible(level, player, candidate, needsWater)) {
               continue;
            }

            ArrayList<BlockPos> options = new ArrayList<>();

            for (Direction side : Direction.Plane.HORIZONTAL) {
               BlockPos adjacent = candidate.relative(side);
               if (this.safeStand(level, player, adjacent) && this.visible(level, this.eyeAt(level, adjacent), candidate, needsWater)) {
                  options.add(adjacent);
               }

               // For refilling, a spot one block higher beside the water also counts, so a
               // companion can pour from a bank above the source.
               if (needsWater && this.safeStand(level, player, adjacent.above()) && this.visible(level, this.eyeAt(level, adjacent.above()), candidate, true)) {
                  options.add(adjacent.above());
               }
            }

            // Stand options are ordered nearest first, measured to each stand's ground point.
            options.sort(Comparator.comparingDouble(pos -> this.rabbit.distanceToSqr(this.groundPoint(level, pos))));
            if (options.isEmpty()) {
               this.rememberFailure(candidate, 200);
               continue;
            }

            this.pendingSite = candidate.immutable();
            this.pendingStands.addAll(options);
         }

         if (!this.eligible(level, player, this.pendingSite, needsWater)) {
            this.pendingSite = null;
            this.pendingStands.clear();
         } else {
            BlockPos option = this.pendingStands.removeFirst();
            Path path = this.rabbit.getNavigation().createPath(option, 0);
            // A stand is taken if the companion is already within 0.8 blocks of it (0.64 squared),
            // or if a reachable path there passes safePath.
            if (this.safeStand(level, player, option)
               && (
                  this.rabbit.distanceToSqr(this.groundPoint(level, option)) <= 0.64
                     || path != null && path.canReach() && this.safePath(level, player, path)
               )) {
               if (!needsWater && !this.rabbit.jobBrain().claim(level, this.pendingSite)) {
                  this.pendingSite = null;
                  this.pendingStands.clear();
                  continue;
               }

               this.target = this.pendingSite;
               this.stand = option.immutable();
               this.refilling = needsWater;
               this.search = null;
               this.pendingSite = null;
               this.pendingStands.clear();
               this.travelTicks = 0;
               this.actionDuration = 0;
               this.progress = 0;
               return;
            }

            // When every stand for the site has failed, the site is reported to the job brain and
            // the next poll moves to another candidate.
            if (this.pendingStands.isEmpty()) {
               this.rememberFailure(this.pendingSite, 200);
               this.pendingSite = null;
            }
         }
      }

      // A finished search with nothing pending means no work in range: reset and wait
      // IDLE_COOLDOWN ticks before searching again.
      if (this.search != null && this.search.finished() && this.pendingSite == null) {
         this.cancel();
         this.cooldown = IDLE_COOLDOWN;
      }
   }

   // 0 = no alternative stand left, 1 = still trying, 2 = moving to a new stand
   private int recoverStand(ServerLevel level, Player player) {
      // Alternatives are rebuilt only when the failing stand changes, so repeated calls for the
      // same stand keep consuming the same list.
      if (!Objects.equals(this.recoveringFrom, this.stand)) {
         this.recoveringFrom = this.stand;
         this.alternateStands.clear();
         ArrayList<BlockPos> options = new ArrayList<>();

         for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos adjacent = this.target.relative(side);

            // Refilling also considers the block above each adjacent spot, matching the options
            // findSite offers.
            for (int up = 0; up <= (this.refilling ? 1 : 0); up++) {
               BlockPos option = adjacent.above(up);
               if (!option.equals(this.stand)
                  && this.safeStand(level, player, option)
                  && this.safePoint(level, player, this.workPoint(level, option, this.target))
                  && this.visible(level, this.workPoint(level, option, this.target).add(0.0, this.rabbit.getEyeHeight(), 0.0), this.target, this.refilling)) {
                  options.add(option);
               }
            }
         }

         // Alternatives are ordered by the job brain's route score, lowest first.
         options.sort(Comparator.comparingDouble(pos -> this.rabbit.jobBrain().routeScore(pos)));
         this.alternateStands.addAll(options);
      }

      // Up to two alternatives are path-tested per tick; each one tried is removed, so the list
      // shrinks to 0 and the job is then rejected.
      for (int attempt = 0; attempt < 2 && !this.alternateStands.isEmpty(); attempt++) {
         BlockPos option = this.alternateStands.removeFirst();
         if (this.safeStand(level, player, option) && this.safePoint(level, player, this.workPoint(level, option, this.target))) {
            Path path = this.rabbit.getNavigation().createPath(option, 0);
            if (path != null && path.canReach() && this.safePath(level, player, path)) {
               this.stand = option;
               this.recoveringFrom = null;
               this.alternateStands.clear();
               this.rabbit.getNavigation().moveTo(path, 1.0);
               this.rabbit.jobBrain().notice(34);
               return 2;
            }
         }
      }

      return this.alternateStands.isEmpty() ? 0 : 1;
   }

   private boolean safeStand(ServerLevel level, Player player, BlockPos pos) {
      return this.safeStand(level, player, pos, false);
   }

   /**
    * route switches the feet and head clearance test to CompanionEntrances.routeEmpty; safePath
    * uses it for path nodes, while chosen stands use empty collision shapes.
    */
   private boolean safeStand(ServerLevel level, Player player, BlockPos pos, boolean route) {
      if (pos != null
         && !level.isOutsideBuildHeight(pos.above())
         && level.hasChunkAt(pos)
         && level.hasChunkAt(pos.below())
         && level.hasChunkAt(pos.above())
         && level.mayInteract(player, pos)
         && level.mayInteract(player, pos.below())) {
         BlockState floor = level.getBlockState(pos.below());
         // Floor must be farmland or have a sturdy top face, and must not be magma, a campfire or
         // a cactus.
         if ((floor.is(Blocks.FARMLAND) || floor.isFaceSturdy(level, pos.below(), Direction.UP))
            && !floor.is(Blocks.MAGMA_BLOCK)
            && !floor.is(Blocks.CAMPFIRE)
            && !floor.is(Blocks.SOUL_CAMPFIRE)
            && !floor.is(Blocks.CACTUS)) {
            BlockState feet = level.getBlockState(pos);
            BlockState head = level.getBlockState(pos.above());
            return feet.getFluidState().isEmpty()
               && head.getFluidState().isEmpty()
               && (route ? CompanionEntrances.routeEmpty(level, this.rabbit, pos) : feet.getCollisionShape(level, pos).isEmpty())
               && (route ? CompanionEntrances.routeEmpty(level, this.rabbit, pos.above()) : head.getCollisionShape(level, pos.above()).isEmpty())
               && !feet.is(Blocks.FIRE)
               && !feet.is(Blocks.SOUL_FIRE)
               && !feet.is(Blocks.SWEET_BERRY_BUSH)
               && !head.is(Blocks.FIRE)
               && !head.is(Blocks.SOUL_FIRE)
               && this.safePoint(level, player, this.groundPoint(level, pos), route);
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Checks a standing point for loaded chunks and permissions, then defers to the companion's
    * safety routes.
    */
   private boolean safePoint(ServerLevel level, Player player, Vec3 point) {
      return this.safePoint(level, player, point, false);
   }

   private boolean safePoint(ServerLevel level, Player player, Vec3 point, boolean route) {
      BlockPos feet = BlockPos.containing(point.add(0.0, 0.1, 0.0));
      // The companion's current bounding box is shifted to the point, so each block column it
      // would overlap must be loaded at the feet height.
      AABB bounds = this.rabbit.getBoundingBox().move(point.subtract(this.rabbit.position()));
      if (level.hasChunkAt(feet) && level.hasChunkAt(feet.above()) && level.mayInteract(player, feet)) {
         for (int x = Mth.floor(bounds.minX); x <= Mth.floor(bounds.maxX); x++) {
            for (int z = Mth.floor(bounds.minZ); z <= Mth.floor(bounds.maxZ); z++) {
               if (!level.hasChunkAt(new BlockPos(x, feet.getY(), z))) {
                  return false;
               }
            }
         }

         return this.rabbit.safetyRoutes().safePoint(level, point, route);
      } else {
         return false;
      }
   }

   /**
    * Farmland is 15/16 of a block tall and mud 14/16, hence the -0.0625 and -0.125 drops so the
    * point sits on the actual surface.
    */
   private Vec3 groundPoint(ServerLevel level, BlockPos feet) {
      BlockState floor = level.getBlockState(feet.below());
      return Vec3.atBottomCenterOf(feet).add(0.0, floor.is(Blocks.FARMLAND) ? -0.0625 : (floor.is(Blocks.MUD) ? -0.125 : 0.0), 0.0);
   }

   /**
    * Shifts the ground point toward the site by a fraction of the offset; for a stand one block
    * west of a crop, watering moves 0.24 east and refilling 0.14.
    */
   private Vec3 workPoint(ServerLevel level, BlockPos feet, BlockPos site) {
      double reach = this.refilling ? 0.14 : 0.24;
      return this.groundPoint(level, feet)
         .add((site.getX() - feet.getX()) * reach, 0.0, (site.getZ() - feet.getZ()) * reach);
   }

   private Vec3 eyeAt(ServerLevel level, BlockPos feet) {
      return this.groundPoint(level, feet).add(0.0, this.rabbit.getEyeHeight(), 0.0);
   }

   /**
    * Line of sight counts if the ray misses everything or first hits the site block itself.
    */
   private boolean visible(ServerLevel level, Vec3 eye, BlockPos site, boolean water) {
      BlockHitResult hit = level.clip(
         new ClipContext(
            eye,
            Vec3.atCenterOf(site).add(0.0, water ? 0.32 : -0.15, 0.0),
            ClipContext.Block.COLLIDER,
            water ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE,
            this.rabbit
         )
      );
      return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(site);
   }

   /**
    * Walks the nodes not yet visited; a path fails on any node type outside the allowed walking
    * set, an unsafe route stand, a vertical change over 1.1 between nodes, or a rise over 0.2 onto
    * farmland.
    */
   private boolean safePath(ServerLevel level, Player player, Path path) {
      // The first node is compared against the companion's current height.
      double lastY = this.rabbit.getY();

      for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
         Node node = path.getNode(i);
         PathType type = node.type;
         if (type != PathType.WALKABLE
               && type != PathType.WALKABLE_DOOR
               && type != PathType.DOOR_OPEN
               && type != PathType.WATER_BORDER
               && type != PathType.RAIL
               && type != PathType.ON_TOP_OF_TRAPDOOR
            || !this.safeStand(level, player, node.asBlockPos(), true)
            || Math.abs(node.y - lastY) > 1.1
            || level.getBlockState(node.asBlockPos().below()).is(Blocks.FARMLAND) && node.y - lastY > 0.2) {
            return false;
         }

         lastY = node.y;
      }

      return true;
   }

   private void pourEffects(ServerLevel level) {
      // Only plays in the middle 30% to 70% of the action, and only once: at progress
      // ceil(duration*0.35), e.g. 42 of 120.
      float phase = (float)this.progress / this.actionDuration;
      if (!(phase < 0.3F) && !(phase > 0.7F)) {
         if (this.progress == Math.max(1, (int)Math.ceil(this.actionDuration * 0.35))) {
            level.playSound(
               null,
               this.rabbit.blockPosition(),
               this.refilling ? SoundEvents.BUCKET_FILL : SoundEvents.BUCKET_EMPTY,
               SoundSource.NEUTRAL,
               0.18F,
               1.2F
            );
         }
      }
   }

   /**
    * Gives up on the current target: reports it to the job brain, resets the job, and pauses 20
    * ticks before the next search.
    */
   private void reject(int delay) {
      if (this.target != null) {
         this.rememberFailure(this.target, delay);
      }

      this.cancel();
      this.cooldown = 20;
      this.rabbit.getNavigation().stop();
   }

   private void rememberFailure(BlockPos pos, int delay) {
      if (this.rabbit.level() instanceof ServerLevel level) {
         this.rabbit.jobBrain().fail(level, pos);
      }
   }

   private void remember(BlockPos pos) {
      // Expiry is 1200 ticks, less 300 per rank of talent 16, e.g. rank 2 gives 600. Re-putting an
      // existing key keeps its original insertion position.
      this.watered.put(pos.immutable(), this.clock + 1200L - this.rabbit.talentRank(16) * 300);

      // drop the oldest entries first
      while (this.watered.size() > MAX_SITES) {
         this.watered.remove(this.watered.keySet().iterator().next());
      }
   }

   private int[] sites() {
      // Flattens active entries into x, y, z, remaining quadruples, with remaining capped at 1200,
      // so 64 sites fill 256 ints.
      return this.watered.entrySet().stream().filter(entry -> entry.getValue() > this.clock).limit(MAX_SITES).flatMapToInt(entry -> IntStream.of(entry.getKey().getX(), entry.getKey().getY(), entry.getKey().getZ(), (int)Math.min(1200L, entry.getValue() - this.clock))).toArray();
   }

   /**
    * Restart the clock at 0 so each saved remaining time becomes an absolute expiry against the
    * new clock.
    */
   private void restore(boolean savedEnabled, int savedCharges, int savedCooldown, int[] sites) {
      this.cancel();
      this.enabled = savedEnabled;
      this.charges = Math.clamp(savedCharges, 0, 8 + this.rabbit.talentRank(4) * 4);
      this.cooldown = Math.clamp(savedCooldown, 0, IDLE_COOLDOWN);
      this.clock = 0L;
      this.watered.clear();

      // Reads at most 64 complete quadruples (i < 256), ignores a trailing partial group, and
      // drops entries with no time left.
      for (int i = 0; i + 3 < sites.length && i < 256; i += 4) {
         int remaining = Math.clamp(sites[i + 3], 0, 1200);
         if (remaining > 0) {
            this.watered.put(new BlockPos(sites[i], sites[i + 1], sites[i + 2]), (long)remaining);
         }
      }
   }

   /**
    * Stores the same state as writeCore under different keys through the ValueOutput storage API.
    */
   void save(ValueOutput out) {
      out.putBoolean("WateringEnabled", this.enabled);
      out.putInt("WaterCharges", this.charges);
      out.putInt("WateringCooldown", this.cooldown);
      out.putIntArray("WateredSites", this.sites());
   }

   /**
    * Missing values default to enabled, zero charges, no cooldown and no watered sites.
    */
   void load(ValueInput in) {
      this.restore(
         in.getBooleanOr("WateringEnabled", true),
         in.getIntOr("WaterCharges", 0),
         in.getIntOr("WateringCooldown", 0),
         in.getIntArray("WateredSites").orElse(new int[0])
      );
   }

   /**
    * CompoundTag form of the same state, with keys prefixed "Farm"; readCore reads them back.
    */
   void writeCore(CompoundTag tag) {
      tag.putBoolean("FarmWateringEnabled", this.enabled);
      tag.putInt("FarmWaterCharges", this.charges);
      tag.putInt("FarmWateringCooldown", this.cooldown);
      tag.putIntArray("FarmWateredSites", this.sites());
   }

   void readCore(CompoundTag tag) {
      this.restore(tag.getBooleanOr("FarmWateringEnabled", true), tag.getIntOr("FarmWaterCharges", 0), tag.getIntOr("FarmWateringCooldown", 0), tag.getIntArray("FarmWateredSites").orElse(new int[0]));
   }
}
