/*
 * Lists linked bank accounts and reports two actions to one listener: a make-primary press and a
 * selection toggle, told apart by the message string. Each logo comes from the row's bank name,
 * which AppUtils maps to a code after lower-casing; AccountListAdapter.bankLogo then turns that
 * code into a drawable. The selection is stored on the shared account objects, so the public list
 * carries it back to the caller. At most one row is selected, and a second tap on that row leaves
 * none selected.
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
import java.util.Locale;

import app.network.request.CodeMessageCallback;

import org.elnenor.token.R;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.utils.AppUtils;

/**
 * Linked bank rows: logo, bank name, account number and either the default badge or a "make
 * primary" button. The button reports message "status"; a row tap toggles that row as the only
 * selected one and reports message "select".
 */
public class LinkedBanksAdapter extends RecyclerView.Adapter<LinkedBanksAdapter.BankViewHolder> {

    private final Context context;
    /**
     * Public and held as given, so the selection flags set here show up in the caller's list.
     */
    public List<AccountDetails> items;
    private CodeMessageCallback listener;

    public LinkedBanksAdapter(Context context, List<AccountDetails> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(CodeMessageCallback listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public BankViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BankViewHolder(LayoutInflater.from(context).inflate(R.layout.item_linked_bank, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BankViewHolder holder, int position) {
        AccountDetails account = items.get(position);
        // A null bank name becomes an empty string, so lower-casing and the label never receive
        // null.
        String bankName = account.getBankName() != null ? account.getBankName() : "";
        holder.logo.setImageResource(AccountListAdapter.bankLogo(AppUtils.getInstance().bankCode(bankName.toLowerCase(Locale.ROOT))));
        holder.bankName.setText(bankName);
        holder.accountNumber.setText(account.getAccountNumber());
        // isDefault is a string. Only "true" in any letter case counts; null or any other value
        // means not default.
        boolean isDefault = "TRUE".equalsIgnoreCase(account.getIsDefault());
        // The badge and the make-primary button are mutually exclusive on every row.
        holder.defaultBadge.setVisibility(isDefault ? View.VISIBLE : View.GONE);
        holder.makePrimary.setVisibility(isDefault ? View.GONE : View.VISIBLE);
        // The activated state carries the selection into the row's drawable state.
        holder.itemView.setActivated(account.isSelected());
        // The position is read at click time; report drops NO_POSITION.
        holder.makePrimary.setOnClickListener(v -> report(holder.getAdapterPosition(), "status"));
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // Rows A (selected) and B: tapping A gives select false, so every flag clears; tapping
            // B gives select true, so only B is set. The listener gets "select" in both cases and
            // must check isSelected to tell them apart.
            boolean select = !items.get(pos).isSelected();
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setSelected(select && i == pos);
            }
            notifyDataSetChanged();
            report(pos, "select");
        });
    }

    /**
     * Shared by both actions. It skips a detached row and a missing listener.
     */
    private void report(int pos, String message) {
        if (pos != RecyclerView.NO_POSITION && listener != null) {
            listener.onCodeMessage(pos, message);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public static class BankViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView bankName;
        final TextView accountNumber;
        final TextView defaultBadge;
        final View makePrimary;

        BankViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.iv_bank_logo);
            bankName = itemView.findViewById(R.id.tv_bank_name);
            accountNumber = itemView.findViewById(R.id.tv_account_number);
            defaultBadge = itemView.findViewById(R.id.tv_default_badge);
            makePrimary = itemView.findViewById(R.id.btn_make_primary);
        }
    }
}
