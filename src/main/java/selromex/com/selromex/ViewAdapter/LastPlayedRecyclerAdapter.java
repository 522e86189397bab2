package selromex.com.selromex.ViewAdapter;

import android.view.View;

/** Nothing shows a "last played" list; only the listener is used (MainActivity implements it). */
public class LastPlayedRecyclerAdapter {

    public interface LastPlayedSongsListener {
        boolean onItemLongClicked(View v);
    }
}
