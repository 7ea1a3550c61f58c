/*
 * Receives callbacks when something changes visibility or is dismissed.
 */
package com.mivorio.dev102374.app327326;

public interface StateListener {
    void onVisibilityChanged(boolean visible);

    void onDismiss();
}
