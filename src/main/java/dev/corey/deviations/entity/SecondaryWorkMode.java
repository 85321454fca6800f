/*
 * Defines three work modes, each with a numeric id and label. byId maps unknown ids to PRIMARY,
 * and next cycles PRIMARY to SECONDARY to AUTO and back.
 */
package dev.corey.deviations.entity;

public enum SecondaryWorkMode {
	PRIMARY(0, "Main job"), SECONDARY(1, "Side job"), AUTO(2, "Auto");

	private final int id;
	private final String label;

	SecondaryWorkMode(int id, String label) {
		this.id = id;
		this.label = label;
	}

	public int id() {
		return id;
	}

	public String label() {
		return label;
	}

	public SecondaryWorkMode next() {
		return byId((id + 1) % values().length);
	}

	public static SecondaryWorkMode byId(int id) {
		for (SecondaryWorkMode value : values()) if (value.id == id) return value;
		return PRIMARY;
	}
}
