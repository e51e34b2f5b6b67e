package net.runelite.api.kit;

/** Stand-in for the client API's equipment slots: only the two the hooks name. */
public enum KitType {
	HEAD(0), WEAPON(3);

	private final int index;

	KitType(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
