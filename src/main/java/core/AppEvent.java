package core;

/**
 * An event of the SDK, posted on the event bus. An ad's events carry the id of its placement.
 */
public class AppEvent {

    public enum EventType {
        INIT_SDK,
        READY,
        LOAD_FAILED,
        NO_OFFERS,
        OPENED,
        CLOSED,
        REWARDED,
        REWARDED_VIDEO_STARTED,
        INTERSTITIAL_AD_CLOSE,
        PARENTAL_DIALOG_CLOSE,
        PLAYER_OPEN,
        PLAYER_CLOSE,
        WEB_PLAYER_DIALOG_CLOSED
    }

    private final EventType eventType;
    private String placementId;

    public AppEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String toString() {
        return eventType + (placementId != null ? " " + placementId : "");
    }
}
