/*
 * Keeps an ordered track list with a current index and play modes, and moves through it in list
 * order or in a shuffled order that holds the same item objects. PlaylistExpander turns four
 * parallel string arrays into items, and build() makes a Playlist from them that starts at index
 * 0, or -1 when empty, and is shuffled at once in SHUFFLE mode. PlaylistLoader writes a playlist
 * as a binary record, and load reads one back from a private file in exactly the same field order.
 * The Playlist(loader, context) constructor then copies the loaded result. Navigation finds the
 * current item's position in play order with indexOf, steps there, and maps the new item back to
 * its index in items.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes, and the player state
 * the screen shows. Items keep the order of the resource arrays; a shuffled playlist plays in the
 * order of shuffledItems.
 */
public class Playlist {
    public enum ExpandMode { AUTOMATIC, MANUAL }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the current track came to its end.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The asset folder of the bundled tracks.
     */
    static final String ASSET_FOLDER = "audio";

    /**
     * Shared by every playlist, so one random sequence feeds all shuffles until reset() replaces
     * it.
     */
    private static Random random = new Random();

    public String id = "";
    public String name = "";
    public String className = "";
    public String folder = ASSET_FOLDER;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    /**
     * Always an index into items, never into shuffledItems; -1 means no current track, and getItem
     * and getCurrentItem then give null.
     */
    public int currentIndex = -1;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Null until the first shuffle; playOrder rebuilds it when it is null or its size no longer
     * matches items.
     */
    public List<AudioItem> shuffledItems;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The arrays the expander was given, kept as they are and saved and restored with the
     * playlist.
     */
    public String[] displayFiles, displayTitles, displayDescriptions, displayTrackTypes;

    /**
     * Used by the expander's build() and by the loader, which fill in every field themselves.
     */
    Playlist() {
    }

    /**
     * The playlist that a loader read back from a file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose playlist is set, either by its constructor or by a load that
        // finished; otherwise p is null.
        Playlist p = loader.playlist;
        copy(p, this);
        // New lists, so adding to or removing from this playlist's lists leaves the loader's
        // playlist unchanged; the items themselves are shared.
        items = new ArrayList<AudioItem>(p.items);
        shuffledItems = p.shuffledItems == null ? null : new ArrayList<AudioItem>(p.shuffledItems);
    }

    /**
     * Copies every scalar field and the display array references, but not the two item lists,
     * which callers copy themselves.
     */
    private static void copy(Playlist from, Playlist to) {
        to.id = from.id;
        to.name = from.name;
        to.className = from.className;
        to.folder = from.folder;
        to.expandMode = from.expandMode;
        to.shuffleMode = from.shuffleMode;
        to.repeatMode = from.repeatMode;
        to.timestamp = from.timestamp;
        to.currentIndex = from.currentIndex;
        to.playerState = from.playerState;
        to.displayFiles = from.displayFiles;
        to.displayTitles = from.displayTitles;
        to.displayDescriptions = from.displayDescriptions;
        to.displayTrackTypes = from.displayTrackTypes;
    }

    /**
     * Whether the app's playlist is rebuilt from its resource arrays by the playlist manager.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio184213_playlist_expandable);
    }

    /**
     * Starts a new random sequence for the shuffles that follow.
     */
    public static void reset() {
        random = new Random();
    }

    public int size() {
        // The items field is public and may be set to null, which counts as an empty playlist.
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        // With 3 items, only 0, 1 and 2 pass; -1 and 3 fail.
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemName(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.name;
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.hasName();
    }

    /**
     * The same playlist: the same id, class, folder and tracks, whatever the current index or the
     * play order.
     */
    public boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // ObjectUtils.equal treats two null ids, classes or folders as equal. The size check lets
        // the loop below index both lists safely.
        if (!ObjectUtils.equal(id, other.id) || !ObjectUtils.equal(className, other.className)
                || !ObjectUtils.equal(folder, other.folder) || size() != other.size()) {
            return false;
        }
        // Tracks are compared by name, pairwise in list order, after AudioItem.normalize and
        // ignoring case; titles and descriptions are not compared.
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.normalize(items.get(i).name).equalsIgnoreCase(
                    AudioItem.normalize(other.items.get(i).name))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A fresh random play order.
     */
    public void shuffle() {
        // Shuffles a copy, so items keeps its resource order and currentIndex stays valid.
        shuffledItems = new ArrayList<AudioItem>(items);
        Collections.shuffle(shuffledItems, random);
    }

    private List<AudioItem> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return items;
        }
        // A size mismatch, for example after items was replaced by a longer list, forces a new
        // shuffle so that every item is reachable.
        if (shuffledItems == null || shuffledItems.size() != size()) {
            shuffle();
        }
        return shuffledItems;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        List<AudioItem> order = playOrder();
        // With no valid current index, getCurrentItem is null and indexOf gives -1, so the step
        // below wraps to the last position.
        int position = order.indexOf(getCurrentItem());
        // Wraps backwards regardless of repeat mode: with 4 tracks, position 2 becomes 1, and
        // position 0 becomes 3.
        position = position <= 0 ? size - 1 : position - 1;
        // Translates the play-order position back into an index in items.
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /**
     * Moves to the next track in play order. After a track's end, ONE_TRACK keeps it, and past
     * the last track only ALL_TRACKS starts again; false means there is nothing more to play.
     */
    public boolean advance(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // Only a completed track repeats under ONE_TRACK; a MANUAL advance moves on even in that
        // mode.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<AudioItem> order = playOrder();
        // A current item that is not found gives -1 + 1 = 0, so playback starts at the first track
        // in play order.
        int position = order.indexOf(getCurrentItem()) + 1;
        // With 3 tracks, a current item at position 2 gives 3. A COMPLETED advance stops there
        // unless ALL_TRACKS is set, leaving currentIndex unchanged. A MANUAL advance always wraps
        // to position 0.
        if (position >= size) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /**
     * Builds a playlist from the resource arrays of the app.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, LOADING, COMPLETE, CANCELLED }

        public String id = "";
        public String name = "";
        public String className = "";
        public String folder = ASSET_FOLDER;
        /**
         * Volatile so that a cancel() from another thread is seen by the item loop in expand
         * without a lock.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public List<AudioItem> items;
        public long timestamp;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] displayFiles, displayTitles, displayDescriptions, displayTrackTypes;

        /**
         * The className is the class of the context passed in, such as the activity that asked for
         * the playlist.
         */
        public PlaylistExpander(Context context) {
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes one item a row of the four arrays; arrays of unequal length give no items.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // The check and the switch to RUNNING happen under the same lock as cancel(), so a
            // cancel made just before cannot be overwritten by RUNNING.
            synchronized (this) {
                // A cancelled expander stays cancelled and builds nothing.
                if (isCancelled()) {
                    return this;
                }
                state = ExpanderState.RUNNING;
            }
            // Each call starts a new list, so calling expand again replaces the items rather than
            // adding to them.
            items = new ArrayList<AudioItem>();
            displayFiles = files;
            displayTitles = titles;
            displayDescriptions = descriptions;
            displayTrackTypes = trackTypes;
            // Null or mismatched arrays still reach COMPLETE, with an empty item list and the
            // arrays stored as given.
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                for (int i = 0; i < files.length; i++) {
                    // A cancel during the loop returns at once. The state stays CANCELLED, items
                    // is partly filled, and timestamp is not set.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = files[i];
                    builder.name = titles[i];
                    builder.description = descriptions[i];
                    // A track type string that names no TrackType constant throws
                    // IllegalArgumentException out of expand, leaving the state RUNNING.
                    builder.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            // Rechecked under the lock, so a cancel that arrived during the loop is not replaced
            // by COMPLETE.
            synchronized (this) {
                if (!isCancelled()) {
                    state = ExpanderState.COMPLETE;
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.className = className;
            p.folder = folder;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.timestamp = timestamp;
            p.displayFiles = displayFiles;
            p.displayTitles = displayTitles;
            p.displayDescriptions = displayDescriptions;
            p.displayTrackTypes = displayTrackTypes;
            if (items != null) {
                // When expand was never run, items is null and the playlist keeps its own empty
                // list.
                p.items = new ArrayList<AudioItem>(items);
            }
            // Playback starts at the first track in list order, or at no track when there are
            // none.
            p.currentIndex = p.size() > 0 ? 0 : -1;
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Writes a playlist to, and reads it back from, a file among the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Written first by write(); load rejects a file that starts with any other number.
         */
        private static final int FORMAT = 1;

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved.
         */
        public long timestamp;
        /**
         * Set by the constructor before write(), and by load() only after a complete, successful
         * read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the named file; FileNotFoundException when there is none.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // openFileInput throws FileNotFoundException when the app has no private file of that
            // name.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                if (in.readInt() != FORMAT) {
                    throw new IOException("Unknown playlist format in " + filename);
                }
                // The time of the save, kept apart from the playlist's own timestamp, which is
                // read further down.
                timestamp = in.readLong();
                Playlist p = new Playlist();
                p.id = readString(in);
                p.name = readString(in);
                p.className = readString(in);
                p.folder = readString(in);
                // Enums are stored by name; an unknown name throws IllegalArgumentException, which
                // the catch below turns into FAILED.
                p.expandMode = ExpandMode.valueOf(in.readUTF());
                p.shuffleMode = ShuffleMode.valueOf(in.readUTF());
                p.repeatMode = RepeatMode.valueOf(in.readUTF());
                p.playerState = AudioService.PlaybackState.valueOf(in.readUTF());
                p.timestamp = in.readLong();
                p.currentIndex = in.readInt();
                p.displayFiles = readStrings(in);
                p.displayTitles = readStrings(in);
                p.displayDescriptions = readStrings(in);
                p.displayTrackTypes = readStrings(in);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // A cancel stops the read without setting playlist; the finally block still
                    // closes the stream, and the state stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    AudioItem item = new AudioItem();
                    item.name = readString(in);
                    item.title = readString(in);
                    item.description = readString(in);
                    item.type = AudioItem.TrackType.valueOf(in.readUTF());
                    item.artist = readString(in);
                    item.album = readString(in);
                    item.year = readString(in);
                    p.items.add(item);
                }
                // -1 stands for a null shuffled list. Otherwise each entry is an index into the
                // items just read, so the restored order shares their objects.
                int shuffled = in.readInt();
                if (shuffled >= 0) {
                    p.shuffledItems = new ArrayList<AudioItem>(shuffled);
                    for (int i = 0; i < shuffled; i++) {
                        // An index outside items throws IndexOutOfBoundsException, which the catch
                        // below reports as a bad file.
                        p.shuffledItems.add(p.items.get(in.readInt()));
                    }
                }
                playlist = p;
                state = LoaderState.FINISHED;
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist, stamped with the time of the save.
         */
        public void write(DataOutputStream out) throws IOException {
            // Needs the playlist given to the constructor, or one from an earlier load.
            Playlist p = playlist;
            timestamp = System.currentTimeMillis();
            // The field order must match load() exactly; adding, removing or moving any field here
            // needs the same change there.
            out.writeInt(FORMAT);
            out.writeLong(timestamp);
            writeString(out, p.id);
            writeString(out, p.name);
            writeString(out, p.className);
            writeString(out, p.folder);
            out.writeUTF(p.expandMode.name());
            out.writeUTF(p.shuffleMode.name());
            out.writeUTF(p.repeatMode.name());
            out.writeUTF(p.playerState.name());
            out.writeLong(p.timestamp);
            out.writeInt(p.currentIndex);
            writeStrings(out, p.displayFiles);
            writeStrings(out, p.displayTitles);
            writeStrings(out, p.displayDescriptions);
            writeStrings(out, p.displayTrackTypes);
            out.writeInt(p.size());
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                writeString(out, item.name);
                writeString(out, item.title);
                writeString(out, item.description);
                out.writeUTF(item.type.name());
                writeString(out, item.artist);
                writeString(out, item.album);
                writeString(out, item.year);
            }
            if (p.shuffledItems == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(p.shuffledItems.size());
                for (AudioItem item : p.shuffledItems) {
                    // Stores each shuffled item as its index in items; an item that is not in
                    // items writes -1, which load rejects as a bad file.
                    out.writeInt(p.items.indexOf(item));
                }
            }
        }

        /**
         * A presence flag comes before the text, so a null string comes back as null rather than
         * as an empty string. writeUTF throws for text whose encoding exceeds 65535 bytes.
         */
        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
            // -1 marks a null array, which keeps it distinct from an empty one of length 0.
            out.writeInt(strings == null ? -1 : strings.length);
            if (strings != null) {
                for (String s : strings) {
                    writeString(out, s);
                }
            }
        }

        private static String[] readStrings(DataInputStream in) throws IOException {
            int length = in.readInt();
            if (length < 0) {
                return null;
            }
            String[] strings = new String[length];
            for (int i = 0; i < length; i++) {
                strings[i] = readString(in);
            }
            return strings;
        }
    }
}
