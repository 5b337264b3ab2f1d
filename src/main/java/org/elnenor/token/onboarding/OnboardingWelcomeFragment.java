/*
 * Holds no layout, arguments or state: it is an empty Fragment with the public no-argument
 * constructor a fragment needs, plus a newInstance that only calls that constructor.
 */
package org.elnenor.token.onboarding;

import androidx.fragment.app.Fragment;

/**
 * Named in MainActivity's back routing only (back returns to the dashboard or profile marked as
 * its opener, else the exit dialog). No screen opens it, so it has no content of its own.
 */
public class OnboardingWelcomeFragment extends Fragment {

    public OnboardingWelcomeFragment() {
        // Required empty public constructor
    }

    public static OnboardingWelcomeFragment newInstance() {
        return new OnboardingWelcomeFragment();
    }
}
