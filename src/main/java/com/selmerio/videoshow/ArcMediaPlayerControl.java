package com.selmerio.videoshow;

import android.net.Uri;

/**
 * @brief ArcMediaPlayer interface.
 * <p>
 */
interface ArcMediaPlayerControl {
	/**
	 * Starts or resumes the playback.
	 */
	public void play();

	/**
	 * Pauses the playing media.
	 */
	public void pause();

	/**
	 * Stops the playing media.
	 */
	public void stop();

	/**
	 * Gets the play duration of the current media.
	 * 
	 * @return The play duration.
	 */
	public int getDuration();

	/**
	 * Gets the current playback position.
	 * 
	 * @return The current position.
	 */
	public int getCurrentPosition();

	/**
	 * Seeks to specified time position.
	 * 
	 * @param pos
	 *            The target position
	 */
	public void seekTo(int pos);

	/**
	 * Checks whether the playing media is now playing or not.
	 * 
	 * @return true if the playing media is now playing.
	 */
	public boolean isPlaying();
	
	/**
	 * Pairs with isPlaying and isStopped so callers can tell a paused player from a stopped one.
	 */
	public boolean isPaused();
	
	/**
	 * Pairs with isPlaying and isPaused. Implementations should keep the three state queries
	 * consistent with play, pause and stop.
	 */
	public boolean isStopped();

	/**
	 * Sets the video source.
	 * 
	 * @param source
	 */
	public void setVideoURI(Uri source);
}
