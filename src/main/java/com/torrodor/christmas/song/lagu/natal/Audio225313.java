/*
 * Drives a music-player screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * binds to AudioService for playback. Broadcasts from that service keep the transport buttons,
 * seek bar and title label in step. Loading, expanding and saving the playlist go to
 * Audio225313_PlaylistManager as service intents; the results come back as broadcasts to
 * PlaylistManagerReceiver, which swaps the shown playlist and hands it to the audio service.
 * Shuffle and repeat modes are kept in a named SharedPreferences file and read back on every
 * query. The service binding and all three receivers are set up in onStart and released in onStop,
 * so they exist only while the screen is visible.
 */
package com.torrodor.christmas.song.lagu.natal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.torrodor.christmas.song.lagu.natal.AudioService.PlaybackState;
import com.torrodor.christmas.song.lagu.natal.CacheItem.CacheState;
import com.torrodor.christmas.song.lagu.natal.Playlist.RepeatMode;
import com.torrodor.christmas.song.lagu.natal.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio225313 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static and shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached, passing this activity and the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new ParentChecker();

	private static boolean firstRun = true;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private View trackInfoView;

	/**
	 * True when the track resource arrays describe a playlist that Audio225313_PlaylistManager
	 * must expand, rather than one built inline from those arrays. It decides whether onRestart
	 * reloads and onStop saves the playlist, and it survives recreation through the instance
	 * bundle.
	 */
	private boolean playlistExpandable = false;
	/**
	 * True only when onCreate ran without saved state. Whichever of refreshPlaylistView or
	 * onServiceConnected first sees both a playlist and a service may start track 0 and then
	 * clears it, so auto-play happens at most once per fresh launch.
	 */
	private boolean firstCreate;
	/**
	 * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
	 */
	private boolean retainingInstance = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Track-info dialog state. onPrepareDialog reads these fields to fill each section of the
	 * dialog, and they are written to and restored from the instance bundle, so the dialog text
	 * and its scroll offset survive a configuration change.
	 */
	boolean showingTrackInfo = false;
	int trackInfoScrollY = 0;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null from the context-menu request until
	 * showTrackInfo, a cancel or a failed asset open, and it is saved as a parcelable so that a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	/**
	 * Persisted in the instance bundle. When a live stream's URI equals this value,
	 * onPrepareDialog skips the network fetch and shows empty metadata instead.
	 */
	volatile String lastBadHtml;

	private int toolbarColor;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppLabels, and it is passed to
	 * AppLabels.getLabel when the fallback share text is built.
	 */
	int labelIndex = -1;

	/**
	 * Ids of the managed dialogs. onCreateDialog creates them, and onPrepareDialog fills them in
	 * each time they are shown.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Request codes for the storage-permission request. Each code stands for one RingtoneManager
	 * sound type in both checkStoragePermission and onRequestPermissionsResult.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult uses it to resume a
	 * pending ringtone action once that screen returns.
	 */
	private static final int ACTION_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Context-menu group ids. Every entry's item id is the playlist row position, so
	 * onContextItemSelected switches on the group and uses the item id as the index.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NEXT = 15;
	private static final int MENU_GROUP_PAUSE_PLAYING = 16;
	private static final int MENU_GROUP_STOP_PLAYING = 17;
	private static final int MENU_GROUP_RESTART_PLAYING = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Remember which sound action and which row a permission flow is for, across the system
	 * dialogs. -1 in both means nothing is pending, and every way out of the flow resets both to
	 * -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Default to a mostly opaque white until applyThemeColors overwrites them from the toolbar
	 * theme or a swatch. Highlight colours the active controls and the "on" look of the mode
	 * indicators; tint colours their "off" look.
	 */
	private int highlightColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Filled by playerConnection. serviceStarting stops onStart from binding a second time while a
	 * bind is still in flight, and onStop clears both flags when it unbinds.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Each flag gates both adding its context-menu entry and acting on a selection of that entry.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * cacheService is filled by cacheConnection. While it is null, the cache actions fall back to
	 * starting AudioCacheService with an intent.
	 */
	private CacheStore cacheStore;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Flipped on each blinker tick, so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The null check covers ticks that arrive before setCurrentTime has first looked up
			// the label.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the time label from the service position. It reposts itself after
	 * 1000 ms only while the service reports playing, so it stops on its own at pause or stop, and
	 * syncSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();

					// A position of -1 means the service has no position, so the label falls back
					// to 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns the constant key "audio_event", built by concatenating two literals.
	 */
	private static String getEventKey() {
		return "audio" + "_event";
	}

	/**
	 * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Only the write-settings round trip is handled here. If access is now granted and both
	 * pending values are set, the flow moves on to the storage-permission check; otherwise the
	 * pending pair is cleared so a later result cannot act on a stale row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == ACTION_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					checkStoragePermission(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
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
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The service receives this screen's playlist before the play intent. Play
					// therefore always applies to the list shown here, starting at its current
					// index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio225313.this, audioService.getClass());
					playIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() :  0);
					playIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, Audio225313.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio225313.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this very playlist, the service itself moves to the
				// previous track. Otherwise only the local selection moves, and the list is
				// redrawn so the highlighted row changes without starting playback.
				if (isServicePlaying()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio225313.this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio225313.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Mirrors prev. The manual trigger tells Playlist.advance that the user asked for
				// the move, not the end of a track.
				if (isServicePlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio225313.this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceType.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio225313.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// A two-state toggle: any mode other than SEQUENTIAL counts as on and switches
				// back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is saved to
				// preferences and announced with a toast.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed;

		int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Live streams and items that are not cacheable are never downloaded.
							// With the cache service bound, the request goes straight to it;
							// otherwise a DOWNLOAD intent starts AudioCacheService with the URI
							// and AUTOPLAY set to false.
							if (audioItem.isCacheable() && !audioItem.source.isLive()) {
								if (cacheService != null) {
									cacheService.requestDownload(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				break;
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Same as the cache action, except that the third requestDownload
							// argument and the AUTOPLAY extra are true.
							if (audioItem.isCacheable() && !audioItem.source.isLive()) {
								if (cacheService != null) {
									cacheService.requestDownload(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.AUTOPLAY", true);
									startService(intent);
								}

								getEventKey();
								getActivityTitleForAnalytics();
							}
						}
					}
				break;
				case MENU_GROUP_DELETE_FROM_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Deletion works through the bound service when it exists; otherwise a
							// DELETE intent carrying the URI is sent.
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.torrodor.christmas.song.lagu.natal.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
				break;
				case MENU_GROUP_RINGTONE:
					// Ringtone, notification and alarm share one flow. Write-settings access is
					// checked first, then storage permission, and only then setRingtone runs. The
					// request code carries the wanted sound type through each asynchronous step.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(REQUEST_RINGTONE_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
						}
					}
				break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(REQUEST_NOTIFICATION_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
						}
					}
				break;
				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(REQUEST_ALARM_PERMISSION, index);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
						}
					}
				break;
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent intent;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// describeTrack already formats its text with listening_to. The
								// app-label fallback applies only if that result comes back empty.
								String message = describeTrack(audioItem);
								String text = message.length() == 0
									? getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex))
									: message;

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(Audio225313.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(Audio225313.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
				break;
				// Play and play-next behave the same here: both jump straight to the chosen row.
				case MENU_GROUP_PLAY:
					playTrack(index);

					getEventKey();
					getActivityTitleForAnalytics();
				break;
				case MENU_GROUP_PLAY_NEXT:
					playTrack(index);

					getEventKey();
					getActivityTitleForAnalytics();
				break;
				case MENU_GROUP_PAUSE_PLAYING:
					// Acts only when the chosen row is the current item of the playlist the
					// service holds. For any other row this entry does nothing.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getCurrentPlaylist())
							&& playlist.getCurrentIndex() == index) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
								null, Audio225313.this, audioService.getClass());
							startService(intent);
						}
					}
				break;
				case MENU_GROUP_STOP_PLAYING:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getCurrentPlaylist())
							&& playlist.getCurrentIndex() == index) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(),
								null, Audio225313.this, audioService.getClass());
							startService(intent);
						}
					}
				break;
				case MENU_GROUP_RESTART_PLAYING:
					// For the service's current row, playback seeks to 0. For any row, the bound
					// cache service has its stored position set to 0. The list is redrawn only
					// when one of these actually happened.
					if (audioService != null && playlist != null) {
						boolean updated = false;

						if (playlist.isSameAs(audioService.getCurrentPlaylist())
							&& playlist.getCurrentIndex() == index) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}

							updated = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								updated = true;
							}
						}

						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				break;
				// Stores the item and shows the progress dialog. The fetch itself starts in
				// onPrepareDialog, which runs as that dialog is shown.
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.source.isLive();

							pendingTrack = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				break;
				default:
					return super.onContextItemSelected(item);
			}

			consumed = true;
		} else {
			consumed = super.onContextItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio225313_activity_title);

		// The stub becomes the music controls layout. NO_ID leaves the inflated root with the id
		// from its own layout; the stub is hidden when inflation returns nothing.
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			controlsView.setInflatedId(View.NO_ID);
			View controls = controlsView.inflate();
			if (controls == null) {
				controlsView.setVisibility(View.GONE);
			}
		}

		// updatePlayPauseButtons may already have cached these buttons, so they are looked up only
		// while still null.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelIndex == -1) {
			labelIndex = AppLabels.getLabelIndex(this);
		}

		boolean trackInfoPending = false;

		// Reads back the values written by onSaveInstanceState. A restored pendingTrack means a
		// track-info fetch was under way, and that changes the load age chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		firstCreate = savedInstanceState == null;

		// If the manager is already loading or expanding, no new load starts here; its result
		// still arrives through PlaylistManagerReceiver.
		if (!Audio225313_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(Audio225313.this, R.array.Audio225313_track_types, R.array.Audio225313_track_files);

			if (playlistExpandable) {
				refreshPending = true;
				// The max age is one day on a plain start, and 0 when a track-info dialog is
				// showing or a fetch was pending.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				// The non-expandable path builds the list synchronously from the resource arrays,
				// with the stored shuffle and repeat modes and this class's name as owner, then
				// shows it.
				Playlist.PlaylistExpander pathExpander = new Playlist.PlaylistExpander(this);
				pathExpander.path = "Audio225313/playlist_705161_495624_225313";

				final Playlist.PlaylistExpander playlistExpander =
					pathExpander.withTracks(this,
						R.array.Audio225313_track_files,
						R.array.Audio225313_track_titles,
						R.array.Audio225313_track_descriptions,
						R.array.Audio225313_track_types);

				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClass = getClass().getName();

				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the restored flag
			// stands. If the manager is expanding, the refresh progress action is requested.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio225313.this, R.array.Audio225313_track_types, R.array.Audio225313_track_files);
				refreshPending = playlistExpandable;
			}

			if (Audio225313_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Lets the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(Audio225313.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the highlight colour from the toolbar theme.
		// onToolbarSwatchReady repeats the call later with a swatch colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(Audio225313.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
					new AlertDialog.Builder(Audio225313.this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

				dialog = builder.create();
			}
			break;
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(Audio225313.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The cancel acts only while a task exists. It drops the task and the
						// pending track, and removeDialog discards the managed instance so the
						// next request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});

				dialog = progressDialog;
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;

		audioService = null;
	}

	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled && isPhoneDevice()) {
					menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}

				if (notificationMenuEnabled) {
					menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled) {
					menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled) {
					menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.share: {
				String message = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrent());
				}

				String text = message.length() == 0
					? getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex))
					: message;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
			}
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio225313.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			break;
			// The list position is saved first; then the manager is asked to expand the playlist
			// again, which also shows the progress action.
			case R.id.refresh:
				savePreferences();
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
			break;
			// These entries act but then report false, so the superclass also sees the selection.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
			break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
			break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
			break;
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(Audio225313.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			break;
			default:
				handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A null or empty title shows the track_has_no_title text instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// The same show-or-hide rule repeats below for album, year, trackInfoShoutcast
					// and description: the heading, line and text of each appear only together.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the text has a
							// height. trackInfoScrollY holds the restored offset, or 0 for a fresh
							// dialog.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// There are three sources. A live stream is queried by MetadataFetchTask unless its
			// URI matches lastBadHtml, an asset goes through AssetTrackTask from an asset file
			// descriptor, and any other URI goes to StreamMetadataTask. A live stream's status ends
			// in showTrackInfo, a track's tags in Audio225313_TrackInfoCallback.
			final AudioItem audioItem = pendingTrack;

			if (audioItem != null) {
				String uri = audioItem.uri;
				LiveStreamClient client = audioItem.source;
				boolean isLiveStream = client.isLive();

				if (isLiveStream) {
					if (isNewHtml(uri)) {
						final TrackMetadataLoader.Callback statusCallback = new Audio225313_MetadataCallback(this, audioItem);
						OnlineTrackTask.Listener callback =
							new OnlineTrackTask.Listener() {
								@Override
								public void onGetMetadata(final AudioItem item, final TrackMetadata metadata) {
									statusCallback.onTrackMetadata(metadata);
								}

								@Override
								public void onStart() {
								}

								@Override
								public void onComplete(final AudioItem item) {
									handler.post(new Audio225313_TrackInfoError(Audio225313.this));
								}
							};

						pendingTrack = audioItem;
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback, statusCallback);
						trackInfoTask = fetchTask;
						fetchTask.execute(uri);
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					pendingTrack = audioItem;

					final InfoCallback infoCallback = new Audio225313_TrackInfoCallback(this, audioItem);
					OnlineTrackTask.Listener metaDataCallback =
						new OnlineTrackTask.Listener() {
							@Override
							public void onGetMetadata(final AudioItem item, final TrackMetadata metadata) {
								infoCallback.onTrackInfo((TrackInfo) metadata);
							}

							@Override
							public void onStart() {
							}

							@Override
							public void onComplete(final AudioItem item) {
								handler.post(new Audio225313_TrackInfoError(Audio225313.this));
							}
						};

					// Asset paths are relative to the playlist folder when one is set: folder
					// "songs" and URI "a.mp3" open "songs/a.mp3", while a null or empty folder
					// opens "a.mp3" directly.
					if (audioItem.isAsset()) {
						trackInfoTask = new AssetTrackTask(metaDataCallback);

						try {
							AssetFileDescriptor fd;

							String folder = playlist != null ? playlist.folder : null;
							if (folder == null || "".equals(folder)) {
								fd = getAssets().openFd(uri);
							} else {
								fd = getAssets().openFd(folder + "/" + uri);
							}

							((AssetTrackTask) trackInfoTask).execute(fd);
						} catch (IOException e) {
							e.printStackTrace();

							// If the asset cannot be opened, the info dialog shows only title and
							// description. The dialog switch is posted so it happens after
							// onPrepareDialog has returned.
							trackInfoTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Audio225313_TrackInfoFallback(this, audioItem));
							}
						}
					} else {
						StreamMetadataTask metadataTask =
							new StreamMetadataTask(metaDataCallback);

						trackInfoTask = metadataTask;
						metadataTask.execute(uri);
					}
				}
			} else {
				// With nothing pending, the progress dialog is removed on the next turn of the
				// main loop instead of waiting for a task.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle menu item.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();

			if (shuffleSubmenu != null) {
				MenuItem subItem = null;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				switch (shuffleMode) {
					case SEQUENTIAL:
						subItem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
					break;
					case SHUFFLE:
						subItem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
					break;
				}

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Repeat menu item.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();

			if (repeatSubmenu != null) {
				MenuItem subItem = null;

				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						subItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
					break;
					case ONE_TRACK:
						subItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
					break;
					case ALL_TRACKS:
						subItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
					break;
					default:
						subItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
					break;
				}

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Keep in mind that if the request is cancelled, the result arrays are
		// empty. In some cases the request will not show a dialog, in which
		// case it may succeed immediately.

		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:

				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			case REQUEST_NOTIFICATION_PERMISSION: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQUEST_ALARM_PERMISSION: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.resume();

			PlaylistStatus status = Audio225313_PlaylistManager.getStoredStatus(Audio225313.this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This method is called after onStart() when the activity is being
		// re-initialized from a previously saved state.

		// Always call the superclass so it can restore the view hierarchy.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent bindIntent = new Intent("com.torrodor.christmas.song.lagu.natal.audio.action.START", null,
					Audio225313.this, AudioService.class);
			bindIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; playerConnection completes the setup
			// asynchronously.
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.torrodor.christmas.song.lagu.natal.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Usually runs before the bind completes. With no service yet it simply disables the seek
		// bar, and onServiceConnected repeats the sync.
		syncSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio225313_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// With titleView cleared, syncSeekBar sets the title from the service on the next start,
		// because it only writes the title while titleView is null.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio225313_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.check(Audio225313.this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbar, int accent) {
		if (toolbar != -1) {
			toolbarColor = toolbar;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered for the ringtone service's RINGTONE_SET and ERROR actions; each shows the
	 * service's message.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_SET".equals(action)) {
				Toast.makeText(context, intent.getStringExtra(SetRingtoneService.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
			} else if ("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(context, intent.getStringExtra(SetRingtoneService.EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED replace the shown playlist with the manager's current one, apply the
	 * stored modes and pass it to the service. NOT_LOADED falls back to expanding from resources,
	 * and an ERROR carrying ERROR_EXPANDING hides the progress action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			PlaylistStatus status;

			String action = intent.getAction();

			if ("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				RepeatMode playlistRepeatMode;
				ShuffleMode playlistShuffleMode;

				// Computed before the playlist is replaced. It is true when a service exists and
				// either has no playlist or holds one that isSameAs the old shown list; only then
				// is the service switched to the new list afterwards.
				boolean restartService = !(audioService == null || (audioService.getCurrentPlaylist() != null &&
					!audioService.getCurrentPlaylist().isSameAs(playlist)));

				playlistRepeatMode = getRepeatMode();
				playlistShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio225313_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is saved back at once. Expanded lists are not saved here,
					// because expandPlaylist already asks the manager to save after expanding.
					savePlaylist();

					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					syncSeekBar();

					// Restarts the time-label blink when the service turns out to be paused on
					// this playlist.
					if (audioService != null && isServicePlaying()
						&& audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				RepeatMode playlistRepeatMode;
				ShuffleMode playlistShuffleMode;

				boolean restartService = !(audioService == null || (audioService.getCurrentPlaylist() != null &&
					!audioService.getCurrentPlaylist().isSameAs(playlist)));

				playlistRepeatMode = getRepeatMode();
				playlistShuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio225313_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (restartService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorCode =
					intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.STATUS");

				if (errorCode != null) {
					// valueOf throws on a status name it does not know, so the manager must send
					// one of the PlaylistStatus names.
					status = PlaylistStatus.valueOf(errorCode);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
						}
						break;
						default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's playlist, so playback
	 * started from another playlist does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isServicePlaying()) {
				if ("com.torrodor.christmas.song.lagu.natal.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.STATE");
					intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.PLAYER_TYPE", 0);

					// The STATE extra must be a PlaybackState name; a missing or unknown value
					// makes valueOf throw.
					PlaybackState status = PlaybackState.valueOf(state);
					switch (status) {
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							updatePlayPauseButtons(false);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();

								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked unless it already shows the no_track text, so a
							// stopped player keeps the placeholder.
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
						case Playing: {
							syncSeekBar();
							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();

								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
						case Paused: {
							updatePlayPauseButtons(false);

							if (blinker != null) {
								blinker.start();
							}
						}
						break;
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();

								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
						}
						break;
						default:
						break;
					}
					// The list is redrawn after any state change so that the row indicators follow
					// playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.torrodor.christmas.song.lagu.natal.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition =
								intent.getIntExtra("com.torrodor.christmas.song.lagu.natal.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.torrodor.christmas.song.lagu.natal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying =
						intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.NOW_PLAYING_TEXT");

					// Empty text becomes the no_track string. Non-empty text is still blanked
					// while the service is stopped and the current title is anything other than
					// no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}

					setTrackTitle(nowPlaying);
				} else if ("com.torrodor.christmas.song.lagu.natal.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.torrodor.christmas.song.lagu.natal.broadcast.ERROR".equals(action)) {
					String errorMessage =
							intent.getStringExtra("com.torrodor.christmas.song.lagu.natal.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private void applyThemeColors(int swatchColor) {

		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				android.content.res.Resources.Theme theme = ThemeUtils.resolveTheme(this, toolbarTheme);
				highlightColor = ThemeUtils.getColor(theme);
			}
		} else {
			highlightColor = swatchColor;
		}

		tintColor = highlightColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			android.content.res.Resources.Theme theme = ThemeUtils.resolveTheme(this, toolbarTheme);
			tintColor = ThemeUtils.getInactiveColor(theme, highlightColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(highlightColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(highlightColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(highlightColor);
		}
	}

	/**
	 * Publishes a playlist built only from path, modes and owner, then passes the resource array
	 * ids so the manager can fill it. SAVE_AFTER_EXPANDING asks it to write
	 * Audio225313_playlist.json afterwards, and the outcome arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio225313_PlaylistManager.class);

		final Playlist.PlaylistExpander playlistExpander =
			new Playlist.PlaylistExpander(this);

		playlistExpander.path = "Audio225313/playlist_705161_495624_225313";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClass = getClass().getName();

		Audio225313_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225313_track_files);
		expandIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225313_track_titles);
		expandIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225313_track_descriptions);
		expandIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225313_track_types);
		expandIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225313_playlist.json");
		expandIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and swaps its playlist on later ones, then scrolls to
	 * the row saved by savePreferences. On a fresh launch it auto-starts track 0 once, when the
	 * service is stopped, or is paused on a different playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225313));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (firstCreate) {
				if (playlist != null && audioService != null) {
					boolean sameAs;

					sameAs = playlist.isSameAs(audioService.getCurrentPlaylist());

					if (audioService.getPlaybackState() == PlaybackState.Stopped ||
							audioService.isPaused() && !sameAs) {
						playTrack(0);
					}
					firstCreate = false;
				}
			}
		}
	}

	/**
	 * Asks the manager to load Audio225313_playlist.json. maxAgeMillis is passed through
	 * unchanged, and the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.action.LOAD", null,
			Audio225313.this, Audio225313_PlaylistManager.class);

		loadIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225313_playlist.json");
		loadIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Marks the row as current. Only if the adapter has an item there and a service reference
	 * exists does it hand the playlist to the service and send a play intent with the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = null;
		if (adapter != null) {
			currentItem = adapter.getItem(index);
		}

		if (currentItem != null && audioService !=  null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				Audio225313.this, audioService.getClass());
			playIntent.putExtra("com.torrodor.christmas.song.lagu.natal.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing titleView lets syncSeekBar take the new track's title from the service.
			titleView = null;

			// If the binding was lost, the same play intent is used to bind again; otherwise the
			// seek bar is resynced at once.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncSeekBar();
			}
		}
	}

	// Adopts the playlist the activity now shows into the audio service, keeping the current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist is a different list altogether, the method returns without
		// touching the service. For the same list that no longer matches the shown one (the check
		// uses the playlist field, which the callers have just set to newPlaylist), the current
		// index is carried over. Finally the service's playback state is copied into the new list,
		// and the service adopts it.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getCurrentPlaylist();

			if (oldPlaylist != null) {
				Playlist.prepare();

				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = oldPlaylist.getCurrentIndex();
					// When the old index no longer points at the item the service is playing, that
					// item is looked up in the new list, first by item and then by URI. If the old
					// index is 3 but the playing item now sits at position 5, indexOf returns 5
					// and row 5 becomes current.
					if (index == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.findByUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Sync to resume point.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, in the activity's own
	 * preferences, together with the playlist's playback-state name and current index.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Settings.System.canWrite is available only from API 23, so the runtime check is limited to
	 * those versions.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			// On platforms earlier than M, the app installer has already
			// confirmed that the app can write settings.
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * Records the pending action first. If WRITE_EXTERNAL_STORAGE is already granted, the action
	 * runs at once. Otherwise the user is asked, through an explanation dialog when the platform
	 * suggests a rationale or directly when it does not, and the answer arrives in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void checkStoragePermission(int requestCode, int trackPosition) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackPosition;

		int permission = ContextCompat.checkSelfPermission(Audio225313.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener =
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio225313.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio225313.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQUEST_RINGTONE_PERMISSION: {
					setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case REQUEST_NOTIFICATION_PERMISSION: {
					setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case REQUEST_ALARM_PERMISSION: {
					setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * True when a service exists and holds a playlist that isSameAs the shown one. It checks
	 * playlist identity only, not whether audio is actually running.
	 */
	private boolean isServicePlaying() {
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getCurrentPlaylist());
	}

	/**
	 * Pause is shown only when playing is requested and the service holds this playlist; exactly
	 * one of the two buttons is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isServicePlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from only the parts that are present, with no
	 * parentheses when none are, and appends the URI when the item allows it. A missing title
	 * falls back to the bare URI or to an empty string. Title T, artist A and year 1990 give "T
	 * (A, 1990)", which is then formatted with listening_to.
	 */
	private String describeTrack(AudioItem audioItem) {
		String message;

		if (audioItem != null) {
			message = audioItem.title;

			if (message != null && message.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					message += " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
				}

				if (audioItem.isStream()) {
					if (message.length() > 0) {
						message += " ";
					}

					message += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0) {
					message = audioItem.uri;
				} else {
					message = "";
				}
			}
		} else {
			message = "";
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * Needs mounted external storage, a valid row and an item that is not a live stream. A
	 * ringtone also needs isPhoneDevice to return true, while notification and alarm sounds do
	 * not. The work goes to SetRingtoneService with the item, the playlist folder and the type,
	 * and every refusal shows a toast.
	 */
	private void setRingtone(int trackPosition, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem;

			if (playlist != null) {
				audioItem = playlist.isValidIndex(trackPosition) ?
					playlist.getItem(trackPosition) : null;

				if (audioItem != null) {
					if (!audioItem.source.isLive()) {
						if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							// Hand it off to SetRingtoneService
							Intent intent = new Intent(Audio225313.this, SetRingtoneService.class);
							intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.torrodor.christmas.song.lagu.natal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String typeName = getTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);

						Toast.makeText(Audio225313.this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio225313.this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio225313.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);

			Toast.makeText(Audio225313.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		String name;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
			}
			break;
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
			}
			break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return name;
	}

	/**
	 * False for null, and for the URI recorded in lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Looks the label up lazily and keeps it cached; nothing is written if the layout has no such
	 * view.
	 */
	private void setCurrentTime(String duration) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(duration);
		}
	}

	private void setTotalTime(String duration) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
	}

	/**
	 * Reconciles the cache service's records with the shown playlist on a background thread. The
	 * result is a Boolean telling whether any record changed, and onPostExecute redraws the list
	 * only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed;

			if (playlist != null && cacheService != null) {
				final boolean isDownloadEnabled =
						CachePreferences.canWriteCache();

				final boolean isQueueEnabled =
						CachePreferences.getAutoQueue();

				if (audioService != null) {
					AudioItem currentItem;
					boolean isSameAs =
							playlist.isSameAs(audioService.getCurrentPlaylist());

					// When the service holds another playlist, an empty item stands in for the
					// current one so that no row matches it.
					currentItem = isSameAs ? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();

					changed = false;
					// The loop checks isCancelled on every row, so onStop's cancel ends the scan
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean sameAsCurrent = audioItem.matchesItem(currentItem);

							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);

								if (cacheItem.downloaded) {

									boolean fileExists = false;

									// While downloads are disabled, fileExists stays false, so
									// every record marked downloaded is reset.
									if (isDownloadEnabled) {
										fileExists = cacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(cacheService.getPath(uri)).exists();
									}

									if (!fileExists) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}

								CacheState status = cacheItem.state;
								if (isQueueEnabled && status == CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLive()) {
										cacheService.requestDownload(audioItem.uri, false, false);
									}
								} else if (status == CacheState.PLAYING
										|| status == CacheState.STREAMING) {
									if (!isSameAs || !sameAsCurrent) {
										cacheService.setStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}

							if (isSameAs && sameAsCurrent) {
								if (audioService.isPlaying()) {
									if (!audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheState.PLAYING);
										changed = true;
									} else {
										cacheService.setStatus(uri, CacheState.STREAMING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file-existence check runs; play states are left
					// alone.
					int size = playlist.size();

					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded) {

									boolean fileExists = false;

									if (isDownloadEnabled) {
										fileExists = cacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(cacheService.getPath(uri)).exists();
									}

									if (!fileExists) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				changed = false;
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object object) {
			// The result is unboxed here; onPostExecute runs only if the task was not cancelled,
			// and it also checks isCancelled itself.
			boolean update = (Boolean) object;

			if (!isCancelled()) {
				if (update) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * On connect it takes the service from the binder's reference and syncs the seek bar and the
	 * blinker. It then reconciles playlists: a service with no tracks adopts this screen's list,
	 * while a service already on the same list makes the screen adopt the service's instance, so
	 * both share one object and one current index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			//get service
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			syncSeekBar();

			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getCurrentPlaylist();

				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// On a fresh launch, connecting starts track 0 once, if the service is stopped or
				// paused on another list.
				if (firstCreate) {
					if (audioService.getPlaybackState() == PlaybackState.Stopped ||
							audioService.isPaused() && !playlist.isSameAs(audioPlaylist)) {
						playTrack(0);
					}
					firstCreate = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * As soon as it connects, the cache service is switched to this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			//get service
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio225313_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStore = null;
		}
	};

	/**
	 * The last title text shown. It is saved and restored so the title survives recreation, and
	 * the receivers compare it with the no_track text.
	 */
	private String statusText;

	/**
	 * Records the text even when no title view exists yet, so it can still be saved and restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Returns true when the telephony manager reports any phone type other than PHONE_TYPE_NONE,
	 * and also when no telephony manager is available. The ringtone entry and ringtone setting
	 * depend on this result.
	 */
	private boolean isPhoneDevice() {
		boolean isPhoneDevice = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			isPhoneDevice = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			isPhoneDevice = true;
		}
		return isPhoneDevice;
	}

	/**
	 * The current list is published through the manager's static slot before the SAVE action
	 * starts, because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.torrodor.christmas.song.lagu.natal.Audio225313.PlaylistManager.action.SAVE", null,
			Audio225313.this, Audio225313_PlaylistManager.class);
		saveIntent.putExtra("com.torrodor.christmas.song.lagu.natal.PlaylistManager.extra.FILENAME", "Audio225313_playlist.json");
		Audio225313_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Reads PLAYLIST_MODE from the shared AudioActivity preferences, defaulting to SEQUENTIAL when
	 * unset. Since valueOf never returns null, the fallbacks to the playlist or the service are
	 * reached only when the preferences object is null; an unknown stored name makes valueOf
	 * throw.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			String shuffleModeName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Works like getShuffleMode, reading REPEAT_MODE with OFF as the default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			String repeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Reuses a single Toast, so each new message replaces the text of the one before; null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Applies the mode to both the shown list and the service's list, shuffling each when shuffle
	 * is turned on. The service's list is not shuffled when matches reports the same tracks
	 * as the shown list. The mode is then saved and the optional message shown.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		Playlist audioPlaylist;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			audioPlaylist = audioService.getCurrentPlaylist();
		} else {
			audioPlaylist = null;
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.matches(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service and the shown list both receive the mode, so they agree; it is then saved under
	 * REPEAT_MODE, which the getters read back.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences("com.torrodor.christmas.song.lagu.natal.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Explains why write-settings access is needed. On confirmation it opens the system
	 * write-settings page, and onActivityResult continues the flow; declining or cancelling clears
	 * the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackPosition;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Display the WRITE_SETTINGS page to the user.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this app's package, so the settings page opens on the
						// entry for this app.
						intent.setData(Uri.parse("package:com.torrodor.christmas.song.lagu.natal"));
						startActivityForResult(intent, ACTION_WRITE_SETTINGS_PERMISSION);
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, okListener, cancelListener);
	}

	/**
	 * Builds the dialog from the given message and listeners and shows it at once; the callers'
	 * listeners decide what each answer does.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder =
			new AlertDialog.Builder(this);

		builder
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Off shows the shuffle icon in tintColor; on keeps the current icon and colours it with
	 * highlightColor.
	 */
	private void updateShuffleIndicator(ShuffleMode type) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (type) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case SHUFFLE: {
					button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon, and ALL_TRACKS uses the plain repeat icon; both are
	 * coloured with highlightColor, while OFF and any other mode use tintColor.
	 */
	private void updateRepeatIndicator(RepeatMode type) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image != null) {
			switch (type) {
				case OFF: {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ONE_TRACK: {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				case ALL_TRACKS: {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
				}
				break;
				default: {
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * If the menu has not been created yet, progressPending records the request, and
	 * onCreateOptionsMenu replays it once the refresh item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Always clears progressPending, so a request still waiting for the menu is dropped as well.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressPending = false;
	}

	/**
	 * refreshMenuItem is set only in onCreateOptionsMenu. progressPending and refreshPending are
	 * saved in the instance bundle, so a recreated menu can restore the refresh action and its
	 * progress state.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending = false;
	private boolean refreshPending = false;

	/**
	 * Finds the seek bar again each time and enables it only while the service holds this screen's
	 * playlist. When the service has a track, it sets the maximum to the track duration, updates
	 * both time labels and starts progressUpdater if audio is running.
	 */
	private void syncSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isServicePlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// A duration of -1 shows 0:00 as the total time.
					duration = audioService.getDuration();
					if (duration != -1) {
						String totalTime = TimeFormatter.format(duration);
						setTotalTime(totalTime);
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek. setProgress calls from progressUpdater also
						// fire this callback, and seeking on them would jump playback.
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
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

				// The play and pause buttons follow the service's current playing state on every
				// sync.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Called from a task callback. It clears the task state at once and posts the dialog work to
	 * the main handler. The trackInfoShoutcast text is built from metadata status, listener and
	 * bitrate lines; a null metadata or the empty instance leaves it blank. Artist, album and year
	 * are blanked, the description comes from the item, and the scroll starts at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// The comparison with TrackMetadata.empty() is by reference, so only that very
					// instance counts as having no metadata.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String newline = System.getProperty("line.separator");

						if (metadata.getDescription().length() > 0) {
							// A non-empty stream name goes below the title after a blank line,
							// joined with the platform line separator.
							trackInfoTitle = item.title + newline + newline + metadata.getDescription();
						} else {
							trackInfoTitle = item.title;
						}

						String heading = (metadata.onlineStatus != 0) ?
							getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline);

						String currentListeners =
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners);

						String peakListeners =
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners);

						String maxListeners =
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners);

						String bitrate =
								getString(R.string.metadata_bitrate,
										metadata.bitrate);

						trackInfoShoutcast = heading + newline + currentListeners + newline +
							peakListeners + newline + maxListeners + newline + bitrate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(item.uri);
				}
			});
		}
	}
}
