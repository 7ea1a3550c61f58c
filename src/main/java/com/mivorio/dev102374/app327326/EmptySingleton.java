/*
 * Stateless singleton, created on first access to InstanceHolder through the holder-class idiom.
 */
package com.mivorio.dev102374.app327326;

public final class EmptySingleton  {
	private EmptySingleton() {

	}

	static final class InstanceHolder {
		public static final EmptySingleton INSTANCE = new EmptySingleton();
	}
}
