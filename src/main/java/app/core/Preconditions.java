/*
 * Argument checks that return their input so they can be used inline, plus a supplier of the
 * current config flag value.
 */
package app.core;

import config.ValueSupplier;

import flags.ConfigFlags;

public final class Preconditions implements ValueSupplier {
	public static final Preconditions INSTANCE = new Preconditions();

	@Override
	public final Object get() {
		return ConfigFlags.INSTANCE.get().getConfigValue();
	}

	public static int checkNonNegative(int i) {
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		return i;
	}

	/**
	 * String.valueOf turns a null errorMessage into "null" instead of failing.
	 */
	public static Object requireNonNull(Object reference, Object errorMessage) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(errorMessage));
		}
		return reference;
	}
}
