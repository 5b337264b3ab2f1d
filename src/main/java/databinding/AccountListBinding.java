/*
 * Inflates fragment_account_list and resolves the list and its header once, so callers use them as
 * fields. inflate is the only way to create an instance.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.elnenor.token.R;

/**
 * View binding for the bank account list layout (fragment_account_list), written by hand: each
 * field is the view with the matching id.
 */
public final class AccountListBinding {
    private final View rootView;
    public final RecyclerView accountList;
    public final View accountListHeader;

    private AccountListBinding(View rootView) {
        this.rootView = rootView;
        accountList = rootView.findViewById(R.id.account_list);
        accountListHeader = rootView.findViewById(R.id.account_list_header);
    }

    public View getRoot() {
        return rootView;
    }

    public static AccountListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the root keeps parent's layout params. It is added only when
        // attachToParent is true, which then needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_account_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new AccountListBinding(root);
    }
}
