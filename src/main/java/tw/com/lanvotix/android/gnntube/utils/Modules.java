/*
 * Numbers each content module type and fixes the order in which types appear.
 */
package tw.com.lanvotix.android.gnntube.utils;

import java.util.Arrays;
import java.util.List;

public class Modules {
    public static final int TYPE_CRAZY = 1;
    public static final int TYPE_LIVE_HISTORY = 2;
    public static final int TYPE_NEW = 3;
    public static final int TYPE_MOBILE = 4;
    public static final int TYPE_ACG = 5;
    public static final int TYPE_LIVE = 6;
    public static final int TYPE_MESSAGE = 7;
    public static final int TYPE_SPECIAL_FEATURE = 8;
    public static final int TYPE_HIGHLIGHTS = 9;
    public static final int TYPE_WALKTHROUGH = 10;

    /**
     * The position of a type in this list is its display order, so TYPE_WALKTHROUGH comes fifth
     * despite its value of 10; TYPE_LIVE and TYPE_MESSAGE are absent, and indexOf returns -1 for
     * them.
     */
    public static final List<Integer> TYPE_ORDER_MAP = Arrays.asList(
            TYPE_CRAZY,
            TYPE_LIVE_HISTORY,
            TYPE_NEW,
            TYPE_MOBILE,
            TYPE_WALKTHROUGH,
            TYPE_ACG,
            TYPE_SPECIAL_FEATURE,
            TYPE_HIGHLIGHTS
    );
}
