/*
 * An image view whose height always follows its measured width at a fixed 5:9 ratio, whatever
 * height the layout asks for.
 */
package tw.com.lanvotix.android.gnntube.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 動態設定ImageView的長寬
 */
public class FitWidthImageView extends AppCompatImageView {
    private static final double IMAGE_RATIO = 5.0 / 9;

    public FitWidthImageView(Context context) {
        super(context);
    }

    public FitWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width of 900 px gives a height of 500 px; the cast drops any fraction, so
        // 100 px gives 55 px.
        final int height = (int) (width * IMAGE_RATIO);

        setMeasuredDimension(width, height);
    }
}
