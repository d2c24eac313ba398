/*
 * Holds one process-wide text scale factor and applies it to the text sizes in a view tree.
 * initScaler derives a factor from the display size and density and makes it current, and
 * setScaler and setAutoScaler replace it. setViewScale multiplies each text size by the factor.
 * setViewScalePercent rescales a tree that is already scaled by the ratio between the last applied
 * factor and the new one. All state is static, so every caller shares it.
 */
package mdd.irbis.libs.droid.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import mdd.irbis.libs.droid.utils.LogUtils;

/** Static class. Contains methods for scaling.
 */
public class ViewScaler {

    //
    // Members
    //

    /** Temporary (last) scaler value. */
    private static float m_tempScaler = 1.0f;
    
    /** Current main scaler value. */
    private static float m_scaler = 1.0f;

    /** Device auto scaler value. */
    private static float m_autoScaler = 1.0f;

    /** Display height. */
    private static int   m_dispHeight = 320;
    
    /** ID for no scale. */
    private static int   m_noScaleId = -1;

    /** Title layout ID for no scale. */
    private static int   m_layoutTitleId = -1;

    //
    // Public methods
    //

    public static int getHeight() {
        // Returns 320 until initScaler runs, and after that the longer side of the display in
        // pixels.
        return m_dispHeight;
    }

    public static float getScaler() {
        return m_scaler;
    }

    public static void initScaler(Activity act) {
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float dispWidth;
        // The longer side counts as height in either orientation, so portrait and landscape give
        // the same factor.
        if (metrics.heightPixels > metrics.widthPixels) {
            m_dispHeight = metrics.heightPixels;
            dispWidth = metrics.widthPixels;
        }
        else {
            m_dispHeight = metrics.widthPixels;
            dispWidth = metrics.heightPixels;
        }
        // The factor is the smaller of long side over 320 and short side over 240, times 0.75 over
        // density. For 1080x1920 at density 3: 1920/320 = 6 and 1080/240 = 4.5, so the factor is
        // 4.5 * 0.75 / 3 = 1.125. Displays whose long side is at most 320 px keep 1.0.
        if (m_dispHeight > 320) {
            float heightScale = m_dispHeight / 320.0f;
            float widthScale = dispWidth / 240.0f;
            m_autoScaler = heightScale < widthScale ? heightScale : widthScale;
            m_autoScaler *= 0.75f / metrics.density;
        }
        else {
            m_autoScaler = 1.0f;
        }

        m_scaler = m_autoScaler;
    }

    public static void setAutoScaler() {
        m_scaler = m_autoScaler;
    }

    /**
     * set view ID that doesn't rescale
     * @param id
     */

    public static void setNoViewScaleId(int id ) {
        m_noScaleId = id;
    }

    public static void setScaler(int scalePercent) {
        // Converts a percentage to a factor, so 150 gives 1.5.
        m_scaler = ((float)scalePercent) / 100.f;
    }

    public static void setViewScale(View cur) {
        // Records the factor applied here, so setViewScalePercent can later compute a relative
        // step from it.
        m_tempScaler = m_scaler;
        setViewScale(cur, m_scaler);
    }

    public static void setViewScale(View cur, float scaler) {
        if (null != cur) {
            try {
                // If cur is not a ViewGroup, the cast throws, the outer catch logs it, and nothing
                // is scaled.
                ViewGroup group = (ViewGroup)cur;
                for (int i=0; i<group.getChildCount(); i++) {
                    View child = group.getChildAt(i);

                    // NOTE: Exclude title.
                    if (m_layoutTitleId != -1 && group.getId() == m_layoutTitleId) continue;

                    if (child instanceof TextView) {
                        // A child whose id equals m_noScaleId keeps its size, and -1 means no
                        // child is excluded.
                        if (m_noScaleId == -1 || child.getId() != m_noScaleId) {
                            TextView txt = (TextView)child;
                            // Sizes are multiplied in pixels, so every call compounds on the
                            // current size. A 20 px text scaled twice by 1.5 becomes 45 px.
                            txt.setTextSize(
                                        TypedValue.COMPLEX_UNIT_PX,
                                        txt.getTextSize() * scaler);
                        }
                    }
                    else if (child instanceof Button) {
                        Button btn = (Button)child;
                        btn.setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    btn.getTextSize() * scaler);
                    }
                    else if (child instanceof EditText) {
                        EditText edit = (EditText)child;
                        edit.setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    edit.getTextSize() * scaler);
                    }
                    else if (child instanceof ImageView) {
                        // Do nothing
                    }
                    else if (child instanceof SeekBar) {
                        // Do nothing
                    }
                    else {
                        try {
                            // Only groups that have children are descended into, with the same
                            // factor. An error inside one child's subtree is logged and the loop
                            // moves on to the next child.
                            if (child instanceof ViewGroup || child instanceof ScrollView) {
                                if (((ViewGroup)child).getChildCount() > 0) {
                                    setViewScale(child, scaler);
                                }
                            }
                        }
                        catch (final Exception ee) {
                            LogUtils.LogStringE("Exception. setViewScale[in]. view: %s", cur.toString());
                            LogUtils.LogException(ee);
                        }
                    }
                }
            }
            catch (final Exception e) {
                LogUtils.LogStringE("Exception. setViewScale. view: %s", cur.toString());
                LogUtils.LogException(e);
            }
        }
    }

    public static void setViewScalePercent(View cur, int percent) {
        float cur_scaler = ((float)percent) / 100.f;
        // The ratio is the new factor over the last applied one. After setViewScale at 1.5, a call
        // with 120 gives 1 / 1.5 * 1.2 = 0.8, which brings text scaled by 1.5 to 1.2 times its
        // original size. The new factor then becomes the reference for the next call.
        float ratio = 1.0f / m_tempScaler * cur_scaler;
        m_tempScaler = cur_scaler;
        setViewScale(cur, ratio);
    }
}
