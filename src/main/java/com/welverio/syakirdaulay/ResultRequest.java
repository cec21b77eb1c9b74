package com.welverio.syakirdaulay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a track into its playable entries on its own thread: a playlist file (.m3u, .pls) is
 * fetched and parsed, any other track is its own single entry. The listener hears on the main
 * thread: a message first when the fetch fails (code -1, no result) or the playlist has no entries
 * (code -3, an empty result), then the result.
 */
final class ResultRequest extends Thread {
    private static final Pattern PLS_ENTRY = Pattern.compile("File\\d+=(.*)", Pattern.CASE_INSENSITIVE);

    /** Hears how a request ended. */
    interface ResultListener {
        void onResult(PlaylistResult playlistResult);

        void onMessage(String message, int code);
    }

    private final Context context;
    private final AudioItem item;
    private final ResultListener listener;

    ResultRequest(Context context, AudioItem item, ResultListener listener) {
        this.context = context.getApplicationContext();
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void run() {
        PlaylistResult result = new PlaylistResult();
        String message = null;
        int code = 0;
        if (!item.isPlaylistFile()) {
            result.entries.add(item.url);
        } else {
            try {
                fetchEntries(result.entries);
                if (result.entries.isEmpty()) {
                    message = context.getString(R.string.playlist_has_no_entries, item.url);
                    code = -3;
                }
            } catch (IOException e) {
                result = null;
                message = context.getString(R.string.unable_to_load_playlist, item.url);
                code = -1;
            }
        }
        final PlaylistResult playlistResult = result;
        final String resultMessage = message;
        final int resultCode = code;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (resultMessage != null) listener.onMessage(resultMessage, resultCode);
            listener.onResult(playlistResult);
        });
    }

    /** .m3u: every line that is not blank or a comment; .pls: the value of each FileN= line. */
    private void fetchEntries(List<String> entries) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode());
            boolean pls = "pls".equalsIgnoreCase(item.type);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (pls) {
                    Matcher entry = PLS_ENTRY.matcher(line);
                    if (entry.matches()) entries.add(entry.group(1).trim());
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(line);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
