package selromex.com.selromex.ViewAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.R;
import selromex.com.selromex.helpers.ImageLoader;

/**
 * Shared base of the RecyclerView adapters: one cell layout, the host's own list read live (the
 * hosts clear and refill it, then notify), cover + title + optional subtitle. The cell's
 * android:onClick is in its XML and resolves in the Activity the RecyclerView lives in.
 */
abstract class RecyclerRowAdapter<T> extends RecyclerView.Adapter<RecyclerRowAdapter.Holder> {
    private final ArrayList<T> list;
    private final int layout;

    RecyclerRowAdapter(ArrayList<T> list, int layout) {
        this.list = list;
        this.layout = layout;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The list may have been cleared before the host notifies: bind nothing then.
        if (position < list.size()) bind(holder, list.get(position), position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    abstract void bind(Holder holder, T item, int position);

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title, subtitle;
        final View more;

        Holder(View view) {
            super(view);
            cover = view.findViewById(R.id.item_cover);
            title = view.findViewById(R.id.item_title);
            subtitle = view.findViewById(R.id.item_subtitle);
            more = view.findViewById(R.id.item_more_button);
        }

        void show(String image, String text, String subtext) {
            Picasso.get()
                    .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(image, 500)))
                    .placeholder(R.drawable.bg_gray)
                    .error(R.drawable.bg_gray)
                    .into(cover);
            title.setText(text);
            if (subtitle != null) subtitle.setText(subtext);
        }
    }
}
