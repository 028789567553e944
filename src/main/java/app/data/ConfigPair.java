/*
 * Holds an immutable value made of two IntPairs, a PatternCluster and an enabled flag. Equality
 * and hashing use only the three object parts and treat null parts as equal to each other, so two
 * pairs that differ only in enabled count as the same key.
 */
package app.data;

import scan.patterns.IntPair;
import scan.patterns.PatternCluster;

final class ConfigPair {

	private final IntPair first;
	private final IntPair second;
	private final PatternCluster third;
	private final boolean enabled;

	ConfigPair(IntPair first, IntPair second, PatternCluster third, boolean enabled) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.enabled = enabled;
	}

	private static boolean equalsNullSafe(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	private static int hashNullSafe(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	PatternCluster getThird() {
		return third;
	}

	IntPair getFirst() {
		return first;
	}

	IntPair getSecond() {
		return second;
	}

	/**
	 * Ignores enabled, so it matches hashCode, which also leaves enabled out.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConfigPair)) {
			return false;
		}
		ConfigPair pair = (ConfigPair) obj;
		return equalsNullSafe(first, pair.first) && equalsNullSafe(second, pair.second)
				&& equalsNullSafe(third, pair.third);
	}

	public boolean isSecondNull() {
		return second == null;
	}

	@Override
	public int hashCode() {
		// XOR of the three hashes. If first and second have equal hashes they cancel out, leaving
		// only the hash of third; null parts add 0.
		return hashNullSafe(first) ^ hashNullSafe(second) ^ hashNullSafe(third);
	}

	@Override
	public String toString() {
		// Prints the cluster's id rather than the whole cluster, or "null" when third is absent.
		return "[ " + first + " , " + second + " : " + (third == null ? "null" : third.getId()) + " ]";
	}
}
