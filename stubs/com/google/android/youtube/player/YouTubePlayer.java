/*
 * Stand-in for the YouTube Android Player API, which no registry serves. Not a player: it keeps
 * the cued video and its position, and play(), pause(millis) and end() fire the listeners as the
 * real player does when the user plays, pauses and the video ends.
 */
package com.google.android.youtube.player;

/**
 * A concrete class here, whereas the library's YouTubePlayer is an interface implemented by the
 * player service.
 */
public class YouTubePlayer {

    public interface Provider {
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    public interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    public enum ErrorReason {
        UNKNOWN
    }

    private String videoId;
    private int currentTimeMillis;
    private PlaybackEventListener playbackEventListener;
    private PlayerStateChangeListener playerStateChangeListener;

    public void cueVideo(String videoId) {
        cueVideo(videoId, 0);
    }

    public void cueVideo(String videoId, int timeMillis) {
        this.videoId = videoId;
        this.currentTimeMillis = timeMillis;
    }

    public String getVideoId() {
        return videoId;
    }

    public int getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        playbackEventListener = listener;
    }

    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        playerStateChangeListener = listener;
    }

    public void play() {
        if (playerStateChangeListener != null) playerStateChangeListener.onVideoStarted();
        if (playbackEventListener != null) playbackEventListener.onPlaying();
    }

    /**
     * The library's pause() takes no argument; this one sets the reported position and calls
     * onPaused at once.
     */
    public void pause(int timeMillis) {
        currentTimeMillis = timeMillis;
        if (playbackEventListener != null) playbackEventListener.onPaused();
    }

    public void end() {
        if (playerStateChangeListener != null) playerStateChangeListener.onVideoEnded();
    }
}
