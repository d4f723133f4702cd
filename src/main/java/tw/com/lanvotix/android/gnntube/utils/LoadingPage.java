/*
 * A pair of callbacks through which a page is told to show and to hide its progress indicator.
 */
package tw.com.lanvotix.android.gnntube.utils;

public interface LoadingPage {
    void startProgress();

    void stopProgress();
}
