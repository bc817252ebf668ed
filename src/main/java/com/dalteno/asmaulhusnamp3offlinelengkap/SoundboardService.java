/*
 * Plays soundboard clips through the AudioService base by routing intents with soundboard action
 * strings to the base playback methods. onStartCommand maps each action to play, pause, skip,
 * stop, rewind, URL playback or a conditional pause or play, and the get*Action methods return
 * those same strings. Once the player is prepared, the service marks playback as Playing, updates
 * the notification and notifies listeners. Clips are played on the ring stream, while audio focus
 * is requested for the music stream.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Audio service used by the soundboard.
 */
public class SoundboardService extends AudioService {
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// The state is set before the notification update and notifyChanged, so anything reading
		// it then already sees Playing.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyChanged();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored and nothing runs.
		if (intent != null) {
			final String action = intent.getAction();

			// An action that matches none of these strings falls through with no effect.
			if ("com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.PLAY".equals(action)) play(intent);
			else if ("com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.PAUSE".equals(action)) pause(true);
			else if ("com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.SKIP".equals(action)) skip();
			else if ("com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.STOP".equals(action)) stop();
			else if ("com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.REWIND".equals(action)) rewind();
			else if ("com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.URL".equals(action)) playUrl(intent);
			else if ("com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.PAUSE_IF_PLAYING".equals(action)) pauseIfPlaying();
			else if ("com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.PLAY_IF_PAUSED".equals(action)) playIfPaused(intent);
		}
		// If the process is killed, the service is not recreated until another start command
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public final String getPlayAction() {
		return "com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.dalteno.asmaulhusnamp3offlinelengkap.soundboard.action.REWIND";
	}

	/**
	 * These base hooks are left empty, so the soundboard does no extra work on reset, progress,
	 * title changes, start, stop or completion.
	 */
	@Override
	protected final void onReset() {

	}

	@Override
	protected final void onProgressUpdate(String name, long position) {

	}

	@Override
	protected final void onTitleChanged(String title) {

	}

	@Override
	protected final void onStarted() {

	}

	@Override
	protected final void onStopped() {

	}

	@Override
	protected final void onCompleted() {

	}

	@Override
	final void refreshAudioState() {
		// Focus is requested only when the mode is not already Focused. If focus is null or the
		// request is refused, the mode stays unchanged.
		if (mode != PlayerMode.Focused) {
			if (focus != null && focus.request(AudioManager.STREAM_MUSIC)) mode = PlayerMode.Focused;
		}
	}

	@Override
	final int getSourceType() {
		return 1;
	}

	@Override
	final int getStreamType() {
		return AudioManager.STREAM_RING;
	}

	@Override
	final void play(Intent intent) {
		// If a clip is already playing and the backend can seek, playback jumps back to position 0
		// before the base handles the intent, so a repeat play starts from the beginning.
		if (playbackState == PlaybackState.Playing && backend != null) {
			if (backend.isCommandSupported(MediaBackend.MediaCommand.SEEK_TO)) backend.seekTo(0);
		}
		super.play(intent);
	}
}
