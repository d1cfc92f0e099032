package de.ixsatro.rnd;

import java.util.Comparator;

/**
 * Orders combinations with more of the later dice first. {0, 1, 0} sorts before {5, 0, 0}. The
 * second array must be at least as long as the first.
 */
final class CombinationComparator implements Comparator {
	@Override
	public int compare(final Object a, final Object b) {
		final int[] co1 = (int[]) a;
		final int[] co2 = (int[]) b;
		// compares from the last field down; higher counts sort first
		for (int i = co1.length - 1; i >= 0; --i) {
			if (co1[i] < co2[i]) {
				return 1;
			}
			if (co1[i] > co2[i]) {
				return -1;
			}
		}
		return 0;
	}
}
