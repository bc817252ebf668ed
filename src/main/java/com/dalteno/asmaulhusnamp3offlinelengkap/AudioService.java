package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: assets of the playlist's folder, files by
 * their path, and URLs or streams by their address. It follows the playlist's repeat and shuffle
 * modes at each track's end, tells its listeners through broadcasts, and shows an ongoing
 * notification while it plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Whether the player holds the audio focus.
     */
    public enum PlayerMode { NoFocus, Focused }

    static final String EXTRA_TRACK_INDEX = "com.dalteno.asmaulhusnamp3offlinelengkap.extra.TRACK_INDEX";
    static final String EXTRA_STATE = "com.dalteno.asmaulhusnamp3offlinelengkap.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.dalteno.asmaulhusnamp3offlinelengkap.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = "com.dalteno.asmaulhusnamp3offlinelengkap.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.dalteno.asmaulhusnamp3offlinelengkap.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.dalteno.asmaulhusnamp3offlinelengkap.broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The index played when a play request names no valid track and the playlist has no current
     * one.
     */
    public int startIndex;
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerMode mode = PlayerMode.NoFocus;
    AudioFocusHelper focus;
    MediaBackend backend;
    private Playlist playlist;
    /**
     * The track in the player, null while stopped.
     */
    private AudioItem track;
    private boolean playOnPrepare;

    @Override
    public void onCreate() {
        super.onCreate();
        focus = new AudioFocusHelper(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
            getNotificationManager().createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START, like any other action not named here, only starts the service.
        if (intent != null) {
            final String action = intent.getAction();

            if (getPlayAction().equals(action)) play(intent);
            else if (getPauseAction().equals(action)) pause(true);
            else if (getStopAction().equals(action)) stop();
            else if (getSkipAction().equals(action)) skip();
            else if (getRewindAction().equals(action)) rewind();
            else if (getPreviousAction().equals(action)) previous();
            else if (getNextAction().equals(action)) skip();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseBackend();
        focus.abandon();
        getNotificationManager().cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.dalteno.asmaulhusnamp3offlinelengkap.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.dalteno.asmaulhusnamp3offlinelengkap.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.dalteno.asmaulhusnamp3offlinelengkap.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.dalteno.asmaulhusnamp3offlinelengkap.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.dalteno.asmaulhusnamp3offlinelengkap.audio.action.REWIND";
    }

    public String getPreviousAction() {
        return "com.dalteno.asmaulhusnamp3offlinelengkap.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.dalteno.asmaulhusnamp3offlinelengkap.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (playlist != null) {
            playlist.playerState = playbackState;
        }
    }

    /**
     * Whether the track being prepared starts once it is ready; a play request sets it.
     */
    public void setPlayOnPrepare(boolean playOnPrepare) {
        this.playOnPrepare = playOnPrepare;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Records the state in the service and its playlist. Playing starts a prepared player that
     * isn't playing yet, and Paused pauses a playing one.
     */
    public void setPlaybackState(PlaybackState state) {
        if (backend != null) {
            if (state == PlaybackState.Playing && !backend.isPlaying()
                    && backend.isCommandSupported(MediaBackend.MediaCommand.PLAY)) {
                refreshAudioState();
                backend.start();
                onStarted();
            } else if (state == PlaybackState.Paused && backend.isPlaying()) {
                backend.pause();
            }
        }
        playbackState = state;

        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * Whether the track comes over the network, from a URL that isn't downloaded or a stream.
     */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && (item.type.isStream()
                || (item.type == AudioItem.TrackType.URL && downloadedFile(item) == null));
    }

    /**
     * The file the audio cache keeps for a downloadable track once it is on storage, else null.
     */
    static File downloadedFile(AudioItem item) {
        File file = item.isDownloadable() ? new File(AudioCacheMap.EMPTY.generateFilePath(item.name)) : null;
        return file != null && file.exists() ? file : null;
    }

    public boolean hasTrack() {
        return track != null;
    }

    /**
     * The track in the player, or the playlist's current track while stopped.
     */
    public AudioItem getCurrentItem() {
        if (track != null) {
            return track;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * The title of the current track, its name when it has no title, "" without one.
     */
    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();

        if (item == null) {
            return "";
        }
        return item.title != null && item.title.length() > 0 ? item.title : AudioItem.normalize(item.name);
    }

    /**
     * What the screen shows as the title: the current title, or the no-track text while stopped.
     */
    public String getTrackTitle() {
        return hasTrack() ? getCurrentTitle() : getString(R.string.no_track);
    }

    /**
     * The position in milliseconds: -1 without a track, 0 until it is prepared.
     */
    public int getPosition() {
        if (track == null) {
            return -1;
        }
        return backend != null && backend.isPrepared() ? backend.getPosition() : 0;
    }

    /**
     * The length in milliseconds, -1 when unknown.
     */
    public int getDuration() {
        return track != null && backend != null && backend.isPrepared() ? backend.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (backend != null && backend.isCommandSupported(MediaBackend.MediaCommand.SEEK_TO)) {
            backend.seekTo(position);
            onProgressUpdate(track.name, position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Tells the listeners the playback state and the now-playing text.
     */
    public void notifyChanged() {
        Intent state = newBroadcast(BROADCAST_STATE_CHANGED);
        state.putExtra(EXTRA_STATE, playbackState.name());
        state.putExtra(EXTRA_PLAYER_TYPE, getSourceType());
        sendBroadcast(state);
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, hasTrack() ? getTrackTitle() : "");
        sendBroadcast(text);
    }

    /**
     * Shows the text in the ongoing notification of the player, with the service in the foreground.
     */
    public void updateNotification(String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());

        if (launch != null) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Asks for the audio focus when the player doesn't hold it.
     */
    void refreshAudioState() {
        if (mode != PlayerMode.Focused && focus != null && focus.request(getStreamType())) {
            mode = PlayerMode.Focused;
        }
    }

    /**
     * The kind of player, sent with the state as PLAYER_TYPE.
     */
    int getSourceType() {
        return 0;
    }

    /**
     * The audio stream the player plays on.
     */
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * Plays the track at the intent's TRACK_INDEX, else the current one, else startIndex. The
     * track already in the player resumes, or keeps playing.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;

        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (index == playlist.getCurrentIndex() && AudioItem.isSameTrack(track, playlist.getItem(index))) {
            if (playbackState == PlaybackState.Paused) {
                resume();
                return;
            } else if (playbackState != PlaybackState.Stopped) {
                playOnPrepare = true;
                return;
            }
        }
        playOnPrepare = true;
        startTrack(index);
    }

    /**
     * Pauses a playing track, or keeps a track being prepared from starting. With toggle set, a
     * paused track plays again.
     */
    void pause(boolean toggle) {
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            onProgressUpdate(track.name, getPosition());
            stopForeground(true);
            notifyChanged();
        } else if (playbackState == PlaybackState.Preparing) {
            playOnPrepare = false;
        } else if (toggle && playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /**
     * Plays the next track in play order, wrapping at the end.
     */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playOnPrepare = true;
            startTrack(playlist.getCurrentIndex());
        }
    }

    /**
     * Plays the track before the current one in play order.
     */
    void previous() {
        if (playlist != null && playlist.previous()) {
            playOnPrepare = true;
            startTrack(playlist.getCurrentIndex());
        }
    }

    void stop() {
        halt();
    }

    /**
     * Goes back to the start of the track.
     */
    void rewind() {
        seekTo(0);
    }

    /**
     * Plays the address in the intent's data as the only track.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();

        if (url == null || url.length() == 0) {
            return;
        }
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.file = url;
        builder.name = url;
        builder.type = AudioItem.TrackType.URL;
        Playlist urlPlaylist = new Playlist();
        urlPlaylist.items.add(builder.build());
        setPlaylist(urlPlaylist);
        playOnPrepare = true;
        startTrack(0);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (playOnPrepare) {
            setPlaybackState(PlaybackState.Playing);
            updateNotification(playingText());
        } else {
            setPlaybackState(PlaybackState.Paused);
        }
        notifyChanged();
    }

    /**
     * At a track's end the playlist names the next one, following repeat and shuffle, or there
     * is none and playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        onCompleted();

        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playOnPrepare = true;
            startTrack(playlist.getCurrentIndex());
        } else {
            halt();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Hooks for subclasses at these events; the service itself needs none of them.
     */
    protected void onReset() {
    }

    protected void onProgressUpdate(String name, long position) {
    }

    protected void onTitleChanged(String title) {
    }

    protected void onStarted() {
    }

    protected void onStopped() {
    }

    protected void onCompleted() {
    }

    private void resume() {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(playingText());
        notifyChanged();
    }

    private String playingText() {
        return getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    /**
     * Makes the track at the index current and prepares it in a new player; onPrepared follows.
     */
    private void startTrack(int index) {
        releaseBackend();
        onReset();
        playlist.setCurrentIndex(index);
        track = playlist.getItem(index);
        setPlaybackState(PlaybackState.Preparing);
        onTitleChanged(getCurrentTitle());
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        notifyChanged();

        if (!track.hasName()) {
            fail();
            return;
        }
        MediaPlayer player = new MediaPlayer();
        backend = new MediaBackend(player, track.type.isStream(), this);

        try {
            player.setAudioStreamType(getStreamType());
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            String name = AudioItem.normalize(track.name);

            if (track.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor =
                        getAssets().openFd(folder == null || folder.length() == 0 ? name : folder + "/" + name);

                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                // A downloaded track from its file, else a file by its path, a URL or a stream by
                // its address.
                File file = downloadedFile(track);
                player.setDataSource(file != null ? file.getPath() : name);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
        }
    }

    /**
     * Stops with the ERROR broadcast, whose message names the track that can't be played.
     */
    private void fail() {
        String message = getString(R.string.error_playing_track, getCurrentTitle());
        halt();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Releases the player and the audio focus, and tells the listeners that playback stopped.
     */
    private void halt() {
        releaseBackend();
        track = null;
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        focus.abandon();
        mode = PlayerMode.NoFocus;
        onStopped();
        notifyChanged();
    }

    private void releaseBackend() {
        if (backend != null) {
            backend.release();
            backend = null;
        }
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Asks for and gives up the audio focus; a loss of focus pauses the player.
     */
    static class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioService service;
        private final AudioManager audioManager;

        AudioFocusHelper(AudioService service) {
            this.service = service;
            audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        }

        /**
         * Whether the focus was granted for the stream.
         */
        boolean request(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                service.mode = PlayerMode.Focused;
            } else if (focusChange < 0) {
                // Every kind of loss is negative.
                service.mode = PlayerMode.NoFocus;
                service.pauseIfPlaying();
            }
        }
    }

    /**
     * One track's MediaPlayer, and the commands it can take: nothing before it is prepared or
     * after it is released, and no seeking in a live stream. It hands the player's events to the
     * service until it is released.
     */
    static class MediaBackend implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {
        enum MediaCommand { PLAY, SEEK_TO }

        private final MediaPlayer player;
        private final boolean live;
        private final AudioService service;
        private boolean prepared;
        private boolean released;

        MediaBackend(MediaPlayer player, boolean live, AudioService service) {
            this.player = player;
            this.live = live;
            this.service = service;
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }

        boolean isPrepared() {
            return prepared && !released;
        }

        boolean isCommandSupported(MediaCommand command) {
            return isPrepared() && (command != MediaCommand.SEEK_TO || !live);
        }

        boolean isPlaying() {
            return isPrepared() && player.isPlaying();
        }

        void start() {
            player.start();
        }

        void pause() {
            player.pause();
        }

        void seekTo(int position) {
            player.seekTo(position);
        }

        int getPosition() {
            return player.getCurrentPosition();
        }

        int getDuration() {
            return player.getDuration();
        }

        void release() {
            released = true;
            player.release();
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (!released) {
                prepared = true;
                service.onPrepared(mp);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (!released) {
                service.onCompletion(mp);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return released || service.onError(mp, what, extra);
        }
    }
}
