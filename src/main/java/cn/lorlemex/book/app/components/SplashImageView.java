/*
 * Keeps its drawable scaled to fill one axis of the view and centered on the other by setting a
 * new image matrix on every global layout pass while the view is attached. The layout listener is
 * added in onAttachedToWindow and removed in onDetachedFromWindow. The axis is chosen from the
 * display's aspect ratio through isShortScreen, not from the view's own size.
 */
package cn.lorlemex.book.app.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class SplashImageView extends ImageView implements ViewTreeObserver.OnGlobalLayoutListener {
    public SplashImageView(Context context) {
        this(context, null, 0);
    }

    public SplashImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered here, not in the constructor, so the matrix is only recomputed while the view
        // is attached; the matching removal is in onDetachedFromWindow.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        Drawable d = getDrawable();
        if (null == d) {
            return;
        }

        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();
        int screenWidth = getWidth();
        int screenHeight = getHeight();

        // Skips layout passes before the view is measured, and drawables without an intrinsic size
        // (these report -1); it also keeps the divisions below away from zero.
        if (screenHeight <= 0 || screenWidth <= 0 || height <= 0 || width <= 0) {
            return;
        }

        int w, h;
        float sx, sy;
        Matrix matrix = new Matrix();

        // Fit the width on short screens and the height otherwise, centering the image on the other axis.
        if (isShortScreen(getContext())) {
            // Example: in a 1080x1800 view, a 720x1280 drawable gives h = 1280*1080/720 = 1920 and
            // ty = (1800-1920)/2 = -60, so 60 pixels are cut from the top and from the bottom.
            // Integer division truncates h.
            h = height * screenWidth / width;
            float tx = 0;
            float ty = (screenHeight - h) / 2.0f;
            matrix.postTranslate(tx, ty);
            sx = screenWidth * 1.0f / width;
            sy = h * 1.0f / height;
        } else {
            // Example: in a 1080x2340 view, a 720x1280 drawable gives w = 720*2340/1280 = 1316 and
            // tx = (1080-1316)/2 = -118, so the image is cropped at both sides.
            w = width * screenHeight / height;
            h = screenHeight;
            float tx = (screenWidth - w) / 2.0f;
            float ty = 0;
            matrix.postTranslate(tx, ty);
            sx = w * 1.0f / width;
            sy = h * 1.0f / height;
        }

        // preScale puts the scale before the translation, so tx and ty are applied in view pixels
        // after scaling.
        matrix.preScale(sx, sy);
        setImageMatrix(matrix);
    }

    public static boolean isShortScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float rate = metrics.heightPixels * 1.0f / metrics.widthPixels;
        // Compares height/width of the whole display against 16:9. For example, 1080x2340 gives
        // about 2.17, which is not short. Because this uses display metrics, the result follows
        // the current orientation.
        return rate <= (16.0f / 9.0f);
    }
}
