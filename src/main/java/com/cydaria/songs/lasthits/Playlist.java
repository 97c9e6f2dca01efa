/*
 * Holds one screen's tracks and the current position, and steps to the next or previous track in
 * sequential or shuffled order under the repeat mode. PlaylistBuilder turns entry lists into a
 * Playlist, reading .m3u and .pls files from assets or over HTTP, and it can be cancelled from
 * another thread through its volatile kind. PlaylistLoader saves a Playlist as one JSON object and
 * reads it back, and the Playlist(PlaylistLoader, Context) constructor takes over the loaded
 * fields. The static appContext is shared by all of them: expanding asset playlist files needs it
 * set first, by isExpandable or by the context constructor of PlaylistBuilder.
 */
package com.cydaria.songs.lasthits;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the order they play in. Entries that name a playlist file
 * (.m3u or .pls, in assets or at a URL) are expanded by PlaylistBuilder into the tracks they list.
 */
public class Playlist {
    /**
     * Only next reads this, and only for AUTOMATIC advances; a MANUAL press ignores it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * In SHUFFLE, next and previous walk shuffleOrder; in SEQUENTIAL, they walk the plain index
     * order.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /** MANUAL is a press of next; AUTOMATIC is the end of a track. */
    public enum AdvanceSource { MANUAL, AUTOMATIC }

    /** The application context, kept for the expander, which reads playlist files from assets. */
    private static Context appContext;

    public String id;
    public String title;
    public String activityClassName;
    /** The assets folder that asset tracks are relative to; empty for the assets root. */
    public String folder = "";
    public String tag;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    /** The current index into items; -1 when no track is current. */
    public int position = -1;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..items.size()-1. order() and the loader constructor rebuild it whenever
     * its size no longer matches items.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    /** The entries the playlist was built from, before expansion. */
    public ArrayList<String> urls = new ArrayList<>();
    /**
     * Parallel to urls, not to items: a playlist-file entry's description is given to every track
     * it expands to.
     */
    public ArrayList<String> descriptions = new ArrayList<>();
    public ArrayList<String> types = new ArrayList<>();

    Playlist() {
    }

    /**
     * The loader's lists are shared by reference, not copied, so a change made through either
     * object is seen by both.
     */
    Playlist(PlaylistLoader loader, Context context) {
        Playlist source = loader.playlist;
        id = source.id;
        title = source.title;
        activityClassName = source.activityClassName;
        folder = source.folder;
        tag = source.tag;
        playlistMode = source.playlistMode;
        repeatMode = source.repeatMode;
        updateMode = source.updateMode;
        position = source.position;
        state = source.state;
        items = source.items;
        shuffleOrder = source.shuffleOrder;
        urls = source.urls;
        descriptions = source.descriptions;
        types = source.types;
        // A saved shuffle order that no longer fits the items is replaced, and shuffle keeps the
        // current track first.
        if (shuffleOrder.size() != items.size()) {
            shuffle();
        }
    }

    /** True when this screen's tracks hold a playlist file that must be expanded. */
    public static boolean isExpandable(Context context) {
        // Storing the application context here is a side effect that later asset expansion relies
        // on.
        appContext = context.getApplicationContext();
        // A single playlist entry such as "radio.pls?x=1" is enough to make the whole screen
        // expandable.
        for (String file : context.getResources().getStringArray(R.array.Audio523084_track_files)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    /** Playlists are shared with the service and compared on the main thread only. */
    public static void checkState() {
        // Throws instead of returning false, so a caller off the main thread fails at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared on the main thread");
        }
    }

    static boolean isPlaylistFile(String file) {
        // Example: "Songs/Mix.M3U#top" reduces to "songs/mix.m3u" and matches, while "mix.m3u8"
        // does not.
        return file != null && (filePath(file).endsWith(".m3u") || filePath(file).endsWith(".pls"));
    }

    /** An entry's path in lower case, without its query or fragment. */
    private static String filePath(String file) {
        return file.toLowerCase().split("[?#]")[0];
    }

    /** The assets path of an asset track: tracks are relative to the playlist's folder. */
    static String assetPath(String folder, String uri) {
        // Example: folder "albums" and uri "a.mp3" give "albums/a.mp3"; a null or empty folder
        // returns uri unchanged.
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, yields null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return position;
    }

    public void setCurrentIndex(int index) {
        // Invalid indexes are stored as -1, so at the moment it is set, position is either -1 or a
        // valid index.
        position = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == position;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    /** The key under which a track's stored progress is kept. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // The track's uri serves as the key, so two entries with the same uri share their stored
        // progress.
        return item == null ? null : item.uri;
    }

    public boolean isSameAs(Playlist other) {
        // Only ids are compared: a playlist whose id is null matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes a new random play order. The current track, if any, plays first in it. */
    public void shuffle() {
        // A new list is built rather than reordering the old one, which leaves any list shared
        // through the loader constructor untouched.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        // Example: with four items and position 2, a shuffled [3,2,0,1] becomes [2,3,0,1]. With
        // position -1 the shuffled order stays as it is.
        if (isValidIndex(position)) {
            // Integer.valueOf selects remove(Object); remove(int) would instead drop the element
            // stored at that index.
            shuffleOrder.remove(Integer.valueOf(position));
            shuffleOrder.add(0, position);
        }
    }

    private List<Integer> order() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // A stale order, for example after items changed, is rebuilt here, and the rebuild
            // also draws a new random order.
            if (shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order [0, 1, …, size-1] is built anew on every call.
        ArrayList<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track in play order and returns it. At the end of a track (AUTOMATIC),
     * ONE_TRACK repeats it, and past the last track only ALL_TRACKS starts over; otherwise null is
     * returned and the index stays. A press of next always wraps around.
     */
    public AudioItem next(AdvanceSource source) {
        if (items.isEmpty()) {
            return null;
        }
        // Repeat-one needs a valid current track; with position -1 the call falls through to
        // normal advancing.
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return getCurrentItem();
        }
        List<Integer> order = order();
        // indexOf returns -1 when no track is current, so the first track in order is chosen.
        int at = order.indexOf(position);
        // Example with three sequential tracks and position 2: at+1 is 3, which reaches the size.
        // An AUTOMATIC advance under OFF returns null; any other case sets at to -1, so position
        // becomes 0.
        if (at + 1 >= order.size()) {
            if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return null;
            }
            at = -1;
        }
        // What moves is the index into order. In SHUFFLE with shuffleOrder [2,0,1], position 2
        // becomes 0.
        position = order.get(at + 1);
        return getCurrentItem();
    }

    /** Moves to the previous track in play order, wrapping to the last one. */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        List<Integer> order = order();
        int at = order.indexOf(position);
        // At index 0, or with no current track (-1), this wraps to the last track in order. With
        // four sequential tracks, both position 0 and position -1 give 3.
        position = order.get(at <= 0 ? order.size() - 1 : at - 1);
        return getCurrentItem();
    }

    /** Builds a playlist from entries, expanding each playlist-file entry into its tracks. */
    public static class PlaylistBuilder {
        public enum SourceType { RESOURCES, FILE }

        /**
         * PENDING until build starts. cancel may set CANCELLED from any thread, and build checks
         * it between entries.
         */
        public enum BuilderKind { PENDING, RUNNING, COMPLETED, CANCELLED }

        public String id;
        public String tag;
        public String title;
        public String activityClassName;
        public String folder = "";
        public SourceType sourceType = SourceType.RESOURCES;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ArrayList<String> urls = new ArrayList<>();
        public ArrayList<String> descriptions = new ArrayList<>();
        public ArrayList<String> types = new ArrayList<>();
        /**
         * Parallel to urls and filled only by withEntries, which pads it with "" for entries added
         * to urls directly.
         */
        private final ArrayList<String> titles = new ArrayList<>();
        /**
         * volatile, so a cancel made on another thread is seen by the build loop.
         */
        public volatile BuilderKind kind = BuilderKind.PENDING;

        /**
         * Sets the shared static appContext used to open asset playlist files.
         */
        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * Leaves appContext as it is, so asset expansion depends on it having been set by another
         * call.
         */
        public PlaylistBuilder(String id, String tag) {
            this.id = id;
            this.tag = tag;
        }

        /** Adds the files, titles, descriptions and types arrays, entry by entry. */
        public PlaylistBuilder withEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The source's entries (urls) carry no titles.
            while (this.titles.size() < urls.size()) {
                this.titles.add("");
            }
            // Shorter titles, descriptions or types arrays are padded with "": three files with
            // two titles give "" as the third title. All four arrays must be non-null.
            for (int i = 0; i < files.length; i++) {
                urls.add(files[i]);
                this.titles.add(i < titles.length ? titles[i] : "");
                this.descriptions.add(i < descriptions.length ? descriptions[i] : "");
                this.types.add(i < types.length ? types[i] : "");
            }
            return this;
        }

        public void cancel() {
            // Only sets a flag. A running build sees it at its next entry and returns null, but an
            // expansion already reading a file finishes that read first.
            kind = BuilderKind.CANCELLED;
        }

        public boolean isCancelled() {
            return kind == BuilderKind.CANCELLED;
        }

        /** Builds the playlist; null when cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            kind = BuilderKind.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.tag = tag;
            playlist.title = title;
            playlist.activityClassName = activityClassName;
            playlist.folder = folder;
            playlist.updateMode = updateMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // The lists are copied, so later withEntries calls don't change the built playlist.
            playlist.urls = new ArrayList<>(urls);
            playlist.descriptions = new ArrayList<>(descriptions);
            playlist.types = new ArrayList<>(types);
            // Each entry adds one AudioItem or the tracks of a playlist file; an unreadable file
            // adds none.
            for (int i = 0; i < urls.size() && !isCancelled(); i++) {
                String type = i < types.size() ? types.get(i) : "";
                String description = i < descriptions.size() ? descriptions.get(i) : "";
                String entryTitle = i < titles.size() ? titles.get(i) : "";
                if (isPlaylistFile(urls.get(i))) {
                    playlist.items.addAll(expand(urls.get(i), type, description));
                } else {
                    // Entry titles apply only to plain tracks; tracks from a playlist file take
                    // their titles from the file.
                    playlist.items.add(new AudioItem(urls.get(i), entryTitle, description, TrackType.parse(type)));
                }
            }
            // A cancel during the loop discards the partly filled playlist.
            if (isCancelled()) {
                return null;
            }
            // position is still -1 here, so the first random order moves no track to the front.
            playlist.shuffle();
            kind = BuilderKind.COMPLETED;
            return playlist;
        }

        /** The tracks a playlist file lists; none when it can't be read. */
        private List<AudioItem> expand(String file, String type, String description) {
            ArrayList<AudioItem> tracks = new ArrayList<>();
            // remote decides both how the file is opened and how relative entries inside it are
            // resolved.
            boolean remote = AudioItem.isRemoteUri(file);
            try {
                InputStream in;
                if (remote) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                    // A timeout raises an IOException, which is caught below, so the file then
                    // expands to nothing.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    in = connection.getInputStream();
                } else {
                    in = appContext.getAssets().open(assetPath(folder, file));
                }
                List<String[]> entries;
                try {
                    // The .pls format is chosen from the lower-cased path without query, so
                    // "list.PLS?x" is parsed as .pls; anything else is parsed as .m3u.
                    entries = parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), filePath(file).endsWith(".pls"));
                } finally {
                    // The stream is closed even when parse throws.
                    in.close();
                }
                for (String[] entry : entries) {
                    String uri = entry[0];
                    TrackType trackType = TrackType.parse(type);
                    // Absolute addresses are kept as given. A LIVE_STREAM type survives; any other
                    // type becomes REMOTE.
                    if (AudioItem.isRemoteUri(uri)) {
                        trackType = trackType == TrackType.LIVE_STREAM ? trackType : TrackType.REMOTE;
                    } else if (remote) {
                        // A relative entry in a remote list is resolved against the list's own
                        // URL, like a relative link, so it keeps the list's directory.
                        uri = new URL(new URL(file), uri).toString();
                        trackType = trackType == TrackType.LIVE_STREAM ? trackType : TrackType.REMOTE;
                    } else {
                        int slash = file.lastIndexOf('/');
                        // Example: asset file "mixes/a.m3u" with entry "b.mp3" gives
                        // "mixes/b.mp3", relative to the list's own directory.
                        uri = slash < 0 ? uri : file.substring(0, slash + 1) + uri;
                        // Any given type, LIVE_STREAM included, is replaced by ASSET.
                        trackType = TrackType.ASSET;
                    }
                    tracks.add(new AudioItem(uri, entry[1], description, trackType));
                }
            } catch (IOException e) {
                // A failure while resolving an entry keeps the tracks already added.
                e.printStackTrace();
            }
            return tracks;
        }

        /** Reads {uri, title} pairs from an .m3u or a .pls file. */
        private static List<String[]> parse(BufferedReader reader, boolean pls) throws IOException {
            ArrayList<String[]> entries = new ArrayList<>();
            ArrayList<String> plsTitles = new ArrayList<>();
            String title = "";
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (pls) {
                    int eq = line.indexOf('=');
                    // Matching is case-insensitive and needs an '=' after the key. The number
                    // after File is ignored, so entries keep their line order.
                    if (line.regionMatches(true, 0, "File", 0, 4) && eq > 0) {
                        entries.add(new String[]{line.substring(eq + 1).trim(), ""});
                    } else if (line.regionMatches(true, 0, "Title", 0, 5) && eq > 0) {
                        plsTitles.add(line.substring(eq + 1).trim());
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Example: "#EXTINF:123,Artist - Song" sets the title "Artist - Song", which
                    // applies only to the next non-comment line and is then cleared.
                    title = comma < 0 ? "" : line.substring(comma + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[]{line, title});
                    title = "";
                }
            }
            // Titles are paired by position, not by number: the nth Title line goes to the nth
            // File. Extra titles are ignored, and missing ones leave "".
            for (int i = 0; i < entries.size() && i < plsTitles.size(); i++) {
                entries.get(i)[1] = plsTitles.get(i);
            }
            return entries;
        }
    }

    /** Writes a playlist to, and loads it from, a JSON file in the app's private files. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        /**
         * volatile, so another thread can set CANCELLED and stop the read loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was written. */
        public long lastModified;
        /**
         * Null until a source is given or a load completes.
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist source) {
            playlist = source;
        }

        /** True once the work was cancelled; a load then yields nothing. */
        public boolean isFinished() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Writes a single JSON object as UTF-8 bytes without closing out. saved records the write
         * time, and each item is stored as [uri, title, description, type name, artist, album,
         * year].
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("saved", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("activityClassName", playlist.activityClassName);
                json.put("folder", playlist.folder);
                json.put("tag", playlist.tag);
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("updateMode", playlist.updateMode.name());
                json.put("position", playlist.position);
                json.put("state", playlist.state.name());
                json.put("urls", new JSONArray(playlist.urls));
                json.put("descriptions", new JSONArray(playlist.descriptions));
                json.put("types", new JSONArray(playlist.types));
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONArray(Arrays.asList(item.uri, item.title, item.description, item.trackType.name(),
                            item.artist, item.album, item.year)));
                }
                json.put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * A missing file fails in openFileInput with an IOException. Lines are joined without
         * separators, which keeps the JSON valid because toString escapes newlines inside strings.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // The loop stops early once state leaves RUNNING, such as after a cancel from
                // another thread.
                while ((line = reader.readLine()) != null && state == LoaderState.RUNNING) {
                    text.append(line);
                }
            }
            // A cancelled load returns with playlist unchanged and state left as the canceller set
            // it.
            if (state != LoaderState.RUNNING) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // Fields read with get* are required, and a missing one throws and marks the load
                // FAILED; the optString fields may be absent.
                lastModified = json.getLong("saved");
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                loaded.folder = json.optString("folder", "");
                loaded.tag = json.optString("tag", null);
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below handles.
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                loaded.position = json.getInt("position");
                loaded.state = AudioService.PlaybackState.valueOf(json.getString("state"));
                loaded.urls = strings(json.getJSONArray("urls"));
                loaded.descriptions = strings(json.getJSONArray("descriptions"));
                loaded.types = strings(json.getJSONArray("types"));
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONArray entry = items.getJSONArray(i);
                    // Indexes 0 and 3 are required, while 1 and 2 default to "".
                    AudioItem item = new AudioItem(entry.getString(0), entry.optString(1, ""), entry.optString(2, ""),
                            TrackType.valueOf(entry.getString(3)));
                    // isNull is also true for a missing index, so short entries load with null
                    // tags.
                    item.artist = entry.isNull(4) ? null : entry.getString(4);
                    item.album = entry.isNull(5) ? null : entry.getString(5);
                    item.year = entry.isNull(6) ? null : entry.getString(6);
                    loaded.items.add(item);
                }
                // Only a fully parsed file replaces playlist; a failure leaves the earlier one in
                // place.
                playlist = loaded;
                state = LoaderState.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                // Any malformed field marks the load FAILED and is rethrown as an IOException
                // carrying the cause.
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        private static ArrayList<String> strings(JSONArray array) throws JSONException {
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        }
    }
}
