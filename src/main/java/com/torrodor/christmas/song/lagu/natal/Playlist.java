package com.torrodor.christmas.song.lagu.natal;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, its play order (the list's order, or a
 * shuffled one) and its shuffle and repeat modes. The id names the playlist: two instances with
 * the same id are the same playlist, built again.
 */
public class Playlist {
    /** The track type of an entry that names a remote playlist, which expands into its tracks. */
    public static final String TYPE_PLAYLIST = "playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is the user's next; AUTOMATIC is the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** AUTOMATIC: built by the app from the screen's track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    private static Random random;

    public String id;
    public String name;
    /** The assets folder that holds the bundled tracks. */
    public String folder;
    public String prefix;
    public String baseUrl;
    public int count;
    public String ownerClass;
    public PlaylistSource source;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The shuffled play order, as item indexes. */
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    Playlist(List<AudioItem> tracks) {
        items.addAll(tracks);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** Readies the shared random source that shuffles draw from, and returns it. */
    static Random prepare() {
        if (random == null) {
            random = new Random();
        }
        return random;
    }

    /** True when an entry of the screen's arrays is a remote playlist to expand into tracks. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameObject(Playlist other) {
        return this == other;
    }

    /** The same playlist with the same tracks in the same play order. */
    public boolean matches(Playlist other) {
        return other == this || (isSameAs(other) && playOrder().equals(other.playOrder()));
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isSelectable(int index) {
        return isValidIndex(index) && !TextUtils.isEmpty(items.get(index).uri);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int findByUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new play order; the current track comes first, so it plays on. */
    public void shuffle() {
        Collections.shuffle(order, prepare());
        if (currentIndex != -1 && order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track in play order and tells whether there is one. At the end of the
     * list the user's next and repeat-all go back to the start; a track that ends with repeat off
     * has no next. A track that ends under repeat-one stays current.
     */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex);
        if (position + 1 < playOrder.size()) {
            currentIndex = playOrder.get(position + 1);
            return true;
        }
        if (type == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder.get(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track in play order; before the first comes the last. */
    public void previous() {
        if (!items.isEmpty()) {
            List<Integer> playOrder = playOrder();
            int position = playOrder.indexOf(currentIndex);
            currentIndex = playOrder.get(position > 0 ? position - 1 : playOrder.size() - 1);
        }
    }

    /**
     * Builds a playlist: from the screen's track arrays, or (in the playlist manager) by
     * expanding the remote playlists among them.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String path;
        public String folder;
        public String prefix;
        public String baseUrl;
        public int count;
        public String ownerClass;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
            this(context.getPackageName(), null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per entry of the arrays: its file, title, description and type. */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        i < types.length ? types[i] : AudioItem.TYPE_ASSET));
            }
            return this;
        }

        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        /**
         * Adds the entries of the arrays as tracks; an entry of the playlist type is fetched and
         * its tracks (an M3U or PLS list) are added in its place. A relative address is taken from
         * baseUrl; a fetched track without a title is named by prefix and its number; count, when
         * above 0, is the most tracks one fetched list gives. A list that cannot be fetched fails
         * the expansion: build() then gives no playlist.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.State.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    String type = i < types.length ? types[i] : AudioItem.TYPE_ASSET;
                    if (TYPE_PLAYLIST.equals(type)) {
                        fetchTracks(resolve(files[i]), description);
                    } else {
                        tracks.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } catch (IOException e) {
                state = PlaylistLoader.State.FAILED;
            }
            if (isRunning()) {
                state = PlaylistLoader.State.FINISHED;
            }
            return this;
        }

        private String resolve(String address) throws IOException {
            return baseUrl != null && baseUrl.length() > 0 ? new URL(new URL(baseUrl), address).toString() : address;
        }

        private void fetchTracks(String address, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<String> urls = new ArrayList<String>();
                List<String> names = new ArrayList<String>();
                String title = null;
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.matches("(?i)File\\d+=.*")) {
                        urls.add(line.substring(line.indexOf('=') + 1).trim());
                        names.add(null);
                    } else if (line.matches("(?i)Title\\d+=.*") && !names.isEmpty()) {
                        names.set(names.size() - 1, line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        urls.add(line);
                        names.add(title);
                        title = null;
                    }
                }
                for (int n = 0; n < urls.size() && (count <= 0 || n < count); n++) {
                    String name = names.get(n) != null ? names.get(n) : (prefix != null ? prefix : "") + (n + 1);
                    tracks.add(new AudioItem(resolve(urls.get(n)), name, description, AudioItem.TYPE_STREAM));
                }
            } finally {
                connection.disconnect();
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /** Stops a running expansion; it may be called from another thread. */
        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        /** The playlist; its path, where given, is both its id and its assets folder. */
        public Playlist build() {
            if (state == PlaylistLoader.State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(tracks);
            playlist.id = path != null ? path : id;
            playlist.name = name;
            playlist.folder = folder != null ? folder : path;
            playlist.prefix = prefix;
            playlist.baseUrl = baseUrl;
            playlist.count = count;
            playlist.ownerClass = ownerClass;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
    /**
     * Reads and writes a playlist file (JSON) in the app's files. The state may be set to
     * CANCELLED from another thread; a cancelled read gives no playlist.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the opened file was last written, in milliseconds since the epoch. */
        public long lastModified;
        private final Playlist playlist;
        private InputStream input;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void open(Context context, String filename) throws IOException {
            input = new FileInputStream(context.getFileStreamPath(filename));
            lastModified = context.getFileStreamPath(filename).lastModified();
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
        }

        public Playlist read(Context context) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = input.read(buffer); n != -1 && !isCancelled(); n = input.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return null;
                }
                Playlist result = fromJson(new JSONObject(bytes.toString("UTF-8")));
                state = State.FINISHED;
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                input.close();
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    output.write(toJson(playlist).toString().getBytes("UTF-8"));
                } finally {
                    output.close();
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("prefix", playlist.prefix)
                    .put("baseUrl", playlist.baseUrl).put("count", playlist.count)
                    .put("ownerClass", playlist.ownerClass).put("currentIndex", playlist.currentIndex)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("order", new JSONArray(playlist.order)).put("tracks", tracks);
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), track.optString("type", AudioItem.TYPE_ASSET));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.prefix = json.optString("prefix", null);
            playlist.baseUrl = json.optString("baseUrl", null);
            playlist.count = json.optInt("count");
            playlist.ownerClass = json.optString("ownerClass", null);
            playlist.currentIndex = json.optInt("currentIndex", -1);
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray order = json.optJSONArray("order");
            if (order != null && order.length() == items.size()) {
                playlist.order.clear();
                for (int i = 0; i < order.length(); i++) {
                    playlist.order.add(order.getInt(i));
                }
            }
            return playlist;
        }
    }
}
