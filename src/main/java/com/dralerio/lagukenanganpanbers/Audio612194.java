/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, seek, shuffle and repeat actions to a bound AudioService, while a
 * bound AudioCacheService keeps per-track download state. Playback changes come back as local
 * broadcasts to AudioServiceReceiver, which updates the seek bar, play/pause buttons and track
 * title, and PlaylistManagerReceiver swaps in playlists that Audio612194_PlaylistManager loads or
 * expands in the background. Both services are bound in onStart and unbound in onStop, and
 * playerConnection reconciles the activity's playlist with the one the service already holds
 * before any pending auto-play runs. Context-menu actions set ringtones through a write-settings
 * and storage permission chain, share track text, manage downloads and fetch metadata into a
 * track-info dialog. Shuffle and repeat modes persist in shared preferences and are reapplied to
 * every playlist the activity adopts.
 */
package com.dralerio.lagukenanganpanbers;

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
 * Acts as the click listener for the music control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, so every user action ends in onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio612194 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by all instances; isParentReachable delegates to it with the "material" key.
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
	/**
	 * Vertical scroll offset of the track-info dialog; onSaveInstanceState reads it from the
	 * scroll view and onPrepareDialog reapplies it with a posted scrollTo once the view has been
	 * laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings hold what dialog 2 shows; showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
	 * every section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose information is being fetched while progress dialog 3 is up; a non-null value
	 * restored in onCreate means that dialog was open, which makes the playlist load use a maximum
	 * age of 0.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Metadata or download task currently fetching track info; cancelled when dialog 3 is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
	 */
	PendingTask trackInfoTask;
	/**
	 * isNewHtml treats a URL equal to this value as already tried, so onPrepareDialog shows empty
	 * info for it instead of downloading again; volatile so a write from another thread is seen by
	 * the UI thread. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager; it decides between
	 * loading and building the playlist in onCreate, and gates the reload in onRestart and the
	 * save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays as soon as both the service and the playlist are available;
	 * refreshPlaylistView and playerConnection both consume and clear it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item whose action view is expanded to show load progress; null until
	 * onCreateOptionsMenu runs and whenever the menu has no refresh entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that came before refreshMenuItem existed;
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh entry; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled; it decides whether
	 * onPrepareDialog fills the dialog and whether its scroll position is saved.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; playerConnection may replace it with the service's own instance
	 * when both describe the same playlist, after which both sides share one object and its
	 * current index.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Ringtone request remembered across permission dialogs: the code is 1, 2 or 3 for ringtone,
	 * notification sound and alarm, the index is the track position, and -1 in either means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; several checks
	 * compare it with the no_track string, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * One Toast reused by showToast so a new message replaces the text of the shown one rather
	 * than queueing behind it.
	 */
	private Toast toast;
	/**
	 * defaultTint colours the main controls and activeTint the shuffle and repeat indicators in
	 * their inactive states; both start with the same value and are recomputed by
	 * applyToolbarColors.
	 */
	private int defaultTint;
	private int activeTint;
	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop,
	 * while bindRequested is true from a bindService call until onStop unbinds; onStart binds only
	 * when both are false, so the player service is never bound twice.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver is non-null only while it is registered, from onStart to onStop, which lets
	 * onStart skip re-registering and onStop unregister once.
	 */
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags gate which context-menu and options-menu entries are added and whether their
	 * handlers act.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuVisible;
	/**
	 * Root of the track-info layout, inflated once when dialog 2 is first created;
	 * onPrepareDialog, onSaveInstanceState and the static helpers look up its child views, and
	 * null means the dialog does not exist yet.
	 */
	private View trackInfoView;
	private AdController adLoader;
	/**
	 * Flipped on every blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so posted work runs on the thread that built the activity;
	 * showTrackInfo and onPrepareDialog use it to defer dialog changes.
	 */
	private final Handler uiHandler;
	private CacheSyncTask cacheTask;
	/**
	 * True only between the cache service's onServiceConnected and onStop or a disconnect; onStart
	 * binds the cache service whenever it is false.
	 */
	private boolean cacheBound;
	private int lastRotation;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; consumed once by
	 * playerConnection or refreshPlaylistView and then reset to -1.
	 */
	private int autoPlayTrackIndex;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private BlinkTicker blinker;
	/**
	 * -1 until onCreate resolves it through ContextHelper; used to build fallback share text.
	 */
	int defaultTitleId;
	private int toolbarColor;
	private Runnable progressUpdater;


	/**
	 * Fields get their starting state here, and the service connections, blinker and progress
	 * runnable are created once so the same instances are passed to both bindService and
	 * unbindService and to postDelayed.
	 */
	public Audio612194() {
		this.defaultTitleId = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.defaultTint = -536870913;
		this.activeTint = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneEnabled = true;
		this.notificationEnabled = true;
		this.alarmEnabled = true;
		this.shareEnabled = true;
		this.shareMenuVisible = true;
		this.blinkVisible = false;
		this.uiHandler = new Handler();
		this.lastRotation = -1;
		this.autoPlayTrackIndex = -1;
		// Reconciles the service's playlist with the activity's on connect and then runs any
		// pending auto-play.
		this.playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder is a ServiceBinder holding a reference to the service; the following
				// null checks cover a reference that yields no service.
				Audio612194.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
				Audio612194.this.serviceBound = true;
				// Refreshes the seek bar, times, title and buttons at once so the controls reflect
				// what the service is already doing.
				Audio612194.this.updateSeekBar();
				// A service paused on this playlist makes the current-time view blink again after
				// reconnecting.
				if(Audio612194.this.audioService != null && Audio612194.this.isCurrentPlaylistPlaying() && Audio612194.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio612194.this.blinker != null) {
					Audio612194.this.blinker.start();
				}

				if(Audio612194.this.playlist != null && Audio612194.this.audioService != null) {
					Playlist servicePlaylist = Audio612194.this.audioService.getPlaylist();
					// If the service already holds a non-empty playlist describing the same one,
					// its instance is adopted so both sides share the current index; if the
					// service holds a different non-empty playlist, neither side changes.
					if(servicePlaylist != null && servicePlaylist.size() != 0) {
						if(Audio612194.this.playlist.isSamePlaylist(servicePlaylist)) {
							Audio612194.this.playlist = servicePlaylist;
							// retryCount is reset and auto-resume turned off every time the
							// service receives a playlist from this screen.
							Audio612194.this.audioService.retryCount = 0;
							Audio612194.this.audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter)Audio612194.this.playlistView.getAdapter();
							if(adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						Audio612194.this.audioService.setPlaylist(Audio612194.this.playlist);
						Audio612194.this.audioService.retryCount = 0;
						Audio612194.this.audioService.setAutoResume(false);
					}

					// An explicit index from the intent wins over autoPlayPending, and both are
					// cleared so auto-play runs once; for example AutoPlayTrack = 3 plays track 3
					// and sets the index back to -1.
					if(Audio612194.this.autoPlayTrackIndex >= 0) {
						Audio612194.this.playTrackAt(Audio612194.this.autoPlayTrackIndex);
						Audio612194.this.autoPlayTrackIndex = -1;
						Audio612194.this.autoPlayPending = false;
					} else if(Audio612194.this.autoPlayPending) {
						Audio612194.this.playTrackAt(0);
						Audio612194.this.autoPlayPending = false;
					}
				}

				// Icons follow the saved preferences first, because getShuffleMode and
				// getRepeatMode read them before the playlist or service.
				Audio612194.this.updateShuffleIcon(Audio612194.this.getShuffleMode());
				Audio612194.this.updateRepeatIcon(Audio612194.this.getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag changes; audioService keeps its last reference.
				Audio612194.this.serviceBound = false;
			}
		};
		// On connect, switches the cache service to the "audio_cache.dat" store, merges this
		// screen's "Audio612194_cache.dat" into it, then starts a new CacheSyncTask to reconcile
		// cache records with the playlist; onStop cancels that task.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				Audio612194.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				Audio612194.this.cacheBound = true;
				Audio612194.this.audioCacheService.switchCache("audio_cache.dat");
				Audio612194.this.audioCacheService.mergeFile("Audio612194_cache.dat");
				Audio612194.this.cacheTask = Audio612194.this.new CacheSyncTask();
				Audio612194.this.cacheTask.activity = Audio612194.this;
				Audio612194.this.cacheTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				Audio612194.this.cacheBound = false;
				Audio612194.this.adLoader = null;
			}
		};
		// Each tick shows or hides currentTimeView according to blinkVisible and then flips it,
		// producing a blink while playback is paused; resetBlink stops it and leaves the view
		// visible.
		this.blinker = new BlinkTicker(new Runnable() {
			@Override
			public final void run() {
				if(Audio612194.this.currentTimeView != null) {
					if(Audio612194.this.blinkVisible) {
						Audio612194.this.currentTimeView.setVisibility(View.VISIBLE);
					} else {
						Audio612194.this.currentTimeView.setVisibility(View.INVISIBLE);
					}

					Audio612194.this.blinkVisible = !Audio612194.this.blinkVisible;
				}

			}
		});
		// Polls the service once a second while it plays: a position of -1 shows "0:00", and
		// setProgress clamps the -1 to the bar's minimum. It reposts itself on the seek bar only
		// while isPlaying is true, so the loop ends when playback stops or onStop nulls seekBar,
		// and updateSeekBar starts it again.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if(Audio612194.this.audioService != null && Audio612194.this.seekBar != null) {
					int position = Audio612194.this.audioService.getCurrentPosition();
					if(position != -1) {
						Audio612194.this.seekBar.setProgress(position);
						Audio612194.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio612194.this.seekBar.setProgress(position);
						Audio612194.this.setCurrentTimeText("0:00");
					}

					if(Audio612194.this.audioService.isPlaying()) {
						Audio612194.this.seekBar.postDelayed(Audio612194.this.progressUpdater, 1000L);
					}
				}

			}
		};
	}

	/**
	 * Builds share text as "title (album, artist, year)" using only the non-empty parts, then
	 * appends the URI when the item has a shareable URL. With no title the URI alone is used, and
	 * a null item gives an empty inner text; the result is always wrapped in the listening_to
	 * string resource.
	 */
	private String getListeningToText(AudioItem item) {
		String s = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String text = title;
				// Brackets are added only when at least one of album, artist or year is present;
				// with only a title the text stays bare.
				if(hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					// With an album, title is reused as the accumulator; for example album "A",
					// artist "B" and year "1990" give "Song (A, B, 1990)", while artist "B" and
					// year "1990" without an album give "Song (B, 1990)".
					if(hasAlbum) {
						title = text + album;
						if(hasArtist) {
							title += ", " + artist;
						}

						text = title;
						if(hasYear) {
							text = title + ", " + year;
						}
					} else if(hasArtist) {
						text = text + artist;
						if(hasYear) {
							text = text + ", " + year;
						}
					} else if(hasYear) {
						text = text + year;
					}

					text += ")";
				}

				s = text;
				// A space separates the bracketed text from the URL, giving for example "Song (B)
				// " followed by the URI.
				if(item.hasShareableUrl()) {
					if(text.length() > 0) {
						text += " ";
					}

					s = text + item.uri;
				}
			} else {
				s = "";
				if(item.uri != null) {
					s = "";
					if(item.uri.length() > 0) {
						s = item.uri;
					}
				}
			}
		}

		return this.getString(R.string.listening_to, s);
	}

	/**
	 * Last link of the ringtone chain after write-settings access: stores the pending code and
	 * index, then without storage permission either explains the need first or asks directly; the
	 * answer arrives in onRequestPermissionsResult under the same code 1, 2 or 3. With permission
	 * granted, the code maps 1 to ringtone, 2 to notification and 3 to alarm, and pending state is
	 * cleared.
	 */
	private void requestRingtoneSet(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog passes this listener for both buttons, so any button
						// other than OK drops the pending request.
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code, which onRequestPermissionsResult sees
								// again as its request code and maps to the ringtone type.
								ActivityCompat.requestPermissions(Audio612194.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio612194.this.pendingRequestCode);
								break;
							default:
								Audio612194.this.pendingRequestCode = -1;
								Audio612194.this.pendingItemIndex = -1;
								break;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio612194.this.pendingRequestCode = -1;
						Audio612194.this.pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch(requestCode) {
				case 1:
					this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			}

			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}

	}

	/**
	 * Asks the Audio612194_PlaylistManager service to load the saved JSON playlist no older than
	 * maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.example.lagukenanganpanbers.Audio612194.PlaylistManager.action.LOAD", null, this, Audio612194_PlaylistManager.class);
		intent.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.FILENAME", "Audio612194_playlist.json");
		intent.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Receives a track-info result for an item, clears the task and pending item at once, then
	 * posts the display work: it removes progress dialog 3, composes the text and shows dialog 2,
	 * whose onPrepareDialog writes the fields into the views.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		this.trackInfoTask = null;
		this.pendingInfoItem = null;
		if(this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio612194.this.removeDialog(3);
					String shoutcast;
					// Both null and the DownloadResult.empty() instance, compared by identity,
					// mean there is no stream data and only the item title is shown.
					if(result != null && result != DownloadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title goes below the item title after a blank line, for
						// example the item title, two line separators, then the song title.
						Audio612194.this.trackInfoTitle = result.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + result.getSongTitle()) : item.title;
						// A non-zero streamStatus selects the online text; the listener counts and
						// bitrate then follow, one per line.
						shoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						Audio612194.this.trackInfoTitle = item.title;
						shoutcast = "";
					}

					Audio612194.this.trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked on this path, so onPrepareDialog hides
					// those three sections.
					Audio612194.this.trackInfoArtist = "";
					Audio612194.this.trackInfoAlbum = "";
					Audio612194.this.trackInfoYear = "";
					Audio612194.this.trackInfoDescription = item.description;
					Audio612194.this.trackInfoScrollY = 0;
					Audio612194.this.showingTrackInfo = true;
					Audio612194.this.showDialog(2);
					Audio612194.this.isNewHtml(item.uri);
				}
			});
		}

	}

	/** Clears the track info that dialog 2 shows. */
	static void resetTrackInfo(Audio612194 activity) {
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	/** Starts dialog 2 at the top of its track info. */
	static void refreshTrackInfoDisplay(Audio612194 activity) {
		activity.trackInfoScrollY = 0;
		// Resets only the view's scroll; the saved offset above is what onPrepareDialog will
		// reapply.
		if(activity.trackInfoView != null) {
			View scrollView = activity.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				scrollView.scrollTo(0, 0);
			}
		}
	}

	/** Writes the track info into the text views of dialog 2. */
	static void updateTrackInfoViews(Audio612194 activity) {
		if(activity.trackInfoView != null) {
			// ids and texts are parallel arrays, so entry i of each belongs together; a view
			// missing from the layout is skipped.
			int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
			String[] texts = {activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription};
			for(int i = 0; i < ids.length; ++i) {
				TextView textView = (TextView)activity.trackInfoView.findViewById(ids[i]);
				if(textView != null) {
					textView.setText(texts[i]);
				}
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist first, reordering it when shuffling, then to the
	 * service's playlist. If the service's playlist isIdenticalTo the activity's, the first
	 * shuffle already covered it and it is not shuffled a second time. The mode name is committed
	 * synchronously under "PLAYLIST_MODE", which getShuffleMode reads before anything else, and a
	 * non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean alreadyShuffled;
				if(this.playlist != null) {
					alreadyShuffled = servicePlaylist.isIdenticalTo(this.playlist);
				} else {
					alreadyShuffled = false;
				}

				if(!alreadyShuffled) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * SEQUENTIAL shows the shuffle icon in activeTint, SHUFFLE keeps the current drawable and uses
	 * defaultTint, so the stronger tint marks shuffle as on.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			int tint;
			switch(mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = this.activeTint;
				break;
			case SHUFFLE:
				tint = this.defaultTint;
				break;
			default:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * OFF shows the plain repeat icon in activeTint; ONE_TRACK switches to the repeat-one icon and
	 * ALL_TRACKS to the plain icon, both ending tinted with defaultTint by the last
	 * setColorFilter.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode value) {
		ImageView iv = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(iv != null) {
			int tint;
			switch(value) {
			case OFF:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = this.activeTint;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = this.defaultTint;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
				tint = this.defaultTint;
				break;
			default:
				iv.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
				return;
			}

			iv.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the activity's playlist, updates the icon, commits the
	 * name under "REPEAT_MODE" for getRepeatMode, and shows a non-empty message as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(value);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = value;
		}

		this.updateRepeatIcon(value);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * cancelListener covers back-press or outside-touch dismissal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist;
	 * exactly one of the two buttons is visible, and each view is looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if(playing && this.isCurrentPlaylistPlaying()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Returns true only for a non-null URL that differs from lastBadHtml; a null URL counts as not
	 * new.
	 */
	private boolean isNewHtml(String url) {
		boolean isNew;
		if(url != null && !url.equals(this.lastBadHtml)) {
			isNew = true;
		} else {
			isNew = false;
		}

		return isNew;
	}

	/**
	 * Explains why write-settings access is needed and, on OK, opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult matches to resume the
	 * ringtone request with the stored code and index.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:" + Audio612194.this.getPackageName()));
					Audio612194.this.startActivityForResult(settingsIntent, 50);
					break;
				default:
					Audio612194.this.pendingRequestCode = -1;
					Audio612194.this.pendingItemIndex = -1;
					break;
				}

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio612194.this.pendingRequestCode = -1;
				Audio612194.this.pendingItemIndex = -1;
			}
		};
		this.showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Null or empty messages are ignored; otherwise the single Toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * A colour of -1 means none was given: defaultTint then comes from the toolbar theme's primary
	 * text colour, or keeps its previous value when that style is absent. activeTint takes the
	 * theme's secondary text colour, with defaultTint as its fallback. Playback buttons and time
	 * and title texts get defaultTint, and the shuffle and repeat indicators get activeTint until
	 * updateShuffleIcon or updateRepeatIcon sets their mode tint.
	 */
	private void applyToolbarColors(int color) {
		if(color == -1) {
			int styleId = ThemeAttributes.getStyleResId(this, R.attr.toolbar_theme);
			if(styleId != 0) {
				color = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.loadStyle(this, styleId));
				this.defaultTint = color;
			}
		} else {
			this.defaultTint = color;
		}

		this.activeTint = this.defaultTint;
		int toolbarStyleId = ThemeAttributes.getStyleResId(this, R.attr.toolbar_theme);
		if(toolbarStyleId != 0) {
			this.activeTint = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.loadStyle(this, toolbarStyleId), this.defaultTint);
		}

		ImageView imgPlay = (ImageView)this.findViewById(R.id.play);
		if(imgPlay != null) {
			imgPlay.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView imgPause = (ImageView)this.findViewById(R.id.pause);
		if(imgPause != null) {
			imgPause.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		TextView txtStatus = (TextView)this.findViewById(R.id.track_title);
		if(txtStatus != null) {
			txtStatus.setTextColor(this.defaultTint);
		}

		TextView txtTimeCurrent = (TextView)this.findViewById(R.id.time_current);
		if(txtTimeCurrent != null) {
			txtTimeCurrent.setTextColor(this.defaultTint);
		}

		ImageView imgPrev = (ImageView)this.findViewById(R.id.prev);
		if(imgPrev != null) {
			imgPrev.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView imgNext = (ImageView)this.findViewById(R.id.next);
		if(imgNext != null) {
			imgNext.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView imgShuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(imgShuffle != null) {
			imgShuffle.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView imgRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(imgRepeat != null) {
			imgRepeat.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView txtTime = (TextView)this.findViewById(R.id.time_total);
		if(txtTime != null) {
			txtTime.setTextColor(this.defaultTint);
		}

	}

	/**
	 * Checks in order mounted external storage, a playlist, a valid index, a non-live track and,
	 * for TYPE_RINGTONE only, telephony; each failure ends in a long toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back
	 * through broadcasts to SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int itemIndex, final int type) {
		if(isExternalStorageMounted()) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}

				if(item != null) {
					if(item.type.isLiveStream()) {
						// getTypeLabel throws for anything but the three RingtoneManager types,
						// which are the only values this class passes.
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.example.lagukenanganpanbers.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.example.lagukenanganpanbers.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						ringtoneIntent.putExtra("com.example.lagukenanganpanbers.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up on first use and cached until the activity's fields are reset.
	 */
	private void setTotalTimeText(String value) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(value);
		}

	}

	/**
	 * Sets the playlist's current index, reads the item through the adapter, and when the service
	 * exists hands it the playlist and starts it with the track index. playlistView must already
	 * be set, which onCreate does.
	 */
	private void playTrackAt(int itemIndex) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(itemIndex);
		}

		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setAutoResume(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.example.lagukenanganpanbers.extra.TRACK_INDEX", itemIndex);
			this.startService(playIntent);
			// Clearing the cached title view makes updateSeekBar's title check pass, so the
			// service's now-playing text replaces the old title.
			this.trackTitleView = null;
			// Binding here covers a click before onStart's bind has connected; the
			// playerConnection then refreshes the controls.
			if(!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}

	}

	private void setCurrentTimeText(String value) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(value);
		}

	}

	/**
	 * Lowercases the literal, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeLabel(int type) {
		int resId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(resId);
	}
	
	/**
	 * statusText is updated even when no title view exists, so later comparisons and the saved
	 * state still see the latest text.
	 */
	private void setTrackTitle(String value) {
		this.statusText = value;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(value);
		}

	}

	/**
	 * Builds an empty Playlist with this screen's id, saved modes and owner class and hands it to
	 * the manager through its static current playlist, then sends EXPAND with the four parallel
	 * track resource arrays and a request to save the result as "Audio612194_playlist.json". The
	 * refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.example.lagukenanganpanbers.Audio612194.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio612194_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio612194/playlist_0";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist playlist = builder.build();
		Audio612194_PlaylistManager.setCurrentPlaylist(playlist);
		expandIntent.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612194_track_files);
		expandIntent.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612194_track_titles);
		expandIntent.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612194_track_descriptions);
		expandIntent.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612194_track_types);
		expandIntent.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.FILENAME", "Audio612194_playlist.json");
		expandIntent.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.showRefreshAction();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
	 * position, then runs pending auto-play when both playlist and service exist.
	 */
	private void refreshPlaylistView() {
		if(this.playlistView != null) {
			if(this.playlistView.getAdapter() == null) {
				this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio612194));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			this.restoreListIndex();
			if(this.playlist != null && this.audioService != null) {
				// With no explicit index and nothing pending, this returns before autoPlayPending
				// is touched.
				if(this.autoPlayTrackIndex < 0) {
					if(!this.autoPlayPending) {
						return;
					}

					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					// && binds tighter than ||, so playback starts when the service is stopped, or
					// paused on a different playlist; a service playing, or paused on this
					// playlist, is left alone.
					if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
						this.playTrackAt(0);
					}
				} else {
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
						this.playTrackAt(this.autoPlayTrackIndex);
					}

					// The index is cleared even when nothing was played, so auto-play is attempted
					// only once.
					this.autoPlayTrackIndex = -1;
				}

				this.autoPlayPending = false;
			}
		}

	}
	
	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.example.lagukenanganpanbers.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; because loadSavedRepeatMode defaults a missing key to OFF, the
	 * playlist and service fallbacks are reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = this.loadSavedRepeatMode();
		if(result == null) {
			if(this.playlist != null) {
				result = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				result = this.audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = this.loadSavedShuffleMode();
		if(result == null) {
			if(this.playlist != null) {
				result = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				result = this.audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode savedMode = null;
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			savedMode = Playlist.RepeatMode.valueOf(modeName);
		}

		return savedMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
			// name.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			savedMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return savedMode;
	}

	/**
	 * Scrolls to the position saved by saveListState under "listIndex", defaulting to 0.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

	}

	private void saveListState() {
		if(this.layoutManager != null) {
			// -1 means no row is fully visible, for example with an empty list, and is stored as
			// 0.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(this.playlist != null) {
						// Playback state name and current index are stored alongside the scroll
						// position; commit writes synchronously.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * True means the service holds the same playlist as this screen, not that audio is playing;
	 * without a service or playlist it is false.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean playing;
		if(this.audioService != null && this.playlist != null) {
			playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		} else {
			playing = false;
		}

		return playing;
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Below API 23 (M) no runtime write-settings grant exists, so writing is treated as
		// allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	private boolean hasTelephony() {
		boolean result = true;
		// Without a TelephonyManager the device is assumed to have telephony; otherwise
		// PHONE_TYPE_NONE means no telephony.
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Expands the refresh action view to show progress, or marks it pending for
	 * onCreateOptionsMenu when the menu item does not exist yet.
	 */
	private void showRefreshAction() {
		boolean pending;
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		this.startProgressPending = pending;
	}

	/**
	 * Collapses the progress view and drops any pending request so a later menu creation does not
	 * show it again.
	 */
	private void hideRefreshAction() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressPending = false;
	}

	/**
	 * Refreshes the whole control strip from the service. The seek bar is looked up on every call
	 * because onStop nulls it. When the service holds this playlist the bar is enabled, its
	 * maximum set to the duration, position and times written, and progressUpdater started while
	 * playing; otherwise everything resets to "0:00", the no_track title and a visible,
	 * non-blinking time.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when the view cache was cleared, nothing was
					// shown yet, or it still reads no_track, so an error or status message stays
					// visible.
					if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					String timeText;
					int position = this.audioService.getCurrentPosition();
					if(position != -1) {
						this.seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}

					this.setCurrentTimeText(timeText);
					// A duration of -1 shows "0:00" as the total, although the maximum above was
					// set from the same call.
					int duration = this.audioService.getDuration();
					if(duration != -1) {
						timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}

					this.setTotalTimeText(timeText);
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Only user drags seek, and only when the service holds this playlist; the time
				// text follows the thumb in every case.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && Audio612194.this.audioService != null) {
							if(Audio612194.this.isCurrentPlaylistPlaying()) {
								Audio612194.this.audioService.seekTo(progress);
							}

							Audio612194.this.setCurrentTimeText(TimeFormatter.format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.resetBlink();
				// The list is redrawn so rows drop any playing or paused marks.
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Hands the current playlist to the manager through its static field, then asks it to write
	 * "Audio612194_playlist.json"; the result arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.example.lagukenanganpanbers.Audio612194.PlaylistManager.action.SAVE", null, this, Audio612194_PlaylistManager.class);
		saveIntent.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.FILENAME", "Audio612194_playlist.json");
		Audio612194_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	// Carries the service's current track and state over to a freshly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.sync();
				// Callers pass this.playlist, so this compares the service's copy with the new
				// list; a service holding a different playlist is left untouched by the return
				// below.
				if(!servicePlaylist.isEqualTo(this.playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's stored index is trusted only if it still points at the track
					// the service is playing; otherwise the track is searched in the new list by
					// item and then by URI. For example, index 4 holding another track while the
					// service plays T, found at 6 in the new list, makes 6 the new current index.
					int servicePlayingIndex = servicePlaylist.getCurrentIndex();
					if(servicePlayingIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(servicePlayingIndex), this.audioService.getCurrentItem())) {
						AudioItem currentServiceItem = this.audioService.getCurrentItem();
						if(currentServiceItem != null) {
							servicePlayingIndex = newPlaylist.indexOfItem(currentServiceItem);
							if(servicePlayingIndex == -1) {
								servicePlayingIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
							}
						} else {
							servicePlayingIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(servicePlayingIndex)) {
						newPlaylist.setCurrentIndex(servicePlayingIndex);
					}
				}

				// The playback state is copied whenever the service has a playlist, even when the
				// lists were equal.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}

			// A service with no playlist also receives the new one here.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	/**
	 * Needs both the blinker and the time view; the view is left visible so playback does not stop
	 * on a hidden time.
	 */
	private void resetBlink() {
		if(this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public final void onItemClick(int itemIndex) {
		if(itemIndex >= 0) {
			this.playTrackAt(itemIndex);
			getEventName();
			this.getActivityTitleForAnalytics();
		}

	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if(this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
			AudioItem item = this.playlist.getItem(itemIndex);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs both the enabled flag and telephony, matching setAsRingtone's own
			// check.
			if(this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio612194_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the static ParentHelper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 belongs to the write-settings screen opened by requestWriteSettingsPermission;
		// resultCode is not consulted, access is re-read instead. With access, the stored request
		// continues into the storage-permission step; without it, the request is dropped.
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					this.requestRingtoneSet(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Play hands the playlist back to the service and starts it at the playlist's current
		// index, or 0 without a playlist; getCurrentIndex may return -1 when nothing is selected.
		if(v != null && v.getId() == R.id.play) {
			if(this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.retryCount = 0;
				Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int i = 0;
				if(this.playlist != null) {
					i = this.playlist.getCurrentIndex();
				}

				playIntent.putExtra("com.example.lagukenanganpanbers.extra.TRACK_INDEX", i);
				playIntent.putExtra("com.example.lagukenanganpanbers.extra.PLAYER_TYPE", 0);
				this.startService(playIntent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if(v != null && v.getId() == R.id.pause) {
			if(this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if(v != null && v.getId() == R.id.stop) {
			if(this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if(v != null && v.getId() == R.id.prev) {
			// isCurrentPlaylistPlaying returns true only with a service, so audioService is
			// non-null in this branch; otherwise only the local index moves and the list is
			// redrawn.
			if(this.isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else if(this.playlist != null) {
				this.playlist.moveToPrevious();
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(v != null && v.getId() == R.id.next) {
			if(this.isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			} else if(this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(v != null && v.getId() == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes based on the saved mode, and the toast reports
			// the new state.
			if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		} else if(v != null && v.getId() == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch(this.getRepeatMode()) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id carries the track index, so -1 marks an item not built by this screen and
		// goes to the superclass.
		boolean handled = true;
		int position = item.getItemId();
		if(position == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			Intent intent = null;
			// Group ids match those added in onCreateItemContextMenu and by the playlist adapter.
			switch(item.getGroupId()) {
			// Ringtone, notification and alarm first need write-settings access and then storage
			// permission; each step stores the code and index so the chain resumes in
			// onActivityResult and onRequestPermissionsResult.
			case 1:
				if(!this.ringtoneEnabled) {
					break;
				} else if(this.canWriteSettings()) {
					this.requestRingtoneSet(1, position);
					break;
				} else {
					this.requestWriteSettingsPermission(1, position);
					break;
				}
			case 2:
				if(!this.notificationEnabled) {
					break;
				} else if(this.canWriteSettings()) {
					this.requestRingtoneSet(2, position);
					break;
				} else {
					this.requestWriteSettingsPermission(2, position);
					break;
				}
			case 3:
				if(!this.alarmEnabled) {
					break;
				} else if(this.canWriteSettings()) {
					this.requestRingtoneSet(3, position);
					break;
				} else {
					this.requestWriteSettingsPermission(3, position);
					break;
				}
			case 4:
				if(!this.shareEnabled) {
					break;
				} else {
					if(this.playlist != null) {
						AudioItem shareItem = this.playlist.getItem(position);
						if(shareItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							// Share text comes from getListeningToText, with the default title as
							// fallback for an empty result.
							String shareText = getListeningToText(shareItem);
							if(shareText.length() == 0) {
								String trackTitle = ContextHelper.getDefaultTitle(this, this.defaultTitleId);
								shareText = this.getString(R.string.listening_to, trackTitle);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						this.startActivity(intent);
					}
					break;
				}
			// Stores the item and shows progress dialog 3; onPrepareDialog then starts the
			// metadata fetch for pendingInfoItem.
			case 6:
				if(this.playlist == null) {
					break;
				} else {
					AudioItem infoItem = this.playlist.getItem(position);
					if(infoItem != null) {
						this.pendingInfoItem = infoItem;
						this.showDialog(3);
					}
					break;
				}
			// Only remote, non-live tracks are downloaded. A PendingIntent that will play the
			// track once the download finishes is built, carrying the playlist id, the manager's
			// action prefix, the title and a nested PendingIntent that reloads the saved playlist.
			case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
				if(this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(position);
					if(downloadItem != null && downloadItem.isRemote()) {
						boolean isLive = downloadItem.type.isLiveStream();
						if(!isLive) {
							// Distinct request codes from IdGenerator keep the two PendingIntents
							// from being matched with an existing one and reused.
							int requestCode = IdGenerator.next();
							Playlist playlist = this.playlist;
							String title = downloadItem.title;
							Intent playIntent = new Intent("com.example.lagukenanganpanbers.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.example.lagukenanganpanbers.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.example.lagukenanganpanbers.extra.PLAYER_TYPE", 0);
							if(playlist != null) {
								playIntent.putExtra("com.example.lagukenanganpanbers.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.example.lagukenanganpanbers.extra.PLAYLIST_MANAGER_PREFIX", Audio612194_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty()) {
								playIntent.putExtra("com.example.lagukenanganpanbers.extra.TITLE", title);
							}

							Intent loadIntent = Audio612194_PlaylistManager.createLoadIntent(this, "Audio612194_playlist.json");
							playIntent.putExtra("com.example.lagukenanganpanbers.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if(playPendingIntent != null) {
								// A bound cache service starts the download directly; otherwise
								// the cache service is started with a DOWNLOAD intent carrying the
								// same auto-play PendingIntent.
								if(this.audioCacheService != null) {
									this.audioCacheService.startDownload(downloadItem.uri, false, true, playPendingIntent);
									getEventName();
									this.getActivityTitleForAnalytics();
									break;
								}

								Intent cacheIntent = new Intent("com.sampledev.lagukenanganpanbers.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI", downloadItem.uri);
								cacheIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY_INTENT", playPendingIntent);
								this.startService(cacheIntent);
								getEventName();
								this.getActivityTitleForAnalytics();
								break;
							}

							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case PlaylistAdapter.GROUP_DOWNLOAD:
				if(this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(position);
					if(downloadItem != null && downloadItem.isRemote()) {
						boolean isLive = downloadItem.type.isLiveStream();
						if(!isLive) {
							// Without a bound cache service the download is requested through a
							// start intent with auto-play off.
							if(this.audioCacheService == null) {
								Intent doDownloadIntent = new Intent("com.sampledev.lagukenanganpanbers.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								doDownloadIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI", downloadItem.uri);
								doDownloadIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY", false);
								this.startService(doDownloadIntent);
							} else {
								this.audioCacheService.download(downloadItem.uri);
							}
						}
					}
				}
				break;
			case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; nothing happens without it.
				if(this.playlist != null && this.audioCacheService != null) {
					AudioItem stopDownloadItem = this.playlist.getItem(position);
					if(stopDownloadItem != null) {
						this.audioCacheService.cancelDownload(stopDownloadItem.uri);
					}
				}
				break;
			case PlaylistAdapter.GROUP_PLAY:
			case PlaylistAdapter.GROUP_PLAY_CURRENT:
				this.playTrackAt(position);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case PlaylistAdapter.GROUP_PAUSE:
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track, so a row menu cannot pause another track.
				if(this.audioService != null && this.playlist != null) {
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if(samePlaylist && this.playlist.isCurrentIndex(position)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoResume(false);
						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			case PlaylistAdapter.GROUP_STOP:
				if(this.audioService != null && this.playlist != null) {
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if(samePlaylist && this.playlist.isCurrentIndex(position)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoResume(false);
						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;
			// Restarts the track: if it is the current one the service seeks to 0, and the cached
			// item size is set to 0 so the row's stored progress starts over; the list is redrawn
			// only if something changed.
			case PlaylistAdapter.GROUP_FROM_START:
				if(this.audioService != null && this.playlist != null) {
					boolean resetProgress = false;
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if(samePlaylist && this.playlist.isCurrentIndex(position)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if(this.audioCacheService != null) {
							this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
						}

						resetProgress = true;
					} else if(this.audioCacheService != null) {
						this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
						resetProgress = true;
					}

					if(resetProgress) {
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case PlaylistAdapter.GROUP_DELETE_DOWNLOAD:
				if(this.playlist != null) {
					AudioItem deleteItem = this.playlist.getItem(position);
					if(deleteItem != null) {
						// Deletion goes through a start intent when the cache service is not
						// bound.
						if(this.audioCacheService == null) {
							Intent deleteIntent = new Intent("com.sampledev.lagukenanganpanbers.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI", deleteItem.uri);
							this.startService(deleteIntent);
						} else {
							this.audioCacheService.deleteCache(deleteItem.uri);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * Sets up the music controls and RecyclerView, restores dialog and menu state, reads the
	 * auto-play index, then takes one of three playlist paths: wait for a busy playlist manager,
	 * load the saved playlist when it is expandable, or build it directly from the track resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio612194_activity_title);
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id given in its own layout instead of
			// replacing it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton ibtnPrev = (ImageButton)this.findViewById(R.id.prev);
		if(ibtnPrev != null) {
			ibtnPrev.setOnClickListener(this);
		}

		ImageButton ibtnNext = (ImageButton)this.findViewById(R.id.next);
		if(ibtnNext != null) {
			ibtnNext.setOnClickListener(this);
		}

		ImageButton ibtnShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(ibtnShuffle != null) {
			ibtnShuffle.setOnClickListener(this);
		}

		ImageButton ibtnRepeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(ibtnRepeat != null) {
			ibtnRepeat.setOnClickListener(this);
		}

		this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
		// setHasFixedSize lets the RecyclerView skip re-measuring itself when rows change.
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		boolean wasShowingInfoDialog = false;
		if(this.defaultTitleId == -1) {
			this.defaultTitleId = ContextHelper.getDefaultTitleId(this);
		}

		// Everything the dialogs and the refresh action need is restored before the playlist path
		// below is chosen, because that choice reads showingTrackInfo and pendingInfoItem.
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingInfoItem != null) {
				wasShowingInfoDialog = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = this.getIntent();
		if(activityIntent != null) {
			this.autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;
		// When the manager is idle, the playlist is loaded or built here; when it is busy, its
		// broadcast will deliver the playlist.
		if(!Audio612194_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio612194_track_types, R.array.Audio612194_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge;
				// A normal start accepts a saved playlist up to 86400000 ms (24 hours) old, while
				// an open track-info dialog forces a maximum age of 0.
				if(!this.showingTrackInfo && !wasShowingInfoDialog) {
					maxAge = 86400000L;
				} else {
					maxAge = 0L;
				}

				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio612194/playlist_0";
				Playlist.PlaylistBuilder pb = builder.loadTracks(this, R.array.Audio612194_track_files, R.array.Audio612194_track_titles, R.array.Audio612194_track_descriptions, R.array.Audio612194_track_types);
				pb.type = Playlist.PlaylistType.AUTOMATIC;
				pb.shuffleMode = this.getShuffleMode();
				pb.repeatMode = this.getRepeatMode();
				pb.ownerClassName = this.getClass().getName();
				this.playlist = pb.build();
				this.refreshPlaylistView();
			}
		} else {
			// On a fresh start with a busy manager the flags are recomputed; after recreation the
			// restored values stand.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio612194_track_types, R.array.Audio612194_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Progress shows only for an expansion; a plain load in flight shows none.
			if(Audio612194_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		WindowManager manager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if(display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		this.applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: each id is created here once and reused until removeDialog, and
	 * onPrepareDialog runs before every show. Id 2 is the track-info dialog, id 3 the progress
	 * dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					Audio612194.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Audio612194.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(this.getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling the progress dialog stops the fetch and discards the dialog so
					// the next request creates a fresh one.
					if(Audio612194.this.trackInfoTask != null) {
						Audio612194.this.trackInfoTask.cancel(true);
						Audio612194.this.trackInfoTask = null;
						Audio612194.this.pendingInfoItem = null;
						Audio612194.this.removeDialog(3);
					}

				}
			});
			dialog = dlg;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is forced into the toolbar with its icon, or removed entirely when
		// sharing is hidden.
		if(this.shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured only when the refresh entry is kept, and a progress request
		// stored before the menu existed is replayed now.
		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressPending) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancelling with interruption stops an unfinished metadata fetch when the activity goes
		// away.
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent intent;
		String message;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh:
			this.saveListState();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.share:
			message = "";
			// The share text prefers the service's now-playing text, skipping the no_track
			// placeholder, plus the current item's URL when shareable; without a service track it
			// falls back to the playlist's current item, and then to the default title.
			if(this.audioService != null && this.audioService.hasTrack()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					message = this.getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = this.audioService.getCurrentItem();
				if(currentItem != null && currentItem.hasShareableUrl()) {
					if(message.length() > 0) {
						message = message + " ";
					}

					message += currentItem.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = this.playlist.getCurrentItem();
				message = this.getListeningToText(currentItem);
			}

			if(message.length() == 0) {
				String appName = ContextHelper.getDefaultTitle(this, this.defaultTitleId);
				message = this.getString(R.string.listening_to, appName);
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			this.startActivity(intent);
			result = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if(this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}
			result = true;
			break;
		default:
			break;
		}

		if(!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback state are written on every pause, so restoreListIndex
		// finds them even if the process ends.
		this.saveListState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2 the title is always shown, falling back to track_has_no_title, and each of
		// artist, album, year, the trackInfoShoutcast text and the description shows its heading,
		// line and text only when non-empty.
		if(id == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling at once would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio612194.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// For dialog 3 the fetch starts here: live streams download their URL unless it equals
			// lastBadHtml, assets read metadata from an asset file descriptor, and other tracks
			// read metadata from their URI. Each task's callback ends in showTrackInfo.
			AudioItem infoItem = this.pendingInfoItem;
			if(infoItem != null) {
				if(infoItem.type.isLiveStream()) {
					if(this.isNewHtml(infoItem.uri)) {
						this.pendingInfoItem = infoItem;
						Audio612194DownloadCallback callback = new Audio612194DownloadCallback(this, infoItem);
						Downloader task = new Downloader(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{infoItem.uri});
					} else {
						this.showTrackInfo(infoItem, DownloadResult.empty());
					}
				} else {
					this.pendingInfoItem = infoItem;
					Audio612194TrackInfoListener callback = new Audio612194TrackInfoListener(this, infoItem);
					if(infoItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						this.trackInfoTask = task;

						try {
							String itemFileName = infoItem.uri;
							String playlistFolder = this.playlist.folder;
							// The asset path joins a non-empty playlist folder and the item URI,
							// for example folder "music" and "a.mp3" give "music/a.mp3", while an
							// empty folder gives "a.mp3". this.playlist must exist here.
							String assetFileName = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + itemFileName : itemFileName;
							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFileName)});
						} catch (IOException e) {
							// A missing asset clears the task and pending item and reports the
							// failure through a posted toast runnable.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingInfoItem = null;
							if(this.uiHandler != null) {
								this.uiHandler.post(new Audio612194ToastRunnable(this));
							}
						}
					} else {
						MetadataTask task = new MetadataTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{infoItem.uri});
					}
				}
			} else if(this.uiHandler != null) {
				// With no item to fetch, removal of dialog 3 is posted so it happens after the
				// current prepare call returns.
				this.uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						Audio612194.this.removeDialog(3);
					}
				});
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entries that match the current shuffle and repeat modes; ONE_TRACK and
		// ALL_TRACKS map to their entries, anything else to repeat_mode_off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null) {
				MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch(this.getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = repeatMenu.findItem(checkedId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestRingtoneSet; a grant uses the stored track index, and
		// pending state is cleared whatever the outcome.
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When returning to an expandable playlist, the manager's last status decides: EXPANDED
		// expands again and SAVED reloads the saved file with an 86400000 ms maximum age.
		if(this.playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Audio612194_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while info is being fetched, which onCreate uses to tell
		// that dialog 3 was open.
		if(this.pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the stored value is not updated.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reads the player type preference into playerType.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The player service is bound with its START action and player type 0 unless a bind is
		// already in place or in flight.
		if(!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent playerBindIntent = new Intent("com.example.lagukenanganpanbers.audio.action.START", null, this, AudioService.class);
			playerBindIntent.putExtra("com.example.lagukenanganpanbers.extra.PLAYER_TYPE", 0);
			this.bindService(playerBindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// onStop resets cacheBound, so every onStart binds the cache service again, pairing with
		// the unbind in onStop.
		if(!this.cacheBound) {
			Intent cacheBindIntent = new Intent("com.sampledev.lagukenanganpanbers.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(cacheBindIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with LocalBroadcastManager, so they receive only broadcasts
		// sent inside this process.
		if(this.audioReceiver == null) {
			IntentFilter playerFilter = new IntentFilter("com.example.lagukenanganpanbers.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.example.lagukenanganpanbers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.example.lagukenanganpanbers.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.example.lagukenanganpanbers.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.example.lagukenanganpanbers.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if(this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, playerFilter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.example.lagukenanganpanbers.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.lagukenanganpanbers.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter pmFilter = new IntentFilter("com.example.lagukenanganpanbers.Audio612194.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pmFilter.addAction("com.example.lagukenanganpanbers.Audio612194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pmFilter.addAction("com.example.lagukenanganpanbers.Audio612194.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pmFilter.addAction("com.example.lagukenanganpanbers.Audio612194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pmFilter.addAction("com.example.lagukenanganpanbers.Audio612194.PlaylistManager.broadcast.ERROR");
			pmFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, pmFilter);
			}
		}

		// Brings the controls up to date at once, before the service connection reports in.
		this.updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if(this.playlistExpandable && !Audio612194_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// The cache sync loop checks isCancelled on each item, so cancelling here ends it early.
		if(this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Only a bind this activity requested is released, and both flags reset so onStart binds
		// again.
		if(this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		this.unbindService(this.cacheConnection);
		this.cacheBound = false;

		if(this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so setTrackTitle and updateSeekBar look them up again, and the
		// posted progressUpdater stops when it finds seekBar null.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
		// -1 means no swatch: the control strip keeps its background, but the foreground colour is
		// still applied.
		if(swatch != -1) {
			this.toolbarColor = swatch;
			LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if(linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache records with the playlist off the UI thread: files that vanished or a
	 * disabled cache clear the downloaded flag, a DOWNLOADED status gains the flag if its file
	 * exists or drops to NONE, and with a service queued downloads restart and playing marks
	 * follow the actual current track. The caller sets activity before execute. It returns whether
	 * any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio612194 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemChanged = false;
			if(this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				if(this.activity.audioService != null) {
					// When the service plays another playlist, the empty placeholder item is
					// compared instead, so no row here counts as the current track.
					boolean isCurrentlyPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentlyPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistLength = this.activity.playlist.size();

					for(int i = 0; i < playlistLength && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String itemUri = item.uri;
							boolean isCurrentlyPlayingItem = item.isSameTrack(currentItem);
							if(this.activity.audioCacheService.isItemTracked(itemUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
								if(cacheItem.downloaded) {
									if(!cacheEnabled || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists()) {
										this.activity.audioCacheService.setItemDownloaded(itemUri, false);
										itemChanged = true;
									}
								} else if(cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if(cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists()) {
										this.activity.audioCacheService.setItemDownloaded(itemUri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}

									itemChanged = true;
								}

								CacheItem.CacheState cacheItemState = cacheItem.status;
								// Queued items resume downloading only when downloads are allowed
								// and the track is remote and not live; PLAYING or STREAMING marks
								// on any track that is not the service's current one become
								// STOPPED.
								if(downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
									if(item.isRemote() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								} else if((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!isCurrentlyPlaying || !isCurrentlyPlayingItem)) {
									this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}

							// The current track's status is set from the service whether or not
							// the cache tracked it before: STREAMING or PLAYING while playing,
							// PAUSED while paused.
							if(isCurrentlyPlaying && isCurrentlyPlayingItem) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
									}

									itemChanged = true;
								} else if(this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags and file existence are
					// reconciled; playback marks are left as they are.
					int playlistLength = this.activity.playlist.size();

					for(int i = 0; i < playlistLength && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String itemUri = item.uri;
							if(this.activity.audioCacheService.isItemTracked(itemUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemUri);
								if(cacheItem.downloaded) {
									if(!cacheEnabled || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists()) {
										this.activity.audioCacheService.setItemDownloaded(itemUri, false);
										itemChanged = true;
									}
								} else if(cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if(cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCacheFilePath(cacheItem.fileName))).exists()) {
										this.activity.audioCacheService.setItemDownloaded(itemUri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}

									itemChanged = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(itemChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if(!this.isCancelled() && changed.booleanValue() && this.activity.playlistView != null) {
				RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.example.lagukenanganpanbers.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.lagukenanganpanbers.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies service broadcasts to the controls, ignoring them all unless the service holds this
	 * playlist, which also requires a bound service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!Audio612194.this.isCurrentPlaylistPlaying()) {
				return;
			}

			if("com.example.lagukenanganpanbers.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.example.lagukenanganpanbers.extra.STATE");
				intent.getIntExtra("com.example.lagukenanganpanbers.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState) {
				// Preparing shows the now-playing text and the pause button and resets the
				// position to 0 before audio starts.
				case Preparing:
					if(Audio612194.this.audioService != null) {
						Audio612194.this.setTrackTitle(Audio612194.this.audioService.getNowPlayingText());
					}

					Audio612194.this.updatePlayPauseButtons(true);
					Audio612194.this.resetBlink();
					if(Audio612194.this.seekBar != null) {
						Audio612194.this.seekBar.setProgress(0);
					}

					Audio612194.this.setCurrentTimeText("0:00");
					break;
				case Stopped:
					if(Audio612194.this.seekBar == null) {
						Audio612194.this.seekBar = (SeekBar)Audio612194.this.findViewById(R.id.seekbar);
					}

					if(Audio612194.this.seekBar != null) {
						Audio612194.this.seekBar.setProgress(0);
					}

					Audio612194.this.setCurrentTimeText("0:00");
					Audio612194.this.updatePlayPauseButtons(false);
					Audio612194.this.resetBlink();
					// A stopped service clears the title unless it already shows the no_track
					// placeholder.
					if(Audio612194.this.statusText != null && !Audio612194.this.statusText.equals(Audio612194.this.getString(R.string.no_track))) {
						Audio612194.this.setTrackTitle("");
					}
					break;
				case Playing:
					// updateSeekBar also restarts the once-a-second progress polling.
					Audio612194.this.updateSeekBar();
					Audio612194.this.updatePlayPauseButtons(true);
					Audio612194.this.resetBlink();
					break;
				case Paused:
					// Paused shows the play button and starts the time blinking; resetBlink stops
					// it on the next state.
					Audio612194.this.updatePlayPauseButtons(false);
					if(Audio612194.this.blinker != null) {
						Audio612194.this.blinker.start();
					}
					break;
				default:
					break;
				}

				// Every state change redraws the list so row icons match the service.
				RecyclerView.Adapter adapter = Audio612194.this.playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.example.lagukenanganpanbers.broadcast.POSITION_CHANGED".equals(action)) {
				if(Audio612194.this.seekBar != null) {
					int position = intent.getIntExtra("com.example.lagukenanganpanbers.extra.SEEK_POSITION", 0);
					Audio612194.this.seekBar.setProgress(position);
					Audio612194.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else {
				if("com.example.lagukenanganpanbers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String message = intent.getStringExtra("com.example.lagukenanganpanbers.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; a non-empty one arriving while the service
					// is stopped and the title is not no_track is blanked, matching the Stopped
					// handling above.
					if(message != null && message.length() != 0) {
						if(Audio612194.this.audioService != null && Audio612194.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio612194.this.statusText != null && !Audio612194.this.statusText.equals(Audio612194.this.getString(R.string.no_track))) {
							message = "";
						}
					} else {
						message = Audio612194.this.getString(R.string.no_track);
					}

					Audio612194.this.setTrackTitle(message);
				} else if(!"com.example.lagukenanganpanbers.broadcast.TRACK_CHANGED".equals(action) && "com.example.lagukenanganpanbers.broadcast.ERROR".equals(action)) {
					// Error messages replace the title; a null message leaves it unchanged.
					String error = intent.getStringExtra("com.example.lagukenanganpanbers.extra.ERROR_MESSAGE");
					if(error != null) {
						Audio612194.this.setTrackTitle(error);
					}
				}

			}
		}
	}

	/**
	 * Adopts playlists published by Audio612194_PlaylistManager. The manager's static current
	 * playlist becomes this screen's playlist, takes the saved modes, is synced with the service
	 * and shown; a failed load triggers expansion, and an expansion error hides the progress view.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean serviceActiveAtStart = false;
			String broadcastAction = "com.example.lagukenanganpanbers.Audio612194.PlaylistManager.broadcast.PLAYLIST_LOADED";
			if(broadcastAction.equals(action)) {

				// Decided before the playlist is replaced: a service with no playlist or the
				// previous one of this screen receives the new one below.
				if(Audio612194.this.audioService != null && (Audio612194.this.audioService.getPlaylist() == null || Audio612194.this.audioService.getPlaylist().isSamePlaylist(Audio612194.this.playlist))) {
					serviceActiveAtStart = true;
				}

				// Modes are captured before the replacement so the new playlist keeps the screen's
				// current shuffle and repeat settings.
				Playlist.RepeatMode repeatModeAtStart = Audio612194.this.getRepeatMode();
				Playlist.ShuffleMode shuffleModeAtStart = Audio612194.this.getShuffleMode();
				Playlist loadedPlaylist = Audio612194_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					Audio612194.this.playlist = loadedPlaylist;
					Audio612194.this.playlist.repeatMode = repeatModeAtStart;
					Audio612194.this.playlist.shuffleMode = shuffleModeAtStart;
					Audio612194.this.syncServicePlaylist(Audio612194.this.playlist);
					Audio612194.this.refreshPlaylistView();
					Audio612194.this.updateShuffleIcon(Audio612194.this.getShuffleMode());
					Audio612194.this.updateRepeatIcon(Audio612194.this.getRepeatMode());
					// A loaded playlist is written back through the manager after the sync has
					// updated its current index and playback state.
					Audio612194.this.savePlaylist();
					if(serviceActiveAtStart) {
						Audio612194.this.audioService.setPlaylist(Audio612194.this.playlist);
						Audio612194.this.audioService.retryCount = 0;
					}

					Audio612194.this.updateSeekBar();
					// A service paused on this playlist restarts the blinking time, as on service
					// connect.
					if(Audio612194.this.audioService != null && Audio612194.this.isCurrentPlaylistPlaying() && Audio612194.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio612194.this.blinker != null) {
						Audio612194.this.blinker.start();
					}
				}
				return;
			}
			broadcastAction = "com.example.lagukenanganpanbers.Audio612194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			if(broadcastAction.equals(action)) {
				// No usable saved playlist, so it is built again from the track resources.
				Audio612194.this.expandPlaylist();
			} else {
				broadcastAction = "com.example.lagukenanganpanbers.Audio612194.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
				if(broadcastAction.equals(action)) {
					if(Audio612194.this.audioService != null && (Audio612194.this.audioService.getPlaylist() == null || Audio612194.this.audioService.getPlaylist().isSamePlaylist(Audio612194.this.playlist))) {
						serviceActiveAtStart = true;
					}

					Playlist.RepeatMode repeatModeAtStart = Audio612194.this.getRepeatMode();
					Playlist.ShuffleMode shuffleModeAtStart = Audio612194.this.getShuffleMode();
					Playlist expandedPlaylist = Audio612194_PlaylistManager.getCurrentPlaylist();
					if(expandedPlaylist != null) {
						Audio612194.this.playlist = expandedPlaylist;
						Audio612194.this.playlist.repeatMode = repeatModeAtStart;
						Audio612194.this.playlist.shuffleMode = shuffleModeAtStart;
						Audio612194.this.syncServicePlaylist(Audio612194.this.playlist);
						Audio612194.this.refreshPlaylistView();
						Audio612194.this.updateShuffleIcon(Audio612194.this.getShuffleMode());
						Audio612194.this.updateRepeatIcon(Audio612194.this.getRepeatMode());
						if(serviceActiveAtStart) {
							Audio612194.this.audioService.setPlaylist(Audio612194.this.playlist);
							Audio612194.this.audioService.retryCount = 0;
						}
					}

					// Progress stops whether or not the manager published a playlist.
					Audio612194.this.hideRefreshAction();
				} else {
					broadcastAction = "com.example.lagukenanganpanbers.Audio612194.PlaylistManager.broadcast.PLAYLIST_SAVED";
					if(!broadcastAction.equals(action)) {
						broadcastAction = "com.example.lagukenanganpanbers.Audio612194.PlaylistManager.broadcast.ERROR";
						if(broadcastAction.equals(action)) {
							String status = intent.getStringExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.STATUS");
							if(status != null) {
								// valueOf throws if the STATUS extra is not a PlaylistStatus name;
								// only ERROR_EXPANDING has an effect.
								switch(PlaylistStatus.valueOf(status)) {
								case ERROR_EXPANDING:
									// An expansion error collapses the progress view that
									// expandPlaylist opened.
									Audio612194.this.hideRefreshAction();
									break;
								default:
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
