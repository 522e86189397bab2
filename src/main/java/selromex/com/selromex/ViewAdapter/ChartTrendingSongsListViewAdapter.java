package selromex.com.selromex.ViewAdapter;

import android.content.Context;

import java.util.ArrayList;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.R;

/** Chart songs of ChartActivity, each with its rank: row onSongPlay, more onChartSongPopUp. */
public class ChartTrendingSongsListViewAdapter extends SongListRowAdapter {

    public ChartTrendingSongsListViewAdapter(Context context, ArrayList<Song> songs) {
        super(context, songs, R.layout.chart_songs_list_item_layout);
    }
}
