/*
 * Only inflates main_activity and keeps its root, with no view fields, for use as a whole content
 * view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import org.elnenor.token.R;

/**
 * View binding of res/layout/main_activity.xml, written by hand: this build has no view-binding
 * generator.
 */
public final class MainActivityBinding {

    @NonNull
    private final View rootView;

    private MainActivityBinding(@NonNull View rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout attributes have nothing to resolve against, so default
        // layout params apply until it is attached somewhere.
        return new MainActivityBinding(inflater.inflate(R.layout.main_activity, null, false));
    }
}
