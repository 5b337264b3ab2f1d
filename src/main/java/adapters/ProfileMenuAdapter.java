/*
 * Binds menu items to rows with an icon, a title and an optional description, and forwards taps to
 * one listener. The listener gets the position plus the title as its message, so renaming a title
 * changes what the receiver matches. The list is held as given and read again at tap time.
 */
package adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.network.request.CodeMessageCallback;
import menu.ProfileMenuItem;

import org.elnenor.token.R;

/**
 * Rows of the profile menu. A click reports the row position and the item's title, which is what
 * the profile screen matches on.
 */
public class ProfileMenuAdapter extends RecyclerView.Adapter<ProfileMenuAdapter.MenuViewHolder> {

    private final Context context;
    /**
     * A null list gives zero rows.
     */
    private final List<ProfileMenuItem> items;
    /**
     * Fixed at construction; when it is null, taps do nothing.
     */
    private final CodeMessageCallback listener;

    public ProfileMenuAdapter(Context context, List<ProfileMenuItem> items, CodeMessageCallback listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MenuViewHolder(LayoutInflater.from(context).inflate(R.layout.item_profile_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        ProfileMenuItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // The text is set even when the view is hidden below, so a recycled row never keeps
        // another item's description.
        holder.description.setText(item.getDescription());
        // An item without a description shows its title only.
        holder.description.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);
        holder.icon.setImageResource(item.getIconRes());
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                // The item is looked up by its position at tap time rather than taken from the
                // bind, so a moved row reports the item it shows now.
                listener.onCodeMessage(pos, items.get(pos).getTitle());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView description;

        MenuViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_menu_icon);
            title = itemView.findViewById(R.id.tv_menu_title);
            description = itemView.findViewById(R.id.tv_menu_description);
        }
    }
}
