/*
 * Stand-in for the YouTube Android Player API, which no registry serves. Not a player: a view
 * whose initialize() hands the listener a stand-in YouTubePlayer at once.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private YouTubePlayer player;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        player = new YouTubePlayer();
        listener.onInitializationSuccess(this, player, false);
    }

    /**
     * The player handed to the listener, for whoever stands in for the user and the video.
     */
    public YouTubePlayer getPlayer() {
        return player;
    }
}
