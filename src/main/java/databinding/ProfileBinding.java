/*
 * Resolves the about-wallet views once in the constructor, from the name and VPA text through the
 * KYC button and status to the accounts list and terms text. It shares its simple name with
 * bindings.ProfileBinding but binds a different layout, so the import decides which one a screen
 * gets. A field is null when the layout has no view with that id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.elnenor.token.R;

/**
 * View binding for the about-wallet layout (fragment_about_wallet), written by hand: each field is
 * the view with the matching id.
 */
public final class ProfileBinding {
    private final View rootView;
    public final TextView nameText;
    public final TextView vpaText;
    public final ImageView profileImage;
    public final View profileHeader;
    /**
     * Typed as Button, so the view with id kyc_action_button must be a Button or a subclass, or
     * the assignment throws ClassCastException.
     */
    public final Button kycActionButton;
    public final TextView kycStatusText;
    public final TextView walletAddressText;
    public final View pinSettings;
    public final TextView accountsTitle;
    public final RecyclerView accountsList;
    public final TextView termsText;

    private ProfileBinding(View rootView) {
        this.rootView = rootView;
        nameText = rootView.findViewById(R.id.name_text);
        vpaText = rootView.findViewById(R.id.vpa_text);
        profileImage = rootView.findViewById(R.id.profile_image);
        profileHeader = rootView.findViewById(R.id.profile_header);
        kycActionButton = rootView.findViewById(R.id.kyc_action_button);
        kycStatusText = rootView.findViewById(R.id.kyc_status_text);
        walletAddressText = rootView.findViewById(R.id.wallet_address_text);
        pinSettings = rootView.findViewById(R.id.pin_settings);
        accountsTitle = rootView.findViewById(R.id.accounts_title);
        accountsList = rootView.findViewById(R.id.accounts_list);
        termsText = rootView.findViewById(R.id.terms_text);
    }

    public View getRoot() {
        return rootView;
    }

    public static ProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the layout params still come from parent; the root is added only
        // on request below.
        View root = inflater.inflate(R.layout.fragment_about_wallet, parent, false);
        // Attaching needs a non-null parent, or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return new ProfileBinding(root);
    }
}
