/*
 * Runs a playlist screen. It binds to AudioService for playback and to AudioCacheService for
 * cached downloads, and asks Audio612195_PlaylistManager, through service intents, to load, expand
 * or save the playlist; the results come back as local broadcasts to the inner receivers. The
 * playlist field is the shared state: the receivers replace it on PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED, playTrack, syncServicePlaylist and onServiceConnected hand it to the audio
 * service, and a PlaylistAdapter shows it in the RecyclerView. The seek bar, times and play/pause
 * buttons follow the service only while isSamePlaylist() holds, meaning the service is playing
 * this activity's playlist; otherwise updateControls resets them. Bindings and receivers are set
 * up in onStart and released in onStop, so audioService and audioCacheService can be null at many
 * points and most paths check them first.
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
 * Activity that provides a user interface for playing audio files.
 */
public class Audio612195 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstResume = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable delegates to
	 * it.
	 */
	private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();

	/**
	 * Set only from onToolbarSwatchReady when a real primary colour (not -1) arrives, and painted
	 * as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle. It is saved and restored with the instance state, and
	 * compared with the no_track string to decide whether a newer title may overwrite it.
	 */
	private String statusText;
	/**
	 * Taken from the binder's serviceReference when playerConnection connects and cleared in
	 * onDestroy; it stays null until the first bind completes.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
	 * a second start from registering a duplicate.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects. While it is null, download and delete requests go to the
	 * cache service as intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so the reconciliation
	 * never outlives a visible session.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * The inflated content of dialog 2. It stays null until onCreateDialog builds that dialog,
	 * which is why every helper that touches it checks for null first.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of dialog 2's scroll view. It is captured in onSaveInstanceState, restored in
	 * onCreate and reapplied after layout by onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The track info texts shown by dialog 2. These fields are package-private so the static
	 * helpers below can write them through an activity reference, and onPrepareDialog hides any
	 * section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched for progress dialog 3. It is saved as a
	 * Parcelable, so a fetch that is in flight during recreation makes onCreate treat track info
	 * as still pending.
	 */
	AudioItem pendingItem;
	/**
	 * The background metadata or stream task behind dialog 3. It is cancelled when that dialog is
	 * cancelled or the activity is destroyed.
	 */
	PendingTask pendingTask;
	/**
	 * Volatile, so a write from any thread is visible to the others. hasChangedHtml compares URLs
	 * against it, and it survives recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. In
	 * that case the playlist is loaded, expanded and saved through the manager instead of being
	 * built inline in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and also null when no refresh action is needed;
	 * showRefreshProgress then records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A refresh progress request that arrived before the menu existed; onCreateOptionsMenu honours
	 * it and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should show content. onPrepareDialog leaves dialog 2 untouched when this
	 * is false, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. It is replaced when the manager reports a loaded or expanded list,
	 * and it may be swapped for the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private AdController pendingAd;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the default title id has not been looked up yet; onCreate fills it in once, and it
	 * is used for share-text fallbacks.
	 */
	int defaultTitleId = -1;

	// Setting a ringtone requires permissions. If the user has not said that
	// we can set the ringtone, request the ringtone using requestPermissions().
	// We need to save the request code and track index so that we can actually
	// set the ringtone later in the onRequestPermissionsResult() callback.
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new message updates the one toast instead of creating another.
	 */
	private Toast toast = null;
	/**
	 * These initial values remain in effect until applyThemeColors replaces them. tintColor starts
	 * equal to defaultColor.
	 */
	private int defaultColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks, while bindingInProgress is set before every
	 * bindService call and cleared only in onStop, which uses it to decide whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * The visibility that the next blink tick applies; the tick flips it afterwards.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. -1 means no request, and
	 * onServiceConnected or refreshAdapter consumes it once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each connect picks up the service, refreshes the controls and reconciles the two playlists
	 * before serving any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The cast assumes the service returns this binder type from onBind.
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updateControls();

			// A paused session of this playlist starts blinking right away, instead of waiting for
			// the next STATE_CHANGED broadcast.
			if ((audioService != null) && (isSamePlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startTimeBlink();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service that already holds a non-empty version of the same playlist wins: this
				// activity adopts the service's instance so both share one current index and
				// playback state. If the service has no playlist or an empty one, this activity's
				// list is handed to it.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Retries are reset and auto-resume is turned off whenever the service gets a
					// playlist from this screen, here and in playTrack.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// An explicit AutoPlayTrack index takes priority over pendingAutoPlay, which would
				// start at track 0. Both are cleared so a later reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	}; // end playerConnection

	/**
	 * On connect, the cache is switched to audio_cache.dat and this activity's own cache file is
	 * merged into it. The reconciliation task starts only after that, because it reads the merged
	 * cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeFile("Audio612195_cache.dat");
			cacheTask = new PlaylistCacheTask();
			// The task reads the activity's fields directly, so this reference must be set before
			// execute().
			cacheTask.activity = Audio612195.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingAd = null;
		}
	};

	/**
	 * Ticker that makes the current time view blink between
	 * visible and hidden states while playback is paused.
	 */
	private BlinkTicker timeBlinker = new BlinkTicker(new Runnable() {
		// Each tick applies the current timeBlinkVisible and then flips it, so the time label
		// alternates between VISIBLE and INVISIBLE on successive ticks. The tick rate is set by
		// BlinkTicker.
		@Override
		public final void run() {
			if (currentTimeView != null) {

				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Update the seek position of the currently running track.
	 *
	 * This updater works by polling the audio player's current
	 * track playback position once a second while playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 from the service is passed to the seek bar as is, but the
					// label shows 0:00 instead of formatting it.
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					// The runnable reschedules itself only while playing, so the one-second loop
					// ends on its own at pause or stop; updateControls starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio612195.this.progressRunnable, 1000L);
					}
				}
			}
		}
	}; // end progressRunnable

	/**
	 * Create a human-readable version of an AudioItem that can be used in share intents, etc.
	 */
	private String describeItem(AudioItem item) {
		// The result is built from title, album, artist and year, plus the URI when it is
		// shareable, then wrapped in the listening_to format string. With no title but a URI, the
		// URI alone is used; with neither, an empty string is wrapped.
		String title = "";

		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			String album = item.album;
			String artist = item.artist;
			String releaseDate = item.year;
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasReleaseDate = (releaseDate != null) && (releaseDate.length() > 0);
			String text = item.title;

			// Parentheses are added only if at least one detail is present, and the details are
			// joined with ", ". For example, title Song, no album, artist Ann and year 1990 give
			// "Song (Ann, 1990)"; adding album X gives "Song (X, Ann, 1990)".
			if ((hasAlbum) || (hasArtist) || (hasReleaseDate)) {
				text += " (";

				if (!hasAlbum) {
					if (!hasArtist) {
						if (hasReleaseDate) {
							text += releaseDate;
						}
					} else {
						text += artist;

						if (hasReleaseDate) {
							text += ", ";
							text += releaseDate;
						}
					}
				} else {
					text += album;

					if (hasArtist) {
						text += ", ";
						text += artist;
					}

					if (hasReleaseDate) {
						text += ", ";
						text += releaseDate;
					}
				}

				text += ")";
			}

			if (item.hasShareableUrl()) {
				if (text.length() > 0) {
					text += " ";
				}

				text += item.uri;
			}

			title = text;
		} else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
			title = item.uri;
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Check permissions, request permissions if needed, and set the selected sound.
	 */
	private void requestSetSound(final int requestCode, final int trackIndex) {

		// The request is stored first so that the rationale dialog and onRequestPermissionsResult
		// can finish it later with the same code and track.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When the platform says a rationale should be shown, a confirm dialog is shown first.
			// OK requests the permission with the stored code, while Cancel or back clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio612195.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// Without a rationale, the permission is requested directly; the outcome arrives
				// in onRequestPermissionsResult under this requestCode.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
			switch(requestCode) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// On the already-granted path the request is finished here, so the pending state is
			// cleared at once.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	} // end requestSetSound()

	/**
	 * Load the activity's playlist.
	 *
	 * @param maxAge maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long maxAge) {
		// The manager reads Audio612195_playlist.json, and a saved playlist older than maxAge
		// should not be used. Its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
		// PlaylistManagerReceiver.
		Intent load = new Intent("com.example.lagukenanganpanbers.Audio612195.PlaylistManager.action.LOAD",
				null,
				this,
				Audio612195_PlaylistManager.class);

		load.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.FILENAME", "Audio612195_playlist.json");
		load.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/**
	 * Show track info dialog for the selected audio item.
	 *
	 * The runnable forces the dialog to be shown on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// The fetch has finished, so the task and item are cleared before the dialog work is
		// posted; a recreation after this point will not restart the fetch.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					// Progress dialog 3 is removed before dialog 2 is shown, so the details
					// replace the spinner.
					removeDialog(3);

					String shoutcastTitle;

					// DownloadResult.empty() marks the absence of metadata and is compared by
					// identity.
					if ((result != null) && (result != DownloadResult.empty())) {
						String newline = System.getProperty("line.separator");
						// When the result carries a song title, it goes under the item title after
						// a blank line. For example, item "Radio" with song "Tune" gives "Radio",
						// an empty line, then "Tune".
						boolean hasSongTitle = result.getSongTitle().length() > 0;

						trackInfoTitle = hasSongTitle ? item.title + newline + newline + result.getSongTitle() : item.title;

						// Any non-zero streamStatus counts as online.
						String status = getString((result.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

						// The stream status text is five lines: status, current and unique
						// listeners, peak, maximum and bitrate, joined with the platform line
						// separator.
						String shoutcast = status;

						shoutcast += newline;
						shoutcast += currentListeners;
						shoutcast += newline;
						shoutcast += peakListeners;
						shoutcast += newline;
						shoutcast += maxListeners;
						shoutcast += newline;
						shoutcast += bitrate;

						shoutcastTitle = shoutcast;
					} else {
						trackInfoTitle = item.title;
						shoutcastTitle = "";
					}

					// Artist, album and year are cleared so that dialog 2 hides those sections for
					// items shown this way.
					trackInfoShoutcast = shoutcastTitle;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The flag must be set before showDialog, because onPrepareDialog does nothing
					// to dialog 2 while it is false.
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(item.uri);
				}
			});
		}
	} // end showTrackInfo()

	/**
	 * Clear the track info that dialog 2 shows.
	 */
	static void resetTrackInfo(Audio612195 activity) {
		// Empty strings are used instead of null; onPrepareDialog treats both as absent and hides
		// the matching sections.
		activity.trackInfoTitle = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = "";
	}

	/**
	 * Start dialog 2 at the top of its track info.
	 */
	static void refreshTrackInfoDisplay(Audio612195 activity) {
		// The saved offset is reset as well, so the next onPrepareDialog also posts a scroll to
		// the top.
		activity.trackInfoScrollY = 0;

		if (activity.trackInfoView != null) {
			View scrollView = activity.trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				scrollView.scrollTo(0, 0);
			}
		}
	}

	/**
	 * Write the track info into the text views of dialog 2.
	 */
	static void updateTrackInfoViews(Audio612195 activity) {
		// Does nothing until dialog 2's view has been inflated.
		if (activity.trackInfoView == null) {
			return;
		}

		// Parallel arrays: entry i of ids receives text i, so both must keep the same order and
		// length.
		int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
		String[] texts = {activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription};

		for (int i = 0; i < ids.length; i++) {
			TextView textView = (TextView) activity.trackInfoView.findViewById(ids[i]);

			if (textView != null) {
				textView.setText(texts[i]);
			}
		}
	}

	/**
	 * Update the Shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Shuffle off (SEQUENTIAL) uses the tintColor, and shuffle on uses defaultColor. Other
		// values also fall back to the tint colour, and the SHUFFLE case keeps whatever drawable
		// is already set.
		ImageButton imageWidget = (ImageButton) findViewById(R.id.indicator_shuffle);
		int coloringColor;

		if (imageWidget != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					coloringColor = this.tintColor;
					break;

				case SHUFFLE:
					coloringColor = defaultColor;
					break;

				default:
					imageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageWidget.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			} // end switch

			imageWidget.setColorFilter(coloringColor, PorterDuff.Mode.SRC_IN);
		}
	} // end updateShuffleIndicator()

	/**
	 * Set the shuffle mode.
	 *
	 * This method saves the new shuffle mode in the playlist
	 * and in the audio service and updates the display so the
	 * user can see the new shuffle mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (playlist != null) {
			// The local playlist is reshuffled each time SHUFFLE is chosen, including when it was
			// already on.
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (playServicePlaylist != null) {
			playServicePlaylist.shuffleMode = shuffleMode;

			// The service's list is shuffled separately unless it isIdenticalTo the local list;
			// with no local playlist it is always shuffled.
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist != null) ? !playServicePlaylist.isIdenticalTo(playlist) : true)) {
				playServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Stored under PLAYLIST_MODE in the shared audio preferences as the enum name(), which
		// loadShufflePref reads back with valueOf.
		prefs = getAudioPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit() writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	} // end setShuffleMode

	/**
	 * Update the Repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageWidget = (ImageView) findViewById(R.id.indicator_repeat);
		int coloringColor;

		if (imageWidget != null) {
			// OFF uses the plain repeat icon in tintColor, ONE_TRACK uses the repeat-one icon in
			// defaultColor, and ALL_TRACKS uses the plain icon in defaultColor. The SRC_IN filter
			// after the switch sets the final colour.
			switch (repeatMode) {
				case OFF:
					imageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					coloringColor = tintColor;
					break;

				case ONE_TRACK:
					imageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					coloringColor = defaultColor;
					break;

				case ALL_TRACKS:
					imageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageWidget.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					coloringColor = defaultColor;
					break;

				default:
					imageWidget.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageWidget.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			} // end switch

			imageWidget.setColorFilter(coloringColor, PorterDuff.Mode.SRC_IN);
		}
	} // end updateRepeatIndicator()

	/**
	 * Set the repeat mode.
	 *
	 * This method saves the new repeat mode in the playlist
	 * and updates the display so the user can see the new
	 * repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (audioService != null) {
			// The service gets the mode even when this screen has no playlist; the local playlist
			// copy is updated separately, since the two may be different instances.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		prefs = getAudioPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name so that loadRepeatPref's valueOf can read it back.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	} // end setRepeatMode()

	/**
	 * Show a basic confirmation dialog.
	 *
	 * @param message the text to display in the dialog
	 * @param confirmListener the dialog callback
	 * @param cancelListener the cancel callback
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons go to the same listener, which tells them apart by whichButton; back or an
		// outside touch goes to cancelListener instead.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create();

		alertDialog.show();
	}

	/**
	 * Update the Play/Pause buttons.
	 *
	 * @param isPlaying if true, the playback is in progress or will start
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is on and the service holds this playlist; in
		// every other case the play button shows. Both views are looked up lazily and cached.
		boolean samePlaylist = isPlaying && isSamePlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (samePlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (samePlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	} // end updatePlayPauseButtons()

	/**
	 * Check whether a cached file with the given name exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// False while the cache service is unbound or the name is null or empty; otherwise the
		// check is whether a file exists at the path getCacheFilePath gives.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Check the last HTML page that didn't have metadata.
	 *
	 * @param url The URL of the HTML page
	 * @return boolean true if the URL differs from the last bad HTML URL
	 */
	private boolean hasChangedHtml(String url) {
		// A null URL gives false. Any other URL gives true unless it equals lastBadHtml, so while
		// lastBadHtml is null every non-null URL counts as changed.
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * Request the WRITE_SETTINGS permission so that we can set ringtones.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		// The request is stored so that onActivityResult, under request code 50, can resume it
		// after the user returns from the system settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the platform screen where the user grants this package permission
						// to modify system settings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}

		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	} // end requestWriteSettingsPermission()

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the
	 * service's current track if it is part of the new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist differs from the old local one but is the same playlist, the
		// service's current track carries over into the new list. An unrelated service playlist
		// makes the method return without touching the service.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.sync();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only when it points at the item the
					// service is playing. Otherwise that item is searched for in the new list,
					// first as an item and then by URI.
					if ((index == -1) || (!AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							index = newPlaylist.indexOfItem(item);

							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that is not valid, such as -1 when the track is missing from the
					// new list, leaves the new playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state, so the adapter can show
				// the state of the running track.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// This point is also reached when the service had no playlist at all; then it simply
			// receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	} // end syncServicePlaylist()

	/**
	 * A null or empty message shows nothing. Otherwise the cached toast's text is replaced and the
	 * toast is shown again.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Apply custom theme colors to the activity.
	 *
	 * @param defaultColor the selected default color from the theme or -1 if nothing specific was selected
	 */
	private void applyThemeColors(int defaultColor) {

		// -1 means no colour was chosen: the primary text colour of the toolbar theme's style is
		// used. When the theme has no toolbar style (id 0), the previous defaultColor stays.
		if (defaultColor == -1) {
			int toolbarThemeId = ThemeAttributes.getStyleResId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0) {
				defaultColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.loadStyle(this, toolbarThemeId));
				this.defaultColor = defaultColor;
			}
		} else {
			this.defaultColor = defaultColor;
		}

		// tintColor starts as defaultColor and is replaced by the toolbar style's secondary text
		// colour when such a style exists, with defaultColor passed as the second argument.
		this.tintColor = this.defaultColor;

		int toolbarThemeId = ThemeAttributes.getStyleResId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0) {
			this.tintColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.loadStyle(this, toolbarThemeId), this.defaultColor);
		}

		ImageView imageView;

		// The transport buttons and time and title texts get defaultColor, while the shuffle and
		// repeat indicators get tintColor, the same colour the indicator methods use for off.
		imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(this.defaultColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(this.defaultColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(this.defaultColor);
		}
	} // end applyThemeColors()

	/**
	 * Starts the SetRingtoneService to set the selected ringtone (1), notification (2), or alarm (4).
	 */
	private void setTrackAsSound(int trackIndex, int mediaType) {

		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, and, for ringtones only, a phone radio. Each failure shows its own long
		// toast and starts nothing.
		if (isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

				if (item != null) {
					// Ignore the request if this is an item in a live stream.

					if (!item.type.isLiveStream()) {

						// Can't do ringtone on a handset that doesn't have a "phone" (i.e. a wifi-only device)
						if (hasPhoneRadio() || (mediaType != RingtoneManager.TYPE_RINGTONE)) {

							// Send the item to the service to set as the ringtone.
							Intent intent = new Intent(this, SetRingtoneService.class);
							// SetRingtoneService gets the item, the playlist folder and the
							// RingtoneManager type; it reports back through RINGTONE_SET or ERROR
							// broadcasts to SetRingtoneReceiver.
							intent.putExtra("com.example.lagukenanganpanbers.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.example.lagukenanganpanbers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.lagukenanganpanbers.SetRingtoneService.RINGTONE_TYPE", mediaType);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(mediaType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mediaType)),
					Toast.LENGTH_LONG).show();
		}
	} // end setTrackAsSound()

	/**
	 * Set the total time value in the display.
	 */
	private void setTotalTime(String text) {
		// Looked up lazily and cached until onStop, like the other view fields.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The current index is moved on the local playlist, but the item comes from the adapter.
	 * Nothing is sent unless both that item and the service exist; then the whole playlist goes to
	 * the service, followed by a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// recyclerView is assumed non-null here; onCreate assigns it before any path can reach
		// this.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.example.lagukenanganpanbers.extra.TRACK_INDEX", index);
			startService(play);

			// Clearing the cached view makes updateControls treat the title as unset, so it writes
			// the service's now-playing text for the new track.
			trackTitleView = null;

			// When not yet bound, the play intent is also used to bind, and onServiceConnected
			// performs the refresh later.
			if (serviceBound) {
				updateControls();
			} else {
				bindingInProgress = true;
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Set the current time value in the display.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Get the name of an analytics event for this activity.
	 */
	private static String getEventName() {
		// Always yields "audio_event".
		String name = "Audio";
		return name.toLowerCase() + "_event";
	}

	/**
	 * Get the display name of the type of sound.
	 * @param type must be 1 (ringtone), 2 (notification sound) or 4 (alarm sound); otherwise,
	 *             throws IllegalArgumentException
	 * @return the display name
	 */
	private String getSoundTypeName(int type) {
		// Maps RingtoneManager's constants (1 ringtone, 2 notification, 4 alarm) to display
		// strings for error toasts.
		int id;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				// Any other value throws; setTrackAsSound only ever passes one of the three
				// constants.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Set the track title text view at the bottom
	 * of the screen.
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so saved state and the no_track
		// comparisons see the latest title.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	} // end setTrackTitle()

	/**
	 * Expand (generate) the playlist
	 */
	private void expandPlaylist() {
		// Expanding rebuilds the playlist from four resource arrays: files, titles, descriptions
		// and track types. The manager saves the result to the same JSON file and answers with
		// PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING.
		Intent expand = new Intent("com.example.lagukenanganpanbers.Audio612195.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio612195_PlaylistManager.class);

		// An empty playlist carrying id, type, current modes and owner class is stored on the
		// manager before the service is started.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio612195/playlist_1";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio612195_PlaylistManager.setLoadedPlaylist(builder.build());

		expand.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio612195_track_files);
		expand.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio612195_track_titles);
		expand.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio612195_track_descriptions);
		expand.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio612195_track_types);

		expand.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.FILENAME", "Audio612195_playlist.json");
		expand.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		// The refresh spinner runs until PlaylistManagerReceiver calls hideRefreshProgress after
		// expansion or an expansion error.
		showRefreshProgress();
	} // end expandPlaylist()

	/**
	 * Refresh the adapter, and the playlist.
	 *
	 * Scroll to the saved list position and start playing if we
	 * are waiting to auto-play a track.
	 */
	private void refreshAdapter() {

		// Before onCreate assigns the list there is nothing to refresh.
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as context and as both listeners;
		// later calls only swap the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio612195));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The list scroll is restored on every refresh from the listIndex that saveListState
		// wrote.
		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {

			// An auto-play request is honoured only while the service is preparing, or when it is
			// paused on a different playlist. Either way the index is dropped: autoPlayTrack 3
			// while the service is playing another list plays nothing and resets to -1.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isPreparing()) ||
						((audioService.isPaused()) && (!samePlaylist))) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isPreparing()) ||
						((audioService.isPaused()) && (!samePlaylist))) {
					playTrack(0);
				}
			} else {
				// With no request pending, the method returns without touching pendingAutoPlay.
				return;
			}

			pendingAutoPlay = false;
		}
	} // end refreshAdapter()

	/**
	 * Get the shared preferences of the audio activities.
	 * @return the shared preferences
	 */
	private SharedPreferences getAudioPreferences() {
		// The file name is not specific to this activity, so any reader of it sees the same
		// shuffle and repeat modes.
		return getSharedPreferences("com.example.lagukenanganpanbers.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Get the current repeat mode for the activity.
	 *
	 * The following sources are checked in order:
	 *  1. the saved repeat mode preference (if present)
	 *  2. the current playlist (if present)
	 *  3. the audio service (if present)
	 *  4. return RepeatMode.OFF if no other mode is set
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatPref returns null only when getSharedPreferences returns null, and otherwise
		// defaults to OFF, so the playlist and service fallbacks below apply only in that case.
		Playlist.RepeatMode repeatMode = loadRepeatPref();

		if (repeatMode == null) {

			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}

		}

		return repeatMode;
	} // end getRepeatMode()

	/**
	 * Get the shuffle mode.
	 *
	 * First checks the saved shuffle mode preference. If none is
	 * available, the mode is retrieved from the playlist, then the
	 * audio service. If neither is present, it returns SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// As with getRepeatMode, the saved preference, defaulting to SEQUENTIAL, wins whenever
		// preferences are available.
		Playlist.ShuffleMode shuffleMode = loadShufflePref();

		if (shuffleMode == null) {

			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}

		}

		return shuffleMode;
	} // end getShuffleMode()

	/**
	 * Load the repeat mode preference.
	 *
	 * @return the saved repeat mode (OFF by default) or null if no preferences are available
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			// valueOf throws IllegalArgumentException for any string that is not a RepeatMode
			// constant name; setRepeatMode writes name(), which matches.
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}

		return repeatMode;
	} // end loadRepeatPref()

	/**
	 * Load the shuffle mode preference.
	 *
	 * @return the saved shuffle mode (SEQUENTIAL by default) or null if no preferences are available
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			// Same contract as loadRepeatPref: the stored value must be a ShuffleMode constant
			// name.
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}

		return shuffleMode;
	} // end loadShufflePref()

	/**
	 * Restore the saved position in the list.
	 */
	private void restoreListPosition() {
		// getPreferences(MODE_PRIVATE) is private to this activity. listIndex is written by saveListState.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// With no saved index the list scrolls to position 0.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	} // end restoreListPosition()

	/**
	 * Save the playlist state and current position in the list.
	 *
	 * Data saved:
	 *   1. The first completely visible item position.
	 *   2. The value of playlist.playbackState as a string.
	 *   3. The value of the current track index, as an int.
	 */
	private void saveListState() {

		if (layoutManager != null) {
			// The first fully visible row is saved. NO_POSITION, which occurs when no row is fully
			// visible such as on an empty list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			index = (index != RecyclerView.NO_POSITION) ? index : 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						// The playback state is stored by enum name next to the current index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	} // end saveListState()

	/**
	 * Check whether the audio service is playing this activity's playlist.
	 */
	private boolean isSamePlaylist() {
		// True only when the service is bound, a local playlist exists and the service's playlist
		// isSamePlaylist as this one; a service with no playlist is left to isSamePlaylist(null).
		return ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Check to see if this activity is allowed to change system settings,
	 * such as the ringtone, etc.
	 *
	 * @return true if this activity has permission to adjust system settings; false otherwise
	 */
	private boolean canWriteSettings() {
		// Before API 23 the permission to write settings did not need a user grant, so the method
		// returns true there.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}

	/**
	 * Check to see if this handset has a radio. If the telephony
	 * service is unavailable, the handset is assumed to have one.
	 *
	 * @return true if the handset has a radio
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE marks a device without a voice radio, such as a wifi-only tablet. A
		// missing telephony service is treated as having a radio.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		// Setting a sound requires external storage in the MEDIA_MOUNTED state; read-only or
		// removed storage fails this check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Show progress on the Refresh action, or remember to do so
	 * once the options menu is ready.
	 */
	private void showRefreshProgress() {

		// The spinner is the refresh item's expanded action view. Without the item, the request
		// waits in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restore the Refresh action.
	 */
	private void hideRefreshProgress() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared in every case, so a stale request cannot expand the item after the menu is
		// rebuilt.
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call, because onStop clears the cached view. When
	 * the service is missing or playing another playlist, everything is reset to zero and "no
	 * track", and the method returns before the listener is installed.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if ((audioService == null) || (!isSamePlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The service's title is written only when the view is not cached yet or the
				// current title is empty or no_track, so a title set by a broadcast is not
				// overwritten by each refresh.
				if ((trackTitleView == null) || (statusText == null) ||
						(statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				String time;
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					time = TimeFormatter.format(progress);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}

				setCurrentTime(time);

				progress = audioService.getDuration();
				// A duration of -1 shows 0:00; 125000 ms would show whatever TimeFormatter gives
				// for that value.
				time = (progress != -1) ? TimeFormatter.format(progress) : "0:00";
				setTotalTime(time);

				if (audioService.isPlaying()) {
					// Starts the one-second polling loop in progressRunnable while the service is
					// playing.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			// The listener is installed again on each refresh, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStartTrackingTouch(SeekBar seekbar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekbar) {
				}

				@Override
				public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
					// fromUser excludes the setProgress calls made by the polling loop and by
					// broadcasts. A drag seeks only if the service plays this playlist, but the
					// label follows the drag either way.
					if ((fromUser) && (audioService != null)) {

						if (isSamePlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/*
	 * Save the current playlist but do not load or expand it.
	 */
	private void savePlaylist() {
		// The current playlist is handed to the manager before SAVE starts; the PLAYLIST_SAVED
		// reply needs no action from the receiver.
		Intent intent = new Intent("com.example.lagukenanganpanbers.Audio612195.PlaylistManager.action.SAVE",
				null,
				this,
				Audio612195_PlaylistManager.class);
		intent.putExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.FILENAME", "Audio612195_playlist.json");
		Audio612195_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	} // end savePlaylist()

	private void updateIndicators() {
		// Both indicators are driven from the saved preferences first, through getShuffleMode and
		// getRepeatMode.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void resetSeekBar() {
		// Used on STOPPED broadcasts: the bar goes to 0 and the label to 0:00 without touching the
		// maximum.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Make the current time view visible again and stop blink updates.
	 */
	private void resetTimeBlink() {

		// Stops only once the time view has been looked up. The view is forced VISIBLE, so a pause
		// that ended in the hidden phase does not leave the time invisible.
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	} // end resetTimeBlink()

	// ----- PlaylistAdapter.ItemClickListener methods

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// ----- PlaylistAdapter.ContextMenuListener methods

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Each entry's group id names the action and its item id carries the list position, which
		// onContextItemSelected reads back. Groups 1 to 4 and 6 share one switch there with
		// PlaylistAdapter's GROUP_ constants.
		if ((playlist == null) || (!playlist.isValidIndex(position))) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices with a phone radio; setTrackAsSound applies
		// the same rule again.
		if ((ringtoneEnabled) && (hasPhoneRadio())) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	} // end onCreateItemContextMenu()

	// ----- AndromoActivity methods

	/*
	 * Get the activity title to be used when sending Analytics events.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio612195_activity_title);
	}

	/*
	 * Get the activity type to be used when sending Analytics events.
	 */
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
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// ----- Activity methods

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 50 is the request code of the write settings screen
		if (requestCode == 50) {
			// Back from the settings screen, the stored request is retried only if writing is now
			// allowed and a request is pending. requestSetSound then handles the storage
			// permission step.
			if (canWriteSettings()) {

				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	} // end onActivityResult()

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}

		Intent play;
		RecyclerView.Adapter adapter;
		int id = view.getId();

		// Play always hands this screen's playlist to the service and starts its current index, or
		// 0 without a playlist, replacing whatever the service was playing.
		if (id == R.id.play) {

			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.retryCount = 0;

				play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.example.lagukenanganpanbers.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				play.putExtra("com.example.lagukenanganpanbers.extra.PLAYER_TYPE", 0);
				startService(play);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {

			if (audioService != null) {
				play = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(play);
			}

		} else if (id == R.id.stop) {

			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}

		} else if (id == R.id.prev) {

			// Previous and next go to the service only when it plays this playlist. Otherwise only
			// the local current index moves and the list is redrawn, without starting playback.
			if (isSamePlaylist()) {
				play = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(play);
			} else if (this.playlist != null) {
				this.playlist.moveToPrevious();

				adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {

			if (isSamePlaylist()) {
				play = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(play);
			} else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);

				adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and toasts the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				default:
					break;
			}

		}
	} // end onClick()

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the playlist position set when the menu was built; -1 marks an entry this
		// screen does not handle.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		Intent intent;

		switch (item.getGroupId()) {
		case PlaylistAdapter.GROUP_DOWNLOAD:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(position);

				// Only remote, non-live items can be downloaded. While the cache service is
				// unbound the request goes as an intent, which also starts that service.
				if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {

					if (audioCacheService == null) {
						intent = new Intent("com.sampledev.lagukenanganpanbers.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.download(audioItem.uri);
					}
				}
			}

			break;

		case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; without it nothing happens.
			if ((this.playlist != null) && (audioCacheService != null)) {
				AudioItem cancelItem = this.playlist.getItem(position);

				if (cancelItem != null) {
					audioCacheService.cancelDownload(cancelItem.uri);
				}
			}

			break;

		case PlaylistAdapter.GROUP_FROM_START: {
			if ((audioService != null) && (this.playlist != null)) {
				boolean resetProgress = false;

				// For the current track of the playing playlist, playback seeks to 0 and the
				// item's stored size is reset to 0; for any other row, only the size is reset,
				// which requires the cache service.
				if ((this.playlist.isSamePlaylist(audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setItemSize(this.playlist.getUri(position), 0);
					}

					resetProgress = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(this.playlist.getUri(position), 0);
					resetProgress = true;
				}

				if (resetProgress) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		}

		case PlaylistAdapter.GROUP_DELETE_DOWNLOAD:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(position);

				if (audioItem != null) {

					if (audioCacheService == null) {
						intent = new Intent("com.sampledev.lagukenanganpanbers.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCache(audioItem.uri);
					}
				}
			}

			break;

		case PlaylistAdapter.GROUP_PAUSE:
			if ((audioService != null) && (this.playlist != null)) {
				boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = (samePlaylist) ? this.playlist.isCurrentIndex(position) : false;

				// Pause and stop act only on the row that is the service's current item in this
				// playlist; other rows are ignored.
				if ((samePlaylist) && (isCurrent)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			break;

		case PlaylistAdapter.GROUP_STOP:
			if ((audioService != null) && (this.playlist != null)) {
				boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = (samePlaylist) ? this.playlist.isCurrentIndex(position) : false;

				if ((samePlaylist) && (isCurrent)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			break;

		case PlaylistAdapter.GROUP_PLAY:
		case PlaylistAdapter.GROUP_PLAY_CURRENT:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(position);

				if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
					// Builds a PLAY intent for AudioService, plus a pending load intent for the
					// playlist file, and hands the play PendingIntent to the cache service to fire
					// once the download completes. Each PendingIntent gets a fresh IdGenerator
					// request code, so an older one with different extras is not reused.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent play = new Intent("com.example.lagukenanganpanbers.audio.action.PLAY", null, this, AudioService.class);
					play.putExtra("com.example.lagukenanganpanbers.extra.TRACK_INDEX", position);
					play.putExtra("com.example.lagukenanganpanbers.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null) {
						play.putExtra("com.example.lagukenanganpanbers.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					play.putExtra("com.example.lagukenanganpanbers.extra.PLAYLIST_MANAGER_PREFIX", Audio612195_PlaylistManager.getActionPrefix());
					if ((title != null) && (!title.isEmpty())) {
						play.putExtra("com.example.lagukenanganpanbers.extra.TITLE", title);
					}

					Intent load = Audio612195_PlaylistManager.createLoadIntent(this, "Audio612195_playlist.json");

					play.putExtra("com.example.lagukenanganpanbers.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
							IdGenerator.next(),
							load,
							0));

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, play, 0);
					// A null PendingIntent means nothing can be scheduled, so the user gets an
					// error toast instead.
					if (playPendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent download = new Intent("com.sampledev.lagukenanganpanbers.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							download.putExtra("com.sampledev.lagukenanganpanbers.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY", true);
							download.putExtra("com.sampledev.lagukenanganpanbers.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(download);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 6:
			if (this.playlist != null) {
				audioItem = this.playlist.getItem(position);

				if (audioItem != null) {
					// pendingItem must be set before showDialog(3), because onPrepareDialog reads
					// it and closes the dialog when it is null.
					pendingItem = audioItem;
					showDialog(3);
				}
			}

			break;

		case 1:
			if (ringtoneEnabled) {

				// Codes 1, 2 and 3 here match the cases in requestSetSound and
				// onRequestPermissionsResult. When settings cannot be written, the user is sent to
				// the settings screen first and the request resumes in onActivityResult.
				if (this.canWriteSettings()) {
					this.requestSetSound(1, position);
				} else {
					this.requestWriteSettingsPermission(1, position);
				}

			}

			break;

		case 2:
			if (notificationSoundEnabled) {

				if (this.canWriteSettings()) {
					this.requestSetSound(2, position);
				} else {
					this.requestWriteSettingsPermission(2, position);
				}

			}

			break;

		case 3:
			if (alarmSoundEnabled) {

				if (this.canWriteSettings()) {
					this.requestSetSound(3, position);
				} else {
					this.requestWriteSettingsPermission(3, position);
				}

			}

			break;

		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;

				if (this.playlist != null) {
					audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						// The shared text comes from describeItem, with the default title as a
						// fallback for an empty result.
						String text = this.describeItem(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ContextHelper.getDefaultTitle(this, defaultTitleId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	} // end onContextItemSelected()

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio612195_activity_title);

		// The music controls layout is inflated into its stub; if inflation returns nothing, the
		// stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			// View.NO_ID keeps the id declared in the inflated layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		ImageButton button;

		// The transport buttons, shuffle and repeat indicators all route clicks to this activity's
		// onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The list is required here. Fixed size tells RecyclerView that adapter changes do not
		// change its own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.defaultTitleId == -1) {
			this.defaultTitleId = ContextHelper.getDefaultTitleId(this);
		}

		boolean gettingTrackInfo;

		// A saved pendingItem means a track info fetch was in flight, so the playlist is then
		// loaded with max age 0, the same as when dialog 2 was showing.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");

			// The saved title is written to the view at once so the bar does not flash "no track"
			// before the service connects.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		} // end if (savedInstanceState != null)

		Intent intent = this.getIntent();

		if (intent != null) {
			// -1 when the extra is absent, which means no auto-play.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = false;

		// If the manager is not already loading, an expandable playlist is loaded from its file.
		// Otherwise the playlist is built directly from the four resource arrays and shown at
		// once.
		if (!Audio612195_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio612195_track_types,
					R.array.Audio612195_track_files);

			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours. Max age 0 is used when track info was showing or being
				// fetched.
				this.loadPlaylist(((!this.showingTrackInfo) && (!gettingTrackInfo)) ? 86400000L : 0L);
			} else {

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio612195/playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadTracks(this,
						R.array.Audio612195_track_files,
						R.array.Audio612195_track_titles,
						R.array.Audio612195_track_descriptions,
						R.array.Audio612195_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshAdapter();
			}
		} else {
			// While the manager is already busy, the reply broadcast will supply the playlist.
			// Only a fresh start recomputes the flags, because a restored bundle already carries
			// them.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio612195_track_types,
						R.array.Audio612195_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio612195_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}

		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive its colours from the toolbar theme;
		// onToolbarSwatchReady calls it again with a concrete tint.
		this.applyThemeColors(-1);
	} // end onCreate()

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialog 3 is an indeterminate spinner; cancelling it cancels the pending task and clears
		// the pending item. Dialog 2 is the details view.
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				break;

			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The platform caches managed dialogs until removeDialog, so this view is inflated
				// once per creation and onPrepareDialog refreshes its text on each show.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int itemIndex) {
								showingTrackInfo = false;
							}
						})

						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		} // end switch

		return dialog;
	} // end onCreateDialog()

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is always shown as an action with its icon; otherwise it is
		// removed from the menu.
		if (this.shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed. A progress request recorded before the menu
		// existed is applied now.
		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenReady) {
				this.showRefreshProgress();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	} // end onCreateOptionsMenu()

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {

		// The in-flight metadata task is cancelled so it does not report into a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		String title;
		Intent sendIntent;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (menuItem.getItemId()) {
			// The service's now-playing text is preferred, unless it is no_track, followed by the
			// current item's shareable URL. Without a playing track the local current item is
			// described, and the default title is the final fallback.
			case R.id.share:
				title = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
						title = getString(R.string.listening_to, trackTitle);
					}

					AudioItem item = audioService.getCurrentItem();

					if ((item != null) && (item.hasShareableUrl())) {
						if (title.length() > 0) {
							title += " ";
						}

						title += item.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					title = describeItem(playlist.getCurrentItem());
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to, ContextHelper.getDefaultTitle(this, defaultTitleId));
				}

				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(sendIntent);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:

				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}

				break;

			// These cases set the mode without a toast and leave handled false, so the base class
			// also receives the item.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				// The repeat choices apply only with a playlist; without one, the item goes to the
				// base class.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}

				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshAdapter can restore it
				// once PLAYLIST_EXPANDED arrives.
				saveListState();

				this.expandPlaylist();

				getEventName();
				this.getActivityTitleForAnalytics();
				break;

			default:
				handled = false;
		} // end switch

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
	} // end onOptionsItemSelected()

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position and playlist state each time the screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView view;
		View heading;
		View line;
		TextView ttv;

		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			// Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set and
			// its view exists.
			if ((!showingTrackInfo) || (trackInfoView == null)) {
				return;
			}

			// An empty or null title shows the track_has_no_title string instead.
			view = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (view != null) {
				String title;
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
					title = trackInfoTitle;
				} else {
					title = getString(R.string.track_has_no_title);
				}

				view.setText(title);
			}

			// Each optional section (artist, album, year, stream status, description) shows its
			// heading, divider and text together, or hides all three with GONE when its text is
			// null or empty.
			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			ttv = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (ttv != null) {
					ttv.setText(trackInfoArtist);
					ttv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (ttv != null) {
					ttv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			ttv = (TextView) trackInfoView.findViewById(R.id.album_text);

			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (ttv != null) {
					ttv.setText(trackInfoAlbum);
					ttv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (ttv != null) {
					ttv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			ttv = (TextView) trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (ttv != null) {
					ttv.setText(trackInfoYear);
					ttv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (ttv != null) {
					ttv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			ttv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (ttv != null) {
					ttv.setText(trackInfoShoutcast);
					ttv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (ttv != null) {
					ttv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			ttv = (TextView) trackInfoView.findViewById(R.id.description_text);

			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (ttv != null) {
					ttv.setText(trackInfoDescription);
					ttv.setVisibility(View.VISIBLE);

					// The scroll is posted so that it runs after the view has laid out the new
					// text, restoring the saved offset.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (ttv != null) {
					ttv.setVisibility(View.GONE);
				}
			}

			return;
		} // end if (id == 2)

		// Past this point only progress dialog 3 is prepared, which starts the metadata fetch.
		if (id != 3) {
			return;
		}

		final AudioItem item = pendingItem;
		// With no item the dialog has nothing to wait for. Removal is posted so that it runs after
		// onPrepareDialog returns.
		if (item == null) {

			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}

			return;
		} // end if (item == null)

		// A live stream's page is downloaded unless its URL equals lastBadHtml; in that case
		// details show at once with DownloadResult.empty(), meaning title and description only.
		if (item.type.isLiveStream()) {

			if (hasChangedHtml(item.uri)) {

				pendingItem = item;

				Downloader streamTask = new Downloader(new Audio612195DownloadCallback(this, item));
				pendingTask = streamTask;
				streamTask.execute(new String[]{item.uri});
			} else {
				showTrackInfo(item, DownloadResult.empty());
			}

			return;
		} // end if (item.type.isLiveStream())

		// get track info for on-demand items in background

		pendingItem = item;

		// On-demand items get their metadata in the background, reported to the listener created
		// here.
		Audio612195TrackInfoListener callback = new Audio612195TrackInfoListener(this, item);

		if (item.isAsset()) {
			AssetMetadataTask assetTask = new AssetMetadataTask(callback);
			pendingTask = assetTask;

			try {
				String fileName = item.uri;
				// Asset paths are prefixed with the playlist folder when it is set, e.g. folder
				// music and uri a.mp3 open music/a.mp3.
				String folder = playlist.folder;

				if ((folder != null) && (!"".equals(folder))) {
					fileName = folder + "/" + fileName;
				}

				assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
			} catch (IOException exception) {
				// When the asset cannot be opened, the pending state is cleared and
				// Audio612195InfoRunnable is posted to the handler with the item.
				exception.printStackTrace();
				pendingTask = null;
				pendingItem = null;

				if (handler != null) {
					handler.post(new Audio612195InfoRunnable(this, item));
				}
			}
		} else {
			// Non-asset items are read by URI on a MetadataTask.
			MetadataTask task = new MetadataTask(callback);
			pendingTask = task;
			task.execute(new String[]{item.uri});
		}
	} // end onPrepareDialog()

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		Playlist.ShuffleMode shuffleMode;
		MenuItem checkedItem;
		// Checks the submenu entry that matches the current shuffle mode, and then does the same
		// for repeat, with OFF as the default.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				shuffleMode = getShuffleMode();
				int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				checkedItem = subMenu.findItem(menuId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;

				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}

				checkedItem = subMenu.findItem(menuId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	} // end onPrepareOptionsMenu()

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// Codes 1 to 3 come from requestSetSound. A grant sets the stored pendingTrackIndex as the
		// matching sound; a denial does nothing. Every code, including ones passed to super,
		// clears the pending request afterwards.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} // end switch

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	} // end onRequestPermissionsResult()

	@Override
	protected void onRestart() {
		super.onRestart();

		// On restart an expandable playlist is refreshed according to the manager's saved status:
		// EXPANDED expands again, SAVED reloads the file with a 24-hour max age, and any other
		// status does nothing.
		if (this.playlistExpandable) {
			AdHelper.onRestart();

			PlaylistStatus status = Audio612195_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	} // end onRestart()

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
		// Marks that a configuration change is retaining this instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// An unfinished track info fetch is saved, so onCreate can tell that track info was still
		// pending.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the offset is not written to the bundle.
		if ((this.showingTrackInfo) && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound at most once per start. BIND_AUTO_CREATE creates the service
		// if needed, and onStop undoes the bind through bindingInProgress.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;

			Intent start = new Intent("com.example.lagukenanganpanbers.audio.action.START", null, this, AudioService.class);
			start.putExtra("com.example.lagukenanganpanbers.extra.PLAYER_TYPE", 0);

			bindService(start, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound each start unless already bound; onStop unbinds it.
		if (!cacheBound) {
			Intent startCache = new Intent("com.sampledev.lagukenanganpanbers.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(startCache, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;

		// Receivers use LocalBroadcastManager, so only broadcasts from this process reach them.
		// Each is created only when the field is null, which onStop restores.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.example.lagukenanganpanbers.broadcast.STATE_CHANGED");
			filter.addAction("com.example.lagukenanganpanbers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.lagukenanganpanbers.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.lagukenanganpanbers.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.lagukenanganpanbers.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.example.lagukenanganpanbers.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.lagukenanganpanbers.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.example.lagukenanganpanbers.Audio612195.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.lagukenanganpanbers.Audio612195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.lagukenanganpanbers.Audio612195.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.lagukenanganpanbers.Audio612195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.lagukenanganpanbers.Audio612195.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This usually runs before the service connects, so it shows the reset state;
		// onServiceConnected refreshes the controls again once bound.
		updateControls();
	} // end onStart()

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving.
		if ((playlistExpandable) &&
				(!Audio612195_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}

		// Cancelling the reconciliation task stops its loop at the next isCancelled() check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind is undone even when its connection has not come yet, or has gone.
		if (bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}

		// The cache binding made in onStart is released on every stop.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int tintColor) {

		// -1 means no primary colour was given, so the controls background keeps its colour.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// The tint passed here becomes the new default colour for the controls, as the colour
		// argument of applyThemeColors.
		applyThemeColors(tintColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies this screen's layout through the setContentView() override.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receiver for SetRingtoneService results. The results are not shown to the user.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.example.lagukenanganpanbers.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.lagukenanganpanbers.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the local
	 * playlist and is synced into the service, while a missing list triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playServiceSamePlaylist;
			String action = intent.getAction();
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			Playlist loaded;
			String statusName;
			PlaylistStatus status;

			if ("com.example.lagukenanganpanbers.Audio612195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or holds the same one as the old local list, so it should then receive
				// the new instance.
				playServiceSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSamePlaylist(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loaded = Audio612195_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;
					// The saved preference modes override any modes stored with the loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateIndicators();

					// A loaded list is written back to its file, and the controls are refreshed so
					// a paused session of this playlist resumes its blink.
					savePlaylist();

					if (playServiceSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateControls();

					if ((audioService != null) && (isSamePlaylist()) &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
			} else if ("com.example.lagukenanganpanbers.Audio612195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or unusable saved list is rebuilt by expanding it from resources.
				expandPlaylist();
			} else if ("com.example.lagukenanganpanbers.Audio612195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playServiceSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSamePlaylist(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loaded = Audio612195_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateIndicators();

					if (playServiceSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner is stopped even when no playlist came back.
				hideRefreshProgress();
			} else if (!"com.example.lagukenanganpanbers.Audio612195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.example.lagukenanganpanbers.Audio612195.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts with a STATUS extra are read; valueOf requires a
				// PlaylistStatus name, and only ERROR_EXPANDING acts, by stopping the spinner.
				statusName = intent.getStringExtra("com.example.lagukenanganpanbers.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		} // end onReceive()
	} // end class PlaylistManagerReceiver

	/**
	 * BroadcastReceiver for the audioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts, but only while the service plays this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped, so the controls keep the reset state
			// that updateControls gave them.
			if (!isSamePlaylist()) {
				return;
			}

			if ("com.example.lagukenanganpanbers.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.example.lagukenanganpanbers.extra.STATE");
				intent.getIntExtra("com.example.lagukenanganpanbers.extra.PLAYER_TYPE", 0);

				// valueOf requires the STATE extra to be a PlaybackState name. Preparing and
				// Playing show the pause button; Stopped and Paused show play, and only Paused
				// starts the blink.
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// On stop the title is blanked unless it already reads no_track.
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Playing runs a full refresh, which also restarts the one-second progress
						// loop.
						updateControls();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						break;
				}

				// The list is redrawn after every state change so its rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}
			if ("com.example.lagukenanganpanbers.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position moves the bar and label directly; 0 is used when the
					// extra is missing.
					int position = intent.getIntExtra("com.example.lagukenanganpanbers.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.example.lagukenanganpanbers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String textToDisplay = intent.getStringExtra("com.example.lagukenanganpanbers.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. While the service is stopped, any other text is
				// blanked unless the title already reads no_track.
				if ((textToDisplay == null) || (textToDisplay.length() == 0)) {
					textToDisplay = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track)))) {
					textToDisplay = "";
				}

				setTrackTitle(textToDisplay);

				return;
			}
			if (!"com.example.lagukenanganpanbers.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.lagukenanganpanbers.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.example.lagukenanganpanbers.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the
	 * cached files and the current playback state.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Set before execute(); the task reads the playlist and both services through this
		 * reference.
		 */
		Audio612195 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// For every playlist item the cache tracks, the downloaded flag is matched to whether
			// caching is on and the file exists. Queued items are downloaded when allowed, and
			// stale PLAYING or STREAMING states are set to STOPPED. The item the service is
			// playing gets STREAMING, PLAYING or PAUSED. Without the audio service only the
			// download check runs. The return value says whether anything changed.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {

				boolean allowCaching = CacheSettings.isCacheEnabled();
				boolean allowDownloading = CacheSettings.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();

					// The loop also ends early when onStop cancels the task.
					for (int index = 0; (index < size) && (!isCancelled()); index++) {
						AudioItem playlistItem = activity.playlist.getItem(index);

						if (playlistItem != null) {
							String itemUri = playlistItem.uri;
							boolean active = playlistItem.isSameTrack(currentItem);

							if (activity.audioCacheService.isItemTracked(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

								// An item marked downloaded whose file is missing, or whose
								// caching is off, is marked not downloaded. An item with status
								// DOWNLOADED but no flag gets the flag if the file exists, and
								// otherwise falls back to NONE.
								if (cacheItem.downloaded) {
									if (!(allowCaching && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(itemUri, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.status;

								// Queued items start downloading only when downloads are allowed
								// and the item is remote and not live. A PLAYING or STREAMING
								// state on an item the service is not playing becomes STOPPED.
								if ((allowDownloading) && (state == CacheItem.CacheState.QUEUED)) {

									if ((playlistItem.isRemote()) && (!playlistItem.type.isLiveStream())) {
										activity.audioCacheService.download(playlistItem.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
										((!samePlaylist) || (!active))) {
									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The active item of this playlist gets STREAMING or PLAYING while
							// playing, or PAUSED while paused; any other service state leaves it
							// alone.
							if ((samePlaylist) && (active)) {

								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								} else if (activity.audioService.isPaused()) {

									activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}

							}
						}
					}
				} else {
					// Without the audio service only the download check runs, and continue skips
					// items that need no change, so changed stays false for them.
					int size = activity.playlist.size();

					for (int index = 0; (index < size) && (!isCancelled()); index++) {
						AudioItem playlistItem = activity.playlist.getItem(index);

						if (playlistItem != null) {
							String itemUri = playlistItem.uri;

							if (activity.audioCacheService.isItemTracked(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

								if (cacheItem.downloaded) {
									if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setItemDownloaded(itemUri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(itemUri, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			// Boxed to Boolean for onPostExecute.
			return changed;
		} // end doInBackground()

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean isChanged = (Boolean) result;

			// The list is redrawn only when the task was not cancelled, something changed and the
			// list still exists.
			if ((!isCancelled()) && (isChanged) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	} // end class PlaylistCacheTask
}
