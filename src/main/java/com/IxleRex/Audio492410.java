/*
 * Drives a screen that lists a playlist's audio tracks and controls playback through a bound
 * AudioService, with AudioCacheService handling downloads. The playlist is built from resource
 * arrays in onCreate, or loaded and expanded by Audio492410_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver installs into the shared playlist field, reconciles with the
 * service's playlist and shows in the list adapter. onStart binds both services and registers the
 * receivers, and onStop undoes this, so most service calls first check audioService or
 * audioCacheService for null. Ringtone requests pass a write-settings check and then a
 * storage-permission check, with the pending request kept in two fields between those asynchronous
 * steps.
 */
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

/**
 * Acts as its own click listener for the transport buttons and as the list adapter's item-click
 * and context-menu listener, so taps on rows and on buttons all land in this class.
 */
public class Audio492410 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Background pass over the cache states of the playlist's items; onStop cancels it and drops
     * the reference.
     */
    private Audio492410.CacheSyncTask cacheSyncTask;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, using the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    private static boolean startupFlag = true;
    /**
     * String resource of the app label, -1 until onCreate resolves it; the share texts fall back
     * to this name when no track text is available.
     */
    int appTitleRes = -1;
    /**
     * These receivers are created and registered in onStart and unregistered and nulled in onStop,
     * so a null value means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private Audio492410.SetRingtoneReceiver setRingtoneReceiver;
    private Audio492410.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Pending sound request: 1, 2 or 3 selects ringtone, notification or alarm sound, and -1 means
     * nothing is pending. It is also passed as the storage-permission request code, so
     * onRequestPermissionsResult can map the answer back to the sound type.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist index of the item to use for the pending sound request, not a
     * RingtoneManager type; -1 when no request is pending.
     */
    private int permissionRingtoneType = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast, created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * Colour for play, pause, skip and time views and for active mode indicators; secondaryColor
     * tints inactive indicators. Both values are replaced by applyControlColors during onCreate.
     */
    private int primaryColor;
    private int secondaryColor;
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBindRequested marks a bindService
     * call still waiting for that callback, so onStart and playTrack do not bind a second time.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the row context menu and the share action; an entry is added and
     * handled only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Current phase of the blinking elapsed-time label.
     */
    private boolean blinkVisible;
    /**
     * Created together with the activity on the main thread, so runnables posted to it, such as
     * dialog updates from the track info callbacks, run on the UI thread.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is played
     * once, either when the service connects or when refreshList runs with the service bound, and
     * then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkHelper;
    /**
     * Redraws the seek bar and elapsed time once a second while the service is playing.
     */
    private Runnable progressRunnable;
    /**
     * State of the track info dialog; onSaveInstanceState stores these fields and onCreate
     * restores them, so the dialog comes back with the same text and scroll position after
     * recreation.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog; non-null while a fetch is
     * pending, and saved across recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * Task currently fetching track info. The result callbacks compare against this field, so a
     * result from a task that was cancelled or replaced is ignored.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last stream whose info fetch failed; written from the task error callback and
     * volatile so the UI thread sees the new value.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand;
     * such playlists are loaded, expanded and saved through Audio492410_PlaylistManager instead of
     * being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the playlist and the service are both ready;
     * onServiceConnected or refreshList consumes it.
     */
    private boolean startPlaybackOnLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null while the menu has not been created or when the refresh entry was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu starts it once
     * the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 should show; closing that dialog clears it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; replaced by onCreate, onServiceConnected and the playlist
     * manager broadcasts.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheStatus cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing and saved across
     * recreation; several checks compare it with the no_track string.
     */
    private String statusText;
    /**
     * Looked up lazily, because the controls come from a ViewStub inflated in onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the two service connections and the blink and progress runnables; the initial colour
     * values only hold until applyControlColors runs in onCreate.
     */
    public Audio492410() {
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // On connect, takes the service from the binder and updates the progress UI, then
        // reconciles playlists: a non-empty service playlist that is the same playlist as ours
        // replaces our object, while an empty or missing one receives ours. A pending auto-play
        // can start only after that, because playTrack needs both the service and the playlist.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Audio492410.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio492410.this.serviceBound = true;
                Audio492410.this.updateProgressUi();
                // A service already paused on this playlist makes the elapsed time blink right
                // away.
                if(Audio492410.this.audioService != null && Audio492410.this.isPlayingCurrentPlaylist() && Audio492410.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio492410.this.startBlink();
                }

                if(Audio492410.this.playlist != null && Audio492410.this.audioService != null) {
                    Playlist servicePlaylist = Audio492410.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        // A non-empty service playlist that is a different playlist is left in
                        // place, and ours is not pushed to the service.
                        if(Audio492410.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio492410.this.playlist = servicePlaylist;
                            Audio492410.this.audioService.startPosition = 0;
                            Audio492410.this.audioService.setResumePending(false);
                            AudioListAdapter adapter = (AudioListAdapter)Audio492410.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio492410.this.audioService.setPlaylist(Audio492410.this.playlist);
                        Audio492410.this.audioService.startPosition = 0;
                        Audio492410.this.audioService.setResumePending(false);
                    }

                    // The launching intent's track wins over startPlaybackOnLoad; both are cleared
                    // so the start happens only once.
                    if(Audio492410.this.autoPlayTrack >= 0) {
                        Audio492410.this.playTrack(Audio492410.this.autoPlayTrack);
                        Audio492410.this.autoPlayTrack = -1;
                        Audio492410.this.startPlaybackOnLoad = false;
                    } else if(Audio492410.this.startPlaybackOnLoad) {
                        Audio492410.this.playTrack(0);
                        Audio492410.this.startPlaybackOnLoad = false;
                    }
                }

                // Redraws the shuffle and repeat indicators now that the service can serve as a
                // fallback source of modes.
                Audio492410.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio492410.this.serviceBound = false;
            }
        };
        // On connect, selects audio_cache.dat as the cache service's current file and then merges
        // Audio492410_cache.dat into it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                Audio492410.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio492410.this.cacheServiceBound = true;
                Audio492410.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio492410.this.audioCacheService.mergeCache("Audio492410_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Audio492410.this.cacheServiceBound = false;
                Audio492410.this.cacheObserver = null;
            }
        };
        // Each tick flips the elapsed-time label between VISIBLE (0) and INVISIBLE (4).
        // blinkVisible starts false, so the first tick hides the label, the second shows it, and
        // so on; resetBlink stops the timer and forces the label visible.
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Audio492410.this.currentTimeView != null) {
                    Audio492410.this.currentTimeView.setVisibility(Audio492410.this.blinkVisible?0:4);
                    Audio492410.this.blinkVisible = !Audio492410.this.blinkVisible;
                }

            }
        });
        // Refreshes the seek bar and time label from the service position and reposts itself one
        // second later only while the service reports playing, so the loop ends by itself after a
        // pause or stop. A position of -1 is shown as 0:00.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Audio492410.this.audioService == null) {
                    return;
                }

                if(Audio492410.this.seekBar == null) {
                    return;
                }

                int pos = Audio492410.this.audioService.getPosition();
                if(pos != -1) {
                    Audio492410.this.seekBar.setProgress(pos);
                    Audio492410.this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    Audio492410.this.seekBar.setProgress(pos);
                    Audio492410.this.setCurrentTimeText("0:00");
                }

                if(Audio492410.this.audioService.isPlaying()) {
                    Audio492410.this.seekBar.postDelayed(Audio492410.this.progressRunnable, 1000L);
                }

            }
        };
    }

    /**
     * Builds the share text for an item: the title with whichever of artist, album and year are
     * present in parentheses, plus the uri for url items, or the bare uri when the title is empty,
     * all wrapped in the listening_to string. Title Song, no artist, album Live and year 1999 give
     * "Song (Live, 1999)"; a year alone gives "Song (1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(!hasAlbum) {
                        if(hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so url items always get a space before the
                // uri: title T and uri U give "T U".
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used; a null item or an empty uri leaves the
                // text empty, so the result is listening_to with an empty argument.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the pending request, then makes sure WRITE_EXTERNAL_STORAGE is held before setting
     * the sound. When it is not, the method shows a rationale dialog or requests the permission
     * directly and returns, leaving the pending fields for onRequestPermissionsResult; when held
     * it maps requestCode 1, 2, 3 to ringtone, notification and alarm and clears the pending
     * fields.
     */
    private void saveMediaWithPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = itemIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held; any
        // other value takes the request path.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is the positive button, which asks for the permission with the stored
                        // request code; the negative button (-2) and any other answer drop the
                        // pending request.
                        switch(which) {
                            case -2:
                                Audio492410.this.permissionRequestCode = -1;
                                Audio492410.this.permissionRingtoneType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio492410.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio492410.this.permissionRequestCode);
                                return;
                            default:
                                Audio492410.this.permissionRequestCode = -1;
                                Audio492410.this.permissionRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio492410.this.permissionRequestCode = -1;
                        Audio492410.this.permissionRingtoneType = -1;
                    }
                });
                return;
            }
            // The request code doubles as the sound type selector in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch(requestCode) {
            case 1:
                this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * MAX_AGE_MILLISECS extra; callers use 86,400,000 (24 hours) or 0. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.IxleRex.Audio492410.PlaylistManager.action.LOAD", null, this,
                Audio492410_PlaylistManager.class);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492410_playlist.json");
        intent.putExtra("com.IxleRex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // The empty marker is recognised by identity, so only the ShoutcastInfo.empty() object
        // itself takes the else branch.
        if(info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty stream title is appended after a blank line: item title A and stream
            // title B give A, two line separators, then B.
            this.trackInfoTitle = info.getTitle().length() > 0 ? item.title + separator + separator + info.getTitle() : item.title;
            // Builds five lines: online or offline by status (non-zero is online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for every fetched item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Marks the fetch as finished by clearing the task and pending item, then posts the dialog
     * work to the handler so it runs on the UI thread even when called from a task callback.
     * Progress dialog 3 is removed before info dialog 2 is shown, and the scroll position is reset
     * for the new text.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio492410.this.removeDialog(3);
                    Audio492410.this.fillTrackInfo(item, info);
                    Audio492410.this.trackInfoScrollY = 0;
                    Audio492410.this.showingTrackInfo = true;
                    Audio492410.this.showDialog(2);
                    Audio492410.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: primaryColor while shuffling, secondaryColor when sequential; does
     * nothing when the button is not in the layout.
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
                    color = this.primaryColor;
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
     * Applies the mode to both the local playlist and the service's playlist and persists it under
     * PLAYLIST_MODE, which getShuffleMode reads first. A non-empty message is toasted, so menu
     * callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service's playlist equals ours it was already shuffled above, so it is
            // shuffled again only when it is a different playlist or this screen has none.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.equals(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getModePreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Chooses icon and tint for the repeat button: repeat icon in secondaryColor for OFF,
     * repeat-one icon in primaryColor for ONE_TRACK, repeat icon in primaryColor for ALL_TRACKS;
     * the tint applied after the switch decides the final colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and persists it
     * under REPEAT_MODE; as with shuffle, a null or empty message suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getModePreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when playing is true and the
     * service is playing this screen's playlist. The views are looked up on first use because they
     * live in the inflated controls.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service maps that name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any url other than the one whose info fetch last failed; onPrepareDialog uses it to
     * avoid fetching the same failing stream again. A null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Writing system settings has to be granted in a settings screen, so this stores the pending
     * request and on OK opens MANAGE_WRITE_SETTINGS for this package with request code 50;
     * onActivityResult then resumes with the stored request. Cancel and back clear the pending
     * fields.
     */
    private void promptWriteSettings(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio492410.this.permissionRequestCode = -1;
                        Audio492410.this.permissionRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.IxleRex"));
                        Audio492410.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio492410.this.permissionRequestCode = -1;
                        Audio492410.this.permissionRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio492410.this.permissionRequestCode = -1;
                Audio492410.this.permissionRingtoneType = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the current one, its index is kept as it is
                // and only the player state and the list are handed over.
                if(!servicePlaylist.equals((Object)this.playlist)) {
                    // A service holding some other playlist is left untouched.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's index and searches only when that index is -1 or
                    // no longer points at the service's current item, first by item and then by
                    // uri. Example: service index -1 while playing X, and X sits at position 2 of
                    // the new list, so the new playlist's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new playlist before it is handed
                // over.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all, which then simply receives the
            // new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one; null or empty
     * messages are ignored.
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
     * Sets primaryColor and secondaryColor and tints the controls. A color of -1 means take the
     * toolbar theme's text colour made opaque; if that theme attribute is missing, primaryColor
     * keeps its previous value. secondaryColor is derived from the theme text colour and
     * primaryColor, or equals primaryColor when there is no toolbar theme.
     */
    private void applyControlColors(int color) {
        if(color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                color = ThemeUtils.opaqueColor(ThemeUtils.getTextColor(this, themeResId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColor(this, themeResId), this.primaryColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if(currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators start in secondaryColor here; updateShuffleIndicator and
        // updateRepeatIndicator repaint them for active modes.
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and the ringtone case is allowed, toasting the first
     * failure. It then hands the item, the playlist folder and the type to SetRingtoneService,
     * whose outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Type 1 is RingtoneManager.TYPE_RINGTONE; it is refused only when
                    // isWifiOnly() is false, which is when a TelephonyManager exists and reports
                    // phone type 0.
                    if(!this.isWifiOnly() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.IxleRex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.IxleRex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily; without the view the call changes nothing.
     */
    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local playlist to index, then plays only when the adapter has an item there and
     * the service is connected: the playlist goes to the service, the service is started with its
     * play action and the index, and it is bound if not bound yet. recyclerView must already
     * exist, as onCreate sets it.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.IxleRex.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // While unbound, the progress UI waits for onServiceConnected, which calls
            // updateProgressUi itself.
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateProgressUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any type other than ringtone, notification or
     * alarm throws, for example 7 gives IllegalArgumentException with "Invalid type: 7".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if(ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch(ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Records the text in statusText before touching the view, so the text survives a missing view
     * and is saved by onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts an expansion of the resource-defined tracks by the manager service. The descriptor
     * built here (name, build mode, current modes, activity class) is set as the manager's current
     * playlist before the service starts, and the intent names the four resource arrays and the
     * file to save to. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.IxleRex.Audio492410.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio492410_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio492410/playlist_10";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio492410_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio492410_track_files);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio492410_track_titles);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio492410_track_descriptions);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio492410_track_types);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492410_playlist.json");
        intent.putExtra("com.IxleRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call, or gives the existing one the current playlist, then
     * scrolls to the saved position. With a playlist and a bound service it handles a pending
     * auto-play: the track starts only when the service is stopped, or paused on a different
     * playlist, so a paused session of this same playlist is not restarted. autoPlayTrack is reset
     * whether or not playback starts.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio492410));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as stopped OR (paused AND different playlist), since && binds tighter than
                // ||.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending start request nothing more happens and startPlaybackOnLoad
                // stays as it is.
                if(!this.startPlaybackOnLoad) {
                    return;
                }
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(0);
                }
            }
            this.startPlaybackOnLoad = false;
        }
    }

    /**
     * Mode settings live in a preferences file named com.IxleRex.AudioActivity in private mode
     * (0), not in this activity's own getPreferences file, so any code opening that name sees the
     * same modes.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.IxleRex.AudioActivity", 0);
    }

    /**
     * Precedence: saved preference, then the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key reads as OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = this.getModePreferences();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Works like getSavedRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = this.getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the listIndex stored by saveListPosition in this activity's own preferences, or
     * to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and elapsed time; the seek bar is looked up again if onStop dropped it.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Central guard used before most service actions: true only when the service is bound and
     * holds the same playlist as this screen, as judged by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install time, so only newer releases need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when no TelephonyManager is available or its phone type is not 0 (PHONE_TYPE_NONE);
     * false only for a device that reports no phone type.
     */
    private boolean isWifiOnly() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlink() {
        if(this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Compares with the value of Environment.MEDIA_MOUNTED; read-only media reports a different
     * state and does not count.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the action view and forgets any remembered request.
     */
    private void stopRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the player area. When the service plays this playlist the seek bar is enabled, and
     * once prepared it gets the duration as maximum plus position and time texts, and the
     * one-second refresh loop starts if playing. Otherwise every control returns to the no-track
     * state and the list is redrawn. The seek bar is looked up on each call because onStop drops
     * it.
     */
    private void updateProgressUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // text was set, or the current text is the no_track placeholder, so a text set
                    // by a broadcast is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    // -1 from getPosition or getDuration is shown as 0:00.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // User drags seek the service only while it still plays this playlist; the time
                // label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio492410.this.audioService != null) {
                            if(Audio492410.this.isPlayingCurrentPlaylist()) {
                                Audio492410.this.audioService.seekTo(progress);
                            }
                            Audio492410.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            // Stops any pause blink and forces the time label visible.
            this.resetBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the manager's current playlist before starting it, since the SAVE intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.IxleRex.Audio492410.PlaylistManager.action.SAVE", null, this,
                Audio492410_PlaylistManager.class);
        intent.putExtra("com.IxleRex.PlaylistManager.extra.FILENAME", "Audio492410_playlist.json");
        Audio492410_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Does nothing until the time label has been looked up; otherwise stops the timer and leaves
     * the label visible.
     */
    private void resetBlink() {
        if(this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio492410_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String eventName = "Audio";
        return eventName;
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
        boolean isDetail = false;
        return isDetail;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean isEnabled = true;
        return isEnabled;
    }

    /**
     * Request 50 is the return from the write-settings screen opened by promptWriteSettings. If
     * the permission is now held and a request is pending, the flow continues through
     * saveMediaWithPermission, which may still ask for storage; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.permissionRingtoneType != -1) {
                    this.saveMediaWithPermission(this.permissionRequestCode, this.permissionRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. Play hands this playlist to the service and starts it at the
     * current index (0 without a playlist); prev and next go to the service when it plays this
     * playlist, and otherwise only move the local current index and redraw the list without
     * playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.IxleRex.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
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
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Row context menu actions: the item id is the row's playlist position and the group selects
     * the action. Groups 1 to 3 set ringtone, notification or alarm sound, 4 shares, 6 fetches
     * track info, 11 downloads and then plays, 12 downloads, 13 cancels a download, 14 and 15
     * play, 16 pauses, 17 stops, 18 rewinds, 19 deletes the cached file. An id of -1 or an unknown
     * group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemNumber = item.getItemId();
        if(itemNumber != -1) {
            int groupId = item.getGroupId();
            if(groupId == 6) {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemNumber);
                    if(audioItem != null) {
                        this.pendingInfoItem = audioItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
                        // pendingInfoItem.
                        this.showDialog(3);
                    }
                }
                return true;
            }
            switch(groupId) {
                case 1:
                    if(this.ringtoneEnabled) {
                        // Write-settings comes first; when it is missing, promptWriteSettings
                        // opens the settings screen and onActivityResult resumes the request.
                        if(this.canWriteSettings()) {
                            this.saveMediaWithPermission(1, itemNumber);
                        } else {
                            this.promptWriteSettings(1, itemNumber);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.saveMediaWithPermission(2, itemNumber);
                        } else {
                            this.promptWriteSettings(2, itemNumber);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.saveMediaWithPermission(3, itemNumber);
                        } else {
                            this.promptWriteSettings(3, itemNumber);
                        }
                    }
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem audio = this.playlist.getItem(itemNumber);
                            if(audio != null) {
                                String nowPlayingText = this.getNowPlayingText(audio);
                                // Falls back to listening_to with the app name when the item text
                                // is empty.
                                String text = nowPlayingText.length() == 0
                                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appTitleRes))
                                        : nowPlayingText;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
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
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioString = this.playlist.getItem(itemNumber);
                        // Live streams and items that are not downloadable are ignored.
                        if(audioString != null && audioString.isDownloadable() && !audioString.type.isLiveStream()) {
                            // The play intent is wrapped in a PendingIntent and handed to the
                            // cache service as the autoplay intent, directly when bound or through
                            // a DOWNLOAD intent with AUTOPLAY true. It carries the index, player
                            // type 0, playlist id, the manager's action prefix, an optional title
                            // and a second PendingIntent that reloads the playlist file; each
                            // PendingIntent takes a request code from RequestCodes.next().
                            int playRequestCode = RequestCodes.next();
                            Playlist cachePlaylist = this.playlist;
                            String title = audioString.title;
                            Intent playIntent = new Intent("com.IxleRex.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.IxleRex.extra.TRACK_INDEX", itemNumber);
                            playIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                            if(cachePlaylist != null) {
                                playIntent.putExtra("com.IxleRex.extra.PLAYLIST_ID", cachePlaylist.id);
                            }

                            playIntent.putExtra("com.IxleRex.extra.PLAYLIST_MANAGER_PREFIX", Audio492410_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.IxleRex.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio492410_PlaylistManager.createLoadIntent(this, "Audio492410_playlist.json");
                            playIntent.putExtra("com.IxleRex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if(playPendingIntent != null) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(audioString.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.IxleRex.extra.FROM_URI", audioString.uri);
                                    downloadIntent.putExtra("com.IxleRex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.IxleRex.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(itemNumber);
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            // Without a bound cache service the request goes out as a DOWNLOAD
                            // intent with AUTOPLAY false; otherwise the service is called
                            // directly.
                            if(this.audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.IxleRex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.IxleRex.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.IxleRex.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.audioCacheService.downloadFile(downloadItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the choice is consumed
                    // with no effect.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(itemNumber);
                        if(cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(itemNumber);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service is playing.
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemNumber)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePending(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemNumber)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePending(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // For the playing row the service seeks to 0 and the saved progress is
                        // reset; for any other row only the saved progress is reset, which needs
                        // the cache service. The list is redrawn when anything changed.
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemNumber)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePending(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUrl(itemNumber), 0);
                            }

                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUrl(itemNumber), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(itemNumber);
                        if(deleteItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound.
                            if(this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.IxleRex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.IxleRex.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.audioCacheService.deleteCachedFile(deleteItem.uri);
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

    /**
     * Sets up controls and list, restores saved dialog and spinner state, reads AutoPlayTrack,
     * then picks a playlist source: if the manager is already loading, only the flags and spinner
     * are restored; an expandable playlist is loaded through the manager; any other is built from
     * the resource arrays and shown at once. Colours are applied last, from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio492410_activity_title);
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(-1);
            if(musicControls.inflate() == null) {
                musicControls.setVisibility(8);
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

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appTitleRes == -1) {
            this.appTitleRes = AppUtils.getAppLabelRes(this);
        }

        boolean gettingTrackInfo;
        if(savedInstanceState != null) {
            // A restored pendingInfoItem means a fetch was interrupted; gettingTrackInfo then
            // forces a fresh load below.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingInfoItem != null) {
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
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaybackOnLoad = false;
        if(!Audio492410_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492410_track_types, R.array.Audio492410_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 86,400,000 ms (24 hours) normally, and 0 when the info dialog was
                // showing or a fetch was pending at recreation.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio492410/playlist_10";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio492410_track_files,
                        R.array.Audio492410_track_titles,
                        R.array.Audio492410_track_descriptions,
                        R.array.Audio492410_track_types);
                trackBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.activityClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            }
        } else {
            // Only a fresh start needs the flags recomputed; after recreation they come from the
            // saved state.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492410_track_types,
                        R.array.Audio492410_track_files);
            }

            if(Audio492410_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change the music volume on
        // this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            // Screen rotation at creation.
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyControlColors to take colours from the toolbar theme; onToolbarSwatchReady
        // may repaint them later.
        this.applyControlColors(-1);
    }

    /**
     * Dialog 2 keeps its inflated track info view in trackInfoView for onPrepareDialog to fill,
     * and closing it by OK or back clears showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the running task and removes the dialog, so the next showDialog(3)
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio492410.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio492410.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Audio492410.this.trackInfoTask != null) {
                            Audio492410.this.trackInfoTask.cancel(true);
                            Audio492410.this.trackInfoTask = null;
                            Audio492410.this.pendingInfoItem = null;
                            Audio492410.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
                shareMenuItem.setShowAsAction(2);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions; handled stays true for most entries. The shuffle entries set it to
     * false after applying the mode, so the superclass also receives the item, and the repeat
     * entries need a loaded playlist or fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it
                // afterwards.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text prefers the prepared service's now-playing text, ignoring the
                // no_track placeholder, followed by the current item's uri when it is a url;
                // without a prepared service it uses the local current item, and finally
                // listening_to with the app name.
                String text = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUrl()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appTitleRes)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * Dialog 2: fills the title, falling back to track_has_no_title, and shows each optional
     * section (artist, album, year, stream info, description) with its heading and divider only
     * when its text is non-empty. Dialog 3: starts the info fetch for pendingInfoItem, or reports
     * failure when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(title != null) {
                        title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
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
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a new dialog or the saved value after
                            // recreation.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio492410.this.trackInfoScrollY);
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
                break;
            case 3:
                // Live streams get a StreamInfoTask2 fetch unless the same url failed last time,
                // in which case the dialog opens with empty info. Assets are read by AssetInfoTask
                // from an opened asset descriptor, and anything else uses StreamInfoTask. Every
                // failure clears the pending state, removes dialog 3 and toasts on the UI thread.
                final AudioItem audioItem = this.pendingInfoItem;
                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        if(this.isNewBadHtml(audioItem.uri)) {
                            this.pendingInfoItem = audioItem;
                            TrackInfoTask.TrackInfoCallback infoCallback = new TrackInfoTask.TrackInfoCallback() {
                                @Override
                                public final void onTrackInfoErrorOccurred(String url, String errorMessage) {
                                    Audio492410.this.trackInfoTask = null;
                                    Audio492410.this.pendingInfoItem = null;
                                    Audio492410.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio492410.this.removeDialog(3);
                                            Toast.makeText(Audio492410.this, R.string.track_info_read_failed, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    Audio492410.this.lastBadHtml = url;
                                }

                                @Override
                                public final void onTrackInfoPostExecute(TrackInfoTask task, ShoutcastInfo trackInfo) {
                                    // Only the task still stored in trackInfoTask may show its
                                    // result; a cancelled or replaced task is ignored.
                                    if(task == Audio492410.this.trackInfoTask) {
                                        Audio492410.this.showTrackInfo(audioItem, trackInfo);
                                    }

                                }
                            };
                            StreamInfoTask2 streamInfo2Task = new StreamInfoTask2(infoCallback);
                            this.trackInfoTask = streamInfo2Task;
                            streamInfo2Task.execute(new String[]{audioItem.uri});
                            return;
                        }

                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }
                    this.pendingInfoItem = audioItem;
                    TrackInfoTask.TrackInfoCallback infoCallback1 = new TrackInfoTask.TrackInfoCallback() {
                        @Override
                        public final void onTrackInfoErrorOccurred(String url, String errorMessage) {
                            Audio492410.this.trackInfoTask = null;
                            Audio492410.this.pendingInfoItem = null;
                            Audio492410.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio492410.this.removeDialog(3);
                                    Toast.makeText(Audio492410.this, R.string.track_info_read_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                            Audio492410.this.lastBadHtml = url;
                        }

                        @Override
                        public final void onTrackInfoPostExecute(TrackInfoTask task, ShoutcastInfo trackInfo) {
                            if(task == Audio492410.this.trackInfoTask) {
                                Audio492410.this.showTrackInfo(audioItem, trackInfo);
                            }

                        }
                    };
                    if(audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback1);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetName = audioItem.uri;
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            // Folder audio and uri a.mp3 give audio/a.mp3; a null or empty folder
                            // leaves just a.mp3.
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio492410.this.removeDialog(3);
                                        Toast.makeText(Audio492410.this, R.string.track_info_read_failed, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback1);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // No pending item means nothing to fetch, so the progress dialog is removed with a
                // failure toast.
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio492410.this.removeDialog(3);
                            Toast.makeText(Audio492410.this, R.string.track_info_read_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            default:
                break;
        }

    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu modeMenu = shuffleMenu.getSubMenu();
            if(modeMenu != null) {
                MenuItem shuffleMenuItem = modeMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu modeMenu = repeatMenu.getSubMenu();
            if(modeMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatMenuItem = modeMenu.findItem(repeatItemId);
                if(repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers to the storage requests from saveMediaWithPermission: the request code picks the
     * sound type and permissionRingtoneType supplies the item index. A denial or an empty result
     * does nothing, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionRingtoneType = -1;
    }

    /**
     * For expandable playlists, re-reads the manager's status on return: EXPANDED triggers another
     * expansion, SAVED reloads with a 24-hour limit, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.clearAds();
            PlaylistStatus status = Audio492410_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores, under the same keys; the key strings must match exactly
     * between the two methods. The dialog scroll is read from the live view only while the dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending, binds
     * the cache service, registers the three receivers with the local broadcast manager and
     * redraws the player area. Receivers are created only while null, which onStop restores, so
     * each is registered once per start.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent bindIntent = new Intent("com.IxleRex.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheServiceBound) {
            this.bindService(new Intent("com.IxleRex.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.IxleRex.broadcast.STATE_CHANGED");
            filter.addAction("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.IxleRex.broadcast.POSITION_CHANGED");
            filter.addAction("com.IxleRex.broadcast.TRACK_CHANGED");
            filter.addAction("com.IxleRex.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio492410.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.IxleRex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.IxleRex.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio492410.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.IxleRex.Audio492410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.IxleRex.Audio492410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.IxleRex.Audio492410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.IxleRex.Audio492410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.IxleRex.Audio492410.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio492410.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateProgressUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * task, unbinds both services, unregisters the receivers and drops cached views so they are
     * looked up again after a restart. The refresh spinner is stopped and its pending request
     * forgotten.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio492410_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheServiceBound = false;

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A toolbarColor of -1 leaves the controls background as it is; accentColor goes to
     * applyControlColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyControlColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the row's position as item id and the action as group, matching
     * onContextItemSelected. The ringtone entry appears only when isWifiOnly() is true, the same
     * condition setRingtoneFromItem requires.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audio = this.playlist.getItem(position);
            if(audio != null) {
                menu.setHeaderTitle(audio.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.isWifiOnly()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.IxleRex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.IxleRex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the manager's current playlist
     * with the saved modes, sync it into the service and redraw the list; NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.IxleRex.Audio492410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist field is replaced: the service is updated only when
                // bound and either empty or holding the same playlist as the old one. A service
                // playing a different playlist gives false, so it keeps that playlist.
                if(Audio492410.this.audioService == null
                        || Audio492410.this.audioService.getPlaylist() != null && !Audio492410.this.audioService.getPlaylist().isSamePlaylist(Audio492410.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio492410.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio492410.this.getShuffleMode();
                Playlist newPlaylist = Audio492410_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio492410.this.playlist = newPlaylist;
                    Audio492410.this.playlist.repeatMode = repeatMode;
                    Audio492410.this.playlist.shuffleMode = shuffleMode;
                    Audio492410.this.syncServicePlaylist(Audio492410.this.playlist);
                    Audio492410.this.refreshList();
                    Audio492410.this.updateModeIndicators();
                    // A loaded playlist is saved back right away; an expanded one is not saved
                    // here.
                    Audio492410.this.savePlaylist();
                    if(updateService) {
                        Audio492410.this.audioService.setPlaylist(Audio492410.this.playlist);
                        Audio492410.this.audioService.startPosition = 0;
                    }

                    Audio492410.this.updateProgressUi();
                    // A service paused on this playlist makes the elapsed time blink.
                    if(Audio492410.this.audioService != null && Audio492410.this.isPlayingCurrentPlaylist()
                            && Audio492410.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio492410.this.startBlink();
                    }
                }
                return;
            }
            if("com.IxleRex.Audio492410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio492410.this.expandPlaylist();
                return;
            }
            if("com.IxleRex.Audio492410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if(Audio492410.this.audioService == null
                        || Audio492410.this.audioService.getPlaylist() != null && !Audio492410.this.audioService.getPlaylist().isSamePlaylist(Audio492410.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio492410.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio492410.this.getShuffleMode();
                Playlist newPlaylist = Audio492410_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio492410.this.playlist = newPlaylist;
                    Audio492410.this.playlist.repeatMode = repeatMode;
                    Audio492410.this.playlist.shuffleMode = shuffleMode;
                    Audio492410.this.syncServicePlaylist(Audio492410.this.playlist);
                    Audio492410.this.refreshList();
                    Audio492410.this.updateModeIndicators();
                    if(updateService) {
                        Audio492410.this.audioService.setPlaylist(Audio492410.this.playlist);
                        Audio492410.this.audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio492410.this.stopRefreshSpinner();
                return;
            }
            if(!"com.IxleRex.Audio492410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.IxleRex.Audio492410.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.IxleRex.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio492410.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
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

    /**
     * Applies playback broadcasts from the audio service, ignoring every one of them unless the
     * service is playing this screen's playlist. State changes update title, buttons, blink and
     * progress and then redraw the list; position changes move the seek bar; now-playing text
     * changes set the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio492410.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if("com.IxleRex.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.IxleRex.extra.STATE");
                intent.getIntExtra("com.IxleRex.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(Audio492410.this.audioService != null) {
                            Audio492410.this.setTrackTitle(Audio492410.this.audioService.getNowPlayingText());
                        }

                        Audio492410.this.updatePlayPauseButtons(true);
                        Audio492410.this.resetBlink();
                        if(Audio492410.this.seekBar != null) {
                            Audio492410.this.seekBar.setProgress(0);
                        }

                        Audio492410.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio492410.this.resetProgress();
                        Audio492410.this.updatePlayPauseButtons(false);
                        Audio492410.this.resetBlink();
                        // Clears a real title on stop but leaves the no_track placeholder in
                        // place.
                        if(Audio492410.this.statusText != null && !Audio492410.this.statusText.equals(Audio492410.this.getString(R.string.no_track))) {
                            Audio492410.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio492410.this.updateProgressUi();
                        Audio492410.this.updatePlayPauseButtons(true);
                        Audio492410.this.resetBlink();
                        break;
                    case Paused:
                        Audio492410.this.updatePlayPauseButtons(false);
                        // The elapsed time blinks while paused.
                        Audio492410.this.startBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio492410.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
            if("com.IxleRex.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio492410.this.seekBar != null) {
                    int progress = intent.getIntExtra("com.IxleRex.extra.SEEK_POSITION", 0);
                    Audio492410.this.seekBar.setProgress(progress);
                    Audio492410.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
                return;
            }
            if("com.IxleRex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.IxleRex.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0) {
                    // An empty text becomes no_track; a non-empty text is blanked while the
                    // service is stopped and the current title is not the placeholder.
                    if(Audio492410.this.audioService != null && Audio492410.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio492410.this.statusText != null && !Audio492410.this.statusText.equals(Audio492410.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio492410.this.getString(R.string.no_track);
                }

                Audio492410.this.setTrackTitle(text);
                return;
            }
            if(!"com.IxleRex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.IxleRex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.IxleRex.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Audio492410.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache flags and states of the playlist's items in the background and redraws the
     * list when anything changed. It reads everything through the activity field, which has to be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492410 activity;

        // Brings the cache states of the playlist's items in line with the files on disk and the player state.
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per pass.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Rows are matched against the service's current item only when it plays this
                    // playlist; otherwise AudioItem.empty() is used for the comparison.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also stops early once onStop cancels the task.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A file marked downloaded loses its flag when caching is off or
                                // the file is gone.
                                if(cacheItem.downloaded) {
                                    if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started; otherwise a row left in PLAYING or
                                // STREAMING that is not the service's current item becomes
                                // STOPPED.
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and it is left alone in
                            // any other state.
                            if(isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are reconciled, by
                    // the same two rules; play states stay as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
