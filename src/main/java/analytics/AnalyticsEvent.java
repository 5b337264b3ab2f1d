/*
 * Holds one immutable event name; defaultEvent is a single shared constant created when the class
 * loads.
 */
package analytics;

/**
 * An analytics event by name. defaultEvent is the one logged when analytics starts
 * (AppUtils.initAnalytics).
 */
public class AnalyticsEvent {

    public static final AnalyticsEvent defaultEvent = new AnalyticsEvent("app_open");

    private final String name;

    public AnalyticsEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
