/*
 * Holds a private copy of a ConfigPair list plus an index and a reversed flag. Equality and
 * hashing use the items and reversed but not index, and sameItems compares only the items.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;

final class ItemGroup {

	private final List<ConfigPair> items;
	private final int index;
	private final boolean reversed;

	ItemGroup(List<ConfigPair> items, int index, boolean reversed) {
		// Copied, so later changes to the caller's list do not change this group; getItems still
		// returns this internal list, which callers can modify.
		this.items = new ArrayList<ConfigPair>(items);
		this.index = index;
		this.reversed = reversed;
	}

	List<ConfigPair> getItems() {
		return items;
	}

	int getIndex() {
		return index;
	}

	boolean sameItems(List<ConfigPair> items) {
		return this.items.equals(items);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ItemGroup)) {
			return false;
		}
		ItemGroup group = (ItemGroup) obj;
		// Uses the list's element-wise equals, so order matters and each ConfigPair is compared by
		// its own equals.
		return items.equals(group.getItems()) && reversed == group.reversed;
	}

	@Override
	public int hashCode() {
		return items.hashCode() ^ (Boolean.valueOf(reversed).hashCode());
	}

	@Override
	public String toString() {
		return "{ " + items + " }";
	}
}
