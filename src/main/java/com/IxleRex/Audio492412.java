package com.IxleRex;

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

public class Audio492412 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * One helper shared by all instances; isParentReachable asks it whether a parent screen can be
     * reached for up navigation.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
    /**
     * Background color of the music controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady when that swatch gives a color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing so
     * onSaveInstanceState can store it and updatePlaybackUi can tell whether the no_track text is
     * still showing.
     */
    private String statusText;
    /**
     * Bound playback service; set in onServiceConnected and cleared in onDestroy, so nearly every
     * use checks it for null first.
     */
    private AudioService audioService;
    private Audio492412.AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the cache service connection is up; onStart binds the cache service only when
     * this is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service used for queueing, cancelling and deleting downloads; when it is null
     * the same requests are sent as started intents instead.
     */
    private AudioCacheService audioCacheService;
    private Audio492412.SetRingtoneReceiver setRingtoneReceiver;
    private Audio492412.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Audio492412.CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the track info dialog (id 2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description, saved across recreation and reapplied
     * after the dialog text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, stream statistics and description shown in the track info
     * dialog; each empty or null value hides its section, and all of them survive recreation
     * through the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is still being looked up; non-null means a lookup is pending, and it is
     * saved as a parcelable so a recreated activity can run the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task for the track info progress dialog, kept so that cancelling the dialog
     * or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live stream URL whose last lookup returned no stream statistics; onPrepareDialog compares
     * against it through isNewHtml so the same stream is not looked up over the network again.
     */
    volatile String lastHtml;
    /**
     * Whether the track resources allow expansion by the playlist manager; it decides between
     * manager-driven loading and building the playlist straight from resources, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once the playlist and service are both ready; cleared
     * after use.
     */
    private boolean startFromFirst;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only while refreshNeeded is true so its action view can be expanded
     * and collapsed as the progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts the animation and stopRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and survives
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be showing; dismissing it clears the flag, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Tracks shown by this screen; it may be the same object the service plays, after
     * onServiceConnected adopts the service's copy or the activity hands it over with setPlaylist.
     */
    private Playlist playlist;
    private AudioCacheStatus cacheHelper;
    /**
     * Cached views found lazily by id; onStop clears some of them so they are looked up again
     * against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label used in share text fallbacks; -1 until onCreate resolves it.
     */
    int appTitleRes;
    /**
     * Pending set-as-sound request: the request type (1 ringtone, 2 notification, 3 alarm) and the
     * track position, both -1 when nothing is pending, kept while a permission dialog or the
     * system settings screen is open.
     */
    private int permissionRequestCode;
    private int pendingItemId;
    private PlayerType streamType;
    /**
     * One reused Toast so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Accent color for play, pause, prev, next and time labels, and secondary color for inactive
     * shuffle and repeat indicators, both fixed starting values until applyThemeColors replaces
     * them.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindingInProgress covers the gap after bindService so onStart does not bind twice and onStop
     * still unbinds a pending bind.
     */
    private boolean serviceBound;
    private boolean bindingInProgress;
    /**
     * Flags gating each context menu entry and whether share is shown as a toolbar action; nothing
     * in the class changes them after construction.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareAsActionEnabled;
    /**
     * Visibility phase of the blinking current time label; flipped on each blink tick.
     */
    private boolean blinkOn;
    /**
     * Created with the activity, so its posted runnables run on the thread that built the
     * activity, which lets task callbacks hand UI work back to it.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none; played once by refreshList
     * or onServiceConnected and then reset to -1.
     */
    private int autoPlayIndex;
    /**
     * Connection for AudioService; the callbacks inside reconcile the activity's playlist with the
     * service's as soon as the binder arrives.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Repeating timer whose runnable blinks the current time label while playback is paused.
     */
    private BlinkTimer blinkAnimator;
    /**
     * Self-rescheduling task that refreshes the seek bar and current time each second while the
     * service plays.
     */
    private Runnable progressUpdater;

    /**
     * Sets every sentinel to -1 (no title resource, no pending permission request, no auto-play
     * index), enables all context menu entries and builds the two service connections, the blink
     * timer and the progress updater, all of which refer back to this instance.
     */
    public Audio492412() {
        this.appTitleRes = -1;
        this.permissionRequestCode = -1;
        this.pendingItemId = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindingInProgress = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareAsActionEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayIndex = -1;
        this.audioConnection = new ServiceConnection() {
            // Casts the binder to ServiceBinder and takes the service from its serviceReference,
            // then brings the UI, the playlist ownership and any pending auto-play in line with
            // the connected service; the result of get() is null-checked below before the service
            // is used.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio492412.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio492412.this.serviceBound = true;
                // Refreshed first so the seek bar, times and play/pause buttons reflect the
                // service before the playlist is reconciled.
                Audio492412.this.updatePlaybackUi();
                // A service that was already paused on this playlist resumes the blinking time
                // label, because no Paused broadcast arrives for a state that existed before
                // binding.
                if(Audio492412.this.audioService != null && Audio492412.this.isPlayingCurrentPlaylist() && Audio492412.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio492412.this.blinkAnimator != null) {
                    Audio492412.this.blinkAnimator.start();
                }

                // Nothing is reconciled until this activity has a playlist; refreshList or
                // PlaylistManagerReceiver handle auto-play when the playlist arrives later.
                if(Audio492412.this.playlist != null && null != Audio492412.this.audioService) {
                    Playlist playlist = Audio492412.this.audioService.getPlaylist();
                    // A non-empty service playlist that is not the same playlist is left alone, so
                    // the service keeps playing it; an empty or missing one is replaced by the
                    // activity's playlist.
                    if(playlist != null && playlist.size() != 0) {
                        // keep the service's copy when it holds the same playlist
                        if(Audio492412.this.playlist.isSamePlaylist(playlist)) {
                            // Adopting the service's object means the list and the service share
                            // one current index and player state, so the highlighted row follows
                            // the service.
                            Audio492412.this.playlist = playlist;
                            Audio492412.this.audioService.startPosition = 0;
                            Audio492412.this.audioService.setResumePending(false);
                            AudioListAdapter adapter = (AudioListAdapter)Audio492412.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Audio492412.this.audioService.setPlaylist(Audio492412.this.playlist);
                        Audio492412.this.audioService.startPosition = 0;
                        Audio492412.this.audioService.setResumePending(false);
                    }

                    // An explicit auto-play index wins over startFromFirst; both are cleared after
                    // one use so a later reconnect does not restart playback.
                    if(Audio492412.this.autoPlayIndex >= 0) {
                        Audio492412.this.playTrackAt(Audio492412.this.autoPlayIndex);
                        Audio492412.this.autoPlayIndex = -1;
                        Audio492412.this.startFromFirst = false;
                    } else if(Audio492412.this.startFromFirst) {
                        Audio492412.this.playTrackAt(0);
                        Audio492412.this.startFromFirst = false;
                    }
                }

                // Done after binding because getShuffleMode and getRepeatMode may fall back to the
                // service's values when no preferences can be read.
                Audio492412.this.updateShuffleIndicator(Audio492412.this.getShuffleMode());
                Audio492412.this.updateRepeatIndicator(Audio492412.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; the audioService reference stays until onDestroy, and
                // the null checks elsewhere do not guard against a disconnected service.
                Audio492412.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Takes the cache service from the binder, marks it bound, selects the shared
                // cache file and then hands mergeCache this activity's own cache file name.
                Audio492412.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio492412.this.cacheBound = true;
                Audio492412.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio492412.this.audioCacheService.mergeCache("Audio492412_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio492412.this.cacheBound = false;
                // The cache helper is dropped together with the binding so it is rebuilt against a
                // fresh service.
                Audio492412.this.cacheHelper = null;
            }
        };
        // toggles the current time label while playback is paused
        this.blinkAnimator = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the label between visible and invisible, so it is shown on every
                // other tick; stopBlinking forces it back to visible.
                if(Audio492412.this.currentTimeView != null) {
                    if(Audio492412.this.blinkOn) {
                        Audio492412.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio492412.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio492412.this.blinkOn = !Audio492412.this.blinkOn;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Stops quietly when the service is gone or onStop has cleared the seek bar
                // reference.
                if(null != Audio492412.this.audioService && Audio492412.this.seekBar != null) {
                    int position = Audio492412.this.audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the label
                    // falls back to 0:00.
                    if(position != -1) {
                        Audio492412.this.seekBar.setProgress(position);
                        Audio492412.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio492412.this.seekBar.setProgress(position);
                        Audio492412.this.setCurrentTimeText("0:00");
                    }

                    // Reschedules only while playing, so the loop ends on its own when playback
                    // pauses or stops; updatePlaybackUi starts it again when playback resumes.
                    if(Audio492412.this.audioService.isPlaying()) {
                        Audio492412.this.seekBar.postDelayed(Audio492412.this.progressUpdater, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Always yields "audio_event", the lowercased type name with an event suffix.
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for a track: the title followed by a parenthesised list of album, artist
     * and year, each comma separated and only when non-empty, plus the URI for URL items. For
     * title "Song", album "Live" and year "1999" with no artist it gives "Song (Live, 1999)"; for
     * a URL item with only title "Radio" it gives "Radio " followed by the URI.
     */
    private String formatTrackTitle(AudioItem item) {
        String result = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if(year != null && year.length() > 0) {
                    hasYear = true;
                }

                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", " + artist;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // URL items carry their address in the text so the receiver of a share can open
                // the stream.
                if(item.isUrl()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                result = title;
            } else {
                String location = item.uri;
                if(location != null && location.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // The result, even an empty one, is always wrapped in the listening_to format string.
        return this.getString(R.string.listening_to, result);
    }

    /**
     * Applies track itemPosition as ringtone (type 1), notification (2) or alarm (3) once storage
     * write permission is held. The type and position are stored first because the permission
     * dialog, the system request and onRequestPermissionsResult all finish the job later from
     * these fields; when permission is already held it is done at once and the pending pair is
     * cleared.
     */
    private void applyTrackAsSound(int requestType, int itemPosition) {
        this.permissionRequestCode = requestType;
        this.pendingItemId = itemPosition;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means storage permission is
        // still missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative one; only
                        // the positive button goes on to the system request, and any other outcome
                        // clears the pending request.
                        switch(which) {
                            case -2:
                                Audio492412.this.permissionRequestCode = -1;
                                Audio492412.this.pendingItemId = -1;
                                break;
                            case -1:
                                // Uses the stored request type as the request code so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Audio492412.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio492412.this.permissionRequestCode);
                                break;
                            default:
                                Audio492412.this.permissionRequestCode = -1;
                                Audio492412.this.pendingItemId = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio492412.this.permissionRequestCode = -1;
                        Audio492412.this.pendingItemId = -1;
                    }
                });
            } else {
                // No rationale needed: ask directly, again with the request type as the request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Maps the request type to the RingtoneManager constant; a type outside 1 to 3 does
            // nothing but still clears the pending request.
            switch(requestType) {
                case 1:
                    this.setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.pendingItemId = -1;
        }

    }

    /**
     * Starts the playlist manager service with a LOAD request for the saved JSON playlist and a
     * maximum age in milliseconds. The answer comes back by broadcast: PLAYLIST_LOADED installs
     * the playlist, PLAYLIST_NOT_LOADED starts a full expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.IxleRex.Audio492412.PlaylistManager.action.LOAD", null, this, Audio492412_PlaylistManager.class);
        loadIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492412_playlist.json");
        loadIntent.putExtra("com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Takes RingtoneManager types, not the 1 to 3 request types: TYPE_RINGTONE is 1,
     * TYPE_NOTIFICATION 2 and TYPE_ALARM 4, so 3 or any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Fills the track info fields for item and opens the info dialog. Task callbacks call it, so
     * the work is posted to the handler and runs on the thread that created the activity; the task
     * and pending item are cleared first because the lookup is over.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the progress dialog so the next info request gets a
                    // freshly prepared one.
                    Audio492412.this.removeDialog(3);
                    String shoutcast = "";
                    // Compares with ShoutcastInfo.empty() by identity, so only that exact instance
                    // or null counts as no stream statistics.
                    if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a stream title the dialog title becomes the item title, a blank
                        // line, then the stream title, joined with the platform line separator.
                        if(shoutcastInfo.getTitle().length() > 0) {
                            Audio492412.this.trackInfoTitle = item.title + nl + nl + shoutcastInfo.getTitle();
                        } else {
                            Audio492412.this.trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts and bitrate follow, one per line.
                        shoutcast = shoutcast + Audio492412.this.getString(shoutcastInfo.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        shoutcast = shoutcast + nl + Audio492412.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)});
                        shoutcast = shoutcast + nl + Audio492412.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)});
                        shoutcast = shoutcast + nl + Audio492412.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)});
                        shoutcast = shoutcast + nl + Audio492412.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
                    } else {
                        Audio492412.this.trackInfoTitle = item.title;
                    }

                    Audio492412.this.trackInfoShoutcast = shoutcast;
                    // This path carries no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    Audio492412.this.trackInfoArtist = "";
                    Audio492412.this.trackInfoAlbum = "";
                    Audio492412.this.trackInfoYear = "";
                    Audio492412.this.trackInfoDescription = item.description;

                    Audio492412.this.trackInfoScrollY = 0;

                    Audio492412.this.showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields set above into
                    // the dialog views.
                    Audio492412.this.showDialog(2);
                    String htmlUrl = item.uri;
                    // Remembers a live stream that gave no statistics, so isNewHtml returns false
                    // for it next time and onPrepareDialog skips the lookup.
                    if((shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) && item.type.isLiveStream() && Audio492412.this.isNewHtml(htmlUrl)) {
                        Audio492412.this.lastHtml = htmlUrl;
                    }
                }
            });
        }

    }

    /**
     * Colors the shuffle button: SEQUENTIAL and any unexpected value use the secondary color with
     * the plain shuffle icon, SHUFFLE uses the accent color and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows toast when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playlist = null;
        if(this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if(playlist != null) {
            playlist.shuffleMode = mode;
            // The service's playlist is shuffled again only when it is not equal to the
            // activity's, so a playlist shared by both is shuffled once rather than twice.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (null == this.playlist || !playlist.equals(this.playlist))) {
                playlist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if(edit != null) {
                // commit writes synchronously, so the new mode is on disk before getShuffleMode
                // reads it back.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * Sets icon and tint for the repeat indicator: OFF shows the plain repeat icon in the
     * secondary color, ONE_TRACK the repeat-one icon in the accent color, ALL_TRACKS the plain
     * icon in the accent color, and any other value the plain icon in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(image != null) {
            int colorId = 0;
            switch(repeatMode) {
                case OFF:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = this.accentColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = this.accentColor;
                    break;
                default:
                    image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, updates the indicator and
     * stores it under REPEAT_MODE so getRepeatMode returns it from then on; toast is shown only
     * when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if(null != this.audioService) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if(edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the which argument; back or
     * an outside touch reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is
     * playing this activity's playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if(playing && this.isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null URL is never new; while lastHtml is null every non-null URL is new.
     */
    private boolean isNewHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(this.lastHtml);
    }

    /**
     * Stores the pending request like applyTrackAsSound, then explains the need for WRITE_SETTINGS
     * and on OK opens the system screen that grants it; onActivityResult with request code 50
     * picks up from there.
     */
    private void requestSettingsPermission(int requestType, int itemPosition) {
        this.permissionRequestCode = requestType;
        this.pendingItemId = itemPosition;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio492412.this.permissionRequestCode = -1;
                        Audio492412.this.pendingItemId = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open directly on this app's
                        // own entry.
                        intent.setData(Uri.parse("package:com.IxleRex"));
                        Audio492412.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio492412.this.permissionRequestCode = -1;
                        Audio492412.this.pendingItemId = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio492412.this.permissionRequestCode = -1;
                Audio492412.this.pendingItemId = -1;
            }
        });

    }

    /**
     * Hands the freshly loaded playlist to the service while keeping its place. When the service
     * holds a different playlist object that is not the same playlist, the handover is skipped.
     * Otherwise, if the service playlist's own current index holds the service's current item that
     * index is reused, or else the item is searched in the new playlist by item and then by URI.
     * For example, when the service's index does not match and "b.mp3" is the current item at
     * position 2 of the new list, the new list's current index becomes 2.
     */
    private static void syncPlaylistToService(Audio492412 owner, Playlist filteredOwnerPlaylist) {
        if(owner.audioService != null && filteredOwnerPlaylist != null) {
            Playlist playlist = owner.audioService.getPlaylist();
            if(playlist != null) {
                Playlist.prepare();
                if(!playlist.equals(owner.playlist)) {
                    if(!playlist.isSamePlaylist(filteredOwnerPlaylist)) {
                        return;
                    }

                    // carry the service's current track over to the new playlist
                    int currentIndex = playlist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.areSameTrack(playlist.getItem(currentIndex), owner.audioService.getCurrentItem())) {
                        AudioItem item = owner.audioService.getCurrentItem();
                        if(null != item) {
                            currentIndex = filteredOwnerPlaylist.indexOf(item);
                            if(currentIndex == -1) {
                                currentIndex = filteredOwnerPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's current index
                    // untouched.
                    if(filteredOwnerPlaylist.isValidIndex(currentIndex)) {
                        filteredOwnerPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the service's state so the list shows the right playing, paused or
                // stopped marker for the current row.
                filteredOwnerPlaylist.playerState = owner.audioService.getState();
            }

            // Reached also when the service had no playlist at all, in which case the new one is
            // handed over without carrying an index.
            owner.audioService.setPlaylist(filteredOwnerPlaylist);
            owner.audioService.startPosition = 0;
        }

    }

    /**
     * True only with a bound cache service, a non-empty path, and a file on disk at the location
     * the cache service resolves for that path.
     */
    private static boolean isCachedFile(Audio492412 owner, String path) {
        return owner.audioCacheService != null && path != null && path.length() > 0 && new File(owner.audioCacheService.getFilePath(path)).exists();
    }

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
     * Derives the accent and secondary colors and applies them to the controls. primaryColor -1
     * means no color was given, so the accent comes from the text color of the toolbar theme,
     * forced opaque; if that theme is missing the accent keeps its previous value. The secondary
     * color starts equal to the accent and is replaced by a blend of the toolbar text color and
     * the accent whenever the toolbar theme resolves.
     */
    private void applyThemeColors(int primaryColor) {
        if(primaryColor == -1) {
            // The variable is reused to hold a theme resource id here, not a color.
            primaryColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(primaryColor != 0) {
                this.accentColor = ThemeUtils.opaqueColor(ThemeUtils.getTextColor(this, primaryColor));
            }
        } else {
            this.accentColor = primaryColor;
        }

        this.secondaryColor = this.accentColor;
        int colorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(colorTheme != 0) {
            primaryColor = ThemeUtils.getTextColor(this, colorTheme);
            this.secondaryColor = ThemeUtils.getSecondaryColor(primaryColor, this.accentColor);
        }

        ImageView image = (ImageView)this.findViewById(R.id.play);
        if(image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)this.findViewById(R.id.pause);
        if(image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)this.findViewById(R.id.track_title);
        if(text != null) {
            text.setTextColor(this.accentColor);
        }

        text = (TextView)this.findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(this.accentColor);
        }

        image = (ImageView)this.findViewById(R.id.prev);
        if(image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)this.findViewById(R.id.next);
        if(image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)this.findViewById(R.id.time_total);
        if(text != null) {
            text.setTextColor(this.accentColor);
        }

    }

    /**
     * Sets playlist item itemIndex as the sound of RingtoneManager type ringtoneType by starting
     * SetRingtoneService with the item, the playlist folder and the type. It stops with a toast
     * when external storage is not mounted, there is no playlist or no item at that index, the
     * item is a live stream, or a ringtone is asked for on a device without phone service.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        AudioItem item = null;
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }

                if(item != null) {
                    String type;
                    if(item.type.isLiveStream()) {
                        type = this.getSoundTypeName(ringtoneType);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{type}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.IxleRex.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.IxleRex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.IxleRex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String soundType = this.getSoundTypeName(ringtoneType);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{soundType}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use and silently does nothing when the layout has no total time
     * view.
     */
    private void setTotalTimeText(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Makes index current, hands the whole playlist to the service and starts it with the play
     * action and TRACK_INDEX. The adapter lookup only confirms that a row exists at that index;
     * with no row or no service nothing is started, although the playlist's current index has
     * already moved. recyclerView must be non-null.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePending(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", index);
            // startService keeps playback running beyond the binding, so leaving the screen does
            // not stop the track.
            this.startService(playIntent);
            // Clearing the cached title view makes the next updatePlaybackUi overwrite the title
            // with the service's now playing text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindingInProgress = true;
                // Binding here covers a click that arrives before the connection from onStart has
                // completed.
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    private void setCurrentTimeText(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Stores the text even when the view cannot be found so the title can be restored after
     * recreation.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A named, empty playlist carrying the current shuffle and repeat modes and this
     * activity's class name is registered as the manager's loaded playlist before the EXPAND
     * request is started; PLAYLIST_EXPANDED later installs the result and stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.IxleRex.Audio492412.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio492412_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio492412/playlist_11";
        playlistBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        Audio492412_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492412_track_files);
        expandIntent.putExtra("com.IxleRex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492412_track_titles);
        expandIntent.putExtra("com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492412_track_descriptions);
        expandIntent.putExtra("com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492412_track_types);
        expandIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492412_playlist.json");
        expandIntent.putExtra("com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, restores
     * the saved scroll position and then consumes any pending auto-play. Playback starts only when
     * the service is stopped, or paused on a different playlist, so an open screen never
     * interrupts music the user is already playing; the flags are cleared either way. With no
     * service yet, the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio492412));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if(this.playlist != null && null != this.audioService) {
            if(this.autoPlayIndex >= 0) {
                boolean trackIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !trackIsPlaying) {
                    this.playTrackAt(this.autoPlayIndex);
                }

                this.autoPlayIndex = -1;
                this.startFromFirst = false;
            } else if(this.startFromFirst) {
                boolean trackIsPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !trackIsPlaying) {
                    this.playTrackAt(0);
                }

                this.startFromFirst = false;
            }
        }

    }

    /**
     * Shared preferences file for shuffle and repeat modes; unlike getPreferences it is looked up
     * by name, so any screen opening the same name sees the same values.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.IxleRex.AudioActivity", 0);
    }

    /**
     * Returns the stored repeat mode; the playlist, the service and OFF are only consulted when
     * getPrefs yields null, since loadRepeatMode otherwise defaults to OFF itself.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, using PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException if the stored
     * text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode replayMode = null;
        if(preferences != null) {
            replayMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return replayMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; a stored text that is not a ShuffleMode
     * constant name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode shuffle = null;
        if(preferences != null) {
            shuffle = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffle;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Scrolls to the first row recorded by saveListPosition in this activity's private
     * preferences, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Records the first fully visible row, falling back to 0 when no row is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1), together with the player state and
     * current track of the playlist.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if(edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if(null != this.playlist) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * The main guard for service-driven UI: true only when a service is bound and plays the same
     * playlist as this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return null != this.audioService && null != this.playlist && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a separate user grant; older versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * The system "phone" service reports PHONE_TYPE_NONE (0) on devices without telephony; a
     * missing TelephonyManager is treated as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED, meaning external storage can be read and written.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Expands the refresh item's action view as a progress indicator; if the options menu does not
     * exist yet the request is remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            // the menu item is not there yet; start once the menu is created
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the refresh action view if there is one and drops any deferred start, so a later
     * onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service plays this playlist and is prepared, the bar's maximum becomes the duration, the
     * position and both times are shown and the progress updater starts if playing; a user drag
     * seeks the service. Otherwise every control is reset to an empty, disabled state and the list
     * is redrawn. recyclerView must be non-null.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call because onStop clears the cached seek bar.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(null != this.audioService && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no text has been shown yet or it still says
                    // no_track, so error text from the service broadcasts stays visible.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String text = "0:00";
                    // -1 means the service has no position; the bar goes to 0 and the label keeps
                    // 0:00.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTimeText(text);
                    int duration = this.audioService.getDuration();
                    String durationText = "0:00";
                    if(duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }

                    this.setTotalTimeText(durationText);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags reach the service, and only while it plays this screen's
                        // playlist; the time label follows the thumb in any case.
                        if(fromUser && null != Audio492412.this.audioService) {
                            if(Audio492412.this.isPlayingCurrentPlaylist()) {
                                Audio492412.this.audioService.seekTo(progress);
                            }

                            Audio492412.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                // Stopping the blink also makes the time label visible again, in case a tick had
                // hidden it.
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.IxleRex.Audio492412.PlaylistManager.action.SAVE", null, this, Audio492412_PlaylistManager.class);
        saveIntent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492412_playlist.json");
        Audio492412_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Forces the label visible after stopping, since the timer may stop while the label is hidden.
     */
    private void stopBlinking() {
        if(null != this.blinkAnimator && null != this.currentTimeView) {
            this.blinkAnimator.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrackAt(position);
        String eventAction = getEventAction();
        String label = this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio492412_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.pendingItemId != -1) {
                    this.applyTrackAsSound(this.permissionRequestCode, this.pendingItemId);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingItemId = -1;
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
        if(v != null) {
            int viewId = v.getId();
            Intent serviceIntent;
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    serviceIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    String eventAction = getEventAction();
                    String actLabel = this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else {
                RecyclerView.Adapter adapter;
                if(viewId == R.id.prev) {
                    if(this.isPlayingCurrentPlaylist()) {
                        serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(viewId == R.id.next) {
                    if(this.isPlayingCurrentPlaylist()) {
                        serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    } else if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Playlist.ShuffleMode shuffleMode;
                    if(viewId == R.id.indicator_shuffle) {
                        shuffleMode = this.getShuffleMode();
                        if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                    } else if(viewId == R.id.indicator_repeat) {
                        Playlist.RepeatMode repeatMode = this.getRepeatMode();
                        switch(repeatMode) {
                            case OFF:
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        }
                    }
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.applyTrackAsSound(1, id);
                        } else {
                            this.requestSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.applyTrackAsSound(2, id);
                        } else {
                            this.requestSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.applyTrackAsSound(3, id);
                        } else {
                            this.requestSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(id);
                            if(item1 != null) {
                                // formatTrackTitle always wraps its result in listening_to, so the
                                // app name fallback below applies only if that format yields empty
                                // text.
                                String trackTitle = this.formatTrackTitle(item1);
                                if(trackTitle.length() == 0) {
                                    trackTitle = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appTitleRes));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(id);
                        if(item1 != null) {
                            this.trackInfoItem = item1;
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // for dialog 3 reads it to start the lookup.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(id);
                        if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(), since PendingIntents with equal intents and the
                            // same request code would otherwise be reused for different tracks.
                            int notificationId = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String notificationTitle = cacheItem.title;
                            Intent playIntent = new Intent("com.IxleRex.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                            if(playlist != null) {
                                playIntent.putExtra("com.IxleRex.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.IxleRex.extra.PLAYLIST_MANAGER_PREFIX", Audio492412_PlaylistManager.getPackagePrefix());
                            if(notificationTitle != null && !notificationTitle.isEmpty()) {
                                playIntent.putExtra("com.IxleRex.extra.TITLE", notificationTitle);
                            }

                            // The play intent carries a PendingIntent that reloads the saved
                            // playlist, along with the playlist id and manager prefix, so the
                            // track can be played after the download even with this screen gone.
                            Intent loadPlaylistIntent = Audio492412_PlaylistManager.createLoadIntent(this, "Audio492412_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.IxleRex.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent playIntent1 = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if(playIntent1 != null) {
                                if(this.audioCacheService != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise a started DOWNLOAD intent carries the same URI and
                                    // autoplay intent.
                                    this.audioCacheService.queueDownload(cacheItem.uri, false, true, playIntent1);
                                } else {
                                    Intent cacheIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.IxleRex.extra.FROM_URI", cacheItem.uri);
                                    cacheIntent.putExtra("com.IxleRex.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.IxleRex.extra.AUTOPLAY_INTENT", playIntent1);
                                    this.startService(cacheIntent);
                                }

                                String eventAction = getEventAction();
                                String actLabel = this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(id);
                        if(cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            Intent cacheIntent;
                            if(this.audioCacheService == null) {
                                cacheIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.IxleRex.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.IxleRex.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            } else {
                                this.audioCacheService.downloadFile(cacheItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem cacheItem = this.playlist.getItem(id);
                        if(cacheItem != null) {
                            this.audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrackAt(id);
                    String eventAction = getEventAction();
                    String actLabel = this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        boolean playTrack = false;
                        Playlist cacheItem = this.audioService.getPlaylist();
                        // Acts only when the long-pressed row is the current track of the playlist
                        // the service is playing; other rows are left alone.
                        if(this.playlist.isSamePlaylist(cacheItem) && this.playlist.isCurrentIndex(id)) {
                            playTrack = true;
                        }

                        if(playTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePending(false);
                            Intent controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(controlIntent);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean playTrack = false;
                        Playlist cacheItem = this.audioService.getPlaylist();
                        if(this.playlist.isSamePlaylist(cacheItem) && this.playlist.isCurrentIndex(id)) {
                            playTrack = true;
                        }

                        if(playTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePending(false);
                            Intent controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(controlIntent);
                        }
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean playTrack = false;
                        Playlist cacheItem = this.audioService.getPlaylist();
                        if(this.playlist.isSamePlaylist(cacheItem) && this.playlist.isCurrentIndex(id)) {
                            playTrack = true;
                        }

                        // The playing track is sought to 0 and its stored progress reset; for any
                        // other track only the stored progress is reset, and only with a bound
                        // cache service. The list is redrawn when either happened.
                        if(playTrack) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePending(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUrl(id), 0);
                            }

                            playTrack = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUrl(id), 0);
                            playTrack = true;
                        }

                        if(playTrack) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(id);
                        if(cacheItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.IxleRex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.IxleRex.extra.FROM_URI", cacheItem.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio492412_activity_title);
        ViewStub musicStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // -1 keeps the inflated layout's own id, so the controls stay reachable by id after
            // inflation.
            musicStub.setInflatedId(-1);
            if(musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        boolean resuming = false;
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The RecyclerView is required; the code below and refreshList use it without null checks.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appTitleRes == -1) {
            this.appTitleRes = AppUtils.getAppLabelRes(this);
        }

        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                // A pending lookup means the track info dialog is coming back, which makes the
                // playlist load below use a zero maximum age.
                resuming = true;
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
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startFromFirst = false;
        if(!Audio492412_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492412_track_types, R.array.Audio492412_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86,400,000 ms is 24 hours, passed as the playlist's maximum age on a plain
                // start.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !resuming?86400000L:0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio492412/playlist_11";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio492412_track_files, R.array.Audio492412_track_titles, R.array.Audio492412_track_descriptions, R.array.Audio492412_track_types);
                playlistBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.activityClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshList();
            }
        } else {
            // A restored bundle already supplied both flags; a fresh start computes them, and
            // refreshNeeded follows playlistExpandable.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492412_track_types, R.array.Audio492412_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // An expansion still running from before gets its progress indicator back.
            if(Audio492412_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display defaultDisplay = wm.getDefaultDisplay();
        if(defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // Colors from the theme for now; onToolbarSwatchReady may apply new ones later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio492412.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio492412.this.showingTrackInfo = false;
                    }
                });
                return dialogBuilder.create();
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled, and only then is the pending item
                        // dropped and the dialog removed.
                        if(null != Audio492412.this.trackInfoTask) {
                            Audio492412.this.trackInfoTask.cancel(true);
                            Audio492412.this.trackInfoTask = null;
                            Audio492412.this.trackInfoItem = null;
                            Audio492412.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareAsActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                menuItem.setShowAsAction(2);
                if(menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshAnimation();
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
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if(null != this.trackInfoTask) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                this.saveListPosition();
                this.expandPlaylist();
                String eventAction = getEventAction();
                String actLabel = this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String trackTitle = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String musicTitle = this.audioService.getNowPlayingText();
                    if(musicTitle != null && musicTitle.length() > 0 && !musicTitle.equals(this.getString(R.string.no_track))) {
                        trackTitle = this.getString(R.string.listening_to, musicTitle);
                    }

                    AudioItem item1 = this.audioService.getCurrentItem();
                    if(item1 != null && item1.isUrl()) {
                        if(trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }

                        trackTitle = trackTitle + item1.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = this.playlist.getCurrentItem();
                    trackTitle = this.formatTrackTitle(item2);
                }

                if(trackTitle.length() == 0) {
                    trackTitle = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appTitleRes));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                break;
            case R.id.stop:
                handled = true;
                if(this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Nothing to fill unless the dialog is meant to be showing and its view exists.
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleTextView != null) {
                String title = this.trackInfoTitle;
                // An empty or missing title shows the track_has_no_title text instead.
                if(title == null || title.length() <= 0) {
                    title = this.getString(R.string.track_has_no_title);
                }

                titleTextView.setText(title);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(null != scrollView) {
                        // restore the scroll position once the text is laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio492412.this.trackInfoScrollY);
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

                if(descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    String htmlUrl = item.uri;
                    boolean isNew = this.isNewHtml(htmlUrl);
                    if(isNew) {
                        this.trackInfoItem = item;
                        StreamInfoTask2.Callback streamTaskListener = new StreamInfoTask2.Callback() {
                            @Override
                            public void onInfo(ShoutcastInfo info) {
                                Audio492412.this.showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(streamTaskListener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // A stream already known to give no statistics skips the network and opens
                        // the dialog with empty stream info.
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoTask.MetadataListener localTaskListener = new TrackInfoTask.MetadataListener() {
                        // Closes the progress dialog, ends the lookup and fills the dialog fields
                        // from the tag data, keeping the item's own title when the tag title is
                        // empty and leaving stream info blank.
                        @Override
                        public void onMetadata(String title, String album, String artist, String year) {
                            Audio492412.this.removeDialog(3);
                            Audio492412.this.trackInfoTask = null;
                            Audio492412.this.trackInfoItem = null;
                            Audio492412.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            Audio492412.this.trackInfoAlbum = album;
                            Audio492412.this.trackInfoArtist = artist;
                            Audio492412.this.trackInfoYear = year;
                            Audio492412.this.trackInfoShoutcast = "";
                            Audio492412.this.trackInfoDescription = item.description;
                            Audio492412.this.trackInfoScrollY = 0;
                            Audio492412.this.showingTrackInfo = true;
                            Audio492412.this.showDialog(2);
                        }
                    };
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(localTaskListener);
                        this.trackInfoTask = assetTask;

                        AssetFileDescriptor fd;
                        try {
                            String location = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String path;
                            if(folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist folder, so folder
                                // "audio" and URI "a.mp3" open "audio/a.mp3"; with no folder the
                                // URI is used as is.
                                path = folder + "/" + location;
                            } else {
                                path = location;
                            }

                            fd = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // A missing or unreadable asset still opens the dialog, with the
                            // item's own title and description and empty stream info.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio492412.this.showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(localTaskListener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                // Posted rather than run inline, so the removal happens after the dialog framework
                // finishes preparing this dialog.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio492412.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if(shuffleMode != null) {
            SubMenu sortMenu = shuffleMode.getSubMenu();
            if(sortMenu != null) {
                Playlist.ShuffleMode shufMode = this.getShuffleMode();
                int modeId = shufMode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem menuItem = sortMenu.findItem(modeId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null) {
            SubMenu sortMenu = repeatMode.getSubMenu();
            if(sortMenu != null) {
                Playlist.RepeatMode repMode = this.getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch(repMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                }

                MenuItem menuItem = sortMenu.findItem(modeId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
        switch(requestType) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.clearAds();
            PlaylistStatus status = Audio492412_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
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
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && null != this.trackInfoView) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(null != scrollView) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent startIntent = new Intent("com.IxleRex.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
            // bindService only starts the connection; onServiceConnected clears the pending state
            // later by setting serviceBound.
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheBound) {
            this.bindService(new Intent("com.IxleRex.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.IxleRex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.IxleRex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.IxleRex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.IxleRex.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio492412.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                // LocalBroadcastManager keeps these broadcasts inside the app process.
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if(null == this.setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.IxleRex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.IxleRex.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio492412.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.IxleRex.Audio492412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.IxleRex.Audio492412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.IxleRex.Audio492412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.IxleRex.Audio492412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.IxleRex.Audio492412.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio492412_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(null != this.cacheSyncTask) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still in progress is also undone, since bindService registered the connection
        // even before it completed.
        if(this.serviceBound || this.bindingInProgress) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        if(null != this.audioServiceReceiver) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(null != this.setRingtoneReceiver) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(null != this.playlistManagerReceiver) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color != -1) {
            this.controlsBackgroundColor = color;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read from the background thread; it must be set
         * before the task runs.
         */
        Audio492412 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean playing;
                AudioItem itemToMatch;
                if(this.activity.audioService != null) {
                    playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no item
                    // here matches as the current track.
                    itemToMatch = playing?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int itemCount = this.activity.playlist.size();

                    // Checks for cancellation between items so onStop's cancel ends the walk
                    // early.
                    for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String itemLocation = item.uri;
                            boolean itemIsCurrent = item.isSameTrack(itemToMatch);
                            if(this.activity.audioCacheService.hasItem(itemLocation)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemLocation);
                                String path;
                                if(cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if(enabled) {
                                        path = cacheItem.fileName;
                                        if(Audio492412.isCachedFile(this.activity, path)) {
                                            fileExists = true;
                                        }
                                    }

                                    if(!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(itemLocation, false);
                                        updated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = false;
                                    if(enabled) {
                                        path = cacheItem.fileName;
                                        if(Audio492412.isCachedFile(this.activity, path)) {
                                            cached = true;
                                        }
                                    }

                                    if(cached) {
                                        this.activity.audioCacheService.setItemFlag(itemLocation, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(itemLocation, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState trackState = cacheItem.state;
                                if(autoDownload && trackState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if(trackState == CacheItem.CacheState.PLAYING || trackState == CacheItem.CacheState.STREAMING) {
                                    if(!playing || !itemIsCurrent) {
                                        this.activity.audioCacheService.setItemState(itemLocation, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                        // A track marked as stopped skips the current-track checks
                                        // below.
                                        continue;
                                    }
                                }
                            }

                            if(playing && itemIsCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(itemLocation, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(itemLocation, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                    // A playing track needs no paused check, so the loop moves on.
                                    continue;
                                }

                                if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(itemLocation, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                    return updated;
                } else {
                    int itemCount = this.activity.playlist.size();

                    // Without the service only the downloaded flags and DOWNLOADED states are
                    // reconciled; no playback states are touched.
                    for(int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String itemLocation = item.uri;
                            if(this.activity.audioCacheService.hasItem(itemLocation)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(itemLocation);
                                String path;
                                if(cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if(enabled) {
                                        path = cacheItem.fileName;
                                        if(Audio492412.isCachedFile(this.activity, path)) {
                                            fileExists = true;
                                        }
                                    }

                                    if(fileExists) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(itemLocation, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = false;
                                    if(enabled) {
                                        path = cacheItem.fileName;
                                        if(Audio492412.isCachedFile(this.activity, path)) {
                                            fileExists = true;
                                        }
                                    }

                                    if(fileExists) {
                                        this.activity.audioCacheService.setItemFlag(itemLocation, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(itemLocation, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached for every entry that was changed, including an entry in
                                // state DOWNLOADED that only had its flag set.
                                updated = true;
                            }
                        }
                    }

                    return updated;
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
                return updated;
            } else {
                return updated;
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object updated) {
            // The list is redrawn only when the task ran to completion and reported a change.
            if(!this.isCancelled() && ((Boolean)updated).booleanValue()) {
                if(this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio492412.this.isPlayingCurrentPlaylist()) {
                if("com.IxleRex.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.IxleRex.extra.STATE");
                    int appId = intent.getIntExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                    // Expects the STATE extra to hold a PlaybackState constant name; valueOf
                    // throws for any other text.
                    switch(AudioService.PlaybackState.valueOf(playbackState)) {
                        case Preparing:
                            if(null != Audio492412.this.audioService) {
                                Audio492412.this.setTitleText(Audio492412.this.audioService.getNowPlayingText());
                            }

                            Audio492412.this.updatePlayPauseButtons(true);
                            Audio492412.this.stopBlinking();
                            if(null != Audio492412.this.seekBar) {
                                Audio492412.this.seekBar.setProgress(0);
                            }

                            Audio492412.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if(Audio492412.this.seekBar == null) {
                                Audio492412.this.seekBar = (SeekBar)Audio492412.this.findViewById(R.id.seekbar);
                            }

                            if(Audio492412.this.seekBar != null) {
                                Audio492412.this.seekBar.setProgress(0);
                            }

                            Audio492412.this.setCurrentTimeText("0:00");
                            Audio492412.this.updatePlayPauseButtons(false);
                            Audio492412.this.stopBlinking();
                            // A stopped player blanks any real title but leaves the no_track text
                            // in place.
                            if(Audio492412.this.statusText != null && !Audio492412.this.statusText.equals(Audio492412.this.getString(R.string.no_track))) {
                                Audio492412.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            // A full refresh is needed on Playing because it sets the new duration
                            // and restarts the once-a-second progress updater.
                            Audio492412.this.updatePlaybackUi();
                            Audio492412.this.updatePlayPauseButtons(true);
                            Audio492412.this.stopBlinking();
                            break;
                        case Paused:
                            Audio492412.this.updatePlayPauseButtons(false);
                            if(Audio492412.this.blinkAnimator != null) {
                                Audio492412.this.blinkAnimator.start();
                            }
                    }

                    RecyclerView.Adapter adapter = Audio492412.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.IxleRex.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio492412.this.seekBar != null) {
                        int position = intent.getIntExtra("com.IxleRex.extra.SEEK_POSITION", 0);
                        Audio492412.this.seekBar.setProgress(position);
                        Audio492412.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String str = intent.getStringExtra("com.IxleRex.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while the player is stopped and a real title is
                    // on screen, new text blanks the title instead, matching the Stopped handling
                    // above.
                    if(str == null || str.length() == 0) {
                        str = Audio492412.this.getString(R.string.no_track);
                    } else if(Audio492412.this.audioService != null && Audio492412.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio492412.this.statusText != null && !Audio492412.this.statusText.equals(Audio492412.this.getString(R.string.no_track))) {
                        str = "";
                    }

                    Audio492412.this.setTitleText(str);
                } else if(!"com.IxleRex.broadcast.TRACK_CHANGED".equals(action) && "com.IxleRex.broadcast.ERROR".equals(action)) {
                    String str = intent.getStringExtra("com.IxleRex.extra.ERROR_MESSAGE");
                    if(str != null) {
                        Audio492412.this.setTitleText(str);
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.IxleRex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.IxleRex.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean repeatWithoutNotify;
            Playlist.RepeatMode newRepeatMode;
            Playlist.ShuffleMode newShuffleMode;
            Playlist loadedPlaylist;
            String errorStatus;
            if ("com.IxleRex.Audio492412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // playlist with the one this screen showed until now.
                repeatWithoutNotify = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                newRepeatMode = getRepeatMode();
                newShuffleMode = getShuffleMode();
                loadedPlaylist = Audio492412_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncPlaylistToService(Audio492412.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back through the manager so the file carries the modes that were
                    // just applied.
                    savePlaylist();
                    if (repeatWithoutNotify) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkAnimator != null) {
                        blinkAnimator.start();
                    }
                }
            } else if ("com.IxleRex.Audio492412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resources and saved by the
                // manager.
                expandPlaylist();
            } else if ("com.IxleRex.Audio492412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                repeatWithoutNotify = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                newRepeatMode = getRepeatMode();
                newShuffleMode = getShuffleMode();
                loadedPlaylist = Audio492412_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncPlaylistToService(Audio492412.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (repeatWithoutNotify) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the indicator never stays expanded
                // after an expansion ends.
                stopRefreshAnimation();
            } else {
                if ("com.IxleRex.Audio492412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.IxleRex.Audio492412.PlaylistManager.broadcast.ERROR".equals(action)) {
                    errorStatus = intent.getStringExtra("com.IxleRex.PlaylistManager.extra.STATUS");
                    if (errorStatus != null) {
                        // The STATUS extra must be a PlaylistStatus constant name, or valueOf
                        // throws IllegalArgumentException.
                        PlaylistStatus s = PlaylistStatus.valueOf(errorStatus);
                        switch (s) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                        }
                    }
                }
            }
        }
    }
}
