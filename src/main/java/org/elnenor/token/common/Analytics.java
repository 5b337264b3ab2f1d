/*
 * Wraps FirebaseAnalytics behind one lazily created shared instance. initialize must run before
 * getInstance, or getInstance throws UnsupportedOperationException. logSelectContent instead
 * returns quietly when nothing has been initialized. The nested interfaces only hold string
 * constants for callers to pass as screen names, element types or labels, and
 * UserProperty.PREFERENCE is the key that setPreference writes under.
 */
package org.elnenor.token.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    /**
     * Set by the first initialize call and never cleared, so later initialize calls return it
     * unchanged whatever context they pass.
     */
    private static Analytics instance;
    private FirebaseAnalytics firebaseAnalytics;

    public interface ScreenName {
        String REGISTRATION = "Registration";
        String PROFILE = "Profile";
        String SERVICES = "Services";
        String PAY = "Pay";
    }

    public interface ElementType {
        String LIST_ITEM = "List Item";
        String BUTTON = "Button";
        String TEXT = "Text";
        String QUICK_ACCESS_MENU = "Quick Access Menu";
        String PAGE_TAB = "Page Tab";
        String POPUP = "Popup";
        String SEARCH = "Search";
        String MENU = "Menu";
        String BOTTOM_MENU = "Bottom Menu";
        String RADIO_GROUP = "Radio Group";
        String CLICK = "Click";
        String SWITCH = "Switch";
    }

    public interface UserProperty {
        String PREFERENCE = "preference";
    }

    public interface ActionLabel {
        String PROCEED = "Proceed";
        String ACCEPT = "Accept";
        String FEEDBACK = "Feedback";
    }

    public Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String eventName, Bundle bundle) {
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Passes the same string as both the screen name and the screen class override.
     */
    public void setCurrentScreen(Activity activity, String screenName) {
        firebaseAnalytics.setCurrentScreen(activity, screenName, screenName);
    }

    public void setPreference(String preference) {
        firebaseAnalytics.setUserProperty(UserProperty.PREFERENCE, preference);
    }

    /**
     * Stores the application context so the long-lived shared instance does not keep the caller's
     * activity alive.
     */
    public static Analytics initialize(Context context) {
        if (instance == null) {
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }


    public static Analytics getInstance() {
        if (instance == null) {
            throw new UnsupportedOperationException("Unable to get instance of Analytics - Did you missed to call Analytics.initialize(context) in you application class or before using this method.");
        } else {
            return instance;
        }
    }

    /**
     * Builds a select_content event with the three strings under the keys Category, Action and
     * Label. The early return before initialize keeps getInstance from throwing.
     */
    public static void logSelectContent(String category, String action, String label) {
        if (instance == null) return;
        Bundle params = new Bundle();
        params.putString("Category", category);
        params.putString("Action", action);
        params.putString("Label", label);

        getInstance().logEvent("select_content", params);
    }
}
