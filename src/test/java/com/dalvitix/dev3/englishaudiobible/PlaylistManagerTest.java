/*
 * Parameterized tests for each *_PlaylistManager IntentService in the manifest. A manager is
 * created, a local-broadcast receiver collects its broadcasts, and each test hands intents
 * straight to onHandleIntent. The tests then check the broadcast names, the value of the status
 * static and the saved JSON file. Action and broadcast names use the part of the class name before
 * its first underscore, while extras share one package-wide prefix.
 */
package com.dalvitix.dev3.englishaudiobible;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs every PlaylistManager that the manifest registers through its jobs, by intent as the system
 * starts it; each expands Audio34202's playlist. Its statics are found by their signatures, since
 * each PlaylistManager has its own names for them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.dalvitix.dev3.englishaudiobible";
    /**
     * Extras use a fixed prefix shared by every manager, unlike actions and broadcasts, which
     * carry the per-manager prefix.
     */
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
    private static final String FILENAME = "Audio34202_playlist.json";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        List<Object[]> managers = new ArrayList<>();
        // Matches only a service tag whose name attribute comes first and starts with a dot; group
        // 1 is the simple class name, always containing an underscore.
        Matcher service = Pattern.compile("<service android:name=\"\\.(\\w+_PlaylistManager)\"").matcher(manifest);
        while (service.find()) {
            managers.add(new Object[] {service.group(1)});
        }
        return managers;
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private IntentService manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String name) throws ClassNotFoundException {
        type = Class.forName(PACKAGE + "." + name).asSubclass(IntentService.class);
        // For "Foo_PlaylistManager" the prefix is PACKAGE + ".Foo.PlaylistManager.", followed by
        // "action." or "broadcast." and a name.
        prefix = PACKAGE + "." + name.substring(0, name.indexOf('_')) + ".PlaylistManager.";
    }

    @Before
    public void listen() {
        // A new manager for each test; its statics, however, are not reset here.
        manager = Robolectric.buildService(type).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Every category of an intent must appear in the filter, so this lets through broadcasts
        // that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Local broadcasts arrive on the main looper, so the list fills only when handle
                // idles it.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Calls the manager's static that returns returnType from parameters of the given types. */
    private Object call(Class<?> returnType, Object... args) throws Exception {
        // The first static method found that matches the return type, the argument count and the
        // types of the first two arguments is invoked; a null first argument matches any parameter
        // type. For example, call(Intent.class, manager, FILENAME) finds a static that takes a
        // Context-compatible object and a String and returns an Intent.
        for (Method method : type.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returnType
                    && parameters.length == args.length
                    && (args.length == 0 || args[0] == null || parameters[0].isInstance(args[0]))
                    && (args.length < 2 || parameters[1].isInstance(args[1]))) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        // Thrown when the manager declares no static with that shape.
        throw new NoSuchMethodException(returnType.getSimpleName() + " of " + type.getSimpleName());
    }

    private PlaylistStatus status() throws Exception {
        // The manager's status static, which takes the manager as its argument.
        return (PlaylistStatus) call(PlaylistStatus.class, manager);
    }

    private Playlist playlist() throws Exception {
        // The no-argument static that returns the manager's current playlist.
        return (Playlist) call(Playlist.class);
    }

    private Intent loadIntent() throws Exception {
        // The static that builds a load intent for the file name.
        return (Intent) call(Intent.class, manager, FILENAME);
    }

    /** Handles intent on the worker, and gives the names of the broadcasts it sent. */
    private List<String> handle(Intent intent) throws Exception {
        // Cleared first, so the names returned come only from this intent.
        broadcasts.clear();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        try {
            onHandleIntent.invoke(manager, intent);
        } catch (InvocationTargetException e) {
            // Unwrapped so that a failure inside the manager fails the test as itself.
            throw (Exception) e.getCause();
        }
        // Delivers the broadcasts that were queued while the intent was handled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips the prefix, so ".../Foo.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(broadcast.getAction().substring((prefix + "broadcast.").length()));
        }
        return names;
    }

    /** The request that Audio34202.requestPlaylistExpand makes. */
    private Intent expandRequest() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager);
        expander.path = "Audio34202/playlist_254216_214224_34202";
        expander.id = Audio34202.class.getName();
        // The built playlist goes to the manager's static void setter, so EXPAND works on this
        // unexpanded playlist.
        call(void.class, expander.build());
        Intent intent = new Intent(prefix + "action.EXPAND");
        // Resource ids of Audio34202's files, titles, descriptions and track types, from which the
        // expansion reads its items.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio34202_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio34202_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio34202_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio34202_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        // This flag causes the second broadcast, PLAYLIST_SAVED, after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void loadWithoutASavedFileReportsNotFound() throws Exception {
        assertEquals(asList("PLAYLIST_NOT_LOADED"), handle(loadIntent()));
        // The reason travels as the name of the status in the STATUS extra.
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void expandTurnsTheFolderIntoItsAssetFilesAndSaves() throws Exception {
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandRequest()));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = playlist();
        assertEquals(Audio34202.class.getName(), expanded.id);
        assertEquals("Audio34202", expanded.folder);
        // The four resource entries become four items: two asset files, one remote uri and one
        // live stream.
        assertEquals(4, expanded.size());
        assertEquals("psalms/psalm-1.mp3", expanded.getUri(0));
        assertEquals("psalms/psalm-2.mp3", expanded.getUri(1));
        assertTrue(expanded.getItem(1).isAsset());
        assertEquals(manager.getString(R.string.track_folder_description), expanded.getItem(1).description);
        assertEquals(manager.getString(R.string.track_remote), expanded.getUri(2));
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertTrue(new File(manager.getFilesDir(), FILENAME).isFile());
    }

    @Test
    public void loadGivesTheSavedPlaylistUntilItIsOlderThanTheMaxAge() throws Exception {
        handle(expandRequest());
        Playlist saved = playlist();
        // The same void setter with null clears the current playlist, so the load has to read the
        // file back.
        call(void.class, (Playlist) null);
        assertEquals(asList("PLAYLIST_LOADED"), handle(loadIntent()));
        assertEquals(PlaylistStatus.FRESH, status());
        assertTrue(playlist().matches(saved));

        File file = new File(manager.getFilesDir(), FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved time back by 86400001 ms, one more than the 86400000 ms maximum age
        // given below, so the file is just stale.
        json.put("timestamp", System.currentTimeMillis() - 86400001L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Intent load = loadIntent();
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(asList("PLAYLIST_NOT_LOADED"), handle(load));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelStopsTheNextLoad() throws Exception {
        handle(expandRequest());
        // The file is deleted so that SAVE must write it again from the playlist held in memory.
        new File(manager.getFilesDir(), FILENAME).delete();
        assertEquals(asList("PLAYLIST_SAVED"), handle(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILENAME)));
        assertTrue(new File(manager.getFilesDir(), FILENAME).isFile());

        // The system hands CANCEL to onStartCommand, which acts on it at once.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // The cancel is consumed by the next load, which reports ERROR and no playlist.
        assertEquals(asList("ERROR"), handle(loadIntent()));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void cancelBeforeExpandIsReportedOnceAsCancelled() throws Exception {
        Intent expand = expandRequest();
        // The cancel arrives before the EXPAND intent is handled, as when a cancel is sent while
        // an expand request is still queued.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        assertEquals(asList("ERROR"), handle(expand));
        // A single ERROR broadcast carries CANCELLED_EXPANDING, and the manager then reports no
        // further broadcast.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
