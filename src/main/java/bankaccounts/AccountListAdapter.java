/*
 * Binds a list of AccountDetails to rows showing bank name, masked account number and a radio
 * button. AccountHolder looks up its three views once per inflated row. onBindViewHolder fills
 * them from the account at that position and installs the click handling. The adapter never
 * changes the selection itself: it reports the clicked position, then redraws every row from the
 * same shared list.
 */
package bankaccounts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.elnenor.token.R;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.utils.AppUtils;

/**
 * Selectable linked bank accounts in the load and unload payment sheets. The radio button shows
 * AccountDetails.isSelected(); a tap reports the row position to the listener, which marks the
 * selection, and the rows are redrawn.
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountHolder> {

    public interface OnAccountSelectedListener {
        void onAccountSelected(int position);
    }

    private final Context context;
    private final List<AccountDetails> accounts;
    private final OnAccountSelectedListener listener;

    public AccountListAdapter(Context context, List<AccountDetails> accounts, OnAccountSelectedListener listener) {
        this.context = context;
        // The list is held by reference, not copied, so changes the listener makes to isSelected
        // on these objects show up when the rows are redrawn.
        this.accounts = accounts;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AccountHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AccountHolder(LayoutInflater.from(context).inflate(R.layout.list_item_select_bank_account, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AccountHolder holder, int position) {
        AccountDetails account = accounts.get(position);
        holder.bankName.setText(account.getBankName());
        // Only the last four characters of the account number are shown, through lastChars; a null
        // number shows empty text.
        holder.accountNumber.setText(account.getAccountNumber() != null
                ? AppUtils.getInstance().lastChars(4, account.getAccountNumber()) : "");
        holder.radio.setChecked(account.isSelected());
        // One handler serves both the row and the radio button, so tapping either selects the row.
        // The position is read at click time from the holder rather than captured from the bind,
        // so it reflects where the row is now.
        View.OnClickListener select = v -> {
            listener.onAccountSelected(holder.getAdapterPosition());
            // Redraws every row, so both the previously checked and the newly checked radio
            // buttons refresh from isSelected.
            notifyDataSetChanged();
        };
        holder.itemView.setOnClickListener(select);
        holder.radio.setOnClickListener(select);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return accounts != null ? accounts.size() : 0;
    }

    public static class AccountHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView bankName;
        final AppCompatTextView accountNumber;
        final AppCompatRadioButton radio;

        AccountHolder(View itemView) {
            super(itemView);
            bankName = itemView.findViewById(R.id.tv_select_bank_name);
            accountNumber = itemView.findViewById(R.id.tv_select_bank_account_number);
            radio = itemView.findViewById(R.id.rb_select_bank_account);
        }
    }
}
