/*
 * A callback for one UniquePlacement.
 */
package placement;

public interface UniquePlacementListener {

    /**
     * Runs on the thread that called UniquePlacement.notifyClosed with this placement's id.
     */
    void onPlacementClosed();
}
