/*
 * Shows an artist's songs in a list, plus a native ad for users who are not premium. The song data
 * is not fetched here: it is pushed in through setArtistSongs. That call may come before or after
 * onCreateView. Before, it only keeps the list and a new adapter, and onCreateView applies them
 * once the views exist; after, it applies them at once. The loaded flag keeps the first inflated
 * view for later onCreateView calls.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.R;
import selromex.com.selromex.ViewAdapter.ArtistSongsListViewAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;

public class ArtistSongsFragment extends Fragment{
    View view;
    Context context;
    Activity activity;
    /**
     * Set on the first onCreateView whether or not songs have arrived.
     */
    Boolean loaded = false;
    ListView artistSongsListView;
    ArtistSongsListViewAdapter artistSongsListViewAdapter;
    ArrayList<Song> artistSongs = new ArrayList<>();
    LinearLayout play_all_artist_songs;
    RelativeLayout page_loading_progress_bar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!loaded) {
            view = inflater.inflate(R.layout.fragment_artist_songs, container, false);
            activity = (Activity) context;
            artistSongsListView = view.findViewById(R.id.artist_songs_listView);
            page_loading_progress_bar = view.findViewById(R.id.page_loading_progress_bar);
            play_all_artist_songs = view.findViewById(R.id.play_all_artist_songs);

            // Set before the pending songs are applied, so the kept view is reused from now on.
            loaded = true;
            // Songs handed in before the view existed are shown now.
            if(artistSongsListViewAdapter != null){
                setArtistSongs(artistSongs);
            }
        }

        // The ad block runs on every onCreateView, including calls that return the kept view, so
        // each one sends a new ad request.
        String native_ad_unitid = getResources().getString(R.string.artistNativeAdUnitId);
        User user = new User();
        // Premium users never get an ad request.
        if (!user.isUserPremium()) {
            AdLoader adLoader = new AdLoader.Builder((view.getContext()), native_ad_unitid)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                            // Select the ad template style
                            NativeTemplateStyle nativeTemplateStyle = new NativeTemplateStyle.Builder().build();
                            // Select your Ad View
                            TemplateView template = view.findViewById(R.id.artistUnderAd);

                            template.setVisibility(View.VISIBLE);

                            //Allocate your ad to your template
                            template.setStyles(nativeTemplateStyle);
                            template.setNativeAd(ad);
                        }

                    }).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        }
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void setArtistSongs(ArrayList<Song> artistSongs){
        this.artistSongs = artistSongs;
        // Each call replaces the stored list and builds a new adapter around it; songs are not
        // merged with earlier ones.
        artistSongsListViewAdapter = new ArtistSongsListViewAdapter(context,this.artistSongs);
        // Before onCreateView the songs are only kept: onCreateView shows them.
        if(artistSongsListView == null){
            return;
        }
        artistSongsListView.setAdapter(artistSongsListViewAdapter);

        /*display play all artist songs*/
        if(this.artistSongs.size()>1){
            play_all_artist_songs.setVisibility(View.VISIBLE);
        }
        // The progress bar is hidden even when the list is empty.
        page_loading_progress_bar.setVisibility(View.GONE);
    }

}
