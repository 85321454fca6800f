package dev.corey.deviations.entity;

/**
 * The standing order a companion follows. Ids are saved and synced, so they must not change.
 */
public enum CompanionOrder {
	WORK(0), FOLLOW(1), STAY(2);

	private final int id;

	CompanionOrder(int id) {
		this.id = id;
	}

	public int id() {
		return id;
	}

	/**
	 * Unknown ids fall back to WORK.
	 */
	public static CompanionOrder byId(int id) {
		for (CompanionOrder value : values()) if (value.id == id) return value;
		return WORK;
	}
}
