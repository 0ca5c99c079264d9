/*
 * Supplies a service flag value, a null-safe equality test, and a string lookup that returns null
 * for every input.
 */
package app.core;

import config.ValueSupplier;

import flags.ServiceFlags;

public final class Equality implements config.StringLookup, ValueSupplier {
	public static final Equality INSTANCE = new Equality();
	public static final Equality INSTANCE_TWO = new Equality();

	@Override
	public final Object get() {
		return ServiceFlags.INSTANCE.get().getFlagValue();
	}

	/**
	 * Two nulls count as equal, and a non-null first argument against a null second one is decided
	 * by first.equals.
	 */
	public static boolean equalsNullSafe(Object first, Object second) {
		if (first == second) {
			return true;
		}

		if (first == null) {
			return false;
		}

		return first.equals(second);
	}

	@Override
	public final String lookup(String str, String str2) {
		return null;
	}
}
