/*
 * Shows an artist's biography in a view that is inflated once and then reused. setData must be
 * called before the first onCreateView, which copies the text into the artist_bio TextView only
 * when it is non-empty. Later calls return the cached view without touching it, so text set
 * afterwards is not shown.
 */
package selromex.com.selromex.Fragments;

import selromex.com.selromex.R;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 *
 */
public class ArtistBioFragment extends Fragment {
    Context context;
    View view;
    Activity activity;
    RelativeLayout page_loading_progress_bar;
    Boolean loaded = false;

    String artistBio = "";

    public ArtistBioFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The attached Context must be an Activity, or this cast throws.
        activity = (Activity)context;
        if (!loaded){
            view = inflater.inflate(R.layout.fragment_artist_bio, container, false);
            TextView artistBioTextView = view.findViewById(R.id.artist_bio);
            if (!artistBio.isEmpty()){
                artistBioTextView.setText(artistBio);
            }
            loaded=true;
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }


    public void setData(String info) {
        this.artistBio = info;
    }
}
