/*
 * Five constants naming the companion kinds, with no data or behaviour.
 */
package dev.corey.deviations.entity;

public enum CompanionKind {
    MINER, BEAVER, FARMER, RANGER, FISHER
}
