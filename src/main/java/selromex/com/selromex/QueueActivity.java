package selromex.com.selromex;

import selromex.com.selromex.Fragments.FirstDownloadDialogFragment;
import selromex.com.selromex.Fragments.FragmentGetPremiumDialog;
import selromex.com.selromex.Fragments.NotLoggedInDialogFragment;
import selromex.com.selromex.Fragments.SelectPlaylistDialogFragment;
import selromex.com.selromex.Model.Song;
import selromex.com.selromex.Model.User;
import selromex.com.selromex.MusicPlayer.MusicPlayerService;
import selromex.com.selromex.Task.DownloadSongTask;
import selromex.com.selromex.ViewAdapter.QueueListViewAdapter;
import selromex.com.selromex.helpers.Connectivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class QueueActivity extends AppCompatActivity {

    // Global access to this class context - shortcut init
    Context context;

    private MusicPlayerService musicPlayerService;
    private Intent playIntent;

    String userId;
    Boolean isUserLoggedin;
    ListView queuedSongListView;

    QueueListViewAdapter queueListViewAdapter;
    ArrayList<Song> queuedSongs = new ArrayList<>();

    Connectivity connectivity = new Connectivity();

    View currentView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue);
        // Global access to this class context
        context = this;

        // initialize required views
        queuedSongListView = findViewById(R.id.queued_songs_listview);

        // Get saved userId from device
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        this.userId = sharedPreferences.getString("userId", "");
        this.isUserLoggedin = sharedPreferences.getBoolean("isUserLoggedin", false);
    }

    //connect to the service
    private ServiceConnection musicPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            //get service
            musicPlayerService = ((MusicPlayerService.MusicPlayerBinder) binder).getService();
            //init the adapter and pass a reference to queue so user can manipulate it
            queueListViewAdapter = new QueueListViewAdapter(QueueActivity.this.context, QueueActivity.this.queuedSongs);
            //add adapter to listView
            queuedSongListView.setAdapter(queueListViewAdapter);
            //update queue
            QueueActivity.this.updateQueuedSongs();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            musicPlayerService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        //Start service if not created
        if (playIntent == null) {
            playIntent = new Intent(this, MusicPlayerService.class);
            bindService(playIntent, musicPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(playIntent);
            } else {
                startService(playIntent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        this.updateQueuedSongs();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override  // Triggers when phone backbutton is pressed
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Triggers when the activity is destroyed - unbind, but keep the service alive while still playing
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //kill service only when it's not playing
        if(musicPlayerServiceConnection!=null) unbindService(musicPlayerServiceConnection);
        if(musicPlayerService!=null && !musicPlayerService.isPlaying()) stopService(playIntent);
    }

    public void onQueueBack(View view){
        super.onBackPressed();
    }

    public void onQueuedSongPopUp(final View view){
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.queued_song_popup_menu, popupMenu.getMenu());
        popupMenu.show();

        // handle popup menu item click
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_to_playlist:
                        onSongAddToPlaylist(view);
                        break;
                    case R.id.download:
                        onSongDownload(view);
                        break;
                    case R.id.song_details:
                        onSongPicked(view);
                        break;
                    case R.id.share:
                        onShare(view);
                        break;
                    case R.id.remove:
                        onSongRemove(view);
                        break;
                }
                return true;
            }
        });
    }

    public void onSongDownload(View view){
        final Song song = (Song) view.getTag(R.id.song);

        // If user is not logged in alert them and give an option to log in
        if(!isUserLoggedin){
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
            return;
        } else if(!connectivity.checkForInternetConnection(getApplicationContext())) { // If no internet connection exist, return
            return;
        } else if(!song.getDownloadFlag()){ // If the song is not a free download, only premium users may download it
            User user = new User();
            if (!user.isUserPremium()) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentGetPremiumDialog myGetPremiumFragment = FragmentGetPremiumDialog.newInstance();
                myGetPremiumFragment.show(fragmentManager, "FragmentGetPremiumDialog");
                return;
            }
        }

        DownloadSongTask downloadSongTask = new DownloadSongTask(this, song);
        downloadSongTask.execute(song.getUrl());

        // If it's user first time download show hint dialog
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SelromexSharedPreferences", Context.MODE_PRIVATE);
        Boolean isFirstTimeDownload = sharedPreferences.getBoolean("isFirstTimeDownload", true);

        if (isFirstTimeDownload) {
            FirstDownloadDialogFragment firstDownloadDialogFragment = new FirstDownloadDialogFragment();
            firstDownloadDialogFragment.show(getSupportFragmentManager(), "FirstDownloadDialogFragment");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("isFirstTimeDownload", false);
            editor.apply();
        }
    }

    public void onSongRemove(View view){
        Song currentSong = (Song) view.getTag(R.id.song);
        int currentPosition = (int) view.getTag();

        //handle event to player service
        this.musicPlayerService.removeSongFromQueue(currentSong, currentPosition);
        this.updateQueuedSongs();
        // Show removed message
        Toast removedMessage = Toast.makeText(getApplicationContext(), "Song removed from Queue", Toast.LENGTH_LONG);

        removedMessage.setGravity(Gravity.CENTER, 0, 0);
        removedMessage.show();
    }

    public void onShare(View view){
        Song song = (Song) view.getTag(R.id.song);

        // Assemble the song url
        String songUrl = getString(R.string.song_page_url) + "?id=" + song.getId();

        // Build a share intent carrying the song url
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, songUrl);
        shareIntent.setType("text/plain");

        // Share song
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    public void onSongPicked(View view){
        Song song = (Song) view.getTag(R.id.song);
        // Launch SongActivity and send over the song object
        Bundle extras = new Bundle();
        extras.putParcelable("song", song);

        // Launch Activity
        Intent showSongIntent = new Intent(this, SongActivity.class);
        showSongIntent.putExtra("mainActivityBundle", extras);

        startActivity(showSongIntent);
    }

    public void onSongAddToPlaylist(View view){
        Song song = (Song) view.getTag(R.id.song);

        if(this.isUserLoggedin){
            SelectPlaylistDialogFragment selectPlaylistDialogFragment = new SelectPlaylistDialogFragment().newInstance();
            Bundle bundle = new Bundle();
            bundle.putParcelable("song", song);
            selectPlaylistDialogFragment.setArguments(bundle);
            selectPlaylistDialogFragment.show(getFragmentManager(), "add_to_playlist_dialog");

        } else {
            // sign in dialog
            NotLoggedInDialogFragment notLoggedInDialogFragment = new NotLoggedInDialogFragment();
            notLoggedInDialogFragment.show(getSupportFragmentManager(), "NotLoggedInDialogFragment");
        }
    }

    public void onSongPlay(View view){
        int songIndex = (int) view.getTag();

        // Play the tapped song unless it is already the one playing
        if (musicPlayerService.getCurrentPlayingSongIndex() != songIndex) {
            this.musicPlayerService.playSong(songIndex);
            this.updateQueuedSongs(); // Update the queued songs
        }
    }

    public void updateQueuedSongs(){
        // lets update the ui now
        // get the song queue
        if(this.musicPlayerService != null){
            ArrayList<Song> songQueue = this.musicPlayerService.getQueuedSongs();

            // clear the existing queue array and update with new queued songs
            queuedSongs.clear();
            queuedSongs.addAll(songQueue);

            // notify adapter that the data has changed - refresh the songs - QueueListViewAdapter
            queueListViewAdapter.notifyDataSetChanged();

            // Scroll to the currently playing track
            highlightCurrentPlayingSong();
        }
    }

    public void highlightCurrentPlayingSong(){

        queuedSongListView.post(new Runnable() {
            int index = musicPlayerService.getCurrentPlayingSongIndex();
            View currentPlayingSongView;
            Boolean highlighted = false;

            public void run() {
                queuedSongListView.getLastVisiblePosition();
                queuedSongListView.setSelection(index);
            }
        });
    }
}
