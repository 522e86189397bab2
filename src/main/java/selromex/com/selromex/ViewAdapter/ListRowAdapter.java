package selromex.com.selromex.ViewAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import selromex.com.selromex.Model.ImageURLParser;
import selromex.com.selromex.R;
import selromex.com.selromex.helpers.ImageLoader;

/**
 * Shared part of the ListView/GridView adapters. The list is the host's own object, which it
 * clears and refills before notifyDataSetChanged(), so the count is read live and a position no
 * longer in the list binds nothing. Rows are inflated with the parent's (Activity) Context so
 * their android:onClick handlers resolve in the host Activity.
 */
abstract class ListRowAdapter<T> extends BaseAdapter {
    final Context context;
    final ArrayList<T> list;
    private final int rowLayout;

    ListRowAdapter(Context context, ArrayList<T> list, int rowLayout) {
        this.context = context;
        this.list = list;
        this.rowLayout = rowLayout;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null && reuseRows() ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        if (position < list.size()) {
            bind(row, position, list.get(position));
        }
        return row;
    }

    /** Rows whose state lives on the view itself (the favourites pickers) are never reused. */
    boolean reuseRows() {
        return true;
    }

    abstract void bind(View row, int position, T item);

    static void text(View row, int id, String value) {
        TextView textView = row.findViewById(id);
        if (textView != null) {
            textView.setText(value);
        }
    }

    static void cover(View row, String cover) {
        Picasso.get()
                .load(new ImageLoader().loadSongImage(new ImageURLParser().setSquareImageSize(cover, 500)))
                .placeholder(R.drawable.bg_gray)
                .error(R.drawable.bg_gray)
                .into((ImageView) row.findViewById(R.id.item_cover));
    }
}
