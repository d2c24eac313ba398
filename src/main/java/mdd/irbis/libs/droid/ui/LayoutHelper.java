package mdd.irbis.libs.droid.ui;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import mdd.irbis.libs.droid.utils.LogUtils;

/**
 * Plays entry animations after setting an activity's content view. The context must be an
 * Activity.
 */
public class LayoutHelper {

	/**
	 * Kept only when the display metrics cannot be read, e.g. when the context is not an Activity.
	 */
	private float   m_screenWidth   = 200f;
	private Context m_context       = null;
	private int     m_titleViewId   = -1;
	private int     m_workspaseViewId = -1;

    public LayoutHelper(Context context) {
    	//-----------------------------------------------------------------
    	// Init params
    	//-----------------------------------------------------------------
    	m_context = context;

    	try {
    		DisplayMetrics metrics = new DisplayMetrics();
    		
        	((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	
        	m_screenWidth = metrics.widthPixels;
    	}
    	catch (Exception e) {
    		LogUtils.LogException(e);
    	}
    }
    
	/**
	 * Must be called before setContentAnimateView; with the default -1 ids the views are not found
	 * and the animation fails inside the catch.
	 */
	public void setViewIds(int titleViewId, int workspaseViewId) {
		//-----------------------------------------------------------------
		// Установка вью-элементов (то есть тех чьи позиции подлежат
		// анимации),   принимает int titleViewId - идентификатор вью заголовка,
		// int workspaseViewId - идентификатор вью рабочей области
		//-----------------------------------------------------------------
		m_titleViewId     = titleViewId;
		m_workspaseViewId = workspaseViewId;
	}
    
    public void setContentAnimateView(int layoutId) {
		//-----------------------------------------------------------------
		// Устанавливаем экран
		//-----------------------------------------------------------------
		try {
			((Activity)m_context).setContentView(layoutId);

			// Основное содержимое
			View animatedView = ((Activity)m_context).findViewById(m_workspaseViewId);

			// AnimationSet - набор простейших анимаций которые мы последовательно применим к выделенному нами элементу
			AnimationSet animSetWorkspace = new AnimationSet(true);

			// Определяем каждый отдельную анимацию и добавляем в "набор"
			// Перемещаем основное содержимое со сдвигом влево, анимация продлится 1 секунду
			TranslateAnimation transMain = new TranslateAnimation(-(m_screenWidth-1), 0, 0, 0);
			transMain.setDuration(1000);

			// Добавляем анимацию
			animSetWorkspace.addAnimation(transMain);

			// Так, последнее короткое но сильно влияющее на результат: 1) нужно ли вернуть элемент в прежнее положение после анимации
			// 2) Нужно ли применить эффект анимации до ее запуска, если определена задержка старта анимации
			animSetWorkspace.setFillAfter(false);
			animSetWorkspace.setFillBefore(true);

			//-----------------------------------------------------------------
			// Продолжаем обработку экрана: сдвигаем заголовок
			//-----------------------------------------------------------------
			// Первый элемент анимации один: перемещение заголовка
			// AnimationSet - набор простейших анимаций которые мы последовательно
			// применим к выделенному нами элементу
			AnimationSet animSetTitle = new AnimationSet(true);

			// Самые простые в управлении виды анимации-элементы, в т.ч. анимировать
			// повороты, перемещения, изменения размеров и т.д.
			// Определяем каждый отдельную анимацию и добавляем в "набор"
			// Перемещаем заголовок со сдвигом вправо, анимация продлится 1 секунду
			TranslateAnimation transTitle = new TranslateAnimation(m_screenWidth-1, 0, 0, 0);
			transTitle.setDuration(1000);

			// Добавляем анимацию
			animSetTitle.addAnimation(transTitle);

			// Так, последнее короткое но сильно влияющее на результат: 1) нужно ли вернуть элемент в прежнее положение после анимации
			// 2) Нужно ли применить эффект анимации до ее запуска, если определена задержка старта анимации
			animSetTitle.setFillAfter(false);
			animSetTitle.setFillBefore(true);

			// Собственно запускаем анимацию - для обоих вью
			View animatedTitle = ((Activity)m_context).findViewById(m_titleViewId);

			animatedView.startAnimation(animSetWorkspace);
			animatedTitle.startAnimation(animSetTitle);
		}
		catch (Exception e) {
			LogUtils.LogException(e);
		}
	}
    
    public void setContentMainView(int layoutId, int viewId) {
		//-----------------------------------------------------------------
		// Устанавливаем экран
		//-----------------------------------------------------------------
		try {
			((Activity)m_context).setContentView(layoutId);

			View animatedView = ((Activity)m_context).findViewById(viewId);

			// AnimationSet - набор простейших анимаций которые мы последовательно
			// применим к выделенному нами элементу
			AnimationSet animSetTitle = new AnimationSet(true);

			// Самые простые в управлении виды анимации-элементы, в т.ч. анимировать
			// повороты, перемещения, изменения размеров и т.д.
			AlphaAnimation alphTitle = new AlphaAnimation(0.2f, 1);
			alphTitle.setDuration(1000);

			ScaleAnimation scaleTitle = new ScaleAnimation(0.2f, 1, 0.2f, 1);
			scaleTitle.setDuration(1000);

			// Добавляем анимацию
			animSetTitle.addAnimation(alphTitle);
			animSetTitle.addAnimation(scaleTitle);

			// Так, последнее короткое но сильно влияющее на результат: 1) нужно ли вернуть элемент в прежнее положение после анимации
			// 2) Нужно ли применить эффект анимации до ее запуска, если определена задержка старта анимации
			animSetTitle.setFillAfter(false);
			animSetTitle.setFillBefore(true);

			// Запускаем анимацию
			animatedView.startAnimation(animSetTitle);
		}
		catch (Exception e) {
			LogUtils.LogException(e);
		}
	}
}
