/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, seek, stream,
 * download, cancel a download and delete it. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds and unregisters
 * them, so each start/stop pair builds up and tears down the same state. showTrack sets trackIndex
 * and fills the views. Most other methods then reach the shown item through
 * playlist.getItem(trackIndex) or getCurrentUri. Service broadcasts are matched against the
 * current URI or track before they change the status text, seek bar, buttons or menu items, and
 * every play request carries player type 2.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvitix.dev3.englishaudiobible.CacheItem.CacheState;

import java.util.Date;

/**
 * Screen for a single episode. audioService, cacheService, playlist and the cached view and menu
 * references stay null until the matching service connects, the playlist is found or the view is
 * looked up, so nearly every method null-checks them before use.
 */
public class Podcast18297_Episode extends AndromoActivity {

	/**
	 * Static flag read by onPrepareOptionsMenu and onCreateContextMenu. While it is false, the
	 * download, cancel and delete options items are hidden and the download context entries are
	 * not added.
	 */
	private static boolean downloadsAllowed;

	/**
	 * Shared by every instance of this activity because the field is static.
	 */
	private static AndromoActivity.ActivityHelper appHelper = new ActivityHelper();

	@Override
	protected final boolean isHelperEnabled() {
		// Asks the shared helper, with the key "none", whether helper features are on for this
		// activity.
		return appHelper.isEnabled(this, "none");
    }

	/**
	 * Starts at -1 and is looked up once in onCreate. showTrack uses it only to build the
	 * analytics category label.
	 */
	int podcastId = -1;
	/**
	 * Holds -1 while no track is shown. Only showTrack assigns a real index, and only after
	 * playlist.getItem returned an item for it. The value survives recreation under the "Track"
	 * key of the instance state.
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar with an icon. When
	 * false, the item is removed from the menu.
	 */
	private boolean showShareButton = true;
	/**
	 * Default mode for the play button and the CONTEXT_PLAY entry. onStart replaces it from
	 * PodcastPreferences each time, so a changed preference applies on the next start.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	
	/**
	 * Created with the activity on the main thread, so the delayed status restore posted after a
	 * deletion runs on the UI thread.
	 */
	private final Handler handler = new Handler();

    /**
     * One listener instance per action, so updateButtons can swap the listener on buttonsView
     * without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
		
	@Override
	public final String[] getActivityClasses() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast18297_activity_title);
	}

	
	@Override
	protected final void setContentLayout() {
		// The layout must contain the music_controls stub and the views that onCreate and the
		// other lookups search for by id.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Must be set before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast18297_activity_title);

		// The play, pause and buttons views live in episode_controls, so the stub has to be
		// inflated before the findViewById calls below. Setting the inflated id to NO_ID lets the
		// inflated root keep the id from its own layout.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Both buttons get click handlers and are registered for context menus, so a long press
		// opens the menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
		
		// Looked up only while still -1, so a value already set is not fetched again.
		if (podcastId == -1) {
			podcastId = TrackLabels.getId(this, "com.dalvitix.dev3.englishaudiobible.Podcast18297");
		}
		
		// The restored index is put back into trackIndex so onStart can show it once the playlist
		// is fetched. showTrack runs here only when a playlist is already present.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		// Without a restored index, the TRACK_INDEX extra picks the track. If the extra is
		// missing, the index is -1, and showTrack changes nothing when getItem returns null for
		// it.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast18297_PlaylistManager.getCurrentPlaylist();
				showTrack(selectedTrackIndex);
			}
		}

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyThemeColor take the text color from the toolbar theme.
        applyThemeColor(-1);
	}
	
	/**
	 * Fallback tint, used when applyThemeColor gets -1 and the theme has no toolbar_theme
	 * attribute (attrResId 0).
	 */
	private int themeColor = 0xDFFFFFFF;
	
	/**
	 * A color of -1 means "derive from the theme". Because -1 is also opaque white as an ARGB int,
	 * plain white cannot be requested directly and is treated as a theme request. The result is
	 * stored in themeColor, then applied as an SRC_IN filter to the play and pause icons, so each
	 * icon keeps its shape and alpha but takes this color, and it is applied as the text color of
	 * the five time, status, track and date views.
	 */
	private void applyThemeColor(int color) {
        if (color == -1) {
			int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrResId != 0) {
                Context defaultStyle = ThemeUtils.getThemedContext(this, attrResId);
                color = ThemeUtils.getTextColor(defaultStyle);
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(themeColor);
        }
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(themeColor);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(themeColor);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(themeColor);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(themeColor);
        }
    }
	
	@Override
	protected final void applyColors(int color, int textColor) {
		// A header color of -1 leaves the header backgrounds unchanged. The text color is always
		// routed through applyThemeColor, so a textColor of -1 falls back to the theme color.
		if (color != -1) {
			headerColor = color;
			LinearLayout headerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (headerControls != null) {
				headerControls.setBackgroundColor(headerColor);
			}
			LinearLayout headerBar = (LinearLayout)findViewById(R.id.episode_header);
			if (headerBar != null) {
				headerBar.setBackgroundColor(headerColor);
			}
		}

        applyThemeColor(textColor);
	}
	
	/**
	 * Last header background applied by applyColors.
	 */
	private int headerColor;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The playlist manager's current playlist is shared state. It is fetched only when this
		// activity has none yet.
		if (playlist == null) {
			playlist = Podcast18297_PlaylistManager.getCurrentPlaylist();
		}
		
		// An index already held, from restore or an earlier start, wins over the intent extra. The
		// extra is used only when it names a real index.
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (selectedTrackIndex != -1) {
						showTrack(selectedTrackIndex);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// audioBindPending blocks a second bindService while the first connection has not arrived
		// yet. onStop clears both flags after unbinding.
		if (!audioConnected && !audioBindPending) {
			audioBindPending = true;
			// The START action carries player type 2, the same value sent with every PLAY intent
			// and tested in onServiceConnected and on state broadcasts.
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its priority while bound.
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Podcast18297_cache.dat");
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so every start registers exactly one of each.
		if (audioReceiver == null) {
	        IntentFilter audioStateFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
	        audioStateFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        audioStateFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
	        audioStateFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
	        audioStateFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
	        audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioStateFilter);
            }
		}
		if (downloadReceiver == null) {
	        IntentFilter fileDownloaderFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADED");
	        fileDownloaderFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS");
	        fileDownloaderFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED");
	        fileDownloaderFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR");
	        fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, fileDownloaderFilter);
            }
		}
		if (cacheReceiver == null) {
	        IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
	        cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
	        cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
	        cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
	        cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
	        cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
	        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
		}

		// Runs after the bindings and receivers are set up. The seek bar then shows either the
		// service's live position or the saved cache progress.
		refreshPlayerUi();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist activePlaylist = Podcast18297_PlaylistManager.getCurrentPlaylist();
			if (activePlaylist != null) {
				playlist = activePlaylist;
			}
			int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (selectedTrackIndex != -1) {
				showTrack(selectedTrackIndex);
			}
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves before the unbinding below, because cacheService is nulled there and requestSave
		// receives the reference as it is now.
		AudioCacheService.requestSave(this, cacheService);
		// Unbinds even while the bind is only pending, since bindService was already called for
		// it. The service reference is dropped so no handler uses it after stop.
		if (audioConnected || audioBindPending) {
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// The cached views are dropped so later lookups search the layout again. With seekBar
		// null, a progressUpdater callback still queued exits without rescheduling itself.
		statusText = null;
		seekBar = null;
	}
	
	
	@Override
	protected void onDestroy() {
		// Stops the blink timer before teardown so its runnable no longer toggles the time view.
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
		super.onDestroy();
	}
	
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		// Loads a fresh ad into the same content slot that onCreate filled.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate as "Track". -1 is stored when no track was shown.
        savedInstanceState.putInt("Track", trackIndex);
    }
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

	

	/**
	 * Captured in onCreateOptionsMenu. They stay null until the menu exists, which is why
	 * updateGotoItem, updateMenuItems and onPrepareOptionsMenu test them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
    	
		if (showShareButton) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Returns whatever the base class's createOptionsMenu returns for this inflater and menu.
		return super.createOptionsMenu(mi, menu);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The goto item is visible only while the service plays this same playlist, the playlist
		// has a current index, and that index is not the shown track. Example: the service is on
		// track 3 and track 5 is shown, so it is visible; with track 3 shown, it is hidden.
		if (gotoTrackItem != null) {
    		if (playlist != null && audioService != null) {
    			boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
    			int currentTrackIndex = playlist.getCurrentIndex();
		    	gotoTrackItem.setVisible(activePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
    		} else { // Always disable when not playing
    	    	gotoTrackItem.setVisible(false);
    		}
		}
    	
		// All three download items need downloadsAllowed, a bound cache service and a playlist.
		// Otherwise the else branch hides each of them.
		if (downloadsAllowed && cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();

	    	AudioItem item = playlist.getItem(trackIndex);
	    	boolean remoteMp3File = false;
	    	// Download and cancel apply only to a remote item not yet in the cache, delete to a cached remote item.
	    	if (item != null && item.isRemote() && !cacheService.getItem(currentUri).cached) {
	    		remoteMp3File = true;
	    	}
	    	
			if (downloadItem != null) {
		    	downloadItem.setVisible(remoteMp3File && canDownload(currentUri));
			}
	    	
			if (cancelDownloadItem != null) {
		    	// Cancel follows isDownloading, so it shows for both QUEUED and DOWNLOADING states
		    	// of the current URI.
		    	cancelDownloadItem.setVisible(remoteMp3File && isDownloading(currentUri));
			}
	    	
			if (deleteItem != null) {
		    	deleteItem.setVisible(item != null && item.isRemote() && cacheService.getItem(getCurrentUri()).cached);
			}
		} else {
	    	if (downloadItem != null) {
	        	downloadItem.setVisible(false);
	    	}
	    	if (cancelDownloadItem != null) {
	        	cancelDownloadItem.setVisible(false);
	    	}
	    	if (deleteItem != null) {
	        	deleteItem.setVisible(false);
	    	}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.share:
			{
				// Builds "title (artist, album, formatted date) uri" from whichever parts exist.
				// Example: artist "A" and album "B" with no date give "Ep (A, B) " followed by the
				// uri. A date that DateParser cannot parse is dropped, so an item with only such a
				// date gives "Ep () uri". The text is then wrapped in the listening_to string.
				String title = "";
				String trackTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						title = audioItem.title;
						String artist = audioItem.artist;
						String subtitle = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
						boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
						if (hasArtist || hasSubtitle || hasPubDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasSubtitle) {
									title += ", " + subtitle;
								}
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasSubtitle) {
								title += subtitle;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
					}
				} else {
					// Without a playlist, the activity title is shared and no uri is added.
					title = trackTitle;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
			    shareIntent.setType("text/plain");
			    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			    startActivity(shareIntent);
			    return true;
			}

			case R.id.rewind:
				// Acts only while the service holds this playlist. It resets the progress of the
				// playlist's current item, which may differ from the shown track, and it resets
				// the seek bar and time only when the shown track is the one playing.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentTrackActive()) {
			        	seekBar.setProgress(0);
				    	setCurrentTimeText("0:00");
			        }
				}
				return true;

			case R.id.stop:
				if (isPlaylistActive()) {
					// Stopping goes through a STOP intent to the service rather than a direct call
					// on the bound reference.
					Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);    // Stop the player
				}
				return true;

			case R.id.download:
				// A bound service is called directly. Otherwise a DOWNLOAD intent with AUTOPLAY
				// false hands the same request to the service.
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			case R.id.cancel_download:
				// There is no intent fallback here, so cancelling does nothing while the cache
				// service is unbound.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case R.id.delete:
				// Same direct-or-intent choice as download, using the DELETE action.
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;

			case R.id.goto_current_track:
				// Jumps to the playlist's current index. A toast explains why nothing changed when
				// there is no current track or no playlist.
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.preferences:
			{
		        Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
		        startActivity(preferencesIntent);
		        return true;
		    }

		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Adds an entry only if its id is absent, so building the menu never duplicates an id already
	 * present, for example one added by the superclass.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringResId);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}
		// The header is set before the early return, so with the cache service or playlist missing
		// the menu shows only its title.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService == null || playlist == null) {
			return;
		}
    	AudioItem item = playlist.getItem(trackIndex);
    	boolean mp3File = false;
    	// mp3File is true only for a remote item whose URI is not yet in the cache. Local or
    	// already cached items take the play branches below.
    	if (item != null) {
    		if (!item.isRemote() || cacheService.getItem(getCurrentUri()).cached) {
    			mp3File = false;
    		} else {
    			mp3File = true;
    		}
    	}
    	if (mp3File) {
			// Download entries need downloadsAllowed and a cache state that canDownload accepts,
			// such as NONE or CANCELLED.
			if (downloadsAllowed && canDownload(getCurrentUri())) {
	    			addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
	    		addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
			}
    		if (isDownloading(getCurrentUri())) {
	    		addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
    		}

			String currentUri = getCurrentUri();
    		CacheState state = CacheState.NONE;
    		if (cacheService != null) {
    			state = cacheService.getState(currentUri);
    		}
    		boolean canStream = true;
			// Streaming is offered only while the URI is in none of these five states, so an item
			// already being streamed, downloaded or played gets no second stream entry.
			if (state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING || state == CacheState.PAUSED) {
				canStream = false;
        	}
    		if (canStream) {
    			addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
    		}
    	    if (isCurrentTrackActive() && audioService.isPlaying()) {
    	    	addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
    	    }
    	    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
    	    	addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
    	    }
    	} else if (audioService != null) {
			// Play is offered unless the shown track is the one the service is playing right now.
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
	    		addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
			}
    	    if (isCurrentTrackActive() && audioService.isPlaying()) {
    	    	addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
    	    }
    	    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
    	    	addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
    	    }
    	} else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
    		addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
    	}
	    // Rewind appears only when the seek bar is past 0. The check uses the cached seekBar
	    // field, so it is skipped while the field is null.
	    if (seekBar != null && seekBar.getProgress() > 0) {
    		addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
    	}

		if (cacheService.getItem(getCurrentUri()).cached) {
    		addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
		}
	}

	
	/**
	 * Ids of the entries added by onCreateContextMenu. onContextItemSelected switches on these
	 * values, and any other id goes to the superclass.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case CONTEXT_DOWNLOAD_AND_PLAY:
		    	if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(trackIndex);
		    		if (audioItem != null) {
	            		// A fresh request code from RequestCodes.next keeps this PendingIntent
	            		// distinct from earlier ones, since PendingIntents are matched by their
	            		// request code among other fields. The download then starts playback
	            		// through this intent when it finishes.
	            		int requestCode = RequestCodes.next();
		    			PendingIntent pendingIntent = Podcast18297.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
		    	    	if (cacheService != null) {
		    	    		cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
		    	    	} else {
		    	    		// The unbound fallback sends the same autoplay request as extras:
		    	    		// AUTOPLAY true plus the PendingIntent under AUTOPLAY_INTENT.
		    	    		Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	    		downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
		    	    		downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
		    	    		downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
		    	    		startService(downloadIntent);
		    	    	}
				        // Register with Analytics
				        String activityTitle = getString(R.string.Podcast18297_activity_title);
				        String category = "Podcast Episode";
				        String action = "Play";
				        String label = "Podcast18297";
						Analytics.trackEvent(category, action, label);
		    		}
		    	}
				return true;

			case CONTEXT_DOWNLOAD:
		    	if (cacheService != null) {
		    		cacheService.download(getCurrentUri(), false);
		    	} else {
		    		Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
		    		downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
		    		startService(downloadIntent);
		    	}
				return true;

			case CONTEXT_CANCEL_DOWNLOAD:
		    	if (cacheService != null) {
		    		cacheService.cancelDownload(getCurrentUri());
		    	}
				return true;
				
			case CONTEXT_STREAM:
	            // Streams whatever playMode is set to. The play entry below uses playMode instead.
	            startPlayback(PlayerType.STREAM);
				// Register with Analytics
		        String activityTitle = getString(R.string.Podcast18297_activity_title);
		        String category = "Podcast Episode";
		        String action = "Play";
		        String label = "Podcast18297";
				Analytics.trackEvent(category, action, label);
	            return true;

            case CONTEXT_PLAY:
	            startPlayback(playMode);
				// Register with Analytics
		        activityTitle = getString(R.string.Podcast18297_activity_title);
		        category = "Podcast Episode";
		        action = "Play";
		        label = "Podcast18297";
				Analytics.trackEvent(category, action, label);
            	return true;

	        case CONTEXT_PAUSE:
	        	// Pauses only when the shown track is the service's current one. pausePlayback
	        	// checks the same condition again.
	        	if (isCurrentTrackActive()) {
	        		pausePlayback();
	        	}
	        	return true;

	        case CONTEXT_STOP:
	        	if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);    // Stop the player
	        	}
	        	return true;

	        case CONTEXT_REWIND:
	        	if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					// getSeekBar also fills the seekBar field, so the field read on the next line
					// is non-null whenever this test passes.
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
				    	setCurrentTimeText("0:00");
			        }
	        	}
	        	return true;

			case CONTEXT_DELETE:
		    	if (cacheService != null) {
		    		cacheService.deleteCachedFile(getCurrentUri());
		    	} else {
			    	Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    	deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
		    	}
				return true;

	    }
		return super.onContextItemSelected(item);
	}

    	

	/**
	 * Receives the cache service's local broadcasts. Every branch except LOADED compares the
	 * broadcast's URI with getCurrentUri and drops messages for other episodes, and the length
	 * check keeps an empty URI from ever matching.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A load of either cache file selected in onStart or onConnected can change cached
			// flags, so the menu is recomputed.
			if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
				if (filename != null && 
				   (filename.equals("audio_cache.dat") || filename.equals("Podcast18297_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// A finished or already present download hides the byte progress bar and shows
					// DOWNLOADED before the state is stored.
					hideDownloadProgress();
	    			updateMenuItems();
	    			updateStatus(CacheState.DOWNLOADED);
					// Save the playback position and mark the file as downloaded
					if (cacheService != null && playlist != null) {
						// The service's current position is stored together with DOWNLOADED when it
						// is on this track. A position of -1 is not saved, and only the state is set.
						CacheState state = CacheState.DOWNLOADED;
						if (isCurrentTrackActive()) {
							int seekPosition = audioService.getCurrentPosition();
							if (seekPosition != -1) {
								cacheService.setProgressAndState(fromUri, seekPosition, state);
							} else {
								cacheService.setState(fromUri, state);
							}
						} else {
							cacheService.setState(fromUri, state);
						}
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The "deleted" text and a long toast are shown first. After TOAST_DELAY ms
					// the runnable swaps the status back to the playback state (PLAYING or PAUSED)
					// or to the cache state, and refreshes the menu.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						Runnable runnable = new Runnable() {
					        public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatus(CacheState.PAUSED);
									} else if (cacheService != null) {
										updateStatus(cacheService.getState(getCurrentUri()));
									}
								} else if (cacheService != null) {
									updateStatus(cacheService.getState(getCurrentUri()));
								}
				    			updateMenuItems();
				            }
				        };
				        final int TOAST_DELAY = 4500;
						handler.postDelayed(runnable, TOAST_DELAY);
					}
					Toast.makeText(Podcast18297_Episode.this, 
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else 	if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatus(CacheState.CANCELLED);
	    			updateMenuItems();
				}
			} else 	if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// A non-empty ERROR_MESSAGE extra is shown inside the error_message string.
					// Otherwise the generic ERROR label is shown.
					String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatus(CacheState.ERROR);
					}
	    			updateMenuItems();
				}
			} else 	if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names the file in the FILE extra rather than FROM_URI. The STATUS
				// name must exactly match a CacheState constant, because Enum.valueOf throws
				// IllegalArgumentException for any other name.
				String file = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
					String statusName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATUS");
					if (statusName != null) {
						CacheState status = CacheState.valueOf(statusName);
						updateStatus(status);
		    			updateMenuItems();
					}
				}
			}
	    }
	}
	
	
	/**
	 * Looks the view up once and keeps it in seekBar. The field is cleared in onStop and
	 * reassigned by refreshPlayerUi.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	
	private boolean isPlaylistActive() {
		// True when the bound service holds this playlist, whatever track it is on.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	
	private boolean isCurrentTrackActive() {
        // Adds to isPlaylistActive the test that the service's current index equals the shown
        // trackIndex.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
	}
	
	
	/**
	 * Returns false without a cache service, or when the URI is QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING. Any other state, such as NONE, CANCELLED or ERROR, allows a download.
	 */
	private boolean canDownload(String uri) {
		boolean result;
		if (cacheService == null) {
			result = false;
		} else {
			CacheState state = cacheService.getState(uri);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}
	
	
	private boolean isDownloading(String uri) {
		boolean result;
		if (cacheService == null) {
			result = false;
		} else {
			CacheState state = cacheService.getState(uri);
			// Counts QUEUED as downloading too, so cancel is offered before the transfer begins.
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	
	private void pausePlayback() {
        // The cache state is set to PAUSED before the PAUSE intent goes out, so the stored state
        // already matches when the service's state broadcast arrives.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex) {
        	if (cacheService != null) {
    			cacheService.setState(getCurrentUri(), CacheState.PAUSED);
    		}
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
	}
	
	
	/**
	 * Returns 0 when the seek bar is absent, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
    		return seekBar.getProgress();
    	}
	    return 0;
	}

	
	private void startPlayback(PlayerType playerType) {
    	// Does nothing for a missing playlist or an invalid trackIndex. The service first receives
    	// this playlist, player type 2 and auto-resume, so the PLAY intent's TRACK_INDEX refers to
    	// this playlist.
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoResume(true);
			}
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if (item != null) {
	    		// Bundled items play straight away from the seek bar position. That position is
	    		// also stored as the item's cache progress, so it can be restored later.
	    		if (item.isAsset() || item.isAsset()) { // Bundled or preloaded
					Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
		    		
					int seekPosition = getSeekProgress();
		    		intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition);
		    		if (cacheService != null) {
				    	cacheService.setProgress(item.uri, seekPosition);
		    		}
		    		updateStatus(CacheState.PLAYING);
					startAudioIntent(intent);
		    	} else if (item.type.isLiveStream()) {
		    		// Do nothing for local only files
		    	} else if (item.isRemote()) {
		    		if (cacheService != null) {
			    		// A cached remote item is played from the cache. The status reads
			    		// STREAMING only when the service is already streaming this same file, and
			    		// PLAYING otherwise.
			    		if (cacheService.getItem(item.uri).cached) { // Downloaded, play locally
			    			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			    			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
			    	    	
			    			int seekPosition = getSeekProgress();
			        		intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition);
			    	    	cacheService.setProgress(item.uri, seekPosition);
			    			if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
			    				updateStatus(CacheState.STREAMING);
				    		} else {
				    			updateStatus(CacheState.PLAYING);
				    		}
							startAudioIntent(intent);
			    		} else { // Not downloaded file
				    		// Branches on the playerType argument, not on playMode, so the stream
				    		// context entry forces streaming even when the default mode is
				    		// download.
				    		if (playerType == PlayerType.STREAM) {
				    			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				    			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
				    			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);

				    	    	int seekPosition = getSeekProgress();
			                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition);
			    		    	cacheService.setProgress(item.uri, seekPosition);
				    			// The status reads PLAYING only when the service already has this
				    			// file loaded without streaming. Every other case shows STREAMING.
				    			if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming()) {
				    				updateStatus(CacheState.PLAYING);
					    		} else {
					    			updateStatus(CacheState.STREAMING);
					    		}
								startAudioIntent(intent);
				    		} else {
					    		// Just start the download, playback will commence automatically on completion
				    			if (canDownload(item.uri)) {
				    				String fromUri = item.uri;
				    				if (fromUri != null && fromUri.length() > 0) {
				    					// The position is stored before download(uri, true)
				    					// starts, so autoplay on completion can resume there. When
				    					// caching is disabled, only a storage toast is shown.
				    					if (CacheSettings.isCacheEnabled()) {
							    	    	cacheService.setProgress(item.uri, getSeekProgress());
				    						boolean started = cacheService.download(fromUri, true);
					    					if (!started) {
					    						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						    				}
				    					} else {
				    						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				    					}
				    				}
				    			}
				    		}
			    		}
		    		} else {
		    			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		    		}
		    	}
	    	}
    	}
    }
	
	
	private String getCurrentUri() {
		// Returns "" when there is no playlist or no item at trackIndex. Callers reject empty URIs
		// before comparing, so "" never matches a broadcast.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	
	private boolean isCurrentFile(String uri) {
		// Null or empty input gives false, so a broadcast without a FILE extra never counts as
		// this track.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	
	/**
	 * Shows the cache state in the status text
	 */
	private void updateStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the text. Every other state shows its localized label.
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// Free text overwrites any label until the next updateStatus or setStatusMessage call.
			statusText.setText(message);
		}
	}
	
	
	/**
	 * Receives the audio service's local broadcasts. STATE_CHANGED drives the buttons, blink and
	 * status text. POSITION_CHANGED moves the seek bar and stores progress. TRACK_CHANGED follows
	 * the service to another track of the same playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
	    		int receiverPlayerType = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			    AudioItem currentItem = intent.getParcelableExtra("com.dalvitix.dev3.englishaudiobible.extra.CURRENT_ITEM");
			    // Acts only when the broadcast's player type is 2 (a missing extra gives 0), the
			    // playlist's current index is the shown track, and the broadcast item is that
			    // current item. Any other broadcast resets this screen in the else branch.
			    if (receiverPlayerType == 2 && playlist != null && currentItem != null 
	        		&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
			    	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	        		// The pause button shows only in the Playing state. Every other state shows
	        		// play.
	        		updateButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						refreshPlayerUi();
						stopStatusBlink();
						// The cache state wins over PLAYING unless it is NONE, so a downloaded
						// file playing here can show DOWNLOADED.
						updateStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
			    	} else if (state == AudioService.PlaybackState.Paused) {
			    		// Paused makes the current time text blink through statusBlinker until
			    		// another state stops it.
			    		startStatusBlink();
						updateStatus(CacheState.PAUSED);
			    	} else if (state == AudioService.PlaybackState.Stopped) {
			    		resetProgress();
						stopStatusBlink();
						updateStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
			    	} else if (state == AudioService.PlaybackState.Preparing) {
			    		stopStatusBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item == null) {
								return;
							}
							// Don't display buffering message if the item is bundled or cached
							if (item.isRemote() && (cacheService == null || !cacheService.getItem(item.uri).cached)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
			    	}
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
		    	} else {
		    		// The service is on another track or player, so this screen drops its
		    		// progress, shows play and stops blinking.
		    		resetProgress();
		    		updateButtons(false);
		    		stopStatusBlink();
		    	}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
				if (isCurrentFile(file)) {
					// A missing SEEK_POSITION counts as 0. Storing the position as cache progress
					// lets updateDownloadProgress and refreshPlayerUi restore it after the screen
					// is rebuilt.
					int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
			        	seekBar.setProgress(seekPosition);
				    	setCurrentTimeText(TimeFormatter.format(seekPosition));
				    }
					if (cacheService != null) {
				    	cacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// Defaults to -1 when the extra is missing. showTrack ignores any index for which
				// getItem returns null.
				int receiverTrackIndex = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", -1);
				// Follows the service when it moves to another track of this playlist.
				if (receiverTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(receiverTrackIndex);
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// ERROR is shown only while the service is bound, and the track is not checked.
				if (audioService != null) {
					updateStatus(CacheState.ERROR);
				}
			}
	    }
	}
	

	/**
	 * Receives file downloader progress, cancel and error broadcasts for the current URI. These
	 * drive the status text and the download progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows "x of y" and the bar's max and progress
					// come from toProgressUnits. The bar hides once progress reaches the total,
					// for example at 100 of 100 units. With a total of 0, only the bytes received
					// so far are shown.
					if (totalSize > 0) {
				    	setStatusMessage(TimeFormatter.formatProgress(context, progress, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
				    	
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							int progressValue = TimeFormatter.toProgressUnits(progress);
							int totalValue = TimeFormatter.toProgressUnits(totalSize);
					        downloadProgress.setMax(totalValue);
					        downloadProgress.setProgress(progressValue);
					        int visibility = ProgressBar.VISIBLE;
							if (progressValue >= totalValue) {
								visibility = ProgressBar.GONE;
							}
							downloadProgress.setVisibility(visibility);
						}
					} else {
				    	setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Update the menu
	    			updateMenuItems();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// A cancelled transfer shows CANCELLED, hides the bar and refreshes the menu.
					updateStatus(CacheState.CANCELLED);
					hideDownloadProgress();
	    			updateMenuItems();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatus(CacheState.ERROR);
					}
			    	hideDownloadProgress();
	    			updateMenuItems();
				}
			}
	    }
	}


	private void hideDownloadProgress() {
    	// Looks the bar up lazily, like the other view fields, and hides it. Showing it again
    	// happens only on a PROGRESS broadcast.
    	if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
	    	downloadProgress.setVisibility(ProgressBar.GONE);
		}
	}
	
	
	private void showTrack(int selectedIndex) {
		// Changes nothing unless getItem returns an item. trackIndex is replaced only after that
		// check, so an invalid index keeps the track shown before.
		if (playlist != null) {
			AudioItem item = playlist.getItem(selectedIndex);
			if (item != null) {
		    	trackIndex = selectedIndex;
		    	String title = item.title;
		    	String description = item.description;
		    	
		    	// Date relative to now
		    	String date = "";
	    		// Dates DateParser can read become relative text at minute resolution with
	    		// abbreviated units. Unparseable dates are shown as their raw string, and an empty
	    		// date hides the date view.
	    		if (item.date != null && item.date.length() > 0) {
			    	Date thisDate = DateParser.parse(item.date);
			    	Date now = new Date();
	    			if (thisDate != null) {
				    	CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(thisDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				    	date = relativeDate.toString();
	    			} else {
	    				date = item.date;
	    			}
		    	}
		    	
		    	// Load the title text view
		    	TextView textTextView = (TextView)findViewById(R.id.title_text);
		    	if (textTextView != null) {
		    		textTextView.setText(title);
		    	}
		    	
		    	// Show track index / size in playlist
		    	TextView trackTextView = (TextView)findViewById(R.id.track_text);
		    	// Shows a one-based position. Example: index 0 in a 12-item playlist fills x_of_y
		    	// with 1 and 12.
		    	if (trackIndex != -1 && playlist != null) {
		    		String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		    		if (trackTextView != null) {
		    			trackTextView.setText(trackText);
		    			trackTextView.setVisibility(TextView.VISIBLE);
		    		}
		    	} else if (trackTextView != null) {
		    		trackTextView.setVisibility(TextView.GONE);
		    	}
		    	
		    	// Load the date text view
		    	TextView dateTextView = (TextView)findViewById(R.id.date_text);
		    	if (date != null && date.length() > 0) {
		    		if (dateTextView != null) {
		    			dateTextView.setText(date);
		    			dateTextView.setVisibility(TextView.VISIBLE);
		    		}
		    	} else if (dateTextView != null) {
		    		dateTextView.setVisibility(TextView.GONE);
		    	}
		    	
		    	// Load the description text view
		    	TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		    	if (descriptionTextView != null) {
			    	// A null description falls back to the no_description string. An empty one is
			    	// shown as it is.
			    	if (description != null) {
			    		descriptionTextView.setText(description);
			    	} else {
			    		descriptionTextView.setText(getString(R.string.no_description));
			    	}
		    	}
		    	
		    	// Show or hide the artist 
		    	TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		    	View artistLine = findViewById(R.id.artist_line);
		    	TextView artistTextView = (TextView)findViewById(R.id.artist_text);

		    	String artist = "";
		    	if (artist.length() > 0) {
			    	if (artistHeading != null) {
			    		artistHeading.setVisibility(TextView.VISIBLE);
			    	}
			    	if (artistLine != null) {
			    		artistLine.setVisibility(TextView.VISIBLE);
			    	}
			    	if (artistTextView != null) {
			    		artistTextView.setText(artist);
			    		artistTextView.setVisibility(TextView.VISIBLE);
			    	}
		    	} else {
			    	if (artistHeading != null) {
			    		artistHeading.setVisibility(TextView.GONE);
			    	}
			    	if (artistLine != null) {
			    		artistLine.setVisibility(TextView.GONE);
			    	}
			    	if (artistTextView != null) {
			    		artistTextView.setVisibility(TextView.GONE);
			    	}
		    	}

		    	
		    	// Then update them with the current cache status
	        	updateCacheState(item.uri);
	        	CacheState state = CacheState.NONE;
	        	String file = item.uri;
	    		if (cacheService != null) {
	    			state = cacheService.getState(file);
	    		}
	        	// The progress bar stays only while this URI is downloading. Otherwise a bar left
	        	// from the previous track is hidden.
	        	if (state != CacheState.DOWNLOADING) {
	        		hideDownloadProgress();
	        	}
	        	
	        	// Restore the saved position on the seekbar
                updateDownloadProgress(item.uri);
                
				// Total track time
				if (item.duration > 0) {
			    	setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration*1000);
					}
				}
				
				updateGotoItem();
				updateMenuItems();

				// Mirrors the per-state handling of AudioServiceReceiver, but reads the state
				// straight from the bound service, so the screen is right after a track switch
				// without waiting for a broadcast.
				if (audioService != null) {
					updateButtons(audioService.isPlaying());
	            	AudioService.PlaybackState audioState = audioService.getState();
	            	if (audioState == AudioService.PlaybackState.Playing) {
	        			refreshPlayerUi();
	            		stopStatusBlink();
	        			updateStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
	            	} else if (audioState == AudioService.PlaybackState.Paused) {
	                	startStatusBlink();
	        			updateStatus(CacheState.PAUSED);
	            	} else if (audioState == AudioService.PlaybackState.Stopped) {
	    				resetProgress();
	    				stopStatusBlink();
	        			updateStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
	            	} else if (audioState == AudioService.PlaybackState.Preparing) {
	            		stopStatusBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							// Don't display buffering message if the item is bundled or cached
							if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.getItem(audioItem.uri).cached)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
	            	}
				}

		        // Register with Analytics
		        String activityTitle = getString(R.string.Podcast18297_activity_title);
		        // The category includes the label TrackLabels returns for podcastId, and the
		        // episode title is the event label.
		        String category = "Podcast (" + TrackLabels.getLabel(this, podcastId) + ")";
		        String action = "Show Track";
		        String label = title;
				Analytics.trackEvent(category, action, label);
			}
		}
	}
	
	
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean currentVisibility = gotoTrackItem.isVisible();
			boolean visibility = false;
			// Visible only when a track is shown, the service holds this playlist, and the
			// playlist's current index is another track. invalidateOptionsMenu runs only when the
			// visibility actually changes.
			if (audioService != null && trackIndex != -1) {
				if (isPlaylistActive() && playlist != null && playlist.getCurrentIndex() != trackIndex) {
					visibility = true;
				} else {
					visibility = false;
				}
			} else { // Always disable when not playing
				visibility = false;
			}
			if (currentVisibility != visibility) {
				gotoTrackItem.setVisible(visibility);
				invalidateOptionsMenu();
			}
		}
	}
	
	
	/**
	 * Compares each item's visibility with its new value and only flags a change.
	 * invalidateOptionsMenu then runs onPrepareOptionsMenu, whose rules decide the final
	 * visibility.
	 */
	private void updateMenuItems() {
		boolean needToUpdate = false;
		if (cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			
	    	AudioItem item = playlist.getItem(trackIndex);
	    	boolean remoteMp3File = false;
	    	if (item != null && item.isRemote() && !cacheService.getItem(currentUri).cached) {
	    		remoteMp3File = true;
	    	}
	    	
			if (downloadItem != null) {
		    	boolean visibility = downloadItem.isVisible();
		    	boolean newVisibility = remoteMp3File && canDownload(currentUri);
		    	if (visibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
			    	needToUpdate = true;
				}
			}
	    	
			if (cancelDownloadItem != null) {
		    	boolean visibility = cancelDownloadItem.isVisible();
		    	boolean newVisibility = remoteMp3File && cacheService != null && cacheService.getState(currentUri) == CacheState.DOWNLOADING;
		    	if (visibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
			    	needToUpdate = true;
				}
			}
	    	
			if (deleteItem != null) {
				boolean visibility = deleteItem.isVisible();
				boolean newVisibility = item != null && item.isRemote() && cacheService.getItem(getCurrentUri()).cached;
				if (visibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					needToUpdate = true;
				}
			}
	    } else {
	    	if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
		    	needToUpdate = true;
	    	}
	    	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
		    	needToUpdate = true;
	    	}
	    	if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
		    	needToUpdate = true;
	    	}
	    }
		
		if (needToUpdate) {
			invalidateOptionsMenu();
		}
	}
	
	
	/**
	 * Prefers the stored cache state. NONE, or no bound cache service, returns defaultState.
	 * Example: a downloaded file with default PLAYING yields DOWNLOADED.
	 */
	private CacheState resolveCacheState(String uri, CacheState defaultState) {
		CacheState result;
		if (cacheService != null) {
			result = cacheService.getState(uri);
    	} else {
    		result = CacheState.NONE;
    	}
		return result == CacheState.NONE ? defaultState : result;
	}
	
	
	private void updateCacheState(String cacheUri) {
		// Without a cache service the status text is left as it was.
		if (cacheService != null) {
			CacheState state = cacheService.getState(cacheUri);
			updateStatus(state);
		}
	}
	
	
	/**
	 * Shows the saved playback position on the seekbar
	 */
	private void updateDownloadProgress(String fileUri) {
		if (cacheService != null) {
			int savedPosition = cacheService.getProgress(fileUri);
			// Only a positive saved position moves the seek bar. A saved 0 leaves the current bar
			// and time text unchanged.
			if (savedPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedPosition);
			        setCurrentTimeText(TimeFormatter.format(savedPosition));
				}
			}
		}
	}
	
	
	/**
	 * Returns the bar and the current time to zero. It is used when playback stops or the service
	 * moves away from this track.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
    	setCurrentTimeText("0:00");
	}
	
	
	private void refreshPlayerUi() {
        // Always looks the seek bar up again rather than trusting the cached field, because onStop
        // cleared it. Everything below, including installing the listener, runs only when both the
        // seek bar and the service exist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
        	boolean sameList = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            boolean samePosition = (sameList && audioService.getPlaylist().getCurrentIndex() == trackIndex);
	        // On the service's own track, the bar takes the service duration and live position,
	        // and the 1-second progressUpdater loop starts while playing. On any other track, the
	        // saved cache progress is shown instead, or 0.
	        if (audioService.hasTrack() && samePosition) {
	        	seekBar.setMax(audioService.getDuration());
				// Show current position
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
			    	setCurrentTimeText(TimeFormatter.format(seekPosition));
			    } else {
			    	seekBar.setProgress(0);
			    	setCurrentTimeText("0:00");
			    }
			    int duration = audioService.getDuration();
			    if (duration > 0) {
	    	    	setTotalTimeText(TimeFormatter.format(duration));
			    } else {
	    	    	setTotalTimeText("0:00");
			    }
			    if (audioService.isPlaying()) {
				    seekBar.postDelayed(progressUpdater, 1000L);
			    }
	        } else {
	        	AudioItem item = null;
	        	if (playlist != null) {
	        		item = playlist.getItem(trackIndex);
	        	}
                if (cacheService != null && item != null) {
	    			int savedPosition = cacheService.getProgress(item.uri);
	    			if (savedPosition > 0) {
	    				seekBar.setProgress(savedPosition);
	    		    	setCurrentTimeText(TimeFormatter.format(savedPosition));
	    			} else {
	    	        	seekBar.setProgress(0);
	    		    	setCurrentTimeText("0:00");
		    		}
                } else {
	        		seekBar.setProgress(0);
                }
	        }
		   	// The listener is reinstalled on every refresh, replacing the one set before.
		   	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		   	    
		   		@Override
		   	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only react to changes made by the user
        	        if (fromUser && audioService != null) {
	                	boolean sameList = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	                    boolean samePosition = (sameList && audioService.getPlaylist().getCurrentIndex() == trackIndex);
	                    // A user drag seeks the service only when it is on this track. The
	                    // progress is still stored, so a later play starts from the dragged spot
	                    // through getSeekProgress.
	                    if (samePosition) {
	                    	audioService.seekTo(progress);
	                    }
		    	        setCurrentTimeText(TimeFormatter.format(progress));
		    	    	if (cacheService != null) {
			    			cacheService.setProgress(getCurrentUri(), progress);
		    	    	}
	                }
		   	    }
		   		
		   	    @Override
		   		public void onStartTrackingTouch(SeekBar seekBar) {
		   	    }
		   	    		
		   		@Override
		   	    public void onStopTrackingTouch(SeekBar seekBar) {
		   	    }
		   	});
	        // Pause shows only while the service plays this exact track.
	        updateButtons(audioService.isPlaying() && samePosition);
        }
	}
	
	
	/**
	 * Shows exactly one of play or pause and points the buttons container's click at the matching
	 * listener, so a tap on the container pauses while playing and plays otherwise.
	 */
	private void updateButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	
	/**
	 * The total and current time setters cache their views on first lookup and ignore the call
	 * when the view is missing.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
	    	totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
	    	totalTimeText.setText(text);
		}
	}
	
	
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
	    	currentTimeText.setText(text);
		}
	}
	
	
	private void startAudioIntent(Intent intent) {
		// The intent both starts the service and, when not yet connected, binds with that same
		// intent. The UI refresh then comes from onServiceConnected instead of the refreshPlayerUi
		// call below.
		startService(intent);
		if (!audioConnected) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		refreshPlayerUi();
	}
	
	

    // Service management
    
    private AudioServiceReceiver audioReceiver;
	/**
	 * Each receiver is non-null only between its registration in onStart and its removal in
	 * onStop.
	 */
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;


    /**
     * audioConnected turns true only after onServiceConnected gets a non-null service reference.
     * audioBindPending marks a bindService call not yet matched by unbindService.
     */
    private AudioService audioService;
    private boolean audioConnected;
    private boolean audioBindPending;

    /**
     * cacheBound is set when the connection arrives, even if the reference it returns is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindPending;

    /**
     * May be the manager's current playlist or the service's copy. onServiceConnected replaces it
     * with the service's object when isSameAs matches.
     */
    private Playlist playlist;


    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // When the binder's reference yields null, the connection is ignored and
            // audioConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) return;
            audioConnected = true;
            refreshPlayerUi();
			if (playlist == null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity adopts the service's playlist only if
				// it is non-empty, player type 2, and belongs to this activity: its
				// activityClassName equals this class name, or this class name contains the
				// playlist id.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
					String activityClassName = Podcast18297_Episode.this.getClass().getName();
					if (!activityClassName.equals(servicePlaylist.activityClassName) && !activityClassName.contains(servicePlaylist.id)) {
						return; // This is not the right activity
					}
					playlist = servicePlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			} else {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist. A matching one is adopted. A different one
				// is replaced only when it is not preparing, playing or paused, so active playback
				// of another list continues.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSameAs(servicePlaylist)) { // Same playlist, take the service's copy
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						// Different playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				invalidateOptionsMenu();
                
				// Resumes blinking when the service is paused on this exact item.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
	        		if (audioService.getState() == AudioService.PlaybackState.Paused) {
		            	AudioItem audioItem = playlist.getCurrentItem();
		            	AudioItem currentServiceItem = audioService.getCurrentItem();
			            if (audioItem != null && audioItem.isSameAs(currentServiceItem)) {
		            		startStatusBlink();
			            }
		            }
		        }
			}
        }
        public void onServiceDisconnected(ComponentName className) {
            // Drops the reference so no handler calls a service that went away.
            audioConnected = false;
            audioService = null;
        }
    };

    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The shared cache file is selected before the podcast cache is merged into it, the
            // same order onStart uses when already bound.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
            	cacheService.selectCache("audio_cache.dat");
            	cacheService.loadForMerge("Podcast18297_cache.dat");
				if (playlist != null) {
					AudioItem items = playlist.getItem(trackIndex);
					if (items != null) {
						updateCacheState(items.uri);
				    	boolean sameList = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
			            boolean samePosition = (sameList && audioService.getPlaylist().getCurrentIndex() == trackIndex);
						if (!samePosition) { // Only update if we should be streaming, otherwise keep seek position from service
							updateDownloadProgress(items.uri);
						}
					}
					// Runs after the state and progress updates, so the menu reflects the freshly
					// loaded cache flags.
					updateMenuItems();
				}
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    
    private void startStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
    }
    

    private void stopStatusBlink() {
		// Does nothing while currentTimeText is null. Otherwise it stops blinking and makes sure
		// the time is left visible rather than stuck hidden.
		if (statusBlinker != null && currentTimeText != null) {
			statusBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
    }
    

    /**
     * Toggled on each blink tick. When true, the next tick shows the time text, and when false it
     * hides it.
     */
    private boolean statusBlinkOn;
	

    // Progress bar updater on main screen
    
	private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service is playing, so pausing or
        // stopping ends the loop after one final update. It moves the bar only while the service
        // is on this track and exits once onStop has nulled seekBar.
        public void run() {
            if (seekBar != null && audioService != null && (
            		audioService.isPlaying() || audioService.isPaused())) {
	        	
		    	boolean sameList = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                boolean samePosition = (sameList && audioService.getPlaylist().getCurrentIndex() == trackIndex);
                if (samePosition) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
				    	setCurrentTimeText(TimeFormatter.format(seekPosition));
				    } else {
				    	seekBar.setProgress(0);
				    	setCurrentTimeText("0:00");
				    }
                }
			    
			    if (audioService.isPlaying()) {
			    	seekBar.postDelayed(progressUpdater, 1000L);
			    }
            }
        }
    };

    
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the default playMode and records a Play event under the same category and label
            // as the context menu entries.
            startPlayback(playMode);
            // Register with Analytics
            String activityTitle = getString(R.string.Podcast18297_activity_title);
            String category = "Podcast Episode";
            String action = "Play";
            String label = "Podcast18297";
            Analytics.trackEvent(category, action, label);
        }
    }

    // Pause button on main screen

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pausePlayback acts only when the service is on the shown track.
            pausePlayback();
        }
    }

    
    // Buttons    
    private ImageButton playButton;
    /**
     * View references filled lazily by their setters or by updateButtons. statusText and seekBar
     * are cleared in onStop so they are looked up again.
     */
    private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;

	
	/**
	 * Each tick flips currentTimeText between visible and invisible according to statusBlinkOn.
	 * Ticks are skipped while the view is not yet cached.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				if (statusBlinkOn) {
					currentTimeText.setVisibility(TextView.VISIBLE);
				} else {
					currentTimeText.setVisibility(TextView.INVISIBLE);
				}
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	@Override
	protected final boolean isRootActivity() {
		return false;
	}
	
    @Override
    protected final String getActivityType() {
        // The same string is used as the analytics category for Play events.
        return "Podcast Episode";
    }
}
