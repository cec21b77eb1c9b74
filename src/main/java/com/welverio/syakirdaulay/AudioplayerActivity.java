package com.welverio.syakirdaulay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.welverio.syakirdaulay.Audioplayer_1587751019_69c6b64ee5_PlaylistManager.PARAM_IN_DESCRIPTIONS_RES_ID;
import static com.welverio.syakirdaulay.Audioplayer_1587751019_69c6b64ee5_PlaylistManager.PARAM_IN_FILENAME;
import static com.welverio.syakirdaulay.Audioplayer_1587751019_69c6b64ee5_PlaylistManager.PARAM_IN_FILES_RES_ID;
import static com.welverio.syakirdaulay.Audioplayer_1587751019_69c6b64ee5_PlaylistManager.PARAM_IN_SAVE_AFTER_EXPANDING;
import static com.welverio.syakirdaulay.Audioplayer_1587751019_69c6b64ee5_PlaylistManager.PARAM_IN_TITLES_RES_ID;
import static com.welverio.syakirdaulay.Audioplayer_1587751019_69c6b64ee5_PlaylistManager.PARAM_IN_TRACK_TYPES_RES_ID;
import static com.welverio.syakirdaulay.Audioplayer_1587751019_69c6b64ee5_PlaylistManager.PARAM_OUT_STATUS;

/**
 * What the two audio player screens share: the track list, filled by the screen's playlist manager
 * (LOAD of the saved file, else EXPAND of the screen's arrays), a tapped track resolved and played,
 * and the info dialog of a long-pressed track (dialog 3 while the tags are read, then dialog 2).
 */
abstract class AudioplayerActivity extends Activity {
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 20000;

    final Handler handler = new Handler();
    final List<AudioItem> tracks = new ArrayList<>();
    /** The pending time-out of the track info flow. */
    Runnable timeout;
    /** The running tag lookup; a result from any other is dropped. */
    volatile Thread tagLookup;
    /** The last resolve started. */
    ResultRequest request;

    private final Class<? extends Service> manager;
    private final String actionPrefix;
    private final String filename;
    private final int[] arrays;
    private final int playlistTitle;
    private RecyclerView list;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(actionPrefix.length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(action) || ("broadcast.ERROR".equals(action)
                    && PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(PARAM_OUT_STATUS)))) {
                expand();
            } else {
                showTracks(currentPlaylist());
            }
        }
    };

    /**
     * @param arrays the ids of the files, titles, descriptions and track types arrays
     */
    AudioplayerActivity(Class<? extends Service> manager, String actionPrefix, String filename,
                        int playlistTitle, int... arrays) {
        this.manager = manager;
        this.actionPrefix = actionPrefix;
        this.filename = filename;
        this.playlistTitle = playlistTitle;
        this.arrays = arrays;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void makeCurrent(Playlist playlist);

    abstract ResultRequest.ResultListener resultListener(AudioItem item);

    abstract TrackInfoListener trackInfoListener(AudioItem item);

    /** Shows the info of a track that has no tags to read. */
    abstract Runnable noTrackInfo(AudioItem item);

    /** Tells that the tags could not be read. */
    abstract Runnable trackInfoFailure();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new DetachingRecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new TrackAdapter());
        setContentView(list);

        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(actionPrefix + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(createLoadIntent(filename));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Makes the template playlist current and has the manager fill it from the arrays and save it. */
    private void expand() {
        Playlist template = new Playlist(getClass().getSimpleName(), getString(playlistTitle));
        template.title = template.name;
        makeCurrent(template);
        startService(new Intent(actionPrefix + "action.EXPAND", null, this, manager)
                .putExtra(PARAM_IN_FILES_RES_ID, arrays[0])
                .putExtra(PARAM_IN_TITLES_RES_ID, arrays[1])
                .putExtra(PARAM_IN_DESCRIPTIONS_RES_ID, arrays[2])
                .putExtra(PARAM_IN_TRACK_TYPES_RES_ID, arrays[3])
                .putExtra(PARAM_IN_FILENAME, filename)
                .putExtra(PARAM_IN_SAVE_AFTER_EXPANDING, true));
    }

    private void showTracks(Playlist playlist) {
        tracks.clear();
        if (playlist != null) tracks.addAll(playlist.tracks);
        list.getAdapter().notifyDataSetChanged();
    }

    private void resolve(AudioItem item) {
        request = new ResultRequest(this, item, resultListener(item));
        request.start();
    }

    /** Plays the result's first entry, or shows the message when it has none. */
    final void play(PlaylistResult result, String message) {
        if (result == null || result.entries.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
            startService(new Intent(this, AudioService.class).setAction(AudioService.ACTION_PLAY)
                    .putExtra(AudioService.EXTRA_URL, result.entries.get(0)));
        }
    }

    /**
     * Shows dialog 3 and the time-out, then reads the tags off the main thread and hands them to
     * the listener on it; a playlist file has no tags and shows its info at once.
     */
    @SuppressWarnings("deprecation")
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        handler.removeCallbacks(timeout);
        timeout = trackInfoFailure();
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        if (item.isPlaylistFile()) {
            tagLookup = null;
            noTrackInfo(item).run();
            return;
        }
        final TrackInfoListener listener = trackInfoListener(item);
        tagLookup = new Thread(() -> {
            Thread lookup = Thread.currentThread();
            try {
                TrackInfo info = readTags(item.url);
                handler.post(() -> {
                    if (tagLookup == lookup) listener.onTrackInfo(info);
                });
            } catch (RuntimeException | IOException e) {
                handler.post(() -> {
                    if (tagLookup != lookup) return;
                    tagLookup = null;
                    handler.removeCallbacks(timeout);
                    timeout.run();
                });
            }
        });
        tagLookup.start();
    }

    /** The file's artist, album and genre, or null when it has none of them. */
    private static TrackInfo readTags(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://"))
                retriever.setDataSource(url, new HashMap<String, String>());
            else
                retriever.setDataSource(url);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return artist == null && album == null && genre == null ? null : new TrackInfo(artist, album, genre);
        } finally {
            retriever.release();
        }
    }

    /** Dialog 2: each non-empty value on its own labelled line. */
    final Dialog infoDialog(int urlLabel, String title, String artist, String album, String genre,
                            String comment, String url) {
        StringBuilder text = new StringBuilder();
        int[] labels = {R.string.info_title, R.string.info_artist, R.string.info_album,
                R.string.info_genre, R.string.info_comment, urlLabel};
        String[] values = {title, artist, album, genre, comment, url};
        for (int i = 0; i < labels.length; i++) {
            if (values[i] == null || values[i].length() == 0) continue;
            if (text.length() > 0) text.append('\n');
            text.append(getString(labels[i], values[i]));
        }
        return new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /** Dialog 3 is the progress shown while the tags are read. */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        if (id != 3) return super.onCreateDialog(id);
        ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setMessage(getString(R.string.reading_track_info));
        return progress;
    }

    /** One plain text row per track: tap plays it, long-press shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = new TextView(parent.getContext());
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(view -> resolve(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
