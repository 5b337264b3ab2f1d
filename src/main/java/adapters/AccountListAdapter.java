/*
 * Shows the accounts of one bank, with the same logo on every row, chosen from the bank code given
 * at construction. The selection lives on the account objects through setSelected. Because the
 * public list is held as given, the caller sees these flags. A tap marks exactly the tapped row,
 * refreshes every row, then calls the callback with the position and true.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.network.request.CodeFlagCallback;

import org.elnenor.token.R;
import org.elnenor.token.network.model.AccountDetails;

/**
 * Bank account rows: the logo of the bank named by bankCode ("SBI", "IDFC", "ICICI" or ""), the
 * bank name and the account number. A tap makes that row the only selected one and reports its
 * position through the callback.
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> {

    private final Context context;
    private final String bankCode;
    /**
     * Public and shared with the caller; the selection flags written in the tap handler are
     * visible through it.
     */
    public List<AccountDetails> accounts;
    /**
     * Optional. Taps still update the selection when it is null.
     */
    private CodeFlagCallback callback;

    public AccountListAdapter(Context context, String bankCode, List<AccountDetails> accounts) {
        this.context = context;
        this.bankCode = bankCode;
        this.accounts = accounts;
    }

    public void setCallback(CodeFlagCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AccountViewHolder(LayoutInflater.from(context).inflate(R.layout.item_account_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AccountViewHolder holder, int position) {
        AccountDetails account = accounts.get(position);
        // The logo depends only on bankCode, not on each account's own bank name.
        holder.logo.setImageResource(bankLogo(bankCode));
        holder.bankName.setText(account.getBankName());
        holder.accountNumber.setText(account.getAccountNumber());
        // INVISIBLE keeps the mark's space, so a row has the same layout whether or not it is
        // selected.
        holder.selectedMark.setVisibility(account.isSelected() ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // A row no longer bound to adapter data reports NO_POSITION. Ignoring the tap avoids
            // indexing the list with -1.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // Every other flag is cleared, so one account stays selected. Tapping the already
            // selected row keeps it selected.
            for (int i = 0; i < accounts.size(); i++) {
                accounts.get(i).setSelected(i == pos);
            }
            notifyDataSetChanged();
            if (callback != null) {
                // The flag argument is always true here.
                callback.onCodeFlag(pos, true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return accounts != null ? accounts.size() : 0;
    }

    /**
     * Logo for a bank code as returned by AppUtils.bankCode; unknown codes get the generic logo.
     */
    static int bankLogo(String code) {
        // equalsIgnoreCase lets lower-case codes match as well. A null code matches none of the
        // checks and gets the generic logo.
        if ("SBI".equalsIgnoreCase(code)) {
            return R.drawable.icon_sbi;
        } else if ("IDFC".equalsIgnoreCase(code)) {
            return R.drawable.icon_idfc_bank_image;
        } else if ("ICICI".equalsIgnoreCase(code)) {
            return R.drawable.icon_icici_bank_enhanced;
        }
        return R.drawable.ic_bank;
    }

    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView bankName;
        final TextView accountNumber;
        final ImageView selectedMark;

        AccountViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.iv_bank_logo);
            bankName = itemView.findViewById(R.id.tv_bank_name);
            accountNumber = itemView.findViewById(R.id.tv_account_number);
            selectedMark = itemView.findViewById(R.id.iv_account_selected);
        }
    }
}
