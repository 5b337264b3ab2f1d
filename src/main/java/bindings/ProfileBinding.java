/*
 * Inflates the profile tab layout and resolves its text, image, button and list views once in the
 * constructor, so the tab works with typed fields. Instances come only from inflate. A field is
 * null when the layout has no view with that id, and a view of another type fails with
 * ClassCastException on assignment.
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
 * View binding for the profile tab layout (fragment_profile), written by hand: each field is the
 * view with the matching id.
 */
public final class ProfileBinding {
    private final View rootView;
    public final TextView tvUserName;
    public final TextView tvWalletAddress;
    public final TextView tvMobileNo;
    public final TextView tvQrDescription;
    public final TextView tvVpa;
    public final TextView tvVersion;
    public final ViewGroup layoutKycStatus;
    public final TextView tvKycStatus;
    public final ImageView ivQrCode;
    public final View btnShareQr;
    public final RecyclerView rvMenu;
    public final ImageView ivShareCard;

    private ProfileBinding(View rootView) {
        this.rootView = rootView;
        tvUserName = rootView.findViewById(R.id.tv_user_name);
        tvWalletAddress = rootView.findViewById(R.id.tv_wallet_address);
        tvMobileNo = rootView.findViewById(R.id.tv_mobile_no);
        tvQrDescription = rootView.findViewById(R.id.tv_qr_description);
        tvVpa = rootView.findViewById(R.id.tv_vpa);
        tvVersion = rootView.findViewById(R.id.tv_version);
        layoutKycStatus = rootView.findViewById(R.id.layout_kyc_status);
        tvKycStatus = rootView.findViewById(R.id.tv_kyc_status);
        ivQrCode = rootView.findViewById(R.id.iv_qr_code);
        btnShareQr = rootView.findViewById(R.id.btn_share_qr);
        rvMenu = rootView.findViewById(R.id.rv_menu);
        ivShareCard = rootView.findViewById(R.id.iv_share_card);
    }

    public View getRoot() {
        return rootView;
    }

    public static ProfileBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the layout params still come from parent. The root is added only
        // on request below, and it stays the object getRoot returns.
        View root = inflater.inflate(R.layout.fragment_profile, parent, false);
        // When attaching, parent must be non-null or addView throws; a null parent is fine when
        // not attaching.
        if (attachToParent) {
            parent.addView(root);
        }
        return new ProfileBinding(root);
    }
}
