/*
 * Holds the app's C2D_MESSAGE permission name string.
 */
package tw.com.lanvotix.android.gnntube;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "tw.com.lanvotix.android.gnntube.permission.C2D_MESSAGE";
    }
}
