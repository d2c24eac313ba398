/*
 * Base activity for a shared screen with a header, title and image slots, a scroll holding a
 * swappable dialog view, a Next button and a menu button. Subclasses must call startApp before any
 * other helper, because the view fields stay null until form_base is inflated. Every content
 * change removes a child and inflates a new layout at the same index, so sibling order holds. The
 * scroll stays in m_mainScroll while setMainView shows another view, so setDialogView can put it
 * back.
 */
package mdd.irbis.mpos.appPay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import mdd.irbis.mpos.appPayI0.R;

public abstract class IrbisBase extends Activity implements View.OnClickListener {

    private Button      m_nextButton;
    private ScrollView  m_mainScroll;
    private View        m_mainView, m_dialogView;
    private LinearLayout m_dialogLayout;
    protected Button    m_menuButton;

    /**
     * These are set outside this class; in the shown code only debugTimer reads them.
     */
    protected String m_saveState;
    protected String m_savePrevState;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * On Lollipop and later the window needs the system bar background flag before
     * setStatusBarColor takes effect.
     */
    protected void startApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar));
        }

        initializeBaseForm();
    }

    protected void initializeBaseForm() {
        setContentView(R.layout.form_base);

        m_dialogView    = findViewById(R.id.dialog_view);
        m_nextButton    = (Button) findViewById(R.id.next_btn);
        m_mainScroll    = (ScrollView) findViewById(R.id.main_scroll);
        // m_mainView starts as the scroll itself; the other methods compare the two to tell
        // whether the scroll is on screen.
        m_mainView      = m_mainScroll;

        m_nextButton.setOnClickListener(this);

        m_dialogLayout = (LinearLayout) findViewById(R.id.dialog_layout);

        // Растянуть область диалога на всю высоту прокрутки после разметки
        m_dialogLayout.post(new Runnable() {
            @Override
            public void run() {
                // This runs after the first layout pass, when getHeight returns the real scroll
                // height instead of 0.
                int sh = m_mainScroll.getHeight();
                m_dialogLayout.setMinimumHeight(sh);
            }
        });

        m_menuButton = (Button) findViewById(R.id.menu_button);
        // Below Honeycomb the menu button keeps its space but is hidden and gets no listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) m_menuButton.setVisibility(View.INVISIBLE);
        else m_menuButton.setOnClickListener(this);
    }

    protected void simulateNextButtonClick() {
        // A hidden or gone button is never clicked, so callers need no visibility check.
        if ( m_nextButton.getVisibility() == View.VISIBLE )
            m_nextButton.performClick();
    }

    protected void hideButton() {
        // The check keeps repeated calls from replaying the fade animation.
        if ( m_nextButton.getVisibility() != View.GONE)	{
            m_nextButton.setVisibility(View.GONE);
            m_nextButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        }
    }

    protected void showButton() {
        if ( m_nextButton.getVisibility() != View.VISIBLE) {
            m_nextButton.setVisibility(View.VISIBLE);
            m_nextButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        }
    }

    protected void setSellerInfo(String addrName, String addrStr) {
        // The header is swapped for view_seller_info first, so the two lookups below find views in
        // the new layout.
        changeView(R.id.header_veiw, R.layout.view_seller_info);
        TextView addrNameText = (TextView) findViewById(R.id.seller_title);
        TextView addrStrText = (TextView) findViewById(R.id.seller_info);
        addrNameText.setText(addrName);
        addrStrText.setText(addrStr);
    }

    protected void setTitle(String title) {
        // The root of item_title_view must be a TextView, because the result is cast directly.
        TextView titleText = (TextView) changeView(R.id.title_view, R.layout.item_title_view);
        titleText.setText(title);
    }

    /**
     * The field is static, so the counter is shared by all instances.
     */
    private static int count = 0;
    public void debugTimer() {
        // A Timer thread fires every 500 ms and posts each update through a Handler on the calling
        // thread, because the TextView may only be touched on the UI thread.
        Timer myTimer = new Timer();
        final Handler uiHandler = new Handler();
        final TextView txtResult = (TextView) findViewById(R.id.moreInfoText);

        final TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        txtResult.setText(String.format("( %d, %d\nSt-%s\nPr-%s)", m_nextButton.getVisibility(), count ++, m_saveState, m_savePrevState));
                    }
                });
            }
        };
        myTimer.schedule(doAsynchronousTask, 0, 500);
    }

    protected void setImage(int image, boolean animated) {
        ImageView iv;
        // When animated is false the rotate_in and rotate_out animations play; when it is true the
        // _back variants play.
        if (!animated)
            iv = (ImageView) changeView(R.id.image_view, R.layout.item_image_view, R.anim.rotate_in, R.anim.rotate_out);
        else
            iv = (ImageView) changeView(R.id.image_view, R.layout.item_image_view, R.anim.rotate_in_back, R.anim.rotate_out_back);

        iv.setImageResource(image);
    }

    protected void setMainView(int id) {
        setMainView(id, true);
    }

    /**
     * The current main view, which may be the scroll, is replaced by layout id at the same index.
     * Inflating with the parent but without attaching it gives correct layout params before
     * addView.
     */
    protected void setMainView(int id, boolean next) {
        AnimateView(m_mainView, next, false);
        ViewGroup parent = (ViewGroup) m_mainView.getParent();
        int index = parent.indexOfChild(m_mainView);
        parent.removeView(m_mainView);
        m_mainView = getLayoutInflater().inflate(id, parent, false);
        parent.addView(m_mainView, index);
        AnimateView(m_mainView, next, true);
    }

    protected void setDialogView(int id) {
        setDialogView(id, true, true);
    }

    protected void setDialogView(int id, boolean next) {
        setDialogView(id, next, true);
    }

    /**
     * If another main view is shown, the scroll is restored at its index and that swap is the only
     * animation; otherwise the dialog itself animates. The resize step is posted so it runs after
     * measuring.
     */
    protected void setDialogView(int id, boolean next, boolean resize) {
        boolean animate = true;
        // Вернуть прокрутку с диалогом на место основного вида
        if(m_mainView != m_mainScroll)
        {
            animate = false;

            AnimateView(m_mainView, next, false);

            ViewGroup parent = (ViewGroup) m_mainView.getParent();
            int index = parent.indexOfChild(m_mainView);

            parent.removeView(m_mainView);
            parent.addView(m_mainScroll, index);

            m_mainView = m_mainScroll;
            AnimateView(m_mainView, next, true);
        }

        if(animate)
        {
            AnimateView(m_dialogView, next, false);
        }

        ViewGroup parent = (ViewGroup) m_dialogView.getParent();
        int index = parent.indexOfChild(m_dialogView);
        parent.removeView(m_dialogView);
        m_dialogView = getLayoutInflater().inflate(id, parent, false);
        parent.addView(m_dialogView, index);

        if(resize)
            m_dialogView.post(new Runnable() {
                @Override
                public void run() {
                    resizeDialog();
                }
            });

        if(animate)
            AnimateView(m_dialogView, next, true);
    }

    private void resizeDialog()
    {
        // The dialog is only stretched while the scroll is shown; a height of 0 means it is not
        // laid out yet.
        if(m_mainScroll != m_mainView) return;

        int vH = m_dialogView.getHeight();
        if(vH == 0) return;

        // The 30 pixels match the top and bottom margins of 15. For example, a scroll of 800 with
        // a dialog of 500 gives a height of 770, while a dialog of 770 or more keeps its size.
        int sH = m_mainScroll.getHeight() - 30;
        if(vH >= sH) return;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sH);
        params.setMargins(10, 15, 5, 15);
        m_dialogView.setLayoutParams(params);
    }

    /**
     * The next flag picks the side: hiding slides out right or in left, and showing slides in
     * right or out left.
     */
    private void AnimateView(View v, boolean next, boolean show) {
        if(show) {
            if(next)
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
            else
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
        } else {
            if(next)
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
            else
                v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
        }
    }

    private View changeView(int id, int newId) {
        return changeView(id, newId, android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * If id is not in the current layout, nothing changes and the method returns null. A later
     * call with the same id finds the replacement only if the new layout's root carries that id.
     */
    private View changeView(int id, int newId, int in, int out) {
        View oldView = findViewById(id);
        View newView = null;
        if(oldView != null) {
            oldView.startAnimation(AnimationUtils.loadAnimation(this, out));
            ViewGroup parent = (ViewGroup) oldView.getParent();
            int index = parent.indexOfChild(oldView);
            parent.removeView(oldView);
            newView = getLayoutInflater().inflate(newId, parent, false);
            parent.addView(newView, index);
            newView.startAnimation(AnimationUtils.loadAnimation(this, in));
        }
        return newView;
    }
}
