package utils;

/**
 * Where a widget report comes from.
 */
public enum ReportSource {
    WIDGET
}
