/*
 * Runs one audio playlist screen. It builds or loads the playlist, lists it in a RecyclerView, and
 * controls playback through a bound AudioService, while a started and bound AudioCacheService
 * tracks downloaded files. onCreate either builds the playlist directly from resource arrays or
 * asks Audio26565_PlaylistManager to load or expand it; the manager answers with local broadcasts,
 * and PlaylistManagerReceiver installs the result and calls refreshPlaylistView. onStart binds the
 * services and registers three receivers, and onStop undoes all of that, so service references and
 * broadcasts only drive the UI between those two callbacks. Track context menus lead to downloads,
 * sharing, a track info dialog filled by background tasks, and setting a track as a system sound
 * after a two-step permission flow.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The listener roles it implements are the ones passed as this when refreshPlaylistView builds the
 * PlaylistAdapter, and onClick serves the transport buttons wired in onCreate, so a row tap, a
 * row's context menu and a button press all end up in methods of this one activity.
 */
public class Audio26565 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
	//--------------------------------------------------
    // Constants
    //--------------------------------------------------
    
 	// Dialogs
    protected static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_GETTING_TRACK_INFO is shown first as an indeterminate progress dialog; its
     * onPrepareDialog starts the metadata fetch, and the result path removes it and shows
     * DIALOG_TRACK_INFO. Both numbers are passed to showDialog and removeDialog, so they must stay
     * distinct from any dialog id the superclass handles.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission types
	private static final int PERMISSION_SET_AS_RINGTONE = 1;
	/**
	 * These permission types are also used as request codes for ActivityCompat.requestPermissions,
	 * so onRequestPermissionsResult can switch on the request code and tell which sound type to
	 * set. For example, a ringtone request comes back with requestCode 1 and leads to
	 * setTrackAsSound with TYPE_RINGTONE.
	 */
	private static final int PERMISSION_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SET_AS_ALARM_SOUND = 3;
	
	// Permission requests
	private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 50;
	
	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate.
	 * KEY_GETTING_TRACK_INFO holds the pending AudioItem as a Parcelable, not a boolean, and the
	 * KEY_TRACK_INFO_ keys hold the dialog text, so the track info dialog can be refilled after
	 * the activity is recreated.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_TAKE_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAY_AFTER_REFRESHING = "StartProgressWhenActionReady";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	// Intent extras
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	
	//--------------------------------------------------
    // Static variables
    //--------------------------------------------------

	private static boolean ready = true;
	
	private static AndromoActivity.ActivityHelper commonHelper = new AndromoActivity.ActivityHelper();
	    
    //--------------------------------------------------
    // Member variables
    //--------------------------------------------------

	private int backgroundColor;
    /**
     * Starts at -1 and is a separate value from the trackIndex parameters of the click and menu
     * handlers. The share paths pass it to TrackLabels.getLabel only when no now-playing text
     * could be built.
     */
    int trackIndex = -1;
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds at most one cache scan at a time. startPlaylistCacheTask cancels the old task before
     * creating a new one, and onStop cancels it and drops the reference, so a scan does not
     * outlive the visible screen.
     */
    private PlaylistLoadTask playlistLoadTask;

    /**
     * Text shown in the track info dialog. It is written by showTrackInfo or by the asset-failure
     * path in onPrepareDialog, and saved and restored through the Bundle. onPrepareDialog hides
     * each section whose string is null or empty; this scroll offset is applied to the
     * description's ScrollView once it has been laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose metadata is being fetched. It is set just before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read by onPrepareDialog to choose the fetch method,
     * and cleared when a result arrives, when the progress dialog is cancelled, or in onDestroy.
     * While it is non-null, onCreate asks for a playlist load with a zero age limit.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by isNewHtml; a match makes the live-stream branch of
     * onPrepareDialog skip the fetch and show the empty result. It is volatile, so a write from
     * another thread is seen by the main thread that reads it. It is saved under
     * KEY_LAST_BAD_7_HTML.
     */
    volatile String lastBadHtml;

    /**
     * These two fields keep a sound-setting request alive across the write-settings dialog, the
     * system settings screen and the runtime permission dialog; -1 in either means no request is
     * pending. Every outcome path (grant, denial, cancel, negative button, or a settings result
     * without access) resets both to -1.
     */
    private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * onCreateTrackContextMenu adds the ringtone, notification and alarm entries only when these
	 * flags are true, and onContextItemSelected checks the same flag again before starting the
	 * permission flow. Sharing is on by default.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and carried across recreation in the Bundle.
	 */
	private boolean takeRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set by startRefreshAnimation when the refresh menu item does not exist yet, for example
	 * while onCreate runs before the menu is built. onCreateOptionsMenu sees the flag and starts
	 * the animation once the item exists. Starting or stopping the animation clears it.
	 */
	private boolean playAfterRefreshing;
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. PlaylistManagerReceiver replaces it with the manager's
	 * loaded or expanded copy, and playerConnection replaces it with the service's own object when
	 * that object is the same playlist, so both then share one object.
	 */
	private Playlist playlist;
	private TrackInfoLoader pendingCacheJob;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    //--------------------------------------------------
    // Overridden superclass methods
    //--------------------------------------------------
	
	@Override
	protected final boolean isHelperEnabled()
	{
		return commonHelper.isEnabled(this, "none");
	}

	@Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
	@Override
	protected final boolean isRootActivity()
	{
		return false;
	}

	@Override
    protected final String getActivityType() { return "Audio"; }
    
    @Override
	protected final String getActivityTitle()
	{
    	return this.getString(R.string.Audio26565_activity_title);
	}

    @Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The order matters: views and buttons are wired first, saved state is restored next, and only
	 * then does the code decide how to obtain the playlist, because that decision reads
	 * showingTrackInfo and pendingItem from the restored state. Theme colours come last, after
	 * every view they tint exists.
	 */
	@Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio26565_activity_title);

        // The control strip is inflated from a ViewStub. setInflatedId(View.NO_ID) keeps the ids
        // declared in the music_controls layout instead of replacing the root's id with one from
        // the stub. If inflation yields nothing, the stub is hidden and the null checks on the
        // buttons below skip them.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
        
        // Buttons are looked up only when not already cached; updatePlayPauseButtons repeats the
        // same lazy lookup, so either method can run first.
        if (playButton == null)
        {
        	playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
        	pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
        	shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
        	repeatButton.setOnClickListener(this);
        }

		// The layout must contain R.id.recycler, because the calls below dereference it without a
		// null check. setHasFixedSize tells RecyclerView that adapter changes do not change its
		// own size.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Only a recreated activity has a saved state. Restoring statusText through setTitle puts
        // the previous track title back before any service broadcast arrives.
        if (savedState != null)
        {
            showingTrackInfo = savedState.getBoolean(KEY_IS_SHOWING_TRACK_INFO);
            lastBadHtml = savedState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoTitle = savedState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
            	setTitle(statusText);
            }
            playAfterRefreshing = savedState.getBoolean(KEY_PLAY_AFTER_REFRESHING);
            takeRefreshAction = savedState.getBoolean(KEY_TAKE_REFRESH_ACTION);
            playlistExpandable = savedState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        
        Intent intent = getIntent();
        if (intent != null)
        {
        	// -1 means no track was requested. The value is consumed by refreshPlaylistView or by
        	// playerConnection, whichever first finds both a playlist and a connected service, and
        	// is then reset to -1.
        	autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
        	intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        pendingPlaylistStart = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so nothing new is requested here. Otherwise an expandable playlist goes to the manager,
        // and a plain one is built right away.
        if (!Audio26565_PlaylistManager.isLoadingOrExpanding(this))
        {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio26565_track_types, R.array.Audio26565_track_files);
            if (playlistExpandable)
        	{
        		takeRefreshAction = true;
	    		// The age limit is 86,400,000 ms, which is 24 hours, in the normal case. It drops
	    		// to 0 when the track info dialog was showing or a fetch was pending before
	    		// recreation. For example, a fresh launch passes 86400000, while a rotation with
	    		// the info dialog open passes 0.
	    		long validAgeMilliSecs = (!showingTrackInfo && pendingItem == null ? 86400000L : 0L);
	    		loadPlaylist(validAgeMilliSecs);
        	}
        	else
        	{
				// A plain playlist is built on the main thread from the four parallel resource
				// arrays, with the saved shuffle and repeat modes. It uses the same path and the
				// same id (this class's name) as expandPlaylist, so the two ways of building
				// produce playlists with matching ids.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio26565/playlist_254216_214224_26565";
				expander = expander.addTracks(this, R.array.Audio26565_track_files, R.array.Audio26565_track_titles,
									R.array.Audio26565_track_descriptions, R.array.Audio26565_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
        	}
        }
        else
        {
        	// With no saved state, playlistExpandable and takeRefreshAction are recomputed from
        	// the resources. After recreation they keep their Bundle values. If an expansion is
        	// running, startRefreshAnimation only sets playAfterRefreshing here, because the
        	// options menu has not been created yet.
        	if (savedState == null)
        	{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio26565_track_types, R.array.Audio26565_track_files);
        		takeRefreshAction = playlistExpandable;
        	}
        	if (Audio26565_PlaylistManager.isExpanding(this))
        	{
        		startRefreshAnimation();
        	}
        }
        
        // Make the music buttons control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Show the content ad
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }
        
        applyThemeColors(-1);
    }
    
    /**
     * A color of -1 means the colour is taken from the toolbar theme's text colour; if that theme
     * attribute is missing, primaryColor keeps its current value. secondaryColor starts as
     * primaryColor and is replaced by the theme's inactive variant when the theme exists. Primary
     * tints the transport buttons and time labels; secondary tints the shuffle and repeat
     * indicators until updateShuffleIndicator or updateRepeatIndicator picks a mode-specific tint.
     */
    private void applyThemeColors(int color)
    {
    	if (color == -1)
    	{
    		int toolbarID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        	if (toolbarID != 0)
        	{
        		primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarID));
        	}
    	}
    	else
    	{
    		primaryColor = color;
    	}
    	secondaryColor = primaryColor;
    	int toolbarID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    	if (toolbarID != 0)
    	{
    		secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarID), primaryColor);
    	}
        
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null)
        {
        	imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null)
        {
        	imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
        {
        	textView.setTextColor(primaryColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null)
        {
        	textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null)
        {
        	imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null)
        {
        	imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
        	imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
        	imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null)
        {
        	textView.setTextColor(primaryColor);
        }
    }
    
    /**
     * A backgroundColor of -1 leaves the control strip's background unchanged. textColor goes
     * straight to applyThemeColors, so -1 there means the theme colour is used.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor)
    {
    	if (backgroundColor != -1)
    	{
    		this.backgroundColor = backgroundColor;
    		LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
    		if (layout != null)
    		{
    			layout.setBackgroundColor(this.backgroundColor);
    		}
    	}
    	applyThemeColors(textColor);
    }
       
    /**
     * Lower-cases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventName()
    {
    	return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * The player service is bound at most once per visible period: serviceBindRequested blocks a
     * second bind before the connection arrives, and onStop clears both flags. Receivers are
     * registered only while their fields are null; onStop unregisters them and sets them to null,
     * so each onStart registers exactly one set.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();
    	playerType = PodcastPreferences.getDefaultPlayMode(this);
    	
    	// Bind to the audio service
    	if (!serviceBound && !serviceBindRequested)
    	{
    		serviceBindRequested = true;
			Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		// The cache service is started and bound on every onStart. onStop unbinds cacheConnection
		// unconditionally, which relies on this bind having happened.
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    	
        // Register receiver for AudioService broadcasts
        if (audioServiceReceiver == null)
        {
        	// Only the five actions listed here reach AudioServiceReceiver. The DEFAULT category
        	// is added to the filter as well.
        	IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
  			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
  			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
  			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
  			filter.addCategory(Intent.CATEGORY_DEFAULT);
  			audioServiceReceiver = new AudioServiceReceiver();
  			if (audioServiceReceiver != null)
  			{
  				broadcastManager.registerReceiver(audioServiceReceiver, filter);
  			}
        }
  	  
        // Register receiver for SetRingtoneService (for SetRingtone requests).
        if (setRingtoneReceiver == null)
        {
	  		IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
        }
       
        // Register receiver for the playlist manager (load, expand and save results).
        if (playlistManagerReceiver == null)
        {
	  		IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
        }
        
        // On the first start audioService is still null here, so this shows the idle state.
        // playerConnection calls refreshPlayerUi again once the service is connected.
        refreshPlayerUi();
    }
    
    /**
     * Runs only when the activity comes back from being stopped. For expandable playlists, an
     * EXPANDED status makes the manager expand again, and a SAVED status reloads the saved file
     * with the 24-hour age limit; other statuses are left to broadcasts that are already pending.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
        	AdManager.refresh();
        	PlaylistStatus status = Audio26565_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long validAgeMilliSecs = 86400000L;
	    		loadPlaylist(validAgeMilliSecs);
			}
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

    /**
     * The list position and playback index are saved on every pause, so refreshPlaylistView can
     * scroll back to the same row on the next build.
     */
    @Override
    protected void onPause()
    {
   		super.onPause();
   		savePlaybackState();
		retainingInstance = false;
    }
    
    @Override
    public final void refreshAds()
    {
    	super.refreshAds();
    	LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    	AdManager.loadAd(this, adLayout);
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// The playlist is saved unless the manager is already saving or expanding. This avoids
    	// sending a second request for work already in progress, and an expansion was started with
    	// SAVE_AFTER_EXPANDING.
    	if (playlistExpandable && !Audio26565_PlaylistManager.isSavingOrExpanding(this))
    	{
    		savePlaylist();
    	}
    	if (playlistLoadTask != null)
    	{
    		playlistLoadTask.cancel(true);
    		playlistLoadTask = null;
    	}

    	// Unbinding is also done when only a bind request is pending, because bindService has
    	// already registered playerConnection. Both flags are cleared so the next onStart binds
    	// again.
    	if (serviceBound || serviceBindRequested)
    	{
    		unbindService(playerConnection);
    		serviceBound = false;
    		serviceBindRequested = false;
    	}
    	unbindService(cacheConnection);
    	cacheBound = false;

        if (audioServiceReceiver != null)
        {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
        	broadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
        	broadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        // The cached views are cleared so that setTitle and refreshPlayerUi look them up again
        // after a restart. The refresh animation is stopped because the manager's answer may
        // arrive while no receiver is registered.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy()
    {
    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
    	if (blinkTimer != null)
    	{
    		blinkTimer.stop();
    	}
    	super.onDestroy();
    }
    
    private boolean retainingInstance;
    
    /**
     * Marks that the activity is being torn down so it can be recreated with retained state.
     * onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
	public void onSaveInstanceState(Bundle saveBundle)
	{
		super.onSaveInstanceState(saveBundle);
		
		// pendingItem is saved only when it is non-null; a missing key restores as null in
		// onCreate.
		if (pendingItem != null)
        {
        	saveBundle.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
		saveBundle.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		
		saveBundle.putBoolean(KEY_IS_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise nothing is written under this key, and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
            	trackInfoScrollY = scrollView.getScrollY();
            	saveBundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        saveBundle.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        saveBundle.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        saveBundle.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        saveBundle.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        saveBundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saveBundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		saveBundle.putBoolean(KEY_PLAY_AFTER_REFRESHING, playAfterRefreshing);
		saveBundle.putBoolean(KEY_TAKE_REFRESH_ACTION, takeRefreshAction);
		saveBundle.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        saveBundle.putString(KEY_STATUS_TEXT, statusText);
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    //--------------------------------------------------
    // Supporting classes
    //--------------------------------------------------

    private void expandPlaylist()
    {
        // The manager receives an empty shell playlist with this screen's path, id and modes
        // through the static setCurrentPlaylist, along with the resource ids it needs to fill the
        // shell. The shell is handed over before startService, so the service finds it when it
        // handles EXPAND. The result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26565_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio26565/playlist_254216_214224_26565";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
        Audio26565_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26565_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26565_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26565_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26565_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26565_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist itself.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Set only by cacheConnection.onServiceConnected. A null value means the cache service is not
     * connected yet; the menu handlers then fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask()
	{
		// Without a connected cache service nothing starts here. cacheConnection calls this method
		// again when it connects, so whichever of refreshPlaylistView and the connection comes
		// later runs the scan. A running scan is cancelled before it is replaced, so only the
		// newest one can refresh the adapter.
		if (cacheService != null)
		{
			if (playlistLoadTask != null)
			{
				playlistLoadTask.cancel(true);
			}
			playlistLoadTask = new PlaylistLoadTask();
			playlistLoadTask.activity = this;
			playlistLoadTask.execute();
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
          	ServiceBinder binder = (ServiceBinder) service;
        	cacheService = (AudioCacheService) binder.serviceRef.get();
        	cacheBound = true;
			// Both cache files are named before the scan is started, so the scan reads entries
			// only after selectCache and loadForMerge have run.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Audio26565_cache.dat");
			startPlaylistCacheTask();
        }
 
        // Marks the cache as unbound and drops pendingCacheJob.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
        	cacheBound = false;
        	pendingCacheJob = null;
        }
    };
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    /**
     * Returns true only when the cache service is connected, the name is non-empty, and a file
     * with that path exists. A null or empty name returns false without touching the file system.
     */
    private boolean isCachedFileAvailable(String localFileName)
    {
    	return cacheService != null && localFileName != null && localFileName.length() > 0
    			&& new File(localFileName).exists();
    }

    /**
     * A raw AsyncTask. The activity field must be set before execute, because doInBackground reads
     * the playlist and both services through it. The scan runs on a worker thread and only reports
     * a Boolean; onPostExecute then refreshes the adapter on the main thread.
     */
    final class PlaylistLoadTask extends AsyncTask
    {
    	Audio26565 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
        	// doInBackground always returns a Boolean, so the cast and unboxing get a value. A
        	// cancelled task or an unchanged scan does not refresh the list.
        	Boolean changed = (Boolean) result;
        	if (!isCancelled() && changed && activity.recyclerView != null)
        	{
	        	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	        	if (adapter != null)
	        	{
					adapter.notifyDataSetChanged();
	        	}
        	}
        }

    	@Override
        protected final Object doInBackground(Object[] params)
        {
    		// There are two versions of the scan. With an AudioService it reconciles the cache
    		// flags and also the PLAYING, STREAMING and PAUSED states against the service. Without
    		// one it only reconciles the cached flag and the DOWNLOADED state. Both loops check
    		// isCancelled on every item, so cancel(true) ends them early.
    		Playlist playlist = activity.playlist;
    		boolean changed = false;
    		if (playlist != null && activity.cacheService != null)
    		{
    			boolean cacheEnabled = CacheSettings.isCacheEnabled();
    			boolean cleanup = CacheSettings.isAutoDownloadEnabled();
    			if (activity.audioService != null)
    			{
					// When the service is playing a different playlist, an empty placeholder item
					// stands in for the current item, so no row of this playlist counts as
					// current.
					boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem item = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int length = activity.playlist.size();
					for (int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String selection = audioItem.uri;
							boolean currentItem = audioItem.isSameAs(item);
							
							// Entries marked as cached lose the mark when caching is off or the
							// file is gone. For example, a cached entry whose file was deleted
							// gets setInCache(false) and changed is set to true. A DOWNLOADED
							// entry that is not yet marked is marked if its file exists, or reset
							// to NONE if not; changed is set either way.
							if (activity.cacheService.hasEntry(selection))
							{
								CacheItem cacheItem = activity.cacheService.getItem(selection);
								if (cacheItem.cached)
								{
									// Unmark the item if its cached file is gone
				    				if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
				    				{
				    					activity.cacheService.setInCache(selection, false);
				    					changed = true;
				    				}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				    			{
				    				if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
				    				{
				    					activity.cacheService.setInCache(selection, true);
				    				}
				    				else
				    				{
				    					activity.cacheService.setState(selection, CacheItem.CacheState.NONE);
				    				}
				    				changed = true;
				    			}
								
								// With cleanup on, queued items are requested again
								// and items left playing or streaming are stopped
								// unless they are the current item of the playing playlist.
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED entry is requested again, except
								// items that are not downloadable and live streams.
								if (cleanup && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable()
											&& !(audioItem.type.isLiveStream()))
									{
										activity.cacheService.download(audioItem.uri, false);
									}
								}
				    			else if ((state == CacheItem.CacheState.PLAYING
			    						|| state == CacheItem.CacheState.STREAMING)
				    					&& (!isPlaylistPlaying || !currentItem))
				    			{
				    				// A PLAYING or STREAMING state left on a row that is not the
				    				// service's current item is reset to STOPPED. For example,
				    				// track 3 still marked PLAYING while the service now plays
				    				// another playlist ends up STOPPED.
				    				activity.cacheService.setState(selection, CacheItem.CacheState.STOPPED);
									changed = true;
				    			}
							}
							
							// The current item of the playing playlist gets STREAMING, PLAYING or
							// PAUSED from the live service state. Because changed is set whenever
							// the service is playing or paused, each such scan refreshes the list.
							if (isPlaylistPlaying && currentItem)
							{
			    				if (activity.audioService.isPlaying())
			    				{
		    						if (activity.audioService.isStreaming())
		    						{
		    							activity.cacheService.setState(selection, CacheItem.CacheState.STREAMING);
		    						}
		    						else
		    						{
		    							activity.cacheService.setState(selection, CacheItem.CacheState.PLAYING);
		    						}
	    							changed = true;
			    				}
			    				else if (activity.audioService.isPaused())
			    				{
			    					activity.cacheService.setState(selection, CacheItem.CacheState.PAUSED);
			    					changed = true;
			    				}
							}
						}
					}
    			}
    			else
    			{
    				// No audio service - only the download states are checked
    				int length = activity.playlist.size();
					// Same cached and DOWNLOADED reconciliation as above, without any playback
					// states, since there is no service to compare against.
					for (int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
    						String selection = item.uri;
							if (activity.cacheService.hasEntry(selection))
							{
								CacheItem cacheItem = activity.cacheService.getItem(selection);
								if (cacheItem.cached)
								{
				    				if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
				    				{
				    					activity.cacheService.setInCache(selection, false);
				    					changed = true;
				    				}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				    			{
				    				if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
				    				{
				    					activity.cacheService.setInCache(selection, true);
				    				}
				    				else
				    				{
				    					activity.cacheService.setState(selection, CacheItem.CacheState.NONE);
				    				}
				    				changed = true;
				    			}
							}
						}
					}
    			}
    		}
    		else if (activity.playlist != null)
    		{
    			// Cache service unavailable - nothing to refresh
    		}
    		return new Boolean(changed);
    	}

        @Override
        protected final void onCancelled()
        {
        }
    }
    
    /**
     * The adapter is created on the first call and only has its playlist swapped on later calls,
     * so the RecyclerView keeps one adapter. The cache scan is started again each time, because
     * the new playlist's rows need fresh cache states.
     */
    private void refreshPlaylistView()
    {
    	if (recyclerView == null)
		{
    		return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26565));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();
	
		// listIndex comes from savePlaybackState, with 0 (the top) as the default.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// A pending start runs only when both the playlist and the service exist. Otherwise
		// autoPlayTrack and pendingPlaylistStart stay set until playerConnection connects and runs
		// the same check.
		if (playlist != null && audioService != null)
    	{
    		// Auto-play does not interrupt other playback: it starts the track only when the
    		// service is stopped, or paused on a different playlist. autoPlayTrack is reset to -1
    		// either way, so a skipped request is not retried.
    		if (autoPlayTrack >= 0)
			{
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& !isPlaylistPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingPlaylistStart)
			{
				// Same rule as auto-play, but it starts track 0.
				boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
								&& !isPlaylistPlaying))
				{
					playTrack(0);
				}
			}
			else
			{
				// nothing to do
				return;
			}
			pendingPlaylistStart = false;
    	}
    }
    
    /**
     * Negative indices are ignored.
     */
    @Override
    public final void onTrackClicked(int trackIndex)
    {
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
			String eventName = getEventName();
        	String label = getString(R.string.Audio26565_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio26565");
		}
    }
    
    /**
     * The playlist's current index is set even without a service, so the list can highlight the
     * choice. Playback starts only when the adapter returns an item for the index and a service is
     * connected. The service gets this playlist, position 0 and no auto-resume before the play
     * action is sent.
     */
    private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// Select the track in the playlist
			playlist.setCurrentIndex(trackIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// titleView is cleared so the next setTitle looks the view up again and writes the new
			// title into it. If the service is not bound, the same intent also binds it, and
			// playerConnection refreshes the UI; otherwise the UI is refreshed now.
			titleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}
    
    /**
     * getPreferences, used for the list position, is keyed by the activity class. This file
     * instead has a fixed name, and REPEAT_MODE and PLAYLIST_MODE in it are read back by
     * getRepeatMode and getShuffleMode.
     */
    private static final String SHARED_PREFERENCES_FILENAME = "com.dalvitix.dev3.englishaudiobible.AudioActivity";    
    private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	}
    
    /**
     * The new mode reaches the service, the local playlist, the indicator and the preferences, in
     * that order. commit writes synchronously. The options menu passes a null message, so only the
     * indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("REPEAT_MODE", mode.name());
				preferencesEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
    
    /**
     * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist gets the
     * same mode but is shuffled only when hasSameOrder reports that its order differs from the
     * local playlist's, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service's playlist may be a different object from the local one, so the mode is set
		// on it separately.
		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist(): null);
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
			// Shuffle the service playlist unless it already has this playlist's order
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist): true))
			{
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("PLAYLIST_MODE", mode.name());
				preferencesEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
    
    /**
     * With preferences available, the stored name (default OFF) always gives a mode, so the
     * playlist and service fallbacks below run only if getAudioPreferences returns null. A stored
     * name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			String defaultMode = Playlist.RepeatMode.OFF.name();
			String modeName = preferences.getString("REPEAT_MODE", defaultMode);
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
    
    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default stored name.
     */
    private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			String modeName = preferences.getString("PLAYLIST_MODE", defaultMode);
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
    
    private void savePlaybackState()
    {
    	if (layoutManager != null)
    	{
	    	// The first fully visible row is saved. NO_POSITION, which occurs when no row is fully
	    	// visible, is stored as 0 so the list restores at the top.
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			
			// Write current track to shared preferences
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null)
				{
					preferencesEditor.putInt("listIndex", listIndex);
					
					if (playlist != null)
					{
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
    	}
    }

    /**
	 * Create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu.
		MenuInflater inflater = getMenuInflater();
		// The share and refresh items are adjusted after inflating. For the share item, adjusting
		// means showing it as an action with an icon; for the refresh item it means keeping or
		// removing it.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is kept only while the refresh action is enabled. If an expansion was
		// running before the menu existed, its animation starts now.
		if (takeRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (playAfterRefreshing)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Check the current shuffle and repeat options before the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the checked radio items always follow the stored
		// modes. Any shuffle mode other than SEQUENTIAL checks the "on" item.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu submenu = shuffleMenu.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				MenuItem shuffleOption = submenu.findItem(id);
				if (shuffleOption != null)
				{
					shuffleOption.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// The off item is the default, so a mode without its own case checks off.
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem repeatOption = submenu.findItem(id);
				if (repeatOption != null)
				{
					repeatOption.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle options menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// b marks that this method handled the item; unhandled ids fall through to the superclass.
		// The shuffle items leave b false, so the superclass also receives them after the mode has
		// been set.
		boolean b = false;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				b = true;
				break;
			
			// The list position is saved before expansion starts, so the rebuilt list can scroll
			// back to it in refreshPlaylistView.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				String eventName = getEventName();
	        	String label = getString(R.string.Audio26565_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio26565");
				Analytics.trackEvent("Audio", "Refresh", null);
				b = true;
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					b = true;
				}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					b = true;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					b = true;
				}
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			// The share text is taken from the service's now-playing text (unless it is the
			// no_track placeholder), plus the URI of a remote item. Without a service track, it
			// comes from the local current item through buildNowPlayingText. For example,
			// now-playing text "Track A" on a remote item gives the listening_to text for "Track
			// A", a space, and the item's URI.
			case R.id.share:
			{
				String title = "";
				if (audioService != null && audioService.hasTrack())
				{
					String description = audioService.getNowPlayingText();
					if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, description);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (title.length() > 0)
						{
							title += " ";
						}
						title += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Last fallback: the label for the trackIndex field, formatted with listening_to.
				if (title.length() == 0)
				{
					title = TrackLabels.getLabel(this, trackIndex);
					title = getString(R.string.listening_to, title);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(sendIntent);
				b = true;
			}
			break;

			// The stop action goes to whichever service class is bound, through startService.
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				b = true;
				break;

			default:
				// Not handled here, the superclass handles it.
				break;
		}

		return (b ? true : super.onOptionsItemSelected(item));
	}
	
	/**
	 * True only while a service is connected and holds the same playlist as this screen, as judged
	 * by isSameAs. Most player UI updates and broadcasts are gated on this check.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Every entry uses the track index as its item id and the action as its group id;
	 * onContextItemSelected decodes both. For an invalid index the menu stays empty. The cache
	 * entries are told whether this row is the current track of the playing playlist.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
    	boolean validItem = playlist != null && playlist.isValidIndex(trackIndex);
        if (validItem)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone())
            {
                menu.add(MENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            PlaylistAdapter.addCacheMenuItems(menu, trackIndex, item, cacheService, audioService, isPlaylistPlaying() && playlist.isCurrentIndex(trackIndex));
            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
		}
	}
    
    /**
     * Returns true after any track action. Only item id -1 and group ids with no case here go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	int trackIndex = item.getItemId();
    	if (trackIndex ==  -1)
		{
			// Not a track item
			return super.onContextItemSelected(item);
		}
    	else
    	{
	    	switch (item.getGroupId())
	    	{
	    		// Storing pendingItem before showDialog matters, because onPrepareDialog reads it
	    		// to pick the fetch method.
	    		case MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
	            			boolean isLiveStream = audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
		            break;
				
                // The write-settings check comes first. The full chain is: write-settings dialog,
                // system settings screen, onActivityResult, storage permission,
                // onRequestPermissionsResult, and finally setTrackAsSound. When settings access
                // already exists, the chain starts at the storage step.
                case MENU_GROUP_SET_RINGTONE:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_SET_AS_RINGTONE, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_SET_AS_RINGTONE, trackIndex);
						}
					}
	                break;
	                
	            case MENU_GROUP_SET_NOTIFICATION_SOUND:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_SET_AS_NOTIFICATION_SOUND, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_SET_AS_NOTIFICATION_SOUND, trackIndex);
						}
					}
					break;
					
				case MENU_GROUP_SET_ALARM_SOUND:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSION_SET_AS_ALARM_SOUND, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_SET_AS_ALARM_SOUND, trackIndex);
						}
					}
					break;
				
				// Shares a single row's text instead of the now-playing text. Errors for a missing
				// item or playlist are shown as toasts, and nothing is sent in those cases.
				case MENU_GROUP_SHARE:
					if (shareAllowed)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String title = buildNowPlayingText(audioItem);
								if (title.length() == 0)
								{
									title = TrackLabels.getLabel(this, this.trackIndex);
									title = getString(R.string.listening_to, title);
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
				        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;
					
                default:
                	// The remaining groups are the playback and cache actions.
                	switch (item.getGroupId())
        			{
						case MENU_GROUP_PLAY_ITEM:
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null)
								{
									// do { } while (false) lets each break skip the rest of the
									// block; the break inside the switch leaves the switch.
									do
									{
										// Do not download live streams
										if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
										{
											break;
										}
										
										// Each PendingIntent gets a fresh request code. Without
										// FLAG_UPDATE_CURRENT, getService returns an existing PendingIntent whose
										// intent matches and keeps its old extras.
										int playRequestCode = RequestCodes.next();
										Playlist trackPlaylist = playlist;
										String title = audioItem.title;
										
										Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
										playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
										if (trackPlaylist != null)
										{
											playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", trackPlaylist.id);
										}
										playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26565_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty())
										{
											playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
										}

										// The load request is wrapped in its own PendingIntent and
										// placed inside the play intent, so whoever fires the play
										// intent can also reload this playlist from its JSON file.
										// Both PendingIntents are immutable.
										Intent tracklistLoadIntent = Audio26565_PlaylistManager.createLoadIntent(this, "Audio26565_playlist.json");
										PendingIntent tracklistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), tracklistLoadIntent, PendingIntent.FLAG_IMMUTABLE);
										playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", tracklistLoadPendingIntent);
										PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
										if (playPendingIntent != null)
										{
											final boolean playWhenDownloaded = true;
											final boolean displayToast = true;
											if (cacheService != null)
											{
												// playPendingIntent is handed to the cache so it
												// fires once the download completes. The intent
												// fallback carries the same PendingIntent plus an
												// explicit AUTOPLAY flag.
												cacheService.startDownload(audioItem.uri, false, displayToast, playPendingIntent);
											}
											else
											{
												// Cache service not available, use intent
												Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
												downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
												downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", playWhenDownloaded);
												downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
												startService(downloadIntent);
											}
											String eventName = getEventName();
								        	String label = getString(R.string.Audio26565_activity_title);
											Analytics.trackEvent("Audio", "Play", "Audio26565");
										}
										else
										{
											Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
											break;
										}
									} while (false);
								}
							}
							break;
							
						// Same checks as the play-after-download path, but with no autoplay
						// intent.
						case MENU_GROUP_DOWNLOAD_ITEM:
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null)
								{
									do
									{
										// Do not download live streams
										if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
										{
											break;
										}
										
										final boolean playWhenDownloaded = false;
										if (cacheService != null)
										{
											cacheService.download(audioItem.uri, playWhenDownloaded);
										}
										else
										{
											// Cache service not available, use intent
											Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", playWhenDownloaded);
											startService(downloadIntent);
										}
									} while (false);
								}
							}
							break;
							
						// Cancelling needs a connected cache service; without one the selection
						// does nothing.
						case MENU_GROUP_CANCEL_DOWNLOAD:
							if (playlist != null && cacheService != null)
							{
								AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null)
								{
									cacheService.cancelDownload(audioItem.uri);
								}
							}
							break;

						// Both entries start playback through playTrack.
						case MENU_GROUP_PLAY:
						{
							playTrack(trackIndex);
							String eventName = getEventName();
				        	String label = getString(R.string.Audio26565_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio26565");
							break;
						}

						case MENU_GROUP_STREAM:
						{
							playTrack(trackIndex);
							String eventName = getEventName();
				        	String label = getString(R.string.Audio26565_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio26565");
							break;
						}

    	            	// Pause and stop act only on the current track of the playlist the service
    	            	// is playing; on any other row they do nothing.
    	            	case MENU_GROUP_PAUSE:
							if (audioService != null && playlist != null
									&& isPlaylistPlaying()
									&& playlist.isCurrentIndex(trackIndex))
							{
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
							break;
							
						case MENU_GROUP_STOP:
							if (audioService != null && playlist != null
									&& isPlaylistPlaying()
									&& playlist.isCurrentIndex(trackIndex))
							{
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
							break;
							
						// For the current playing track, the service seeks to 0 and the saved
						// cache progress is cleared. For any other row, only the saved progress is
						// cleared, which needs the cache service. The list is redrawn only if
						// something was reset.
						case MENU_GROUP_RESET:
							boolean reset = false;
							if (audioService != null && playlist != null)
							{
								boolean isPlaylistPlaying = isPlaylistPlaying();
								if (isPlaylistPlaying && playlist.isCurrentIndex(trackIndex))
								{
									audioService.startPosition = 0;
									audioService.setAutoResume(false);
									audioService.seekTo(0);
									if (cacheService != null)
									{
										// Reset clears the saved position
										cacheService.setProgress(playlist.getUri(trackIndex), 0);
									}
									reset = true;
								}
								else if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(trackIndex), 0);
									reset = true;
								}
								if (reset)
								{
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
							}
							break;
							
						// Deletes the cached file directly when the cache is connected, and
						// otherwise through a DELETE intent.
						case MENU_GROUP_DELETE_ITEM:
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null)
								{
									if (cacheService != null)
									{
										cacheService.deleteCachedFile(audioItem.uri);
									}
									else
									{
										// Cache service not available, use intent
										Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
										startService(deleteIntent);
									}
								}
							}
							break;

						default:
		                	return super.onContextItemSelected(item);
        			}
                	break;
	        }
    	}
        
        return true;
    }

	/**
	 * The request is recorded first, so both the dialog listeners and onRequestPermissionsResult
	 * can find it. If the permission is already granted, the sound is set at once and the record
	 * is cleared. Otherwise the permission type is the request code, which the result callback
	 * switches on.
	 */
	private void requestStoragePermission(final int permissionType, final int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
										!= PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the system request is made only after the user presses OK
			// in the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						// pendingPermissionType is read when OK is clicked, not when the dialog
						// was built.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio26565.this,
			                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, clickListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		}
		else
		{
			switch (permissionType)
			{
				case PERMISSION_SET_AS_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case PERMISSION_SET_AS_NOTIFICATION_SOUND:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case PERMISSION_SET_AS_ALARM_SOUND:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
	}

	/**
	 * An empty grantResults array counts as not granted. Both pending fields are cleared after
	 * every result, including request codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_SET_AS_RINGTONE:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_SET_AS_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_SET_AS_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Nothing is granted here. OK opens the system write-settings screen for this package, and the
	 * answer arrives in onActivityResult with PERMISSION_WRITE_SETTINGS_REQUEST_CODE. The pending
	 * fields must survive until then.
	 */
	private void requestWriteSettingsPermission(final int permissionType, final int trackIndex)
	{
		pendingPermissionType = permissionType;
		pendingPermissionTrack = trackIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
					startActivityForResult(i, PERMISSION_WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, clickListener, cancelListener);
	}
	
	/**
	 * Before Android M there is no separate write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	
	/**
	 * Both the task and the pending item are cleared at once, before the UI work. The dialog
	 * changes are posted to handler, which was created while the activity was constructed on the
	 * main thread, so they run there whichever thread calls this method.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata result)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Audio26565.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// ShoutcastMetadata.empty() also arrives here for a stream whose filename matches
					// lastBadHtml.
					if (result == null || result == ShoutcastMetadata.empty())
					{
						// No stream metadata: show the playlist title only
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// For example, an item titled "Station" playing "Song" gets the title
						// "Station", a blank line, then "Song". An empty song title keeps just
						// "Station".
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// The stream status is shown as online when status is non-zero, followed
						// by lines for listeners, peak, maximum and bitrate, each separated by the
						// platform line separator.
						trackInfoShoutcast = getString(result.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio26565.this.showDialog(DIALOG_TRACK_INFO);
					// The analytics label says whether this URI was the last failed one.
					if (Audio26565.this.isNewHtml(item.uri))
					{
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					}
					else
					{
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}
	
	/**
	 * @param filename Html filename portion of file
	 * @return True if the filename is not the last one that failed
	 */
	private boolean isNewHtml(String filename)
	{
		// A null filename returns false. While lastBadHtml is null, any non-null filename counts
		// as new.
		return (filename != null && !filename.equals(lastBadHtml));
	}
	
	/**
	 * Managed dialogs are created once and then reused. Each showDialog call goes through
	 * onPrepareDialog, which is where the content is filled and the fetch is started.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
				final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final Dialog theDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
					    showingTrackInfo = false;
					}
                })
				.setOnCancelListener(new DialogInterface.OnCancelListener()
    			{
					@Override
					public final void onCancel(DialogInterface di)
					{
					    showingTrackInfo = false;
					}
    			})
                .create();
				dialog = theDialog;
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // a new one and onPrepareDialog starts a new fetch. If no task exists, cancelling
                // leaves pendingItem as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                	@Override
        			public final void onCancel(DialogInterface dialog)
        			{
        				if (trackInfoTask != null)
        				{
        					trackInfoTask.cancel(true);
        					trackInfoTask = null;
        					pendingItem = null;
        					removeDialog(DIALOG_GETTING_TRACK_INFO);
        				}
        			}
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it copies the trackInfo fields into the
     * view; for DIALOG_GETTING_TRACK_INFO it starts the background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The contents are filled only while showingTrackInfo is true. Each optional
                // section shows or hides its heading, divider line and text together, based on
                // whether its string is empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
    
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
    
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
    
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Remove the heading and line
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Only used for streams
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Remove the heading and line
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; otherwise the restored offset could exceed the content height
                            // and be lost.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The runnable reads trackInfoScrollY when it runs, not when it is
                                // posted.
                                scrollView.post(new Runnable() {
                                	@Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remove the heading and line
                        if (headingView != null)
                        {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            	return;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
            	final AudioItem requestedItem = pendingItem;
                if (requestedItem != null)
                {
		    		// There are three fetch paths: live streams get stream metadata, assets are
		    		// opened from the APK, and any other item is read remotely. Each path stores
		    		// its task in trackInfoTask so the cancel listener and onDestroy can stop it.
		    		if (requestedItem.type.isLiveStream())
		    		{
		    			// Shoutcast metadata
		                if (isNewHtml(requestedItem.uri))
		                {
		                    // When the URI matches lastBadHtml, the fetch is skipped and the empty
		                    // result goes straight to showTrackInfo.
		                    pendingItem = requestedItem;
		                    TrackInfoLoader.ResultListener listener = new Audio26565TrackDownloadListener(this, requestedItem);
		                	MetadataFetchTask task = new MetadataFetchTask(listener);
		                	trackInfoTask = task;
		                	task.execute(requestedItem.uri);
		                }
		                else
		                {
		                    // Use previous result
		                	showTrackInfo(requestedItem, ShoutcastMetadata.empty());
		                }
		                // Returns so the file-tag code below does not also run for a stream.
		                return;
		    		}

	    			// Mp3 metadata
    				pendingItem = requestedItem;
    				// One callback serves both the asset task and the remote task.
    				MetadataCallback listener = new Audio26565TrackInfoCallback(this, requestedItem);
	    			if (requestedItem.isAsset())
	    			{
	    				AssetInfoTask task = new AssetInfoTask(listener);
	    				trackInfoTask = task;
	    				try
	    				{
	    					String filename = requestedItem.uri;
		    				// Asset paths are relative to the playlist folder. For example, folder
		    				// "audio" and URI "a.mp3" open "audio/a.mp3"; with a null or empty
		    				// folder the URI is used as it is.
		    				String folder = (playlist != null ? playlist.folder : null);
		    				if (folder != null && !"".equals(folder))
		    				{
		    					filename = folder + "/" + filename;
		    				}
			    			AssetFileDescriptor descriptor = getAssets().openFd(filename);
							task.execute(descriptor);
	    				}
	    				catch (IOException e)
	    				{
							// When the asset cannot be opened, the dialog falls back to the
							// playlist's title and description, and the other sections are blanked
							// so they stay hidden.
							e.printStackTrace();
	    					// No tags - show the playlist information
	    					trackInfoTask = null;
                			pendingItem = null;
                			if (handler != null)
                			{
	                			handler.post(new Runnable()
		    					{
	                				@Override
		    						public final void run()
		    						{
	                					trackInfoTask = null;
		    		    				removeDialog(DIALOG_GETTING_TRACK_INFO);
		    		    				// Get track title from playlist and show description
		    		    				trackInfoTitle = requestedItem.title;
		    		    				trackInfoShoutcast = "";
		    		    				trackInfoArtist = "";
		    		    				trackInfoAlbum = "";
		    		    				trackInfoYear = "";
		    		    				trackInfoDescription = requestedItem.description;
		    		    				trackInfoScrollY = 0;
		    		    				showingTrackInfo = true;
	    		    					Audio26565.this.showDialog(DIALOG_TRACK_INFO);
		    		    		    	Analytics.trackEvent("Audio", "Show Track Info", "File Description");
		    						}
		    					});
                			}
	    				}
	    			}
	    			else
	    			{
	    				// Remote items are read by URI in the background.
	    				RemoteInfoTask task = new RemoteInfoTask(listener);
	    				trackInfoTask = task;
		             	task.execute(requestedItem.uri);
	    			}
                }
                else
                {
                	// With no pending item there is nothing to fetch, so a failure runnable is
                	// posted to the main thread instead.
                	if (handler != null)
                	{
						handler.post(new Audio26565TrackInfoFailedTask(this));
                	}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
        return;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch (requestCode)
    	{
    		// Resume attempting to set the ringtone
    		case PERMISSION_WRITE_SETTINGS_REQUEST_CODE:
    		{
    			// The decision rests on canWriteSettings, not on resultCode. If access is now
    			// granted and a request is pending, the flow continues to the storage permission
    			// step; otherwise the request is dropped.
    			if (canWriteSettings())
    			{
    				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
    				{
    					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
    				}
    			}
    			else
    			{
    				pendingPermissionType = -1;
    				pendingPermissionTrack = -1;
    			}
    			break;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	private boolean isPhone()
	{
		boolean phone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// With no TelephonyManager the device is treated as a phone; only PHONE_TYPE_NONE counts
		// as no phone.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			phone = false;
		}
		return phone;
	}
    
    /**
     * The checks run in order: external storage must be mounted, the index must be valid, the
     * track must not be a live stream, and a ringtone needs a phone. Only then does
     * SetRingtoneService get the item, the playlist folder and the sound type. Each failure shows
     * its own toast.
     */
    private void setTrackAsSound(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String title = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, title, Toast.LENGTH_LONG).show();
					}
					else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
	    				setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String title = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, title, Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Accepts only the three RingtoneManager types that setTrackAsSound receives; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type)
	{
		String name = "";
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

    /**
     * Builds "title (artist, album, year)", leaving out the empty parts. For example, title "T"
     * with artist "A" and year "Y" gives "T (A, Y)". A remote item also gets its URI appended. The
     * result always passes through listening_to, so a null item still gives that text around an
     * empty string.
     */
    private String buildNowPlayingText(final AudioItem item)
	{
    	String title = "";
    	String author = "";
    	String readers = "";
    	String producer = "";
    	boolean hasAuthor = false;
    	boolean hasReaders = false;
    	boolean hasProducer = false;
		if (item != null)
		{
			title = item.title;
	    	if (title != null && title.length() > 0)
	    	{
	    		author = item.artist;
				readers = item.album;
				producer = item.year;
				hasAuthor = (author != null && author.length() > 0);
				hasReaders = (readers != null && readers.length() > 0);
				hasProducer = (producer != null && producer.length() > 0);
				// Parentheses are added only when at least one of the three parts is non-empty,
				// and the comma goes only between parts that are present.
				if (hasAuthor || hasReaders || hasProducer)
				{
					// Add grouping parentheses
					title += " (";
					boolean hasAuthorList = false;
					if (hasAuthor)
					{
						title += author;
						hasAuthorList = true;
					}
					if (hasReaders)
					{
						if (hasAuthorList)
						{
							title += ", ";
						}
						title += readers;
						hasAuthorList = true;
					}
					if (hasProducer)
					{
						if (hasAuthorList)
						{
							title += ", ";
						}
						title += producer;
					}
					title += ")";
				}
	    		// Append the link of a remote item
	    		if (item.isRemote())
	    		{
					// The space is added only when some text already exists.
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
	    		}
	    	}
	    	else
	    	{
	    		// An item with no title is shown by its URI, or by nothing when the URI is empty.
	    		title = "";
	    		String filename = item.uri;
	    		if (filename != null && filename.length() > 0)
	    		{
		    		title = item.uri;
	    		}
	    	}
		}
    	String text = getString(R.string.listening_to, title);
		return text;
	}
    
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
        	int id = view.getId();
            // Play starts the playlist's current index, or 0 when there is no playlist. Unlike
            // playTrack, it does not bind the service, so it acts only when the service is already
            // connected.
            if (id == R.id.play)
            {
            	if (audioService != null)
            	{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex(): 0));
					audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				
					startService(audioIntent);
					String eventName = getEventName();
		        	String label = getString(R.string.Audio26565_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio26565");
            	}
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
	            // Previous and next go to the service only when it is playing this playlist.
	            // Otherwise they just move the local current index and redraw the rows, without
	            // starting playback.
	            if (isPlaylistPlaying())
	            {
	                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	            }
	            else if (playlist != null)
	            {
	            	playlist.previous();
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	            }
	            else
	            {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
            }
            else if (id == R.id.next)
            {
	            if (isPlaylistPlaying())
	            {
	                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	            }
	            else if (playlist != null)
	            {
	            	playlist.next(Playlist.AdvanceReason.MANUAL);
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	            }
	            else
	            {
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
            }
            else if (id == R.id.indicator_shuffle)
            {
            	// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
            	// the new state.
            	Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
            }
            else if (id == R.id.indicator_repeat)
            {
	            // Cycle to the next repeat mode
	            Playlist.RepeatMode mode = getRepeatMode();

                // Each press of the repeat button moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // and ALL_TRACKS back to OFF.
                switch (mode)
                {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
        		}
            }
        }
    }
    	
	//--------------------------------------------------
    // Broadcast receivers
    //--------------------------------------------------
    
    public class AudioServiceReceiver extends BroadcastReceiver
 	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
         	String action = intent.getAction();
        	// Every broadcast is ignored unless this screen's playlist is the one the service is
        	// playing, so another screen's playback does not update these controls.
        	if (!isPlaylistPlaying())
         	{
         		return;
         	}

         	if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
         	{
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                int playerID = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        		AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                	// In the Preparing state the title, buttons and timer are set up before any
                	// audio plays, and the seek bar and clock return to the start.
                	case Preparing:
	                	if (audioService != null)
	                	{
	                		String description = audioService.getNowPlayingText();
	                		setTitle(description);
	                	}
	    				updatePlayPauseButtons(true);
	    				resetBlink();
	    				if (seekBar != null)
	    				{
	    					seekBar.setProgress(0);
	    				}
	                	setCurrentTime("0:00");
	                	break;
	                	
	                case Playing:
	                	// Refresh everything
	                	refreshPlayerUi();
	                	updatePlayPauseButtons(true);
	                	resetBlink();
	                	break;
	                
	                // Pausing starts the blinking of the current time; resetBlink stops it again
	                // in the other states.
	                case Paused:
	    				updatePlayPauseButtons(false);
	    				if (blinkTimer != null)
	    				{
	    					blinkTimer.start();
	    				}
	                	break;
	                	
	                // The seek bar may have been cleared by onStop, so it is looked up again
	                // before it is reset. The title is blanked unless it already shows no_track.
	                case Stopped:
	                	if (seekBar == null)
	                	{
	                		seekBar = (SeekBar) findViewById(R.id.seekbar);
	                	}
	                	if (seekBar != null)
		            	{
	            			seekBar.setProgress(0);
		            	}
	                	setCurrentTime("0:00");
	    				updatePlayPauseButtons(false);
	    				resetBlink();
	    				if (statusText != null
	    						&& !(statusText.equals(getString(R.string.no_track))))
	    				{
		    				setTitle("");
	    				}
	                	break;
	                	
	                default:
	                	break;
                }
                // Every state change redraws the rows, since they show per-track playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
         	}
         	else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
        	{
        		// Position updates are ignored while seekBar is null, for example before
        		// refreshPlayerUi has looked it up.
        		if (seekBar != null)
        		{
	            	int progress = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
	            	seekBar.setProgress(progress);
	            	setCurrentTime(TimeFormatter.format(progress));
        		}
        	}
         	else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         	{
	            // An empty text becomes the no_track string. Non-empty text sent while the service
	            // is stopped blanks the title, unless the title is already no_track.
	            String description = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
	            if (description == null || description.length() == 0)
	            {
	            	description = getString(R.string.no_track);
	            }
	            else
	            {
	            	if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            				&& statusText != null
            				&& !(statusText.equals(getString(R.string.no_track))))
		    		{
	            		// Player is stopped, ignore the title
	            		description = "";
		    		}
	            }
				setTitle(description);
         	}
         	else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
        	{
        		// Nothing to do
        	}
         	else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
        	{
        		// Error messages replace the title text.
        		String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
        		if (errorMessage != null)
        		{
		        	setTitle(errorMessage);
    			}
        	}
        }
    }
 	
 	/**
 	 * Both actions are accepted, but neither produces any UI change.
 	 */
 	public class SetRingtoneReceiver extends BroadcastReceiver
 	{
 		@Override
 		public void onReceive(Context context, Intent intent)
 		{
 			String action = intent.getAction();
 			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
 			{
 			}
 			else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action))
 			{
 			}
 		}
 	}

    // Brings the service playlist position in line with the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist playlist)
    {
    	// The service position is brought in line only when the service already holds a playlist.
    	// When it holds none, the given playlist is handed over directly. Callers pass the
    	// playlist field itself, so this.playlist and the argument are the same object here.
    	if (audioService != null && playlist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
    			// Playlist.prepare runs before the playlists are compared.
    			Playlist.prepare();
    			if (!audioServicePlaylist.matches(this.playlist))
    			{
    				// A service playlist that is not the same playlist as the argument is left
    				// alone, and the method returns without handing anything to the service.
    				if (!audioServicePlaylist.isSameAs(playlist))
    				{
    					return;
    				}
    				int servicePlaylistPos = audioServicePlaylist.getCurrentIndex();
    				
    				// If the current tracks do not match, find the playing item in the new playlist
    	    		if (servicePlaylistPos == -1
    	    				|| !AudioItem.areSame(audioServicePlaylist.getItem(servicePlaylistPos), audioService.getCurrentItem()))
    	    		{
	        			// The service's current item is looked up in the new playlist, first as an
	        			// item and then by URI. For example, an item at index 4 of the old list
	        			// whose URI now sits at index 5 becomes current index 5. An item that is
	        			// not found leaves the current index unchanged.
	        			AudioItem item = audioService.getCurrentItem();
	        			if (item != null)
	        			{
		        			servicePlaylistPos = playlist.indexOf(item);
		        			if (servicePlaylistPos == -1)
		        			{
		        				// Compare filenames
		        				servicePlaylistPos = playlist.indexOfUri(item.uri);
		        			}
	        			}
    	    			else
    	    			{
    	    				servicePlaylistPos = -1;
    	    			}
		        	}
	        		if (playlist.isValidIndex(servicePlaylistPos))
	        		{
	        			playlist.setCurrentIndex(servicePlaylistPos);
	        		}
    			}
				// The playlist takes the service's playback state so the rows show it.
				playlist.playbackState = audioService.getState();
			}
			// From here on the service plays from this object, starting at position 0.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
    }
    
    /**
     * Handles the manager's answers. LOADED and EXPANDED both install the manager's current
     * playlist with the saved modes, sync it with the service and rebuild the list; NOT_LOADED
     * falls back to expanding. An ERROR ends the refresh animation only for an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
 	{
    	@Override
 		public void onReceive(Context context, Intent intent)
 		{
    		String action = intent.getAction();
 			if ("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
 			{
 		        // isPlaylistPlaying is computed before playlist is replaced. It is true when the
 		        // service has no playlist or holds the same one as the old local playlist, and
 		        // only then does the service get the new object.
 		        boolean isPlaylistPlaying = false;
				if (audioService != null)
				{
					isPlaylistPlaying = (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null current playlist leaves the screen as it is.
				Playlist currentPlaylist = Audio26565_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
			    	refreshPlaylistView();
		        	// Refresh everything
		        	updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again, so the manager's file matches what this
					// screen now shows.
					savePlaylist();
					if (isPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					// If the service is paused on this playlist, the time label starts blinking
					// again after the UI refresh.
					if (audioService != null && isPlaylistPlaying()
		        			&& audioService.getState() == AudioService.PlaybackState.Paused)
		        		{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
		        		}
				}
 			}
 			else if ("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
 			{
 				expandPlaylist();
 			}
 			else if ("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
 			{
		        boolean isPlaylistPlaying = false;
				if (audioService != null)
				{
					isPlaylistPlaying = (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio26565_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
			    	refreshPlaylistView();
		        	// Refresh everything
		        	updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Same hand-over as in the LOADED branch. Saving is not repeated here, because
					// the expansion was requested with SAVE_AFTER_EXPANDING.
					if (isPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
 				stopRefreshAnimation();
 			}
 			else if ("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
 			{
 			}
 			else if ("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.broadcast.ERROR".equals(action))
 			{
 				// A null status extra is ignored, and so is any status other than ERROR_EXPANDING.
 				String statusExtra = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
 				if (statusExtra != null)
 				{
 					// Action was not successful
 					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
 					switch (status)
 					{
 						case ERROR_LOADING:
 							break;
 							
 						case ERROR_EXPANDING:
 							stopRefreshAnimation();
 							break;
 							
 						case ERROR_SAVING:
 							break;

 						default:
 							break;
 					}
 				}
 			}
 		}
 	}			
    
    /**
     * The manager answers with PLAYLIST_LOADED when the saved file is within maxAgeMillis, and
     * otherwise with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
    	Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.action.LOAD", null, this, Audio26565_PlaylistManager.class);
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26565_playlist.json");
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
  
    /**
     * The playlist is put into the manager's static slot before the SAVE request is sent, because
     * the manager saves from that slot.
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26565.PlaylistManager.action.SAVE", null, this, Audio26565_PlaylistManager.class);
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26565_playlist.json");
    	Audio26565_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The refresh item's action view is expanded when the item exists; otherwise
     * playAfterRefreshing is set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
    	if (refreshMenuItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		playAfterRefreshing = false;
    		return;
    	}
    	// Started once the refresh menu item exists
    	playAfterRefreshing = true;
    }

    /**
     * Clears the flag in both cases, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation()
    {
    	if (refreshMenuItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	playAfterRefreshing = false;
    }
  
    /**
     * autoPlayTrack and pendingPlaylistStart are pending start requests; whichever of
     * refreshPlaylistView and playerConnection sees both a playlist and a service first consumes
     * them.
     */
    private int autoPlayTrack = -1;
	private boolean pendingPlaylistStart;
	/**
	 * serviceBindRequested is true between bindService and onStop; serviceBound is true once the
	 * connection arrives. onStart checks both so it never binds twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
    // Connect to the service
    private ServiceConnection playerConnection = new ServiceConnection()
	{
    	// The order on connect: store the service, refresh the UI, restart blinking if paused,
    	// reconcile playlists, run any pending start, then update the indicators from the stored
    	// modes.
    	@Override
	    public final void onServiceConnected(ComponentName name, IBinder service)
	    {
    		ServiceBinder binder = (ServiceBinder) service;
    		audioService = (AudioService) binder.serviceRef.get();
    		serviceBound = true;
			refreshPlayerUi();
			
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Blink
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

	        if (playlist != null && audioService != null)
	    	{
	    		Playlist audioServicePlaylist = audioService.getPlaylist();
	    		// If the service already holds a non-empty copy of the same playlist, the screen
	    		// adopts the service's object so both share one current index. If the service's
	    		// playlist is null or empty, the screen's playlist is handed over.
	    		if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
	    		{
	    			if (playlist.isSameAs(audioServicePlaylist))
	    			{
	    				// Use the service's copy of the same playlist
	    				playlist = audioServicePlaylist;
	    				audioService.startPosition = 0;
	    				audioService.setAutoResume(false);
	    				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    				if (adapter != null)
	    				{
	    					adapter.setPlaylist(audioServicePlaylist);
	    				}
	    			}
	    		}
	    		else
	    		{
	    			// Service playlist is null or empty
	        		audioService.setPlaylist(playlist);
	        		audioService.startPosition = 0;
	        		audioService.setAutoResume(false);
	    		}
	    		// Auto-play follows the same stopped-or-paused-elsewhere rule as
	    		// refreshPlaylistView.
	    		if (autoPlayTrack >= 0)
	    		{
	    			if (audioService.isStopped() ||
	    					(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
	    			{
	    				playTrack(autoPlayTrack);
	    			}
	    			autoPlayTrack = -1;
	    			pendingPlaylistStart = false;
	    		}
	    		else if (pendingPlaylistStart)
	    		{
	    			// Unlike the auto-play case, this starts track 0 without checking the service
	    			// state.
	    			playTrack(0);
	    			pendingPlaylistStart = false;
	    		}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
	    }
	  
    	@Override
	    public final void onServiceDisconnected(ComponentName name)
	    {
	    	serviceBound = false;
	    }
	  
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each tick flips the visibility of the current time. Starting from blinkOn false, the ticks
	 * go invisible, visible, invisible and so on. resetBlink stops the timer and forces the label
	 * visible, but does not reset blinkOn.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * The updater reposts itself every REFRESH_DELAY (1000 ms) while the service is playing. Once
	 * playback stops, or when seekBar or the service is null, the chain ends. refreshPlayerUi
	 * starts a new chain when playback is active.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getCurrentPosition();
					// A position of -1 is passed to the seek bar as it is, while the label shows
					// 0:00.
					if (progress != -1)
	            	{
		            	seekBar.setProgress(progress);
		            	String time = TimeFormatter.format(progress);
			    		setCurrentTime(time);
	            	}
	            	else
	            	{
	            		seekBar.setProgress(progress);
	            		setCurrentTime("0:00");
	            	}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, REFRESH_DELAY);
            		}
	            }
			}
		}
	};
	
	@Override
    protected void onUserLeaveHint()
	{
	}
    
    /**
     * The seek bar is looked up fresh on every call. The active branch needs a connected service
     * playing this playlist; otherwise the controls reset to an idle state with the no_track
     * title, and the rows are redrawn.
     */
    private void refreshPlayerUi()
    {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null)
    	{
	    	if (audioService != null && isPlaylistPlaying())
	        {
    			seekBar.setEnabled(true);
	        	if (audioService.hasTrack())
	        	{
	        		int duration = audioService.getDuration();
					seekBar.setMax(duration);
	        		// The service's title is written only when no title view is cached or the
	        		// status is null or no_track, so a title already shown after a restart is
	        		// kept.
	        		if (titleView == null || (statusText == null
	        				|| statusText.equals(getString(R.string.no_track))))
				    {
		        		String description = audioService.getNowPlayingText();
	        			setTitle(description);
		    		}
	            	int pos = audioService.getCurrentPosition();
	            	if (pos != -1)
	            	{
	            		seekBar.setProgress(pos);
	            		setCurrentTime(TimeFormatter.format(pos));
	            	}
	            	else
	            	{
	            		seekBar.setProgress(0);
	            		setCurrentTime("0:00");
	            	}
	        		if (duration != -1)
	        		{
	        			setTotalTime(TimeFormatter.format(duration));
	        		}
	        		else
	        		{
	        			setTotalTime("0:00");
	        		}
	        		if (audioService.isPlaying())
	        		{
	        			seekBar.postDelayed(progressUpdater, REFRESH_DELAY);
	        		}
	        	}
	        	else
	        	{
	        		seekBar.setProgress(0);
	        	}
	        	// A new listener is set on every refresh. Seeking by the user moves playback only
	        	// while this playlist is playing, but the time label follows the thumb in either
	        	// case.
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	        	{
	        		@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
					    }
					}

	        		@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

	        		@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					
	        	});
	        	updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else
	        {
	        	// Reset seekbar to start
	        	seekBar.setEnabled(false);
	        	seekBar.setProgress(0);
				updatePlayPauseButtons(false);
	        	setCurrentTime("0:00");
	        	setTotalTime("0:00");
	        	
	        	// The idle state shows the no_track title, which other branches compare against
	        	// statusText.
	        	setTitle(getString(R.string.no_track));
	        	
	        	resetBlink();
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null)
	        	{
	        		adapter.notifyDataSetChanged();
	        	}
	        }
    	}
    }
    
    /**
     * Shows exactly one of the two buttons; a pause button appears only when playing is claimed
     * and this playlist is the one the service is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
		isPlaying = isPlaying && isPlaylistPlaying();
    	
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
            	playButton.setVisibility(View.GONE);
            }
            else
            {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
            	pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
            	pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable with the primary tint; every other mode resets the icon
     * and uses the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Each mode picks an icon and a tint: ONE_TRACK uses the repeat-one icon; ONE_TRACK and
	 * ALL_TRACKS use the primary tint, and OFF and any other mode the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
	    if (imageView != null)
	    {
	        switch (repeatMode)
	        {
		    	case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
	                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    			imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
	    			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	    			break;

	            default:
	            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	                break;
            }
        }
	}
    
    private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast object is created on first use and reused afterwards, with its text
			// replaced before each show.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The time label is looked up on first use and then cached.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * A String argument selects this overload over Activity.setTitle(CharSequence), because Java
	 * picks the most specific type, so calls with a String update the track title view, not the
	 * window title. statusText records the text for the no_track comparisons in other methods.
	 */
	private void setTitle(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}
	
	/**
	 * Does nothing before the current-time view has been looked up by setCurrentTime.
	 */
	private void resetBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * One second between seek bar updates.
	 */
	private static final long REFRESH_DELAY = 1000L;
    /**
     * Group ids name the action of a context menu entry, while the item id carries the track
     * index. The values must stay distinct, because they are case labels in one switch and Java
     * rejects duplicate labels.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_ITEM = 11;
    private static final int MENU_GROUP_DOWNLOAD_ITEM = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_ITEM = 19;
    
    /**
     * Cached by onCreate and updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * onStop clears seekBar and titleView so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    
	/**
	 * Set when playerConnection connects and cleared only in onDestroy.
	 */
	private AudioService audioService;
	
    // Player or stream?
    private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	
	private boolean blinkOn = false;
	
	/**
	 * Placeholder tint until applyThemeColors replaces it with a theme or supplied colour.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private int displayRotation = -1;
}
