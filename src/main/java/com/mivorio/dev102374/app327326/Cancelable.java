/*
 * Declares a cancel call that says whether running work may be interrupted.
 */
package com.mivorio.dev102374.app327326;

public interface Cancelable {
    boolean cancel(boolean mayInterruptIfRunning);
}
