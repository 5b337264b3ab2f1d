package org.elnenor.token.onboarding;

import androidx.fragment.app.Fragment;

/**
 * Named in MainActivity's back routing only (exit dialog on back). No screen opens it, so it has
 * no content of its own.
 */
public class OnboardingWelcomeFragment extends Fragment {

    public OnboardingWelcomeFragment() {
        // Required empty public constructor
    }

    public static OnboardingWelcomeFragment newInstance() {
        return new OnboardingWelcomeFragment();
    }
}
