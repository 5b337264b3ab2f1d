/*
 * Everything is decided in onBindViewHolder: each position is either the toggle tile or a person.
 * The click handler is reassigned on every bind, so a recycled cell never keeps an earlier entry's
 * action. Names come from the entry value, with the key as fallback, and initialsOf reduces them
 * to at most two capitals. The flags and the listener are final, so a different state needs a new
 * adapter, and the listener must be non-null because taps call it unguarded.
 */
package o5;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardListener;

import p5.PersonEntry;

/**
 * Cells of the dashboard "people" grid: each person's initials and name. A tap on a person reports
 * the VPA (the entry key) through onPersonSelected. When showAll is set, the empty entry the
 * dashboard appends is the more/less tile, which reports onViewMoreToggled(!hasMore).
 */
public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.PersonHolder> {

    private final ArrayList<PersonEntry> people;
    private final Context context;
    private final boolean showAll;
    private final boolean hasMore;
    private final DashboardListener listener;

    public PeopleAdapter(ArrayList<PersonEntry> people, Context context, boolean showAll, boolean hasMore,
                         DashboardListener listener) {
        this.people = people;
        this.context = context;
        this.showAll = showAll;
        this.hasMore = hasMore;
        this.listener = listener;
    }

    @NonNull
    @Override
    public PersonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PersonHolder(LayoutInflater.from(context).inflate(R.layout.list_item_people, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PersonHolder holder, int position) {
        PersonEntry entry = people.get(position);
        // The tile is recognized only by an empty key and an empty value, and only when showAll is
        // set. Without showAll, such an entry is drawn as a person with blank initials.
        if (showAll && TextUtils.isEmpty(entry.getKey()) && TextUtils.isEmpty(entry.getValue())) {
            // hasMore true means the full list is shown, so the tile offers to collapse it.
            holder.initials.setText(hasMore ? "-" : "+");
            holder.name.setText(context.getString(hasMore ? R.string.text_view_less : R.string.text_view_more));
            // Sends the opposite of hasMore, so a tap asks for the other state.
            holder.itemView.setOnClickListener(v -> listener.onViewMoreToggled(!hasMore));
        } else {
            // Falls back to the key when no name is stored. Entry ("a@b", "") shows "a@b" with
            // initials "A".
            String name = TextUtils.isEmpty(entry.getValue()) ? entry.getKey() : entry.getValue();
            holder.initials.setText(initialsOf(name));
            holder.name.setText(name);
            // The entry is captured for this bind; the key, not the shown name, is reported.
            holder.itemView.setOnClickListener(v -> listener.onPersonSelected(entry.getKey()));
        }
    }

    /**
     * The first letters of the first two words, upper-cased: "john doe smith" gives "JD".
     */
    private static String initialsOf(String name) {
        StringBuilder initials = new StringBuilder();
        if (name != null) {
            // Trimming first stops leading spaces from making an empty first word. The isEmpty
            // check covers an empty name, which splits into one empty string.
            for (String word : name.trim().split("\\s+")) {
                if (!word.isEmpty() && initials.length() < 2) {
                    initials.append(word.charAt(0));
                }
            }
        }
        // Locale.ROOT keeps upper-casing the same on every device locale.
        return initials.toString().toUpperCase(Locale.ROOT);
    }

    @Override
    public int getItemCount() {
        // A null list shows no cells.
        return people != null ? people.size() : 0;
    }

    public static class PersonHolder extends RecyclerView.ViewHolder {
        final TextView initials;
        final TextView name;

        PersonHolder(View itemView) {
            super(itemView);
            initials = itemView.findViewById(R.id.tv_people_initials);
            name = itemView.findViewById(R.id.tv_people_name);
        }
    }
}
