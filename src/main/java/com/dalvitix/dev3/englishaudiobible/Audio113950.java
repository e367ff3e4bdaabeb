/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, downloads through an AudioCacheService that is both started and bound, and
 * playlist loading, expanding and saving through Audio113950_PlaylistManager. onCreate either
 * builds the playlist directly from resource arrays or asks the manager to load it, and the
 * manager's broadcasts, handled by PlaylistManagerReceiver, replace currentPlaylist, hand it to
 * the service and refresh the adapter. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it, so receivers and fresh service callbacks exist only
 * between those two calls. The player controls are redrawn from service state by refreshPlayerUi
 * and AudioServiceReceiver, while track rows get cache and play states from CacheSyncTask. Track
 * info uses managed dialogs, with pendingItem and pendingTask carried across the fetch and kept in
 * instance state together with the dialog text.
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

public class Audio113950
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
    ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
	/**
	 * Dialog id of the track info dialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	
	/**
	 * Dialog id of the progress dialog shown while track info is fetched.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Request code used when asking the user for the write settings permission.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	// The display rotation at the time the activity was created.
	private int displayRotation = -1;
	
	//--------------------------------------------------------------------------
	// Base tracking and analytics features common to all activities.
	//--------------------------------------------------------------------------
	@Override
	protected final boolean isHelperEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final boolean isRootActivity()
	{
		return false;
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}
	
	/**
	 * Static, so every instance of this activity, including one recreated after rotation, asks the
	 * same helper object.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	@Override
	public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private static boolean sFirstLaunch = true;
	
	//--------------------------------------------------------------------------
	// Features that are customized for this specific activity.
	//--------------------------------------------------------------------------
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio113950_activity_title);
	}
	
	@Override
	protected final void setContentLayout()
	{
		this.setContentView(R.layout.audio_main);
	}
	
	//--------------------------------------------------------------------------
	// The methods below consolidate overriding Toolbar color based on theme.
	//--------------------------------------------------------------------------
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	
	/**
	 * Resolves primaryColor and secondaryColor, then tints each player control that exists in the
	 * inflated layout. Called from onCreate with -1 and from applyColors with the toolbar color;
	 * updateShuffleIcon and updateRepeatIcon read the two fields afterwards, so this must run
	 * before those icons are updated.
	 */
	private void applyToolbarColor(int color)
	{
		// A value of -1 asks for the toolbar theme's text color; when the theme attribute resolves
		// to 0, primaryColor keeps whatever value it already had.
		if (-1 == color)
		{
			// Get the color from the theme, if there is a theme.
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (0 != themeId)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			// Use the caller-provided value.
			primaryColor = color;
		}
		
		// Starts equal to the primary color, so the indicators still get a tint when no toolbar
		// theme is set; with a theme it becomes the inactive shade derived from primaryColor.
		secondaryColor = primaryColor;
		
		// Get the theme, again.
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (0 != themeId)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}
		
		// Primary
		ImageView img = null;
		TextView txt = null;
		
		// play
		img = (ImageView) findViewById(R.id.play);
		if (null != img)
		{
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// pause
		img = (ImageView) findViewById(R.id.pause);
		if (null != img)
		{
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// track_title
		txt = (TextView) findViewById(R.id.track_title);
		if (null != txt)
		{
			txt.setTextColor(primaryColor);
		}
		// time_current
		txt = (TextView) findViewById(R.id.time_current);
		if (null != txt)
		{
			txt.setTextColor(primaryColor);
		}
		// prev
		img = (ImageView) findViewById(R.id.prev);
		if (null != img)
		{
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// next
		img = (ImageView) findViewById(R.id.next);
		if (null != img)
		{
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Secondary
		
		// shuffle
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		// The shuffle and repeat indicators start in the secondary color; updateShuffleIcon and
		// updateRepeatIcon switch them to primaryColor when their mode is active.
		if (null != img)
		{
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		// repeat
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != img)
		{
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		// time_total
		txt = (TextView) findViewById(R.id.time_total);
		// The total time takes the primary color, the same as the current time.
		if (null != txt)
		{
			txt.setTextColor(primaryColor);
		}
	}
	
	/**
	 * color is the toolbar background and paints the music controls bar; -1 leaves the bar and
	 * actionBarColor untouched. toolbarColor is passed on unchanged, so -1 there means the theme's
	 * toolbar text color.
	 */
	@Override
	protected final void applyColors(int color, int toolbarColor)
	{
		// The Music Controls always get the toolbar background color.
		if (-1 != color)
		{
			actionBarColor = color;
			LinearLayout playerUi = (LinearLayout) this.findViewById(R.id.music_controls);
			if (null != playerUi)
			{
				playerUi.setBackgroundColor(actionBarColor);
			}
		}
		
		applyToolbarColor(toolbarColor);
	}
	
	/**
	 * Last background color given to applyColors other than -1.
	 */
	private int actionBarColor;
    
    /**
     * Recycler view containing all the tracks.
     */
    protected RecyclerView recyclerView;
    
    /**
     * We use a linear layout manager to manage our rows.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * Amount of time to wait between playlist fetches (one day).
     */
    private static final long PLAYLIST_FETCH_MILLISECS = 24 * 60 * 60 * 1000;
    
    /**
     * Builds the UI, restores saved dialog and refresh state, and picks how the playlist is
     * obtained: through the manager when it is expandable, or directly from resource arrays
     * otherwise. When the manager is already busy, the playlist arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set before onStart, which registers the receivers with this manager, and reused by
        // onStop to unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(R.string.Audio113950_activity_title);
        
        // The music controls come from a stub; NO_ID as inflated id lets the inflated root keep
        // the id defined in the music_controls layout, and a stub whose inflate gives nothing is
        // hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != controlsStub)
        {
        	controlsStub.setLayoutResource(R.layout.music_controls);
        	controlsStub.setInflatedId(View.NO_ID);
        	
        	if (null == controlsStub.inflate())
        	{
        		controlsStub.setVisibility(View.GONE);
        	}
        }
        
        // Hook up player control buttons.
        if (null == playButton)
        {
        	// Play and pause are kept in fields because updatePlayPauseButtons swaps their
        	// visibility; the other buttons are only wired here and told apart by id in onClick.
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) playButton.setOnClickListener(this);
        
        if (null == pauseButton)
        {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) nextButton.setOnClickListener(this);
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) shuffleButton.setOnClickListener(this);
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) repeatButton.setOnClickListener(this);
        
        // Used without a null check, so audio_main must contain R.id.recycler; playTrackAt and the
        // receivers also read recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Set when track info is showing or being fetched.
        boolean trackInfoPending;
        
        if (null != savedInstanceState)
        {
        	// The keys read here match the ones written in onSaveInstanceState.
        	trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.showingTrackInfo = trackInfoPending;
        	
        	this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	// A non-null item means a track info fetch was interrupted by recreation, so it counts
        	// as pending even if the dialog flag was false.
        	this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (null != pendingItem)
        	{
        		trackInfoPending = true;
        	}
        	
        	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	// Reapplied at once so the title line shows the same text after rotation, before the
        	// service is bound again.
        	this.statusText = savedInstanceState.getString("StatusText");
        	if (null != this.statusText) {
        		this.setTrackTitle(this.statusText);
        	}
        	
        	this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	trackInfoPending = false;
        }
        
        Intent startingIntent = this.getIntent();
        if (null != startingIntent)
        {
        	// -1 means no track is to start on its own; the index is used by whichever of
        	// updateAdapter and onServiceConnected first sees both the service and the playlist.
        	this.autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
        	startingIntent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        
        // When the manager is idle, this activity decides how the playlist is obtained; otherwise
        // the manager's broadcasts deliver it.
        if (!Audio113950_PlaylistManager.isLoadingOrExpanding(this))
        {
        	// Example: a fresh launch with no track info involved loads with a maximum age of
        	// 86,400,000 ms, while a recreation during a track info fetch loads with 0.
        	this.playlistExpandable = Playlist.isExpandable(this,
        	        R.array.Audio113950_track_types, R.array.Audio113950_track_files);
        	if (this.playlistExpandable)
        	{
        		this.needRefreshAction = true;
        		
        		// Force an immediate playlist fetch while track info is involved.
        		loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? PLAYLIST_FETCH_MILLISECS : 0L);
        	}
        	else
        	{
            	// Non-expandable playlists are built in place from the four resource arrays, with
            	// the saved shuffle and repeat modes and the class name as id, the same id
            	// expandPlaylist gives its playlist.
            	Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
            	pe.path = "Audio113950/playlist_254216_214224_113950";
            	Playlist.PlaylistExpander trackExpander = pe.addTracks(
            			this,
            			R.array.Audio113950_track_files,
            			R.array.Audio113950_track_titles,
            			R.array.Audio113950_track_descriptions,
            			R.array.Audio113950_track_types);
            	trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            	trackExpander.shuffleMode = getShuffleMode();
            	trackExpander.repeatMode = getRepeatMode();
            	trackExpander.id = this.getClass().getName();
            	currentPlaylist = trackExpander.build();
            	
            	updateAdapter();
        	}
        }
        else
        {
        	// With the manager busy, a first launch only works out whether the playlist is
        	// expandable; a recreated activity keeps the flags restored above.
        	if (null == savedInstanceState)
        	{
        		this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
            	        R.array.Audio113950_track_types, R.array.Audio113950_track_files);
        	}
        	
        	// startRefreshSpinner only sets a flag if the menu is not built yet;
        	// onCreateOptionsMenu then starts the spinner.
        	if (Audio113950_PlaylistManager.isExpanding(this))
        	{
        	    startRefreshSpinner();
        	}
        }
        
        // Hardware volume keys then change the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
        {
        	displayRotation = display.getRotation();
        }
        
        this.applyToolbarColor(-1);
    }
    
    /**
     * Lowercases the activity type, giving "audio_event".
     */
    private static String eventName()
    {
    	return ("Audio".toLowerCase() + "_event");
    }
      
    /**
     * Binds the player and cache services, registers the local receivers and draws the controls.
     * The first refreshPlayerUi may run before the player service is connected, so it shows the
     * stopped state until onServiceConnected calls it again.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();
    	
    	playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // bindRequested stops a second bind call while the first connection is still on its way;
        // both flags are cleared in onStop.
        if (!serviceBound && !bindRequested)
        {
        	bindRequested = true;
        	Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        
        // Setup receivers.
        if (null == audioReceiver)
        {
        	IntentFilter filter;
        	filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
        	filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
        	filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
        	filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
        	audioReceiver = new AudioServiceReceiver();
        	if (null != audioReceiver) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (null == ringtoneReceiver)
        {
        	IntentFilter filter;
        	filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (null == playlistReceiver)
        {
        	IntentFilter filter;
        	filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (null != playlistReceiver) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        
        refreshPlayerUi();
    }

    /**
     * Only expandable playlists are checked here: an EXPANDED status asks the manager to expand
     * and save again, a SAVED status asks it to load the file if older than one day, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	
    	// Make sure playlist has been fetched recently.
    	if (this.playlistExpandable)
    	{
    		AdManager.refresh();
    		
        	PlaylistStatus status = Audio113950_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED)
        	{
        		expandPlaylist();
        		return;
        	}
        	if (status == PlaylistStatus.SAVED)
        	{
        		loadPlaylist(PLAYLIST_FETCH_MILLISECS);
        	}
    	}
    }
    
    @Override
    protected void onResume(){
	    super.onResume();
    }

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }
    
    /**
     * Keeps the list position and playback state for updateAdapter; retainingInstance is cleared
     * here and set again by onRetainCustomNonConfigurationInstance when a configuration change
     * follows.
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
    	
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Undoes everything onStart set up. The playlist is written only when it comes through the
     * manager and the manager is neither saving nor expanding at the moment.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    	// Save and write playlist.
    	if (playlistExpandable && (!Audio113950_PlaylistManager.isSavingOrExpanding(this)))
    	{
    		savePlaylistFile();
    	}
    	
    	// Cancel any background and receiver tasks.
    	if (null != cacheSyncTask)
    	{
		    // The task reads this activity's fields on a background thread, so it is cancelled
		    // before the service references can change.
		    cacheSyncTask.cancel(true);
		    cacheSyncTask = null;
		}
    	
    	// A pending bind must be unbound too, so either flag is enough to call unbindService.
    	if (serviceBound || bindRequested)
        {
	    	this.unbindService(playerConnection);
		    serviceBound = false;
		    bindRequested = false;
        }
        // The cache service is bound in every onStart, so it is unbound here without a check; the
        // started service keeps running.
        unbindService(cacheConnection);
        cacheBound = false;
        
        if (null != audioReceiver)
        {
        	broadcastManager.unregisterReceiver(audioReceiver);
    	    audioReceiver = null;
        }
        if (null != ringtoneReceiver)
        {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
    	    ringtoneReceiver = null;
        }
        if (null != playlistReceiver)
        {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

        // Cleared so the next refresh looks these views up again instead of keeping references
        // across the stop.
        trackTitleView = null;
        seekBar = null;
        
        // Stop the refresh spinner, in case it is running.
        stopRefreshSpinner();
    }
    
    @Override
    protected void onDestroy()
    {
    	// A running track info fetch is cancelled so its result does not reach this activity after
    	// destruction.
    	if (null != this.pendingTask) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	pendingItem = null;
        // Clear references to save memory.
        audioService = null;

        if (this.blinkHandler != null)
        {
            this.blinkHandler.stop();
        }
        super.onDestroy();
    }  
    
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
	}
    
    /**
     * Writes the keys onCreate reads back. The dialog scroll position is taken from the live view
     * only while the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
    	if (null != this.pendingItem) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	// Always put the string, so it can be reset to null if necessary.
    	outState.putString("LastBad7Html", lastBadHtml);
    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// Without a showing dialog no scroll key is written, and onCreate then falls back to 0.
    	if (showingTrackInfo && (null != this.trackInfoView))
    	{
    		View sv = trackInfoView.findViewById(R.id.scrollview);
    		if (null != sv)
    		{
    			this.trackInfoScrollY = sv.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", this.trackInfoTitle);
    	outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    	outState.putString("TrackInfoArtist", this.trackInfoArtist);
    	outState.putString("TrackInfoYear", this.trackInfoYear);
    	outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", this.trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    	outState.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a fresh playlist carrying this activity's id, shuffle and repeat modes,
     * then sends EXPAND with the resource arrays and file name. The playlist is set on the manager
     * before the EXPAND intent is sent; the result comes back as PLAYLIST_EXPANDED, which also
     * stops the spinner started here.
     */
    private void expandPlaylist()
    {
    	Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio113950_PlaylistManager.class);
    	Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    	pe.path = "Audio113950/playlist_254216_214224_113950";
    	pe.loadMode = Playlist.LoadMode.AUTOMATIC;
    	pe.shuffleMode = this.getShuffleMode();
    	pe.repeatMode = this.getRepeatMode();
    	pe.id = this.getClass().getName();
    	Audio113950_PlaylistManager.setCurrentPlaylist(pe.build());
    	
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113950_track_files);
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113950_track_titles);
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113950_track_descriptions);
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113950_track_types);
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113950_playlist.json");
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		// Tell the PlaylistManager to expand the new playlist and save it.
		startService(intent);
		
    	// Show the refresh spinner for playlist loading.
		startRefreshSpinner();
    }
    
    /**
     * Updates the adapter based on the current playlist.
     */
    private void updateAdapter()
    {
    	// Creates the adapter on first use and afterwards only swaps its playlist, then starts the
    	// cache scan and scrolls to the saved row. Autoplay runs only when the service is bound;
    	// otherwise onServiceConnected takes over.
    	if (null == recyclerView) return;
    	
		if (null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio113950));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// Runs after the adapter holds the new playlist, because the scan ends by redrawing that
		// adapter.
		startPlaylistCacheTask();
		
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs)
        {
        	// Written by savePlaybackState in the activity's own preferences; 0 scrolls to the top
        	// when nothing was saved.
        	int firstIndex = prefs.getInt("listIndex", 0);
        	
        	if (null != layoutManager)
        	{
            	layoutManager.scrollToPosition(firstIndex);
        	}
        }
        if ((null != currentPlaylist) && (audioService != null))
        {
            // Example: opened with AutoPlayTrack 3 while the service is paused on this same
            // playlist, nothing starts and the index is still reset to -1, so it is never retried.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                	playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
            	// Without a requested index or pending autoplay there is nothing to start.
            	if (!pendingAutoPlay) {
            		return;
            	}
                boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                	playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }
    
    /**
     * Keeps track of whether the track info dialog is showing.
     */
    boolean showingTrackInfo;
    
    /**
     * Set while the activity instance is retained across a configuration change.
     */
    private boolean retainingInstance;
    
    /**
     * Caches the {@link View} used for the track info dialog.
     */
    private View trackInfoView;
    
    // --------------- Methods for the RecyclerView playlist ---------------
    @Override
	public final void onTrackClicked(int position)
	{
		if (position < 0) return;
		
		// Play the selected track.
		playTrackAt(position);
		
		// Report the play event.
		eventName();
		this.getString(R.string.Audio113950_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio113950");
	}

    /**
     * A live stream uri equal to this value makes hasNewTrackInfo false, so the metadata fetch is
     * skipped and the analytics label reports the invalid case; kept in instance state.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched and the task fetching it; showTrackInfo, the progress
     * dialog's cancel and onDestroy clear them.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    
    /**
     * Play the specified track.
     * @param position the index in the playlist to play
     */
    private void playTrackAt(final int position)
    {
    	if (null != currentPlaylist) currentPlaylist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (null == adapter) ? null : adapter.getItem(position);
        if ((null != item) && (audioService != null))
        {
        	// Always set the playlist before playing the item.
            audioService.setPlaylist(currentPlaylist);
            // The track starts from its beginning and does not resume a saved position.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            
	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
	        this.startService(intent);
	        
	        // Remove the cached view to use the current one in refreshPlayerUi.
	        trackTitleView = null;
	
	        // audioService can remain set after onServiceDisconnected, which only clears
	        // serviceBound; in that case the service is bound again and onServiceConnected redraws
	        // the controls.
	        if (!serviceBound)
		    {
		        bindRequested = true;
	            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	            return;
		    }
	        refreshPlayerUi();
        }
    }
    
    /**
     * Boolean to check if the cache service is bound.
     */
    private boolean cacheBound;
    
    /**
     * Binder to access the cache service.
     */
    private AudioCacheService audioCacheService;
    
    /**
     * @return Player's preferences.
     */
    private SharedPreferences getPlayerPrefs() {
    	// Shared preferences file holding the repeat and shuffle modes; the list position and
    	// playback state live apart in getPreferences(MODE_PRIVATE).
    	return this.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode in the service, the current playlist and the
     * preferences.
     * 
     * @param repeatMode the new repeat mode
     * @param clarificationMessage
     * An optional message to say what action took place. If not null or empty,
     * a Toast notification will be shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String clarificationMessage)
    {
        if (null != audioService) audioService.setRepeatMode(repeatMode);
        
        if (null != currentPlaylist)
        {
        	currentPlaylist.repeatMode = repeatMode;
        }
        
        // Update the UI indicator for the new repeat mode.
        updateRepeatIcon(repeatMode);
        
        SharedPreferences prefs = getPlayerPrefs();
        if (null != prefs)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (null != editor)
        	{
        		editor.putString("REPEAT_MODE", repeatMode.name());
        		editor.commit();
        	}
        }
        
        if ((null != clarificationMessage) && (clarificationMessage.length() > 0))
        {
        	showToast(clarificationMessage);
        }
    }
    
    /**
     * Sets the shuffle mode in the current playlist, the service's playlist
     * and the preferences.
     * 
     * @param shuffleMode the new shuffle mode
     * @param clarificationMessage
     * An optional message to say what action took place. If not null or empty,
     * a Toast notification will be shown.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String clarificationMessage)
    {
    	Playlist playlist;
    	if (null != currentPlaylist)
    	{
    		currentPlaylist.shuffleMode = shuffleMode;
    		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
    		{
                currentPlaylist.shuffle();
    		}
    	}
    	
        if (null != audioService) playlist = audioService.getPlaylist(); else playlist = null;
        if (null != playlist)
        {
        	playlist.shuffleMode = shuffleMode;
        	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
    		{
        		boolean isShuffledCopy = false;
        		// After onServiceConnected both fields can hold the same Playlist object; it was
        		// just shuffled above, so hasSameOrder is true and it is not shuffled a second
        		// time.
        		if (null != currentPlaylist) isShuffledCopy = playlist.hasSameOrder(currentPlaylist);
            	if (!isShuffledCopy) playlist.shuffle();
    		}
        }
        
        // Update the UI indicator for the new shuffle mode.
        updateShuffleIcon(shuffleMode);
        
        SharedPreferences prefs = getPlayerPrefs();
        if (null != prefs)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (null != editor)
        	{
        		editor.putString("PLAYLIST_MODE", shuffleMode.name());
        		editor.commit();
        	}
        }
        
        if ((null != clarificationMessage) && (clarificationMessage.length() > 0))
        {
        	showToast(clarificationMessage);
        }
    }
    
    /**
     * @return
     * The preferred repeat mode read from preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = null;
    	
        SharedPreferences prefs = getPlayerPrefs();
        if (null != prefs)
        {
        	repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        
        if (null == repeatMode)
        {
        	if (null != currentPlaylist)
        	{
	        	repeatMode = currentPlaylist.repeatMode;
        	}
        	else if (null != audioService)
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
     * @return
     * The preferred shuffle mode read from preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode shuffleMode = null;
    	
        SharedPreferences prefs = getPlayerPrefs();
        if (null != prefs)
        {
        	shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (null == shuffleMode)
        {
        	if (null != currentPlaylist)
        	{
	        	shuffleMode = currentPlaylist.shuffleMode;
        	}
        	else if (null != audioService)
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
    
    /**
     * Saves the list position and playback state.
     */
    private void savePlaybackState()
    {
    	if (null == layoutManager) return;
    	
    	// Save the top-most visible item in the list view.
        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // No fully visible row, for example when one tall row fills the list, yields NO_POSITION,
        // which is stored as 0.
        if (RecyclerView.NO_POSITION == firstIndex) firstIndex = 0;
    	
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (null != editor)
        	{
        		editor.putInt("listIndex", firstIndex);
        		
        		if (null != currentPlaylist)
        		{
        			editor.putString("playerState", currentPlaylist.playbackState.name());
        			editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
        		}
        		
        		editor.commit();
        	}
        }
    }
    
    /**
     * The share item is shown as an icon when enabled and removed otherwise; the refresh item
     * stays only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {        
            // Store the refresh menu for progress indication.
            refreshMenuItem = menu.findItem(R.id.refresh);
            
        	if (startProgressWhenReady)
        	{
        		startRefreshSpinner();
        	}
        }
        else
        {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The base class's createOptionsMenu takes the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the menu items that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
    	if (null != shuffleParent) {
    		SubMenu shuffleSubmenu = shuffleParent.getSubMenu();
    		if (null != shuffleSubmenu) {
    			MenuItem checkedItem = shuffleSubmenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (null != checkedItem) checkedItem.setChecked(true);
    		}
    	}
    	
    	MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
    	if (null != repeatParent) {
    		SubMenu repeatSubmenu = repeatParent.getSubMenu();
    		if (null != repeatSubmenu) {
    			Playlist.RepeatMode repeatMode = this.getRepeatMode();
    			int defaultItemId = R.id.repeat_mode_off;
    			switch (repeatMode) {
    			case ONE_TRACK:
    				defaultItemId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				defaultItemId = R.id.repeat_mode_all;
    				break;
    			default:
    				break;
    			}
    			MenuItem checkedItem = repeatSubmenu.findItem(defaultItemId);
    			if (null != checkedItem) checkedItem.setChecked(true);
    		}
    	}
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result = false;
    	
    	switch (item.getItemId())
    	{
    	case R.id.goto_current_track:
    		{
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		result = true;
    		}
    		break;
    	case R.id.refresh:
    		{
    			// Synchronize the current playlist position with what will be displayed when the view is recreated.
            	savePlaybackState();
            	
            	// Start fetching the playlist in the background.
            	expandPlaylist();
            	
            	eventName();
            	this.getString(R.string.Audio113950_activity_title);
            	Analytics.trackEvent("Audio", "Refresh", "Audio113950");
            	Analytics.trackEvent("Audio", "Refresh", null);
            	
            	result = true;
    		}
    		break;
    	case R.id.stop:
    		if (null != audioService)
    		{
		    	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    	this.startService(intent);
    		}
	    	result = true;
    		break;
    	case R.id.shuffle_mode_on:
    		this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		result = false;
    		break;
    	case R.id.shuffle_mode_off:
    		this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		result = false;
    		break;
    	case R.id.repeat_mode_all:
    		if (null != currentPlaylist)
    		{
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		result = true;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (null != currentPlaylist)
    		{
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		result = true;
    		}
    		break;
    	case R.id.repeat_mode_off:
    		if (null != currentPlaylist)
    		{
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		result = true;
    		}
    		break;
    		
    	case R.id.share:
    		{
    	        String shareBody = "";
    	        
    	        // Text comes from the service's now playing text plus the uri of a remote track;
    	        // without a track in the service it comes from the playlist's current item, and if
    	        // still empty from a TrackLabels label for currentIndex.
    	        if ((null != audioService) && audioService.hasTrack())
    	        {
    	        	// Add the title
    	        	String titleString = audioService.getNowPlayingText();
    	        	if ((null != titleString) && (titleString.length() > 0) && !titleString.equals(this.getString(R.string.no_track)))
    	        	{
    	        		shareBody = this.getString(R.string.listening_to, titleString);
    	        	}
    	        	
    	        	// Add the track address for remote tracks.
    	        	AudioItem audioItem = audioService.getCurrentItem();
    	        	if ((null != audioItem) && audioItem.isRemote())
    	        	{
    	        		// Example: now playing text "Track A" on a remote item gives the
    	        		// listening_to text for "Track A", a space, then the uri.
    	        		if (shareBody.length() > 0) shareBody += " "; // Needs a space to separate text.
    	        		shareBody += audioItem.uri;
    	        	}
    	        }
    	        else if ((null != currentPlaylist) && (currentPlaylist.getCurrentIndex() != -1))
    	        {
    	        	shareBody = buildShareText(currentPlaylist.getCurrentItem());
    	        }
    	        
    	        if (shareBody.length() == 0)
    	        {
                	shareBody = this.getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
    	        }
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sendIntent);
    		}
    		
	    	result = true;
    		break;
    	default:
    		result = false;
    		break;
    	}
    	
    	return result || super.onOptionsItemSelected(item);
    }
    
    /**
     * @return
     * Returns {@code true} if the current playlist is the one being played by the {@link AudioService}.
     */
    private boolean isPlayingCurrentPlaylist()
    {
    	return (null != audioService) && (null != currentPlaylist) && currentPlaylist.isSameAs(audioService.getPlaylist());
    }
    
	/**
	 * Passed to TrackLabels.getLabel when no share text could be built.
	 */
	int currentIndex = -1;
	
    /**
     * Non-null only between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    
	/**
	 * Request code for setting the audio as a ringtone.
	 */
	private static final int REQUEST_PERMISSION_CODE_SET_RINGTONE = 1;
	
	/**
	 * Request code for setting the audio as a notification sound.
	 */
	private static final int REQUEST_PERMISSION_CODE_SET_NOTIFICATION = 2;
	
	/**
	 * Request code for setting the audio as an alarm sound.
	 */
	private static final int REQUEST_PERMISSION_CODE_SET_ALARM = 3;
	
	/**
	 * The pending permission request code, or -1.
	 */
	private int permissionType = -1;
	
	/**
	 * The playlist position the pending permission request is for, or -1.
	 */
	private int permissionItemId = -1;

    /**
     * The group id tells onContextItemSelected which action was chosen, and the item id carries
     * the playlist position. Group 6 is track info, 1 to 3 are the sound settings, 4 is share; the
     * cache entries are added by PlaylistAdapter.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
    	if ((null != currentPlaylist) && currentPlaylist.isValidIndex(position))
    	{
    		AudioItem item = currentPlaylist.getItem(position);
    		
    		if (item != null)
    		{
    			menu.setHeaderTitle(item.title);
    			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    		}
    		else
    		{
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}

    		// A ringtone entry is only offered on devices with a phone radio, matching the check
    		// in setTrackAsSound.
    		if (ringtoneEnabled && isCellularPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    		if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    		if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    		PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(position));
    		if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
    	}
    }
    
	/**
	 * Dispatches on the group id set in onCreateTrackContextMenu and treats the item id as the
	 * playlist position; anything it does not know goes to the base class, everything else returns
	 * true.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
    	final int itemId = aItem.getItemId();
    	if (-1 == itemId) {
    		return super.onContextItemSelected(aItem);
    	}
    	
    	final int groupId = aItem.getGroupId();
    	if (6 == groupId)
    	{
        	if (this.currentPlaylist != null)
        	{
            	AudioItem audioItem = this.currentPlaylist.getItem(itemId);
            	if (audioItem != null)
            	{
            		// Group 6 only stores the item and opens the progress dialog; onPrepareDialog
            		// starts the actual fetch for pendingItem.
            		audioItem.type.isLiveStream();
            		this.pendingItem = audioItem;
            		showDialog(DIALOG_GETTING_TRACK_INFO);
            	}
        	}
        	return true;
    	}
    	
    	Intent sendIntent;
    	switch (groupId)
    	{
    	case 1:
    		if (ringtoneEnabled) {
	    		// Without the system write settings permission the user is sent to grant it first,
	    		// and onActivityResult continues with the storage permission.
	    		if (canWriteSettings()) requestRingtonePermission(REQUEST_PERMISSION_CODE_SET_RINGTONE, itemId);
	    		else requestWriteSettingsPermission(REQUEST_PERMISSION_CODE_SET_RINGTONE, itemId);
    		}
    		break;
    	case 2:
    		if (notificationEnabled) {
	    		if (canWriteSettings()) requestRingtonePermission(REQUEST_PERMISSION_CODE_SET_NOTIFICATION, itemId);
	    		else requestWriteSettingsPermission(REQUEST_PERMISSION_CODE_SET_NOTIFICATION, itemId);
    		}
    		break;
    	case 3:
    		if (alarmEnabled) {
	    		if (canWriteSettings()) requestRingtonePermission(REQUEST_PERMISSION_CODE_SET_ALARM, itemId);
	    		else requestWriteSettingsPermission(REQUEST_PERMISSION_CODE_SET_ALARM, itemId);
    		}
    		break;
    	case 4:
    		if (shareEnabled)
    		{
		        sendIntent = null;
		        
		        if (null == currentPlaylist)
		        {
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
		        else
		        {
		        	AudioItem item = currentPlaylist.getItem(itemId);
			        if (null != item)
			        {
	    	        	String shareBody = buildShareText(item);
	                    if (shareBody.length() == 0)
	                    {
	                    	shareBody = this.getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
	    	        	}
	        			sendIntent = new Intent(Intent.ACTION_SEND);
		    		    sendIntent.setType("text/plain");
		    		    sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			        }
			        else
			        {
			        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			        }
		        }
		        
        		if (null != sendIntent) startActivity(sendIntent);
    		}
    		break;
    	default:
    		switch (groupId)
    		{
    		case 11:
            	if (this.currentPlaylist != null)
            	{
                	AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                	if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                	{
                		// Create a Play intent to start the specified position.
                		int requestPlay = RequestCodes.next();
                		Playlist playableList = this.currentPlaylist;
                		String trackTitle = audioItem.title;
                		Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                	    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
                	    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                	    if (null != playableList) playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playableList.id);
                	    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113950_PlaylistManager.getPrefix());
        				if ((null != trackTitle) && !trackTitle.isEmpty()) playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
        				
        				// Have AudioService tell the playlist manager to reload the playlist.
        				Intent playlistLoadIntent = Audio113950_PlaylistManager.createLoadIntent(this, "Audio113950_playlist.json");
        				// The service receives a way to have the manager reload the playlist file
        				// when it acts on the play intent.
        				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));
        				
        				// Start playing once AudioCacheService has downloaded the track.
        				PendingIntent autoplayPending = PendingIntent.getService(this, requestPlay, playIntent, PendingIntent.FLAG_IMMUTABLE);
        				if (null != autoplayPending)
        				{
            		        // The bound service is called directly; otherwise the same request
            		        // goes out as a DOWNLOAD intent that starts the cache service.
            		        if (null != audioCacheService)
            		        {
            		        	audioCacheService.startDownload(audioItem.uri, false, true, autoplayPending);
            		        }
            		        else
            		        {
            		        	Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
            		        	intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
            		        	intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
            		        	intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoplayPending);
            		        	this.startService(intent);
            		        }
            		        
            		        // Report the play event.
            		        eventName();
            		        this.getString(R.string.Audio113950_activity_title);
            		        Analytics.trackEvent("Audio", "Play", "Audio113950");
        				}
        				else
        				{
        					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        				}
                	}
            	}
    			break;
    		case 12:
            	if (this.currentPlaylist != null)
            	{
                	AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                	if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                	{
                        if (null != audioCacheService)
                        {
                        	audioCacheService.download(audioItem.uri, false);
                        }
                        else
                        {
                        	Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        	intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                        	intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                        	this.startService(intent);
                        }
                	}
            	}
    			break;
    		case 13:
            	if ((this.currentPlaylist != null) && (null != audioCacheService))
            	{
                	AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                	if (audioItem != null)
                	{
                		audioCacheService.cancelDownload(audioItem.uri);
                	}
            	}
    			break;
    		case 14:
    			{
    				playTrackAt(itemId);
    	        	// Report the play event.
    	        	eventName();
    	        	this.getString(R.string.Audio113950_activity_title);
    	        	Analytics.trackEvent("Audio", "Play", "Audio113950");
    			}
    			break;
    		case 15:
    			{
    				playTrackAt(itemId);
    	        	// Report the play event.
    	        	eventName();
    	        	this.getString(R.string.Audio113950_activity_title);
    	        	Analytics.trackEvent("Audio", "Play", "Audio113950");
    			}
    			break;
        	// Pause (16) and stop (17) only act when the item is the current track of the playlist
        	// the service plays.
        	case 16:
        		if ((audioService != null) && (null != currentPlaylist)
        				&& currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
        		{
                	audioService.startPosition = 0;
                	audioService.setAutoResume(false);
                	sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(sendIntent);
        		}
        		break;
        	case 17:
        		if ((audioService != null) && (null != currentPlaylist)
        				&& currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
        		{
                	audioService.startPosition = 0;
                	audioService.setAutoResume(false);
                	sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(sendIntent);
        		}
        		break;
        	// Resets the saved progress of the item to 0; the player also seeks to 0 when the item
        	// is the track it is playing. Rows are redrawn only if something changed.
        	case 18:
        		if ((audioService != null) && (null != currentPlaylist))
        		{
        			boolean itemChanged = false;
        			
                	if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId))
                	{
                		audioService.startPosition = 0;
                		audioService.setAutoResume(false);
                		audioService.seekTo(0);
                		
                		if (null != audioCacheService) audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                		
                		itemChanged = true;
                	}
                	else if (null != audioCacheService)
                	{
                		audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                		
                		itemChanged = true;
                	}
                	
                	if (itemChanged)
                	{
	                	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	                	if (null != adapter) adapter.notifyDataSetChanged();
                	}
        		}
        		break;
        	// Removes the cached file through the bound service, or with a DELETE intent when it
        	// is not bound.
        	case 19:
            	if (this.currentPlaylist != null)
            	{
                	AudioItem audioItem = this.currentPlaylist.getItem(itemId);
                	if (audioItem != null)
                	{
                		if (null != audioCacheService)
                		{
             		        audioCacheService.deleteCachedFile(audioItem.uri);
                		}
                		else
                		{
                			sendIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            		        sendIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
            				this.startService(sendIntent);
                		}
	            	}
            	}
    			break;
			default:
				return super.onContextItemSelected(aItem);
    		}
    		break;
    	}
    	
   		return true;
    }
    
    /**
     * Stores the request in fields first, since the result arrives later in
     * onRequestPermissionsResult or a dialog callback. The request code is the permission type
     * itself, so the result switch can tell ringtone, notification and alarm apart. With the
     * permission already granted, the sound is set at once and both fields reset to -1.
     */
    private void requestRingtonePermission(int permissionType, int position)
    {
    	this.permissionType = permissionType;
    	this.permissionItemId = position;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	    PackageManager.PERMISSION_GRANTED)
	    {
	        // Explain why the permission is needed if the user denied it before.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	
	        	String writeInfo = this.getString(R.string.file_save_permission_request);
	        	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        		{
	    			@Override
	    			public void onClick(DialogInterface aDialog, int which)
	    			{
	    				switch (which)
	    				{
	    					case DialogInterface.BUTTON_POSITIVE: 
			                    ActivityCompat.requestPermissions(Audio113950.this,
			                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio113950.this.permissionType);
	    						break;
	
	    					default:
	     					    Audio113950.this.permissionType = -1;
	     					    permissionItemId = -1;
	    						break;
	    				}
	    			}
        		};
	            showPermissionDialog(writeInfo, clickListener, new DialogInterface.OnCancelListener()
	            {
	    			@Override
	    			public void onCancel(DialogInterface dialog)
	    			{
	  					Audio113950.this.permissionType = -1;
	  					permissionItemId = -1;
	    			}
	            });
	            return;
	        }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
	    }
	    
		switch (permissionType) {
		case REQUEST_PERMISSION_CODE_SET_RINGTONE:
	    	setTrackAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_PERMISSION_CODE_SET_NOTIFICATION:
	    	setTrackAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_PERMISSION_CODE_SET_ALARM:
	    	setTrackAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		
		// Reset the permission properties.
		this.permissionType = -1;
		this.permissionItemId = -1;
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }
    
    /**
     * The three codes match the permission types used as request codes; empty grant results mean
     * the request was cancelled. Both fields are reset after every result, including request codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	    		setTrackAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	    		setTrackAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    	    		setTrackAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

	  	permissionType = -1;
	  	permissionItemId = -1;
    }
    
    /**
     * Stores the pending request, then asks the user to open the system screen for this package's
     * write settings; the answer comes back in onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int permissionType, int position)
    {
    	this.permissionType = permissionType;
    	this.permissionItemId = position;
    	String writeInfo = this.getString(R.string.write_settings_permission_request);
       	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
   		{
			@Override
			public void onClick(DialogInterface aDialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE: 
					{
				        Intent ringtonePrefsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        ringtonePrefsIntent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
				        startActivityForResult(ringtonePrefsIntent, REQUEST_CODE_WRITE_SETTINGS);
					}
					break;
					default:
					    Audio113950.this.permissionType = -1;
					    permissionItemId = -1;
					break;
				}
			}
   		};
        showPermissionDialog(writeInfo, clickListener, new DialogInterface.OnCancelListener()
        {
			@Override
			public void onCancel(DialogInterface dialog)
			{
			    Audio113950.this.permissionType = -1;
			    permissionItemId = -1;
			}
        });
    }
    
    /**
     * Before API 23 there is no runtime check for this permission, so the method returns true.
     */
    private boolean canWriteSettings()
    {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    	{
        	return Settings.System.canWrite(this);
    	}
    	else
    	{
        	return true;
    	}
    }
    
    /**
     * Shows the track info dialog for the given item.
     * @param item the item to show information about
     * @param metadata additional stream information about the item
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        this.pendingTask = null;
        this.pendingItem = null;
		if (null != handler) {
	    	handler.post(new Runnable() {
	            @Override
				public void run() {
	            	removeDialog(DIALOG_GETTING_TRACK_INFO);
	            	setTrackInfo(item, metadata);
	        		// New info always starts at the top; onPrepareDialog scrolls to this value.
	        		trackInfoScrollY = 0;
	        		showingTrackInfo = true;
	                showDialog(DIALOG_SHOW_TRACK_INFO);
	                
	            	if (hasNewTrackInfo(item.uri)) {
	            		Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
	            		return;
	            	}
	            	Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
	            }
	    	});
		}
    }
    
    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
    	// The empty metadata is told apart by reference, so only the exact object from
    	// ShoutcastMetadata.empty() counts as empty.
    	if ((null != metadata) && (metadata != ShoutcastMetadata.empty()))
    	{
    		String newLine = System.getProperty("line.separator");
    		if (metadata.getSongTitle().length() > 0)
    		{
    			trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
    		}
    		else
    		{
    			trackInfoTitle = item.title;
    		}
    		
    		// Five lines: online or offline (any non-zero status is online), current and unique
    		// listeners, peak, maximum and bitrate.
    		trackInfoShoutcast = new StringBuilder()
    			.append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
    			.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newLine)
    			.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newLine)
    			.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newLine)
    			.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    	}
    	else
    	{
    		trackInfoTitle = item.title;
    		trackInfoShoutcast = "";
    	}
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.description;
    }
    
    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    private boolean hasNewTrackInfo(String contentName)
    {
    	return (null != contentName) && (!contentName.equals(lastBadHtml));
    }
    
    /**
     * Title shown in the track info dialog.
     */
    String trackInfoTitle;
    
    /**
     * Album shown in the track info dialog.
     */
    String trackInfoAlbum;
    
    /**
     * Artist shown in the track info dialog.
     */
    String trackInfoArtist;
    
    /**
     * Year shown in the track info dialog.
     */
    String trackInfoYear;
    
    /**
     * Shoutcast info shown in the track info dialog.
     */
    String trackInfoShoutcast;
    
    /**
     * Description shown in the track info dialog.
     */
    String trackInfoDescription;
    
    /**
     * Scroll position of the track info dialog.
     */
    int trackInfoScrollY;
    

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
     * they are shown. trackInfoView is cached for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog result;
    	
        switch (id)
        {
        case DIALOG_SHOW_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            
	        result = new android.support.v7.app.AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
            	.setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            	{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
            	})
            	.setOnCancelListener(new DialogInterface.OnCancelListener()
            	{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
            	})
            	.create();
            break;
            
        case DIALOG_GETTING_TRACK_INFO:
	        ProgressDialog pd = new ProgressDialog(this);
	        result = pd;
	        pd.setMessage(getString(R.string.getting_track_info));
	        pd.setIndeterminate(true);
	        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch and removes the dialog, so the next showDialog
					// builds and prepares a fresh one; with no task running the cancel changes
					// nothing.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
	        });
   			break;
        default:
        	result = super.onCreateDialog(id);
        	break;
        }
        
        return result;
    }
    
	/**
	 * For the info dialog, fills each section and hides any that is empty. For the progress
	 * dialog, starts the fetch for pendingItem, so each showing starts one fetch.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (DIALOG_SHOW_TRACK_INFO == id)
		{
			// Skipped when the dialog was dismissed through OK or cancel, which clear the flag.
			if (!showingTrackInfo) return;
			if (null == trackInfoView) return;
			
			TextView textView;
			
			// Title
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (null != textView)
			{
				if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0))
				{
					textView.setText(trackInfoTitle);
				}
				else
				{
					textView.setText(this.getString(R.string.track_has_no_title));
				}
			}
			
			// Artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0))
			{
				if (null != artistHeading) artistHeading.setVisibility(View.VISIBLE);
				if (null != artistLine) artistLine.setVisibility(View.VISIBLE);
				if (null != textView)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (null != artistHeading) artistHeading.setVisibility(View.GONE);
				if (null != artistLine) artistLine.setVisibility(View.GONE);
				if (null != textView) textView.setVisibility(View.GONE);
			}
			
			// Album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0))
			{
				if (null != albumHeading) albumHeading.setVisibility(View.VISIBLE);
				if (null != albumLine) albumLine.setVisibility(View.VISIBLE);
				if (null != textView)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (null != albumHeading) albumHeading.setVisibility(View.GONE);
				if (null != albumLine) albumLine.setVisibility(View.GONE);
				if (null != textView) textView.setVisibility(View.GONE);
			}
			
			// Year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((null != trackInfoYear) && (trackInfoYear.length() > 0))
			{
				if (null != yearHeading) yearHeading.setVisibility(View.VISIBLE);
				if (null != yearLine) yearLine.setVisibility(View.VISIBLE);
				if (null != textView)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (null != yearHeading) yearHeading.setVisibility(View.GONE);
				if (null != yearLine) yearLine.setVisibility(View.GONE);
				if (null != textView) textView.setVisibility(View.GONE);
			}
			
			// Shoutcast
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0))
			{
				if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.VISIBLE);
				if (null != shoutcastLine) shoutcastLine.setVisibility(View.VISIBLE);
				if (null != textView)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (null != shoutcastHeading) shoutcastHeading.setVisibility(View.GONE);
				if (null != shoutcastLine) shoutcastLine.setVisibility(View.GONE);
				if (null != textView) textView.setVisibility(View.GONE);
			}
			
			// Description
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0))
			{
				if (null != descriptionHeading) descriptionHeading.setVisibility(View.VISIBLE);
				if (null != descriptionLine) descriptionLine.setVisibility(View.VISIBLE);
				if (null != textView)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					
					// Restore the scroll position once the layout is done.
					final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (null != sv)
					{
						// The scroll is posted so it runs after layout, and only happens when a
						// description is shown.
						sv.post(new Runnable() {                  
							@Override
							public void run() {                  
								sv.scrollTo(0, trackInfoScrollY);                  
							}
						}); 
					}
				}
			}
			else
			{
				if (null != descriptionHeading) descriptionHeading.setVisibility(View.GONE);
				if (null != descriptionLine) descriptionLine.setVisibility(View.GONE);
				if (null != textView) textView.setVisibility(View.GONE);
			}
		}
		else if (DIALOG_GETTING_TRACK_INFO == id)
		{
			final AudioItem item = pendingItem;
			if (null != item)
			{
				// Live streams fetch stream metadata unless their uri is lastBadHtml, in which
				// case the dialog opens at once with empty metadata.
				if (item.type.isLiveStream())
				{
					if (hasNewTrackInfo(item.uri))
					{
				        pendingItem = item;
		
						TrackInfoLoader.ResultListener listener = new Audio113950TrackDownloadListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastMetadata.empty());
					return;
				}
				
			    pendingItem = item;
	
				MetadataCallback listener = new Audio113950TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
				    try
				    {
				        String audioPath = item.uri;
				        String audioFolder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
						// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens the uri alone.
						String assetPath = ((null != audioFolder) && !"".equals(audioFolder)) ? audioFolder + "/" + audioPath : audioPath;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
				    }
					catch (IOException e)
					{
		    		    // A failed asset open clears the pending state and reports through the
		    		    // handler, so the progress dialog is not left waiting.
		    		    e.printStackTrace();
		    		    pendingTask = null;
		    		    pendingItem = null;
		    			
		    		    if (null != handler) {
		    		    	handler.post(new Audio113950TrackInfoErrorTask(this, item));
		    		    }
		    		    return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(listener);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			
			// No pending item, such as after the fetch already finished, is reported as a failure
			// through the handler.
			if (null != handler) {
		    	handler.post(new Audio113950TrackInfoFailedTask(this));
		    }
			
	    	Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}
    
    /**
     * Returning from the system settings screen, the result code is not used; canWriteSettings
     * decides whether the stored ringtone, notification or alarm request goes on to the storage
     * permission or is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	    if (REQUEST_CODE_WRITE_SETTINGS == requestCode)
	    {
			if (this.canWriteSettings()) {
				if ((permissionType != -1) && (permissionItemId != -1)) {
					requestRingtonePermission(permissionType, permissionItemId);
				}
			} else {
				permissionType = -1;
				permissionItemId = -1;
			}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, as on a device without a
     * phone radio, returns false.
     */
    private boolean isCellularPhone()
    {
    	TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
    	return (null == telephonyManager) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone radio for ringtones. Only then is SetRingtoneService started with the item, its
     * folder and the type; each failed check shows a toast instead.
     */
    private void setTrackAsSound(final int position, final int ringtoneType)
    {
    	String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
	    	if (null == currentPlaylist)
	    	{
	        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    	else
	    	{
	    		AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
	        	if (null != item)
	        	{
	        		if (item.type.isLiveStream())
	        		{
	        			final String message = getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType));
			        	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	        		}
	        		else if (!this.isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
	        		{
		        		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        		}
	        		else
	        		{
	    	    		Intent intent = new Intent(this, SetRingtoneService.class);
	    	    		intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
	    	    		intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
	    	    		intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    	        	startService(intent);
	        		}
	        	}
	        	else
	        	{
	          		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	    	}
		}
		else
		{
			final String message = this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType));
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Only the three RingtoneManager types used by this activity are accepted; any other value
     * throws.
     */
    private String getTypeLabel(final int ringtoneType)
    {
    	String typeLabel;
    	switch (ringtoneType)
    	{
    	case RingtoneManager.TYPE_RINGTONE:
    		typeLabel = this.getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		typeLabel = this.getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		typeLabel = this.getString(R.string.alarm_sound);
    		break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	
    	return typeLabel;
    }

	/**
	 * Builds the share text for the given {@link AudioItem}.
	 * @param aItem
	 * The {@link AudioItem} that the user wants to share text about.
	 * @return
	 * Returns text to insert into a sharing application.
	 */
	private String buildShareText(AudioItem aItem)
	{
    	String shareText = "";
    	
		if (null != aItem)
		{
			String titleString = aItem.title;
			if ((null != titleString) && (titleString.length() > 0))
			{
				String titleArtist = aItem.artist;
				String titleAlbum = aItem.album;
				String titleYear = aItem.year;
				boolean hasArtist = (null != titleArtist) && (titleArtist.length() > 0);
				boolean hasAlbum = (null != titleAlbum) && (titleAlbum.length() > 0);
				boolean hasYear = (null != titleYear) && (titleYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					titleString += " (";
					if (hasArtist) {
						titleString += titleArtist;
						if (hasAlbum) {
							titleString += ", " + titleAlbum;
						}
						if (hasYear) {
							titleString += ", " + titleYear;
						}
					} else if (hasAlbum) {
						titleString += titleAlbum;
						if (hasYear) {
							titleString += ", " + titleYear;
						}
					} else if (hasYear) {
						titleString += titleYear;
					}
					titleString += ")";
				}
				
				// Add the track address for remote tracks.
				if (aItem.isRemote())
				{
					if (titleString.length() > 0) titleString += " "; // Needs a space to separate text.
					titleString += aItem.uri;
				}
				shareText = titleString;
			}
			else
			{
				String uri = aItem.uri;
				if ((null != uri) && (uri.length() > 0))
				{
					shareText = aItem.uri;
				}
			}
		}
        
		return this.getString(R.string.listening_to, shareText);
	}
	
    /**
     * Control buttons. Play always sends this playlist to the service first; previous and next go
     * to the service only when it plays this playlist and otherwise just move the selection
     * locally.
     */
    @Override
    public void onClick(View view)
    {
    	if (null == view) return;
    	
    	int id = view.getId();
    	if (id == R.id.play)
    	{
    		if (null != audioService)
    		{
    			audioService.setPlaylist(currentPlaylist);
    			audioService.startPosition = 0;
    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			// Starts from the playlist's current index, or 0 when there is no playlist.
    			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (null != currentPlaylist) ? currentPlaylist.getCurrentIndex() : 0);
    			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
    			startService(intent);
    			
    			// Report the play event.
    			eventName();
    			this.getString(R.string.Audio113950_activity_title);
    			Analytics.trackEvent("Audio", "Play", "Audio113950");
    		}
    	}
    	else if (id == R.id.pause)
    	{
    		if (null != audioService)
    		{
    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    		}
    	}
    	else if (id == R.id.stop)
    	{
    		if (null != audioService)
    		{
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
    	}
    	else if (id == R.id.prev)
    	{
    		if (isPlayingCurrentPlaylist())
    		{
    			startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
    			return;
    		}
    		if (null != currentPlaylist)
    		{
    			currentPlaylist.previous();
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (null != adapter) adapter.notifyDataSetChanged();
    			return;
    		}
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    	else if (id == R.id.next)
    	{
    		if (isPlayingCurrentPlaylist())
    		{
    			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    			return;
    		}
    		if (null != currentPlaylist)
    		{
    			currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (null != adapter) adapter.notifyDataSetChanged();
    			return;
    		}
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    	else if (id == R.id.indicator_shuffle)
    	{
    		// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
    		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
    		{
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			return;
    		}
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    	}
    	else if (id == R.id.indicator_repeat)
    	{
    		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
    		switch (getRepeatMode())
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

    /**
     * Contains the status of the main playlist file.
     */
    private boolean playlistExpandable;
    
    /**
     * Set to {@code true} if the ringtone functionality should be enabled.
     */
    private boolean ringtoneEnabled = false;
    
    /**
     * Set to {@code true} if the notification functionality should be enabled.
     */
    private boolean notificationEnabled = false;
    
    /**
     * Set to {@code true} if the alarm functionality should be enabled.
     */
    private boolean alarmEnabled = false;
    
    /**
     * Set to {@code true} if the share functionality should be enabled.
     */
    private boolean shareEnabled = true;
    
    /**
     * Set to {@code true} if the share menu option should be enabled.
     */
    private boolean shareMenuEnabled = true;
    
    /**
     * Set to {@code true} to start the progress spinner as soon as the refresh
     * menu item is created.
     */
    private boolean startProgressWhenReady;
    
    /**
     * Set to {@code true} when the refresh menu item should be shown.
     */
    private boolean needRefreshAction;
    
    /**
     * Stores a reference to the refresh action menu item.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Starts the spinning refresh progress animation.
     */
    private void startRefreshSpinner()
    {
    	if (null != refreshMenuItem)
    	{
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressWhenReady = false;
    		return;
    	}
    	// Wait for the refresh menu item to be assigned at menu creation.
    	startProgressWhenReady = true;
    }
    
    /**
     * Stops the spinning refresh progress animation.
     */
    private void stopRefreshSpinner()
    {
    	if (null != refreshMenuItem)
    	{
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
		startProgressWhenReady = false;
    }
    
    /**
     * If set to a valid track index, the track will automatically play once the
     * service and the playlist are ready.
     */
    private int autoPlayTrackIndex = -1;
    
    /**
     * If {@code true}, the first track in the playlist should start.
     */
    private boolean pendingAutoPlay;

	/**
	 * Views are looked up lazily by their setters; statusText mirrors the last title text and is
	 * kept in instance state.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private String statusText;
	
    /**
     * Makes the UI match the state of the service.
     */ 
    private void refreshPlayerUi()
    {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	
    	if (null == seekBar) return;
    	if ((audioService != null) && isPlayingCurrentPlaylist())
        {
	        seekBar.setEnabled(true);
	        if (audioService.hasTrack())
	        {
				seekBar.setMax(audioService.getDuration());
	        	// The title is replaced only when none is known or it still says no_track, so a
	        	// title set by a broadcast is kept.
	        	if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
	        	{
	        		setTrackTitle(audioService.getNowPlayingText());
	        	}
		        int pos = audioService.getCurrentPosition();
		        // A position or duration of -1 is shown as ZERO_CLOCK.
		        if (-1 != pos) {
		        	seekBar.setProgress(pos);
		        	setCurrentTimeText(TimeFormatter.format(pos));
		        } else {
		        	seekBar.setProgress(0);
		        	setCurrentTimeText(ZERO_CLOCK);
		        }

		        int total = audioService.getDuration();
		        if (-1 != total) {
		        	setTotalTimeText(TimeFormatter.format(total));
		        }
		        else
		        {
		        	setTotalTimeText(ZERO_CLOCK);
		        }
		        
		        // Starts the progressUpdater chain, which reposts itself once a second while
		        // playing.
		        if (audioService.isPlaying())
		        {
		        	// Schedule the next progress update while the player is active.
		        	this.seekBar.postDelayed(this.progressUpdater, 1000L);
		        }
	        }
	        else
	        {
	        	seekBar.setProgress(0);
	        }
	        
	        // Changes to the seek bar position must produce immediate results.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	        {
	        	@Override
				public void onProgressChanged(SeekBar aSeekBar, int progress, boolean fromUser)
				{
	                // Only drags by the user move playback, and only while the service still plays
	                // this playlist; the time text follows the drag in every case.
	                if (fromUser && (audioService != null))
	                {
	                	if (isPlayingCurrentPlaylist())
	                	{
	                		audioService.seekTo(progress);
	                	}
	                    setCurrentTimeText(TimeFormatter.format(progress));
	                }
				}
	        	@Override
				public void onStartTrackingTouch(SeekBar aSeekBar)
	        	{
				}
	        	@Override
				public void onStopTrackingTouch(SeekBar aSeekBar)
	        	{
				}
	        });
	        
	        updatePlayPauseButtons(audioService.isPlaying());
	        return;
        }
    	
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText(ZERO_CLOCK);
        setTotalTimeText(ZERO_CLOCK);
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        
        // Also, update the play/pause state in the playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null != adapter) adapter.notifyDataSetChanged();
    }
    
    /**
     * 0 as maximum age requests a fresh load; the answer arrives as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
    	Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.action.LOAD", null, this, Audio113950_PlaylistManager.class);
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113950_playlist.json");
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(intent);
    }
    
    /**
     * The manager is given currentPlaylist before SAVE is sent.
     */
    private void savePlaylistFile()
    {
    	Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.action.SAVE", null, this, Audio113950_PlaylistManager.class);
    	intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113950_playlist.json");
    	Audio113950_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    	startService(intent);
    }
    
    /**
     * Returns {@code true} if the cached file for the given name exists.
     */
    private boolean cachedFileExists(String fileName)
    {
    	return (null != audioCacheService) && (null != fileName) && (fileName.length() > 0)
    			&& new File(audioCacheService.getPath(fileName)).exists();
    }
    
    /**
     * Resets the seek bar and the current time display.
     */
    private void resetProgress()
    {
    	if (null == seekBar)
    	{
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (null != seekBar)
    	{
    		seekBar.setProgress(0);
    	}
    	setCurrentTimeText(ZERO_CLOCK);
    }
    
    /**
     * Hands the given playlist to the service, keeping the track that is
     * currently playing selected.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
    	if ((null == audioService) || (null == playlist)) return;
    	
    	Playlist servicePlaylist = audioService.getPlaylist();
    	if (null != servicePlaylist)
    	{
    		Playlist.prepare();
    		if (!servicePlaylist.matches(currentPlaylist))
    		{
    			if (!servicePlaylist.isSameAs(playlist))
    			{
    				return;
    			}
    			// Example: the service list points at index 4 and that item is the service's
    			// current item, so index 4 is selected; otherwise the item is searched with
    			// indexOf, then by uri, and left unselected if neither finds it.
    			int trackIndex = servicePlaylist.getCurrentIndex();
    			if ((-1 == trackIndex) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
    			{
    				AudioItem audioItem = audioService.getCurrentItem();
    				if (null != audioItem)
    				{
    					trackIndex = playlist.indexOf(audioItem);
    					if (-1 == trackIndex)
    					{
    						// Try to find the track by its address.
    						trackIndex = playlist.indexOfUri(audioItem.uri);
    					}
    				}
    				else
    				{
    					trackIndex = -1;
    				}
    			}
    			if (playlist.isValidIndex(trackIndex))
    			{
    				playlist.setCurrentIndex(trackIndex);
    			}
    		}
    		playlist.playbackState = audioService.getState();
    	}
    	audioService.setPlaylist(playlist);
    	audioService.startPosition = 0;
    }
    
    /**
     * Both modes come from preferences, so the icons match what the menu checks.
     */
    private void updateModeIcons()
    {
    	updateShuffleIcon(getShuffleMode());
    	updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * The inner class that receives broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

        	String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
            	String stateChangedState = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // on anything else.
                switch (AudioService.PlaybackState.valueOf(stateChangedState))
                {
                case Preparing:
                	if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            		// Preparing already shows the pause button and resets the progress for the
            		// coming track.
            		updatePlayPauseButtons(true);
                	stopBlinking();
                	if (null != seekBar) seekBar.setProgress(0);
                	setCurrentTimeText(ZERO_CLOCK);
                	break;
                	
                case Stopped:
                	resetProgress();
            		updatePlayPauseButtons(false);
                	stopBlinking();
                	
                	// Clear the title after pressing stop.
                	if ((null != statusText) && !statusText.equals(getString(R.string.no_track)))
                	{
                		setTrackTitle("");
                	}
                	break;
                	
                case Playing:
                	refreshPlayerUi();
                	updatePlayPauseButtons(true);
                	stopBlinking();
                	break;
                	
                case Paused:
                	updatePlayPauseButtons(false);
                	startBlinking();
                	break;
                	
                default:
                	break;
                }
                
                // Also, update the play/pause state in the playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != seekBar)
                {
	                int stateChangedProgress = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(stateChangedProgress);
	                setCurrentTimeText(TimeFormatter.format(stateChangedProgress));
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
            	// An empty text becomes no_track; while the service is stopped and a real title is
            	// shown, a new text is blanked so the title stays empty after stop.
            	if ((null == nowPlayingText) || (nowPlayingText.length() == 0))
            	{
            		nowPlayingText = getString(R.string.no_track);
            	}
            	else if ((null != audioService) && (audioService.getState() == AudioService.PlaybackState.Stopped)
            			&& (null != statusText) && !statusText.equals(getString(R.string.no_track)))
            	{
            		nowPlayingText = "";
            	}
            	setTrackTitle(nowPlayingText);
            	return;
            }
            // Only ERROR changes the UI here; its message replaces the title.
            if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
            		&& "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (null != message) setTrackTitle(message);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
        	{
        		"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
        	}
        }
    }
    
    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
     * the preference modes and hand it to the service before the adapter; LOADED also saves at
     * once, while EXPANDED relies on the save requested in expandPlaylist and always stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if ("com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        	{
        		// Computed before currentPlaylist is replaced: false with no service or when the
        		// service plays a different playlist, true when the service has none or plays the
        		// old current one.
        		boolean playlistReady = true;
        		if ((audioService == null)
        				|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(currentPlaylist)))
        		{
                    playlistReady = false;
        		}
        		
        		Playlist.RepeatMode repeatMode = Audio113950.this.getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = Audio113950.this.getShuffleMode();
        		Playlist playlist = Audio113950_PlaylistManager.getCurrentPlaylist();
        		if (null != playlist)
        		{
        			currentPlaylist = playlist;
        			currentPlaylist.repeatMode = repeatMode;
        			currentPlaylist.shuffleMode = shuffleMode;
        			
        			// Update the service before updating the adapter.
        			syncServicePlaylist(currentPlaylist);
        			
		        	Audio113950.this.updateAdapter();
		        	Audio113950.this.updateModeIcons();
		        	
		        	// Immediately update the saved playlist.
		        	Audio113950.this.savePlaylistFile();
		        	
		        	if (playlistReady)
		        	{
                		audioService.setPlaylist(currentPlaylist);
                		audioService.startPosition = 0;
		        	}
		        	
		        	refreshPlayerUi();
		        	
		        	if ((audioService != null) && isPlayingCurrentPlaylist()
		        			&& (audioService.getState() == AudioService.PlaybackState.Paused))
		            {
		                startBlinking();
		            }
        		}
        		return;
        	}
        	if ("com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        	{
            	// Tell the PlaylistManager to expand the new playlist.
        		expandPlaylist();
        		return;
        	}
        	if ("com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        	{
        		boolean playlistReady = true;
        		if ((audioService == null)
        				|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(currentPlaylist)))
        		{
                    playlistReady = false;
        		}
        		
        		Playlist.RepeatMode repeatMode = Audio113950.this.getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = Audio113950.this.getShuffleMode();
        		Playlist playlist = Audio113950_PlaylistManager.getCurrentPlaylist();
        		if (null != playlist)
        		{
        			currentPlaylist = playlist;
        			currentPlaylist.repeatMode = repeatMode;
        			currentPlaylist.shuffleMode = shuffleMode;
        			
        			// Update the service before updating the adapter.
        			syncServicePlaylist(currentPlaylist);
        			
		        	Audio113950.this.updateAdapter();
		        	Audio113950.this.updateModeIcons();
		        	
		        	if (playlistReady)
		        	{
                		audioService.setPlaylist(currentPlaylist);
                		audioService.startPosition = 0;
		        	}
        		}
        		
        		Audio113950.this.stopRefreshSpinner();
        		return;
        	}
        	if (!"com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        			&& "com.dalvitix.dev3.englishaudiobible.Audio113950.PlaylistManager.broadcast.ERROR".equals(action))
        	{
        		// Only ERROR_EXPANDING has an effect, stopping the spinner started by
        		// expandPlaylist.
        		String s = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
        		if (null == s) return;
        		
        		switch (PlaylistStatus.valueOf(s))
        		{
        		case ERROR_SAVING:
            		break;
        		case ERROR_LOADING:
            		break;
        		case ERROR_EXPANDING:
            		Audio113950.this.stopRefreshSpinner();
            		break;
            	default:
            		break;
        		}
        	}
        }
    }
    
	/**
	 * Blinks the current time display while playback is paused.
	 */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
		@Override
		public void run()
		{
			if (null != currentTimeView)
			{
				if (blinkVisible)
				{
	            	currentTimeView.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	            	currentTimeView.setVisibility(View.INVISIBLE);
	            }
				
				blinkVisible = !blinkVisible;
			}
		}
    });
    
    /**
     * Created during construction on the main thread, so posted dialog work runs there.
     */
    private final Handler handler = new Handler();
    
	private static final String ZERO_CLOCK = "0:00";
	private boolean blinkVisible = false;

    /**
     * Updates the seek bar while the track plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null){
                if(null != seekBar)
                {
	                int pos = audioService.getCurrentPosition();
	                if (-1 != pos) {
	                	seekBar.setProgress(pos);
	                	setCurrentTimeText(TimeFormatter.format(pos));
	                } else {
	                	seekBar.setProgress(pos);
	                	setCurrentTimeText(ZERO_CLOCK);
	                }
	                
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);                    
                }
            }
        }
    };
    
    /**
     * Shows the given shuffle mode on the shuffle indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null == shuffleButton) return; // Do nothing if the button doesn't exist.
    	
    	switch (shuffleMode)
    	{
    	case SHUFFLE:
            shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    		break;
    	case SEQUENTIAL:
    		// fall-through
    	default:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    		break;
    	}
    }
    
    /**
     * Shows the given repeat mode on the repeat indicator.
     * @param repeatMode the current repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null == repeat) return; // Do nothing if the button doesn't exist.
    	
        switch (repeatMode)
        {
        case OFF:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Shows a short toast, reusing a single toast instance.
     */
    private Toast toast = null;
	private void showToast(String message)
	{
        if ((null != message) && (message.length() > 0))
        {
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast)
			{
				toast.setText(message);
				toast.show();
			}
        }
	}
    
    /**
     * Refreshes the total duration display.
     */
    private void setTotalTimeText(final String text)
    {
    	if (null == totalTimeView)
    	{
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
		if (null != totalTimeView)
		{
			totalTimeView.setText(text);
		}
    }
    
    /**
     * Refreshes the current position display.
     */
    private void setCurrentTimeText(final String text)
    {
    	if (null == currentTimeView)
    	{
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
		if (null != currentTimeView)
		{
			currentTimeView.setText(text);
		}
    }
    
    /**
     * Refreshes the title display.
     */
    private void setTrackTitle(final String text)
    {
		this.statusText = text;

    	if (null == trackTitleView)
    	{
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
		if (null != trackTitleView) {
			trackTitleView.setText(text);
		}
    }
    
    /**
     * Starts blinking the current time display.
     */
    private void startBlinking()
    {
    	if (null != blinkHandler)
    	{
    		blinkHandler.start();
    	}
    }
    
    /**
     * Stops blinking the current time display and leaves it visible.
     */
	private void stopBlinking()
	{
		if ((null != blinkHandler) && (null != currentTimeView))
		{
			blinkHandler.stop();
	    	currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Handles the play/pause button visibility.
	 * @param isPlaying is {@code true} if the Pause button should be shown
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		boolean buttonIsPause = (isPlaying && isPlayingCurrentPlaylist());
		
		if (null == playButton)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton)
		{
			playButton.setVisibility(buttonIsPause ? View.GONE : View.VISIBLE);
		}
		if (null == pauseButton)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			pauseButton.setVisibility(buttonIsPause ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Reference to the bound {@link AudioService}.
     */
    private AudioService audioService;
    
    /**
     * The playlist shown by this activity.
     */
    private Playlist currentPlaylist;
    
    /**
     * The player type read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Set while the activity is bound to the {@link AudioService}.
     */
    private boolean serviceBound = false;
  
    /**
     * Set once binding to the service has been requested.
     */
    private boolean bindRequested = false;
    
    /**
     * Connection to the {@link AudioService}; updates the player controls once bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Get a reference to the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            
            serviceBound = true;
            refreshPlayerUi();
            
            if ((audioService != null) && isPlayingCurrentPlaylist()
            		&& (audioService.getState() == AudioService.PlaybackState.Paused))
            {
	            startBlinking();
            }
            
            if ((null != currentPlaylist) && (null != audioService))
            {
	            Playlist serviceList = audioService.getPlaylist();
	            if ((null != serviceList) && (serviceList.size() != 0))
	            {
		            if (currentPlaylist.isSameAs(serviceList))
		            {
		                // After this both sides share one Playlist object, so later index and mode
		                // changes through either reference are seen by the other.
		                currentPlaylist = serviceList;
		                audioService.startPosition = 0;
            	    	audioService.setAutoResume(false);
            	    	
            	    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            	    	if (null != adapter) adapter.setPlaylist(serviceList);
		            }
	            }
	            else
	            {
	            	audioService.setPlaylist(currentPlaylist);
	                audioService.startPosition = 0;
	    	    	audioService.setAutoResume(false);
	            }
	            
	            // A requested index follows the same rule as updateAdapter; pendingAutoPlay starts
	            // track 0 without checking the service state.
	            if (autoPlayTrackIndex >= 0)
	            {
	            	// Play the selected track
	            	if (audioService.isStopped() ||
	            			(audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist())))
	            	{
	            		playTrackAt(autoPlayTrackIndex);
	            	}
	            	autoPlayTrackIndex = -1;
	            	pendingAutoPlay = false;
	            }
	            else if (pendingAutoPlay)
	            {
	            	// Play the first track in the list.
	            	playTrackAt(0);
	            	pendingAutoPlay = false;
	            }
            }
            
            Audio113950.this.updateModeIcons();
        }

        @Override
		public final void onServiceDisconnected(ComponentName name)
        {
        	serviceBound = false;
        }
    };
    
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    
    /**
     * Synchronizes the cache states of the playlist items with the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio113950 activity;
        
        @Override
        protected final Object doInBackground(Object[] params)
        {
        	boolean itemsChanged = false;
        	if ((null != activity.currentPlaylist) && (null != activity.audioCacheService))
        	{
            	boolean autoCache = CacheSettings.isCacheEnabled();
            	boolean queueFetch = CacheSettings.isAutoDownloadEnabled();
            	
                if (null != activity.audioService)
                {
	        		boolean isCurrent = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
	        		// When the service plays another playlist, isCurrent is false, so the
	        		// current-track branches below never run for this list.
	        		AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
			        int total = activity.currentPlaylist.size();
			        // Checked on each step so a cancel from onStop or a newer scan ends the loop
			        // early.
			        for (int i = 0; (i < total) && !isCancelled(); i++) {
			    	    AudioItem audioItem = activity.currentPlaylist.getItem(i);
			    	    if (null != audioItem)
			    		{
			    		    String uriString = audioItem.uri;
			    		    boolean isCurrentTrack = audioItem.isSameAs(currentItem);
			    		    
	        				if (activity.audioCacheService.hasEntry(uriString))
	        				{
	        					CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
	        					if (cacheItem.cached)
	        					{
	        						// Reset items whose cached file is gone.
	        						if (!(autoCache && activity.cachedFileExists(uriString)))
	        						{
	        							activity.audioCacheService.setInCache(uriString, false);
	        							itemsChanged = true;
	        						}
	        					}
	        					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	        					{
	        						if (autoCache && activity.cachedFileExists(uriString))
	        						{
	        							activity.audioCacheService.setInCache(uriString, true);
	        						}
	        						else
	        						{
	        							activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
	        						}
	        						itemsChanged = true;
	        					}
	        					
	        					CacheItem.CacheState itemState = cacheItem.state;
	        					if (queueFetch && (itemState == CacheItem.CacheState.QUEUED))
	        					{
	        			            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
	        			            {
	        			                activity.audioCacheService.download(audioItem.uri, false);
	        			            }
	        					}
	        		            else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
	        		            		&& (!isCurrent || !isCurrentTrack))
	        		            {
	        		            	// Not the track being played, so it is stopped.
	        						activity.audioCacheService.setState(uriString, CacheItem.CacheState.STOPPED);
		                			itemsChanged = true;
	        		            }
	        				}
	        				
	        			    if (isCurrent && isCurrentTrack)
	        			    {
	            		        if (activity.audioService.isPlaying())
	                			{
	                			    if (activity.audioService.isStreaming())
	                			    {
	        			                activity.audioCacheService.setState(uriString, CacheItem.CacheState.STREAMING);
	                			    }
	                			    else
	                			    {
	        			                activity.audioCacheService.setState(uriString, CacheItem.CacheState.PLAYING);
	                			    }
	                			}
	            		        else
	            		        {
	            		        	if (!activity.audioService.isPaused())
	            		        	{
	            		        		// A current track that is neither playing nor paused keeps
	            		        		// its state and does not count as a change.
	            		        		continue;
	            		        	}
	        			            activity.audioCacheService.setState(uriString, CacheItem.CacheState.PAUSED);
	            		        }
	            		        itemsChanged = true;
	        			    }
			    		}
			        }
                }
                else
                {
			        int total = activity.currentPlaylist.size();
			        for (int i = 0; (i < total) && !isCancelled(); i++) {
			    	    AudioItem audioItem = activity.currentPlaylist.getItem(i);
			    	    if (null != audioItem)
			    		{
			    		    String uriString = audioItem.uri;
			    		    
	        				if (activity.audioCacheService.hasEntry(uriString))
	        				{
	        					CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
	        					if (cacheItem.cached)
	        					{
	        						if (autoCache && activity.cachedFileExists(uriString))
	        						{
	        							continue;
	        						}
	        						activity.audioCacheService.setInCache(uriString, false);
	        					}
	        					else
	        					{
			    	            	if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
			    	            	{
			    	            		continue;
			    	            	}
			    	            	if (autoCache && activity.cachedFileExists(uriString))
			    	            	{
										activity.audioCacheService.setInCache(uriString, true);
							        }
			    	            	else
			    	            	{
			    	            		activity.audioCacheService.setState(uriString, CacheItem.CacheState.NONE);
			    	            	}
	        					}
	        					itemsChanged = true;
	        				}
			    		}
			        }
                }
        	}
        	else if (null != activity.currentPlaylist)
        	{
        		AudioCacheService service = activity.audioCacheService;
        	}
        	
        	return new Boolean(itemsChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
			// Rows are redrawn only when something changed and the task was not cancelled.
			boolean itemsChanged = (Boolean) result;
	    	if (!isCancelled() && itemsChanged && (null != activity.recyclerView)) {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) adapter.notifyDataSetChanged();
	    	}
        }
        
        @Override
        protected final void onCancelled()
        {
        }
    }
    
    /**
     * At most one scan is kept: startPlaylistCacheTask cancels the previous one and onStop cancels
     * the current one.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Connection to the {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            startPlaylistCacheTask();
            audioCacheService.loadForMerge("Audio113950_cache.dat");
        }

        @Override
		public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };
    
    private TrackInfoLoader playlistLoadTask;
}
