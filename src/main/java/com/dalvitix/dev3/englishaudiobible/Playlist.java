/*
 * Holds one screen's tracks and steps through them in list order or a shuffled order, honouring
 * the repeat mode when a track ends. Playlist keeps the item list, a shuffled index array and the
 * current index; next, previous and shuffle move through the items via positionOf and indexAt,
 * which map between item index and play position. PlaylistExpander collects tracks from the string
 * arrays, expanding asset folders and RSS feeds, and build copies its fields into a new Playlist.
 * PlaylistLoader stores a playlist as JSON in private storage and reads it back, tracking progress
 * in a volatile state that another thread may set to CANCELLED.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of tracks with its play order, current track and modes. One instance is shared
 * by the screen, AudioService and the screen's PlaylistManager.
 */
public class Playlist {
    /**
     * SEQUENTIAL plays items in list order and ignores the order array; SHUFFLE plays them in the
     * sequence held by order (see indexAt).
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only next consults this, and only for AUTOMATIC advances; previous and MANUAL advances
     * ignore it.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked (MANUAL) or a track ended (AUTOMATIC). */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum LoadMode { AUTOMATIC, MANUAL }

    public String id;
    public String title;
    public String author;
    public String language;
    public String version;
    public String publisher;
    /** Asset path the playlist was made for, "AudioN/playlist_…"; folder is its parent. */
    public String path;
    /** Asset folder that bundled tracks' uris are relative to. */
    public String folder;
    /** The screen that the playback notification opens; the screen of id when unset. */
    public String activityClassName;
    /** Texts the PlaylistManagers carry over from a playlist to its expander; nothing sets them. */
    public String aacBase, album, albumArtAttributions, albumArtFilenames, albumArtFiles,
            artStorageUrlOverride, artist, artwork, artworkUrl, assetFileDescriptorFilename,
            audioUri, authors, basePath, baseUrl, begin, cacheDir, cacheFolder, category,
            chunkUrlFormat, composer, copyright, coverArtBase, coverImage, coverUrl, creator,
            dataDir, dataFolder, date, debug, defaultMediaType, description, descriptionDir,
            descriptions, descriptionsDir, descriptionsFlag, descriptionsSource, directoryOnDisk,
            downloadMedia, expansionEnabled, extension, extra, extras, fileDirectory, fileExtension,
            fileName, fileNames, fileType, filenameOfPlaylist, files, filesDir, filesFlag,
            filesSource, flags, genre, hasImages, iconUrl, image, imageBase, imageDir, imageFolder,
            imageName, imagePath, imageUri, imageUrl, info, isAsset, lastUpdated, link,
            localDirectory, localFiles, locale, location, mediaBase, mediaType, metadata,
            mirrorFolder, mode, mp3Base, namePrefix, nameSuffix, options, owner, ownerId, pageUri,
            playlistFilename, playlistImagePath, prefix, properties, remoteDirectory, resumeTrackId,
            settings, sortOrder, source, sourceHost, sourceUri, sourceUrl, startRow, stateDir,
            streamBase, subtitle, suffix, summary, textDir, thumbUrl, thumbnail, timestamp,
            titleDir, titlePrefix, titles, titlesDir, titlesFlag, titlesSource, tocDirectory,
            tocFilename, trackNumberFormat, trackTemplate, trackTitlePrefix, trackTitleSuffix,
            trackTypeDir, trackTypeLabel, trackTypes, trackTypesFlag, trackUrlPrefix, tracksUrl,
            type, typeDir, typesSource, url, urlPrefix, urlSuffix, voice, year;
    public long playlistCreatedOn;
    public int chunkSize, currentPosition, durationDays, frequencyDays, numberOfFiles,
            resumePosition;
    /**
     * Defaults for a directly constructed playlist; build and load both overwrite the two modes.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Starts as Stopped; nothing in this file changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed to the constructor, kept by reference; order is sized to it when shuffle
     * runs, so indexAt and positionOf assume the list has not grown or shrunk since.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: order[position] is an index into items. */
    private int[] order;
    /**
     * -1 means no current track; any other value held here is a valid index, because
     * setCurrentIndex checks its argument and next and previous take indexes only from indexAt.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so only code in this package builds playlists. Field initialisers have
     * already set currentIndex to -1, so this first shuffle finds no current track to move to the
     * front and keeps the order as drawn.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        shuffle();
    }

    /** Whether any of the tracks' types expands at run time, so the PlaylistManager builds it. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Returns at the first FOLDER or FEED type; the answer depends only on the types array.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.of(type) == AudioItem.TrackType.FOLDER || AudioItem.TrackType.of(type) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; they need no setup, so it does nothing. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null if there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null if there is none. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The index of the first item that is the same track as item, or -1. */
    public int indexOf(AudioItem item) {
        // isSameAs decides equality, so when a track appears more than once the lowest index wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals compares by content and treats two nulls as equal, so a null uri
            // finds the first item whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the current track, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; false, and no change, if it is not a valid index. */
    public boolean setCurrentIndex(int index) {
        // Rejects -1 as well, so the current track can be set here but never cleared.
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Given -1, this is true exactly when there is no current track.
     */
    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The current track, or null when there is none. */
    public AudioItem getCurrentItem() {
        // getItem's bounds check turns a currentIndex of -1 into null.
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order. MANUAL wraps from the last track to the first. At
     * the end of a track (AUTOMATIC) ONE_TRACK stays on the track, ALL_TRACKS wraps and OFF stops
     * at the last track. Returns false, leaving the current track, when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        // Nothing to move to; this also keeps indexAt from reading an empty order array.
        if (items.isEmpty()) {
            return false;
        }
        // -1 when there is no current track: in SHUFFLE the order array never holds -1, and in
        // SEQUENTIAL the index is the position.
        int position = positionOf(currentIndex);
        // Repeating one track needs a current track; with none (position -1) the call falls
        // through and starts at the first position.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && position != -1) {
            return true;
        }
        // Example: sequential, three items, current index 2. Position becomes 3, which equals
        // size, so AUTOMATIC with OFF returns false, while MANUAL or ALL_TRACKS wraps to position
        // 0 and index 0. From no current track, -1 becomes 0, the first track in play order.
        position++;
        if (position == items.size()) {
            if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // Maps back through the play order, so in SHUFFLE the new current index is
        // order[position], not position.
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first (or from none) to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex);
        // Position 0 and -1 (no current track) both wrap to the last position, size - 1; any other
        // position steps back one. Example: three items at position 0 go to indexAt(2).
        currentIndex = indexAt((position <= 0 ? items.size() : position) - 1);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // A new Random on every call, seeded differently each time, so each shuffle draws a fresh
        // order.
        Random random = new Random();
        order = new int[items.size()];
        // Inside-out Fisher–Yates: each i takes a random slot j in 0..i, and the value that was in
        // that slot moves up to i, giving a uniform permutation of 0..size-1. Example for two
        // items: i=0 gives [0]; i=1 with j=0 gives [1, 0].
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        // Swaps the current track into position 0, so positionOf(currentIndex) is 0 and next walks
        // the whole new order before coming back to it. With no current track (-1) nothing matches
        // and the order stays as drawn.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /** Same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two playlists without ids count as the
        // same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Identical: the same playlist with the same items in the same order and the same current track. */
    public boolean matches(Playlist other) {
        // The cheap checks come first: id, current index and size. Items are then compared by list
        // index, so play order and modes are not considered.
        if (!isSameAs(other) || other.currentIndex != currentIndex || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Unlike matches, ids and the current track are not compared. Each side maps positions
        // through its own mode, so a sequential and a shuffled playlist agree when the shuffle
        // happens to list the items in list order.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(indexAt(i)).isSameAs(other.items.get(other.indexAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /** The index of the item at position in play order. */
    private int indexAt(int position) {
        // In SEQUENTIAL the order array is kept but not read, so switching modes needs no rebuild;
        // position must lie in 0..size-1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** The position in play order of the item at index, or -1 for -1. */
    private int positionOf(int index) {
        // Linear scan of order; an index that is not in it, such as -1, gives -1.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
            return -1;
        }
        // In SEQUENTIAL the index is the position, so -1 stays -1.
        return index;
    }

    /**
     * Builds a Playlist from the four track arrays. The screen adds the tracks as they are
     * (addTracks); the PlaylistManager also expands the folder entries (expand).
     */
    public static class PlaylistExpander {
        /**
         * The app's context, kept by the screen's expander: the PlaylistManager's expander, made
         * without one, reads the folders from its assets.
         */
        private static Context appContext;

        public String id;
        public String title;
        /** Asset path of the playlist, "AudioN/playlist_…"; its parent is the asset folder. */
        public String path;
        public String author;
        public String language;
        public String version;
        public String publisher;
        public String activityClassName;
        /** Texts the PlaylistManagers carry over from a playlist to its expander; nothing sets them. */
        public String aacBase, album, albumArtAttributions, albumArtFilenames, albumArtFiles,
                artStorageUrlOverride, artist, artwork, artworkUrl, assetFileDescriptorFilename,
                audioUri, authors, basePath, baseUrl, begin, cacheDir, cacheFolder, category,
                chunkUrlFormat, composer, copyright, coverArtBase, coverImage, coverUrl, creator,
                dataDir, dataFolder, date, debug, defaultMediaType, description, descriptionDir,
                descriptions, descriptionsDir, descriptionsFlag, descriptionsSource,
                directoryOnDisk, downloadMedia, expansionEnabled, extension, extra, extras,
                fileDirectory, fileExtension, fileName, fileNames, fileType, filenameOfPlaylist,
                files, filesDir, filesFlag, filesSource, flags, genre, hasImages, iconUrl, image,
                imageBase, imageDir, imageFolder, imageName, imagePath, imageUri, imageUrl, info,
                isAsset, lastUpdated, link, localDirectory, localFiles, locale, location, mediaBase,
                mediaType, metadata, mirrorFolder, mode, mp3Base, namePrefix, nameSuffix, options,
                owner, ownerId, pageUri, playlistFilename, playlistImagePath, prefix, properties,
                remoteDirectory, resumeTrackId, settings, sortOrder, source, sourceHost, sourceUri,
                sourceUrl, startRow, stateDir, streamBase, subtitle, suffix, summary, textDir,
                thumbUrl, thumbnail, timestamp, titleDir, titlePrefix, titles, titlesDir,
                titlesFlag, titlesSource, tocDirectory, tocFilename, trackNumberFormat,
                trackTemplate, trackTitlePrefix, trackTitleSuffix, trackTypeDir, trackTypeLabel,
                trackTypes, trackTypesFlag, trackUrlPrefix, tracksUrl, type, typeDir, typesSource,
                url, urlPrefix, urlSuffix, voice, year;
        public long playlistCreatedOn;
        public int chunkSize, currentIndex, currentPosition, durationDays, frequencyDays,
                numberOfFiles, resumePosition, trackCount;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by addTracks and expand; build hands this same list to the new Playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel set on another thread is seen by expand's loops, and so
         * isPending and isRunning read current values.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * Set only in expand's catch; build checks it.
         */
        private boolean failed;

        /** The screen's expander. */
        public PlaylistExpander(Context context) {
            // Every screen expander overwrites the static context that later context-less
            // expanders read; getApplicationContext keeps the static field from holding on to a
            // screen.
            appContext = context.getApplicationContext();
        }

        /** The PlaylistManager's expander, for the playlist with this id and title. */
        public PlaylistExpander(String id, String title) {
            // Leaves appContext untouched, so expanding a folder entry here relies on an earlier
            // PlaylistExpander(Context) having set it.
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry of the four arrays, without expanding any. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            // Entry i of each of the four arrays describes the same track, so titles, descriptions
            // and types must be at least as long as files. FOLDER and FEED entries are added as
            // single items of that type.
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.of(types[i])));
            }
            return this;
        }

        /**
         * Adds one track per entry of the four arrays, expanding each folder entry into an asset
         * track per file in it, in name order, titled by the file name without its extension, and
         * each feed entry into a remote track per item of the feed it names (readFeed). Stops when
         * cancelled; build() gives null when a folder or a feed cannot be read.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Marks the expander as running before any work. finished is set in the finally below,
            // so isRunning turns false even when reading fails.
            started = true;
            try {
                // Cancelling stops between entries and between folder files but leaves failed
                // false, so build still gives the tracks added so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        // The entry's own title and description are not used; the feed supplies
                        // them for each item.
                        readFeed(files[i]);
                        continue;
                    }
                    if (type != AudioItem.TrackType.FOLDER) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    // Lists the folder named by the entry under the playlist's asset folder; for
                    // example, path "Audio1/playlist_a" and entry "part1" list "Audio1/part1".
                    String[] names = appContext.getAssets().list(folder() + "/" + files[i]);
                    // Sorting is by String order, not numeric order: "10.mp3" sorts before
                    // "2.mp3", so unpadded numbers play out of sequence.
                    Arrays.sort(names);
                    for (int j = 0; j < names.length && !cancelled; j++) {
                        // dot > 0 keeps a name whole when it starts with its only dot or has no
                        // dot: "01.mp3" becomes "01", while ".mp3" stays ".mp3".
                        int dot = names[j].lastIndexOf('.');
                        String name = dot > 0 ? names[j].substring(0, dot) : names[j];
                        // The uri joins the entry and the file name, relative to the asset folder
                        // like other bundled tracks; every file gets the entry's description.
                        items.add(new AudioItem(files[i] + "/" + names[j], name, descriptions[i], AudioItem.TrackType.ASSET));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // One unreadable folder or feed fails the whole expansion; build then returns null
                // instead of a partial list.
                failed = true;
            } finally {
                finished = true;
            }
            return this;
        }

        /**
         * Fetches the RSS feed at url and adds one remote track per item that has an enclosure, in
         * feed order: title, description, the enclosure's URL, pubDate as date, the item's author
         * (or itunes:author, else the channel's) as artist and the channel's title as album.
         */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            // openConnection does not connect; getInputStream below does, and it throws an
            // IOException when the connection fails or the server returns an HTTP error status.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s each for connecting and for any single read, so a stalled server ends the
            // expansion with an IOException instead of blocking it.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed tags keep their prefix in getName, which is why
                // "itunes:author" can be matched as a plain string.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the XML declaration or a
                // byte-order mark.
                parser.setInput(in, null);
                String channelTitle = "";
                String channelAuthor = "";
                // The item being read, or null between items; a non-null item marks the tags that
                // follow as belonging to it rather than to the channel.
                AudioItem item = null;
                boolean sawChannel = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // Null for text and other non-tag events, which the equals checks below then
                    // pass over.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("channel".equals(name)) {
                            sawChannel = true;
                        } else if ("item".equals(name)) {
                            item = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE);
                        } else if ("enclosure".equals(name) && item != null) {
                            // getAttributeValue gives null when the url attribute is absent, and
                            // the item is then dropped at its end tag.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            // nextText reads up to and including the end tag, so the loop's next
                            // call moves past this element. Any title outside an item, nested ones
                            // included, replaces channelTitle.
                            String text = parser.nextText().trim();
                            if (item != null) {
                                item.title = text;
                            } else {
                                channelTitle = text;
                            }
                        } else if ("description".equals(name) && item != null) {
                            // Description, pubDate and enclosure tags outside an item are ignored.
                            item.description = parser.nextText().trim();
                        } else if ("pubDate".equals(name) && item != null) {
                            item.date = parser.nextText().trim();
                        } else if ("author".equals(name) || "itunes:author".equals(name)) {
                            String text = parser.nextText().trim();
                            if (item != null) {
                                item.artist = text;
                            } else {
                                channelAuthor = text;
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                        // Only items with an enclosure url become tracks. Each takes the channel
                        // author when its own artist is empty, and the channel title read so far
                        // as its album.
                        if (item.uri != null) {
                            if (item.artist.isEmpty()) {
                                item.artist = channelAuthor;
                            }
                            item.album = channelTitle;
                            items.add(item);
                        }
                        // Reset so that tags after this item are treated as channel tags.
                        item = null;
                    }
                }
                // A document with no channel tag is reported as an IOException, so the expansion
                // fails; a cancel that arrives before the channel tag also ends here.
                if (!sawChannel) {
                    throw new IOException("No RSS channel at " + url);
                }
            } finally {
                // Runs after the try-with-resources has closed the stream, and also when
                // connecting or parsing fails.
                connection.disconnect();
            }
        }

        /** The playlist of the tracks added, or null if expanding failed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The constructor shuffles with no current track; the modes are copied afterwards, so
            // the order is ready if shuffleMode is SHUFFLE.
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.language = language;
            playlist.version = version;
            playlist.publisher = publisher;
            playlist.path = path;
            // Derived from path rather than copied, so the built playlist's folder always matches
            // its path.
            playlist.folder = folder();
            playlist.activityClassName = activityClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.aacBase = aacBase;
            playlist.album = album;
            playlist.albumArtAttributions = albumArtAttributions;
            playlist.albumArtFilenames = albumArtFilenames;
            playlist.albumArtFiles = albumArtFiles;
            playlist.artStorageUrlOverride = artStorageUrlOverride;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.artworkUrl = artworkUrl;
            playlist.assetFileDescriptorFilename = assetFileDescriptorFilename;
            playlist.audioUri = audioUri;
            playlist.authors = authors;
            playlist.basePath = basePath;
            playlist.baseUrl = baseUrl;
            playlist.begin = begin;
            playlist.cacheDir = cacheDir;
            playlist.cacheFolder = cacheFolder;
            playlist.category = category;
            playlist.chunkSize = chunkSize;
            playlist.chunkUrlFormat = chunkUrlFormat;
            playlist.composer = composer;
            playlist.copyright = copyright;
            playlist.coverArtBase = coverArtBase;
            playlist.coverImage = coverImage;
            playlist.coverUrl = coverUrl;
            playlist.creator = creator;
            playlist.currentPosition = currentPosition;
            playlist.dataDir = dataDir;
            playlist.dataFolder = dataFolder;
            playlist.date = date;
            playlist.debug = debug;
            playlist.defaultMediaType = defaultMediaType;
            playlist.description = description;
            playlist.descriptionDir = descriptionDir;
            playlist.descriptions = descriptions;
            playlist.descriptionsDir = descriptionsDir;
            playlist.descriptionsFlag = descriptionsFlag;
            playlist.descriptionsSource = descriptionsSource;
            playlist.directoryOnDisk = directoryOnDisk;
            playlist.downloadMedia = downloadMedia;
            playlist.durationDays = durationDays;
            playlist.expansionEnabled = expansionEnabled;
            playlist.extension = extension;
            playlist.extra = extra;
            playlist.extras = extras;
            playlist.fileDirectory = fileDirectory;
            playlist.fileExtension = fileExtension;
            playlist.fileName = fileName;
            playlist.fileNames = fileNames;
            playlist.fileType = fileType;
            playlist.filenameOfPlaylist = filenameOfPlaylist;
            playlist.files = files;
            playlist.filesDir = filesDir;
            playlist.filesFlag = filesFlag;
            playlist.filesSource = filesSource;
            playlist.flags = flags;
            playlist.frequencyDays = frequencyDays;
            playlist.genre = genre;
            playlist.hasImages = hasImages;
            playlist.iconUrl = iconUrl;
            playlist.image = image;
            playlist.imageBase = imageBase;
            playlist.imageDir = imageDir;
            playlist.imageFolder = imageFolder;
            playlist.imageName = imageName;
            playlist.imagePath = imagePath;
            playlist.imageUri = imageUri;
            playlist.imageUrl = imageUrl;
            playlist.info = info;
            playlist.isAsset = isAsset;
            playlist.lastUpdated = lastUpdated;
            playlist.link = link;
            playlist.localDirectory = localDirectory;
            playlist.localFiles = localFiles;
            playlist.locale = locale;
            playlist.location = location;
            playlist.mediaBase = mediaBase;
            playlist.mediaType = mediaType;
            playlist.metadata = metadata;
            playlist.mirrorFolder = mirrorFolder;
            playlist.mode = mode;
            playlist.mp3Base = mp3Base;
            playlist.namePrefix = namePrefix;
            playlist.nameSuffix = nameSuffix;
            playlist.numberOfFiles = numberOfFiles;
            playlist.options = options;
            playlist.owner = owner;
            playlist.ownerId = ownerId;
            playlist.pageUri = pageUri;
            playlist.playlistCreatedOn = playlistCreatedOn;
            playlist.playlistFilename = playlistFilename;
            playlist.playlistImagePath = playlistImagePath;
            playlist.prefix = prefix;
            playlist.properties = properties;
            playlist.remoteDirectory = remoteDirectory;
            playlist.resumePosition = resumePosition;
            playlist.resumeTrackId = resumeTrackId;
            playlist.settings = settings;
            playlist.sortOrder = sortOrder;
            playlist.source = source;
            playlist.sourceHost = sourceHost;
            playlist.sourceUri = sourceUri;
            playlist.sourceUrl = sourceUrl;
            playlist.startRow = startRow;
            playlist.stateDir = stateDir;
            playlist.streamBase = streamBase;
            playlist.subtitle = subtitle;
            playlist.suffix = suffix;
            playlist.summary = summary;
            playlist.textDir = textDir;
            playlist.thumbUrl = thumbUrl;
            playlist.thumbnail = thumbnail;
            playlist.timestamp = timestamp;
            playlist.titleDir = titleDir;
            playlist.titlePrefix = titlePrefix;
            playlist.titles = titles;
            playlist.titlesDir = titlesDir;
            playlist.titlesFlag = titlesFlag;
            playlist.titlesSource = titlesSource;
            playlist.tocDirectory = tocDirectory;
            playlist.tocFilename = tocFilename;
            playlist.trackNumberFormat = trackNumberFormat;
            playlist.trackTemplate = trackTemplate;
            playlist.trackTitlePrefix = trackTitlePrefix;
            playlist.trackTitleSuffix = trackTitleSuffix;
            playlist.trackTypeDir = trackTypeDir;
            playlist.trackTypeLabel = trackTypeLabel;
            playlist.trackTypes = trackTypes;
            playlist.trackTypesFlag = trackTypesFlag;
            playlist.trackUrlPrefix = trackUrlPrefix;
            playlist.tracksUrl = tracksUrl;
            playlist.type = type;
            playlist.typeDir = typeDir;
            playlist.typesSource = typesSource;
            playlist.url = url;
            playlist.urlPrefix = urlPrefix;
            playlist.urlSuffix = urlSuffix;
            playlist.voice = voice;
            playlist.year = year;
            return playlist;
        }

        /** The asset folder: the parent of path. */
        private String folder() {
            // File.getParent: "Audio1/playlist_a" gives "Audio1", while a path with no separator,
            // or a null path, gives null.
            return path != null ? new File(path).getParent() : null;
        }

        public void cancel() {
            // expand's loops see this at their next check; a feed being read stops at its next
            // parser event.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not yet expanding. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            // True from the start of expand until its finally runs; false both before and after.
            return started && !finished;
        }
    }

    /**
     * Reads and writes a playlist in a JSON file of the app's private storage: the save time
     * ("timestamp", ms), id, title, author, language, version, publisher, path, folder,
     * activityClassName, repeatMode, shuffleMode, currentIndex and "items", each with uri, title,
     * description, artist, album, year, date and type (as in the _track_types arrays). Null values
     * are left out; the texts the PlaylistManagers carry over are not saved.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until load or save begins; CANCELLED is never set by this class, only from
         * outside.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        /** The playlist saved, or the one loaded. */
        private Playlist playlist;

        /** A loader that loads. */
        public PlaylistLoader() {
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved as filename. Throws FileNotFoundException when there is no such
         * file and IOException when it cannot be read or holds no saved playlist; returns early
         * when cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // Cancelled before starting: state stays CANCELLED and playlist keeps whatever it
            // already held.
            if (isCancelled()) {
                return;
            }
            // Replaces PENDING or an earlier result; a cancel set after this point is still
            // honoured inside the item loop.
            state = LoaderState.RUNNING;
            try {
                // openFileInput throws FileNotFoundException, an IOException, when the file is
                // missing; it reaches the second catch, which marks the state FAILED and rethrows
                // the exception unchanged.
                JSONObject json = new JSONObject(read(context.openFileInput(filename)));
                // items, type, repeatMode, shuffleMode, currentIndex and timestamp are required:
                // getX throws JSONException when one is missing, which becomes the wrapped
                // IOException below. The other keys fall back to null.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        // Returns with state CANCELLED and the playlist field unchanged, so
                        // getPlaylist never gives a partly loaded playlist.
                        return;
                    }
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.of(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    item.date = entry.optString("date", null);
                    items.add(item);
                }
                // Constructed before currentIndex is restored, so its shuffle moves no track to
                // the front; the play order is not in the file and is drawn anew on every load.
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.author = json.optString("author", null);
                loaded.language = json.optString("language", null);
                loaded.version = json.optString("version", null);
                loaded.publisher = json.optString("publisher", null);
                loaded.path = json.optString("path", null);
                loaded.folder = json.optString("folder", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                // valueOf throws IllegalArgumentException for an unknown name, which is reported
                // as no saved playlist.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // An index outside the loaded items is ignored and leaves no current track; a -1
                // saved for no current track comes back the same way.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                // The save time is kept on the loader, not on the playlist.
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failed load leaves the previous
                // playlist in place.
                playlist = loaded;
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("No saved playlist in " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist as filename, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            // No cancel check: once started, a save runs to the end unless writing fails.
            state = LoaderState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                // Items are saved in list order together with the modes and current index; the
                // shuffled order is not saved.
                for (AudioItem item : playlist.items) {
                    // The type is lower-cased with Locale.US so its letters stay ASCII on devices
                    // whose default locale maps case differently, such as Turkish dotted and
                    // dotless i.
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("date", item.date)
                            .put("type", item.type.name().toLowerCase(Locale.US)));
                }
                // Needs a non-null playlist: a loader made with PlaylistLoader(Playlist), or one
                // whose load has succeeded.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("language", playlist.language)
                        .put("version", playlist.version)
                        .put("publisher", playlist.publisher)
                        .put("path", playlist.path)
                        .put("folder", playlist.folder)
                        .put("activityClassName", playlist.activityClassName)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                // MODE_PRIVATE replaces any existing file of that name; try-with-resources closes
                // the stream even when the write fails.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    // The whole JSON text is built before the file is opened, so a JSON error
                    // never leaves a half-written file.
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wraps JSON errors so callers handle a single IOException type, as load does.
                throw new IOException("Cannot write " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist that load read, or null if it read none. */
        public Playlist getPlaylist(Context context) {
            // For a saving loader this is the playlist it was given.
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** The text of in, read as UTF-8; in is closed. */
        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 only at the end of the stream; each chunk of up to 8192 bytes is
                // copied as it is read.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded once at the end, so multi-byte UTF-8 characters split across buffer
                // reads come out whole.
                return bytes.toString("UTF-8");
            } finally {
                // Closes the stream that load got from openFileInput, since load does not close it
                // itself.
                in.close();
            }
        }
    }
}
