/*
 * Callback receiving a click's index, id and position; returns a boolean result.
 */
package ch.bribedex.sphcycling;

public interface ContextualActionModeCallback {

    public boolean onClick(int index, int id, long position);
}
