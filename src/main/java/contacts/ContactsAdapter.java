/*
 * Keeps two lists: allContacts, the full source, and shownContacts, what the rows display. The
 * Filter's performFiltering builds a fresh match list from allContacts, off the main thread as
 * android.widget.Filter does. publishResults then swaps that list into shownContacts and redraws.
 * Binding and counts therefore follow the latest published filter, and this class never modifies
 * allContacts.
 */
package contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.elnenor.token.R;

/**
 * Lists contacts by name and number. Typing filters the list by name or number; a tapped row
 * hands its number to the listener.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> implements Filterable {

    public interface OnNumberPicked {
        void onNumberPicked(String number);
    }

    private final Context context;
    private final ArrayList<Contact> allContacts;
    private ArrayList<Contact> shownContacts;
    private final OnNumberPicked listener;

    public ContactsAdapter(Context context, ArrayList<Contact> contacts, OnNumberPicked listener) {
        this.context = context;
        // A null list becomes an empty one, so counting and filtering never meet null.
        this.allContacts = contacts != null ? contacts : new ArrayList<>();
        // Starts as the very same list object, so every contact shows until the first filter
        // result is published.
        this.shownContacts = this.allContacts;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder holder, int position) {
        Contact contact = shownContacts.get(position);
        holder.name.setText(contact.getName());
        holder.number.setText(contact.getPhone());
        // The handler captures the contact bound to this row, so the number handed over is the one
        // the row showed. A null listener ignores taps.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onNumberPicked(contact.getPhone());
            }
        });
    }

    @Override
    public int getItemCount() {
        return shownContacts.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<Contact> matches = new ArrayList<>();
                // Trimmed and lowercased for a case-insensitive match. For example, "  Ann "
                // becomes "ann", which matches the name "Joanne". A null or blank constraint shows
                // every contact.
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                if (query.isEmpty()) {
                    matches.addAll(allContacts);
                } else {
                    for (Contact contact : allContacts) {
                        String name = contact.getName() == null ? "" : contact.getName().toLowerCase(Locale.ROOT);
                        // Numbers are matched as stored, without removing spaces or dashes, so the
                        // query "98 76" does not match "9876". A null name or number simply never
                        // matches.
                        String phone = contact.getPhone() == null ? "" : contact.getPhone();
                        if (name.contains(query) || phone.contains(query)) {
                            matches.add(contact);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the reference rather than editing the list, so each later filter starts
                // again from allContacts.
                shownContacts = (ArrayList<Contact>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView name;
        final AppCompatTextView number;

        ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_contact_name);
            number = itemView.findViewById(R.id.tv_contact_number);
        }
    }
}
