package analytics;

import java.util.HashMap;

/**
 * The extra fields of an analytics event, by name.
 */
public class EventParams extends HashMap<String, Object> {
}
