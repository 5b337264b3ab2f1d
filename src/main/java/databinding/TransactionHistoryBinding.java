/*
 * Inflates the transaction history layout and resolves its views once: search box, profile header,
 * filter controls, list and empty-state text. inflate is the only way to create an instance. A
 * field is null when the layout has no view with that id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.elnenor.token.R;

/**
 * View binding for the transaction history layout (fragment_transaction_history), written by
 * hand: each field is the view with the matching id, except that ivProfileImage is the view
 * iv_user_profile_picture, the id the fragment's click handler checks.
 */
public final class TransactionHistoryBinding {
    private final View rootView;
    public final TextView tvNoTransactions;
    /**
     * Typed as EditText, so the view with id actv_search_transactions must be an EditText or a
     * subclass, or the assignment throws ClassCastException.
     */
    public final EditText actvSearchTransactions;
    public final TextView tvWalletAddress;
    public final TextView tvUserName;
    public final TextView tvVpa;
    public final ImageView ivProfileImage;
    public final View ivKycBackground;
    public final RecyclerView rvTransactions;
    /**
     * The filter label and icon are plain Views, so callers can attach click listeners or change
     * visibility but cannot set text without a cast.
     */
    public final View tvTransactionFilter;
    public final View ivTransactionFilter;

    private TransactionHistoryBinding(View rootView) {
        this.rootView = rootView;
        tvNoTransactions = rootView.findViewById(R.id.tv_no_transactions);
        actvSearchTransactions = rootView.findViewById(R.id.actv_search_transactions);
        tvWalletAddress = rootView.findViewById(R.id.tv_wallet_address);
        tvUserName = rootView.findViewById(R.id.tv_user_name);
        tvVpa = rootView.findViewById(R.id.tv_vpa);
        ivProfileImage = rootView.findViewById(R.id.iv_user_profile_picture);
        ivKycBackground = rootView.findViewById(R.id.iv_kyc_background);
        rvTransactions = rootView.findViewById(R.id.rv_transactions);
        tvTransactionFilter = rootView.findViewById(R.id.tv_transaction_filter);
        ivTransactionFilter = rootView.findViewById(R.id.iv_transaction_filter);
    }

    public View getRoot() {
        return rootView;
    }

    public static TransactionHistoryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the layout params come from parent. The root is added only when
        // attachToParent is true, which then needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_transaction_history, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new TransactionHistoryBinding(root);
    }
}
