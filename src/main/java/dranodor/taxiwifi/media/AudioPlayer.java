/*
 * Plays one bundled notification sound through a single shared MediaPlayer. getInstance builds the
 * player once on the music stream and keeps the context it was given. playNotification opens the
 * raw resource, loads it through prepareFileForPlaying and starts it, while stop and destroy end
 * playback. The player, context and resource descriptor are static, so every caller shares them
 * until destroy runs.
 */
package dranodor.taxiwifi.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import dranodor.taxiwifi.R;
import dranodor.taxiwifi.log.Log;

import java.io.IOException;

public class AudioPlayer {
	private static final float BEEP_VOLUME = 1.00f;
	private static final String TAG = "AUDIO_PLAYER";
	private static Context context;
	private static MediaPlayer mediaPlayer;
	private static AudioPlayer thisPointer = null; 
	private static AssetFileDescriptor fileNotification; //notification sound
	
	/**
	 * After each play the position is rewound to zero, so a later start plays the sound from its
	 * beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mediaPlayer.seekTo(0);
		}
	};	
	
	/**
	 * The context from the first call is the one kept; later calls return the existing instance
	 * and ignore their argument.
	 */
	public static AudioPlayer getInstance(final Context context) {
		if (thisPointer == null) {
			thisPointer = new AudioPlayer(context);
		}
		return thisPointer;
	}
	
	private AudioPlayer(Context aContext) {
		Log.d(TAG, "Creating Audio Player");		
		context = aContext;
		mediaPlayer = new MediaPlayer();		
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(beepListener);
	}
	
	/**
	 * Reset comes first because a MediaPlayer accepts a new data source only after a reset.
	 * prepare runs synchronously, so start can follow at once. After an IOException the player is
	 * null, and later play and stop calls skip it.
	 */
	private void prepareFileForPlaying(AssetFileDescriptor file, boolean isLooped) {
		try {			
			Log.w(TAG, "    Preparing to play file : " +file.toString());
			if (mediaPlayer != null) {				
				mediaPlayer.reset();			
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.setLooping(isLooped);
				mediaPlayer.prepare();
			}
		} catch (IOException ex) {
			Log.w(TAG, "    Cannot create Audio Player: " + ex.getMessage());
			mediaPlayer = null;
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
			mediaPlayer.reset();
		}
	}
	
	public static void destroy() {
		Log.d(TAG, "Destroying Audio Player");
		try {
			thisPointer = null;
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			if (fileNotification != null) fileNotification.close();			
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public void playNotification() {		
		fileNotification = context.getResources().openRawResourceFd(R.raw.notify);
		prepareFileForPlaying(fileNotification, false);
		Log.w(TAG, "    Start playing");
		if (mediaPlayer != null) {
			Log.w(TAG, "    playing");
			mediaPlayer.start();
		}
	}
	
	public void stop() {
		Log.w(TAG, "    Stop playing");
		if (mediaPlayer != null) {
			Log.w(TAG, "    stopping");
			mediaPlayer.stop();
		}
	}
}
