/*
 * Inflates the recovery code view and resolves its text and action views once, so a screen can
 * fill in the code and wire the buttons through fields. inflate is the only way to create an
 * instance.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.elnenor.token.R;

/**
 * View binding for the profile recovery code layout (fragment_recovery_code_view), written by
 * hand: each field is the view with the matching id.
 */
public final class RecoveryCodeBinding {
    private final View rootView;
    public final TextView termsText;
    public final View copyButton;
    public final View doneButton;
    public final View revealButton;
    /**
     * A TextView, so the code is shown by setting its text; a view of another type with this id
     * throws ClassCastException here.
     */
    public final TextView recoveryCodeText;

    private RecoveryCodeBinding(View rootView) {
        this.rootView = rootView;
        termsText = rootView.findViewById(R.id.terms_text);
        copyButton = rootView.findViewById(R.id.copy_button);
        doneButton = rootView.findViewById(R.id.done_button);
        revealButton = rootView.findViewById(R.id.reveal_button);
        recoveryCodeText = rootView.findViewById(R.id.recovery_code_text);
    }

    public View getRoot() {
        return rootView;
    }

    public static RecoveryCodeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the root keeps parent's layout params. It is added afterwards
        // only when attachToParent is true, which then needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_recovery_code_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new RecoveryCodeBinding(root);
    }
}
