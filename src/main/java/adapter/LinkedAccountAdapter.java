/*
 * Lists one bank's accounts with the same bank label on every row and highlights the last-tapped
 * row. The selection is kept as an adapter position, not on the account objects. A tap stores that
 * position, redraws every row, then hands the tapped account to the listener. The account list is
 * held as given, so it is shared with the caller.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import org.elnenor.token.R;
import org.elnenor.token.network.model.AccountDetails;

/**
 * Accounts the user holds at the chosen bank (WalletProfileFragment). One row can be selected;
 * the listener gets the tapped account. bankKey is the lower-case bank name shown on each row.
 */
public class LinkedAccountAdapter extends RecyclerView.Adapter<LinkedAccountAdapter.AccountHolder> {

    public interface AccountSelectedListener {
        void onAccountSelected(AccountDetails account);
    }

    private final Context context;
    private final String bankKey;
    private final List<AccountDetails> accounts;
    private final AccountSelectedListener listener;
    /**
     * NO_POSITION at start means no row is highlighted until the first tap.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public LinkedAccountAdapter(Context context, String bankKey, List<AccountDetails> accounts, AccountSelectedListener listener) {
        this.context = context;
        this.bankKey = bankKey;
        this.accounts = accounts;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AccountHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AccountHolder(LayoutInflater.from(context).inflate(R.layout.item_linked_account, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AccountHolder holder, int position) {
        AccountDetails account = accounts.get(position);
        holder.accountNumber.setText(account.getAccountNumber());
        // The same label goes on every row. A null bankKey leaves the label blank; otherwise it is
        // upper-cased with Locale.ROOT, so "mybank" shows as "MYBANK".
        holder.bankName.setText(bankKey == null ? "" : bankKey.toUpperCase(Locale.ROOT));
        holder.itemView.setBackground(position == selectedPosition
                ? ContextCompat.getDrawable(context, R.drawable.rounded_corner_green_border) : null);
        holder.itemView.setOnClickListener(v -> {
            // Read at tap time instead of using the bound position, because the row may have moved
            // since it was bound.
            selectedPosition = holder.getAdapterPosition();
            notifyDataSetChanged();
            if (listener != null) listener.onAccountSelected(account);
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return accounts == null ? 0 : accounts.size();
    }

    static final class AccountHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView accountNumber;
        final AppCompatTextView bankName;

        AccountHolder(View view) {
            super(view);
            accountNumber = view.findViewById(R.id.tv_linked_account_number);
            bankName = view.findViewById(R.id.tv_linked_account_bank);
        }
    }
}
