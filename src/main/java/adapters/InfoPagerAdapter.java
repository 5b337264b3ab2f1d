/*
 * Maps a page position to three parallel resource arrays. The image, title and message at the same
 * index form one page. Pages hold no state, so binding is only array lookups.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import org.elnenor.token.R;

/**
 * The three intro pages of InfoFragment: an image, a title and a message each. InfoFragment treats
 * index 2 as the last page, so the page count stays 3.
 */
public class InfoPagerAdapter extends RecyclerView.Adapter<InfoPagerAdapter.PageHolder> {

    /**
     * The three arrays must match each other in length and match getItemCount. A shorter array
     * throws ArrayIndexOutOfBoundsException when that page binds.
     */
    private static final int[] IMAGES = {R.drawable.ic_info_page_1, R.drawable.ic_info_page_2, R.drawable.ic_info_page_3};
    private static final int[] TITLES = {R.string.info_page_title_1, R.string.info_page_title_2, R.string.info_page_title_3};
    private static final int[] MESSAGES = {R.string.info_page_message_1, R.string.info_page_message_2, R.string.info_page_message_3};

    private final Context context;

    public InfoPagerAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_info_page, parent, false);
        return new PageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        // The position indexes the arrays directly: position 2 shows the third image, title and
        // message.
        holder.image.setImageResource(IMAGES[position]);
        holder.title.setText(TITLES[position]);
        holder.message.setText(MESSAGES[position]);
    }

    @Override
    public int getItemCount() {
        // A hard-coded count rather than IMAGES.length, so adding a page means changing this value
        // and all three arrays together.
        return 3;
    }

    static final class PageHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView image;
        final AppCompatTextView title;
        final AppCompatTextView message;

        PageHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_info_page);
            title = view.findViewById(R.id.tv_info_page_title);
            message = view.findViewById(R.id.tv_info_page_message);
        }
    }
}
