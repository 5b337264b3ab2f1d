/*
 * Inflates fragment_linked_banks and resolves each of its views once in the constructor, so
 * screens reach them as fields without repeated lookups. inflate is the only way to create an
 * instance. A field is null when the layout has no view with that id.
 */
package bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.elnenor.token.R;

/**
 * View binding for the linked banks layout (fragment_linked_banks), written by hand: each field
 * is the view with the matching id.
 */
public final class LinkedBanksBinding {
    private final View rootView;
    /**
     * Typed as plain View, so callers can set listeners and visibility without a cast but get no
     * button-specific methods.
     */
    public final View btnLinkBank;
    public final View btnDeleteBank;
    public final View btnHelp;
    public final RecyclerView rvBanks;
    public final ViewGroup layoutProfile;
    public final ViewGroup layoutBanks;
    public final TextView tvNoBanks;
    public final TextView tvVpa;
    public final ImageView ivProfile;
    public final View layoutKycStatus;
    public final TextView tvKycStatus;
    public final TextView tvWalletAddress;
    public final TextView tvUserName;

    private LinkedBanksBinding(View rootView) {
        this.rootView = rootView;
        btnLinkBank = rootView.findViewById(R.id.btn_link_bank);
        btnDeleteBank = rootView.findViewById(R.id.btn_delete_bank);
        btnHelp = rootView.findViewById(R.id.btn_help);
        rvBanks = rootView.findViewById(R.id.rv_banks);
        layoutProfile = rootView.findViewById(R.id.layout_profile);
        layoutBanks = rootView.findViewById(R.id.layout_banks);
        tvNoBanks = rootView.findViewById(R.id.tv_no_banks);
        tvVpa = rootView.findViewById(R.id.tv_vpa);
        ivProfile = rootView.findViewById(R.id.iv_profile);
        layoutKycStatus = rootView.findViewById(R.id.layout_kyc_status);
        tvKycStatus = rootView.findViewById(R.id.tv_kyc_status);
        tvWalletAddress = rootView.findViewById(R.id.tv_wallet_address);
        tvUserName = rootView.findViewById(R.id.tv_user_name);
    }

    public View getRoot() {
        return rootView;
    }

    public static LinkedBanksBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching, so the root still gets layout params from parent. Adding it
        // afterwards keeps the inflated layout itself as the root that getRoot returns.
        View root = inflater.inflate(R.layout.fragment_linked_banks, parent, false);
        // Attaching needs a non-null parent, or addView throws. Without attaching, a null parent
        // is accepted and the root gets default layout params.
        if (attachToParent) {
            parent.addView(root);
        }
        return new LinkedBanksBinding(root);
    }
}
