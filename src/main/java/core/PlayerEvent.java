package core;

import common.StringUtils;

/**
 * An AppEvent of a player or an ad view: it names the widget type or the sanitized URL it is about.
 */
public class PlayerEvent extends AppEvent {

    private final String source;

    public PlayerEvent(EventType eventType, StringUtils.WidgetType widgetType) {
        this(eventType, widgetType.getValue());
    }

    public PlayerEvent(EventType eventType, String source) {
        super(eventType);
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        return super.toString() + " " + source;
    }
}
