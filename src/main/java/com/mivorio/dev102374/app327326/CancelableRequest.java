/*
 * Marks a request type as cancelable, adding no members of its own.
 */
package com.mivorio.dev102374.app327326;

public interface CancelableRequest extends Cancelable {
}
