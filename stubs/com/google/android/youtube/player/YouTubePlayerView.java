/*
 * Stand-in for the YouTube Android Player API, which no registry serves. Not a player: a view
 * whose initialize() hands the listener a stand-in YouTubePlayer from the main thread's queue, as
 * the real one answers once its service has connected.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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

    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        player = new YouTubePlayer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The real view releases its player when its activity finishes.
                if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) return;
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }

    /**
     * The player handed to the listener, for whoever stands in for the user and the video.
     */
    public YouTubePlayer getPlayer() {
        return player;
    }
}
