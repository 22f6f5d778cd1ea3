package placement;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One ad placement with an id of its own, so that the ad activity can tell it, by that id, that
 * the ad has closed.
 */
public class UniquePlacement {

    private static final Map<String, UniquePlacement> placements = new HashMap<String, UniquePlacement>();

    private final String id = UUID.randomUUID().toString();
    private UniquePlacementListener listener;

    public UniquePlacement() {
        synchronized (placements) {
            placements.put(id, this);
        }
    }

    public String getId() {
        return id;
    }

    public void setListener(UniquePlacementListener listener) {
        this.listener = listener;
    }

    /** Tells the placement of that id, if there is one, that its ad has closed. */
    public static void notifyClosed(String id) {
        UniquePlacement placement;
        synchronized (placements) {
            placement = placements.get(id);
        }
        if (placement != null && placement.listener != null) {
            placement.listener.onPlacementClosed();
        }
    }
}
