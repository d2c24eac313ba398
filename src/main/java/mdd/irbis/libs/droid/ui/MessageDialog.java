package mdd.irbis.libs.droid.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mdd.irbis.libs.droid.R;
import mdd.irbis.libs.droid.utils.LogUtils;

/**
 * One reusable dialog holder: each show replaces the dialog currently open. initialize must be
 * called first, since a Dialog is built from m_context.
 */
public class MessageDialog {
	
	private static final int    INFO_COLOR = 0xFF009900;
	private static final int    WARN_COLOR = 0xFFCCCC00;
	private static final int    ERRO_COLOR = 0xFFCC0000;
	private static final int    DFLT_COLOR = 0xFF404040;

	private static final String TEXT_BTN_NEXT   = "Далее";
	private static final String TEXT_BTN_EXIT   = "Выход";
	private static final String TEXT_BTN_CANCEL = "Отмена";

	private static final String TEXT_BTN_YES    = "Да";
	private static final String TEXT_BTN_NO     = "Нет";
	
    /**
     * SCHEME_MATERIAL selects another layout and leaves the background color as the layout sets
     * it.
     */
    public static final int SCHEME_DFLT = 0;
    public static final int SCHEME_INFO = 1;
    public static final int SCHEME_WARN = 2;
    public static final int SCHEME_ERRO = 3;
    public static final int SCHEME_MATERIAL = 4;

	/**
	 * 0 means no icon; the image view is then hidden.
	 */
	private int         m_imageResId = 0;
	private Context     m_context    = null;
	private Dialog      m_dialog     = null;
	private OnDialogExit m_onExit    = null;

	public interface OnDialogExit {
		void onExecute(boolean isYes);
	}
	
    public void initialize(Context context) {
    	//-----------------------------------------------------------------
    	// Init params
    	//-----------------------------------------------------------------
    	m_context = context;
    }
    
    public void initialize(Context context, int imageResId) {
    	//-----------------------------------------------------------------
    	// Init params
    	//-----------------------------------------------------------------
    	m_context    = context;
    	m_imageResId = imageResId;
    }
    
    public void setDialogIcon(int resId) {
    	//-----------------------------------------------------------------
    	// Установить иконку для будущего (-их) диалога (ов)
    	//-----------------------------------------------------------------
    	m_imageResId = resId;
    }
    
    public void hideDialogIcon() {
    	m_imageResId = 0;
    }
    
    /**
     * Also called before each new dialog, so at most one dialog from this object is on screen.
     */
    private void hideDialog() {
    	//-----------------------------------------------------------------
    	// Скрываем диалог
    	//-----------------------------------------------------------------
    	try {
    		if (m_dialog != null) {
    			m_dialog.dismiss();
    			
    			m_dialog = null;
    		}
    	}
    	catch (Exception e) {
    		LogUtils.LogException(e);
    	}
    }
	
	private View.OnClickListener getDialogOnClickListener() {
    	//-----------------------------------------------------------------
		// Get OnClickListener object
    	//-----------------------------------------------------------------
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the "yes" button reports true; the single close button and "no" both report
				// false.
				boolean isYes = (v.getId() == R.id.button_yes);
				
				// The dialog is dismissed before the callback runs, so the callback may open a new
				// dialog from the same object.
				hideDialog();
				
				if (m_onExit != null) {
					m_onExit.onExecute(isYes);
				}
			}
        };
	}
	
	private void show(String title, String text, int btnCount, 
	         		  String btnCaptionFirst, String btnCaptionSecond, 
	         		  int msgScheme, OnDialogExit onExit) {
    	//-----------------------------------------------------------------
    	// Show dialog message (process - Irbis)
    	//-----------------------------------------------------------------
    	LogUtils.LogStringI("Message Dialog - title: \"" + title + "\", text: \"" + text + "\"");
    	
    	// Init params
    	hideDialog();
    	
    	// Replaces the callback of any earlier dialog even if that dialog never got an answer.
    	m_onExit  = onExit;
    	m_dialog = new Dialog(m_context);

    	// Set format & view
    	m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (msgScheme == SCHEME_MATERIAL) {
			m_dialog.setContentView(R.layout.dialog_material);
		} else {
			m_dialog.setContentView(R.layout.dialog_layout);
		}
    	
    	// Back cannot close the dialog; only a button does, which guarantees that the callback
    	// runs.
    	m_dialog.setCancelable(false);
    	
    	// Set background color of message using message scheme
    	View layoutMessage = m_dialog.findViewById(R.id.LayoutMessage);

    	if (layoutMessage != null) {
    		switch (msgScheme) {
    		    case SCHEME_DFLT: layoutMessage.setBackgroundColor(DFLT_COLOR);
    		    	              break;
    		    case SCHEME_INFO: layoutMessage.setBackgroundColor(INFO_COLOR);
    		    	              break;
    		    case SCHEME_WARN: layoutMessage.setBackgroundColor(WARN_COLOR);
    		    	              break;
    		    case SCHEME_ERRO: layoutMessage.setBackgroundColor(ERRO_COLOR);
    		    	              break;
    		}
    	}

    	// Set image on dialog
    	ImageView imageView = (ImageView)m_dialog.findViewById(R.id.imageview_logo);

    	// The icon view is used without a null check, so both layouts must contain imageview_logo.
    	if (m_imageResId != 0) {
    		imageView.setVisibility(View.VISIBLE);
    		imageView.setImageResource(m_imageResId);
    	}
    	else {
    		imageView.setVisibility(View.GONE);
    	}
    	
    	// Set title of message
    	TextView textView = (TextView)m_dialog.findViewById(R.id.textview_title);
    	
    	if (textView != null) {
    		textView.setText(title);
    	}

    	// Set text of message
    	textView = (TextView)m_dialog.findViewById(R.id.textview_text);

    	if (textView != null) {
    		textView.setText(text);
    	}

    	// Set caption in button
    	if (btnCount == 1) {
    		// 1 - button
    		LinearLayout layout = (LinearLayout)m_dialog.findViewById(R.id.Layout_1button);
    		
    		if (layout != null) {
    			layout.setVisibility(View.VISIBLE);
    		}

    		Button button = (Button)m_dialog.findViewById(R.id.button_close);

    		if (button != null) {
    			button.setText(btnCaptionFirst);
    			button.setOnClickListener(getDialogOnClickListener());
    	    }
    	}
    	else {
    		// 2 - buttons
    		LinearLayout layout = (LinearLayout)m_dialog.findViewById(R.id.Layout_2buttons);
    		
    		if (layout != null) {
    			layout.setVisibility(View.VISIBLE);
    		}

    		Button button = (Button)m_dialog.findViewById(R.id.button_yes);
    		
    		if (button != null) {
    			button.setText(btnCaptionFirst);
    			button.setOnClickListener(getDialogOnClickListener());
    		}

    		button = (Button)m_dialog.findViewById(R.id.button_no);
    		
    		if (button != null) {
    			button.setText(btnCaptionSecond);
    			button.setOnClickListener(getDialogOnClickListener());
    		}
    	}
    	
    	// Show message dialog
    	m_dialog.show();
	}

	private void show(String title, String text, String btnCaption, int msgScheme) {
    	//-----------------------------------------------------------------
    	// Show message info dialog - 1 button
		// - param: btnCaption - text of text on button
    	//-----------------------------------------------------------------
		show(title, text, 1, btnCaption, "", msgScheme, null);
	}

	private void show(String title, String text, String btnCaptionFirst, 
			          String btnCaptionSecond, int msgScheme, OnDialogExit onExit) {
    	//-----------------------------------------------------------------
		// Show message info dialog - 2 button
		// - param: btnCaptionFirst - text of text on first button
		// - param: btnCaptionSecond - text of text on second button
    	//-----------------------------------------------------------------
		show(title, text, 2, btnCaptionFirst, btnCaptionSecond, msgScheme, onExit);
	}
	
	public void show(String title, String text, int msgScheme) {
		//-----------------------------------------------------------------
		// Show message info dialog - 1 button
		// - param: title - заголовок сообщения
		// - param: text  - текст сообщения
		//-----------------------------------------------------------------
		show(title, text, TEXT_BTN_NEXT, msgScheme);
	}
	
	public void show(String title, String text, int msgScheme, int resImageId) {
		//-----------------------------------------------------------------
		// Show message info dialog
		// - param: title - заголовок сообщения
		// - param: text  - текст сообщения
		// - param: msgScheme - цвет сообщения(ошибка, предупреждение, информация)
		// - param: resImageId - ид ресурса логотипа (показываемого в заголовке сообщения)
		//-----------------------------------------------------------------
		setDialogIcon(resImageId);
		
		// The icon is set for this one dialog only; setDialogIcon(0) afterwards hides the icon for
		// later dialogs, including any icon set earlier.
		show(title, text, TEXT_BTN_NEXT, msgScheme);
		
		setDialogIcon(0);
	}

	public void show(String title, String text, OnDialogExit onExit) {
		//-----------------------------------------------------------------
		// Show message dialog with 2 button
		// - param: title - заголовок сообщения
		// - param: text  - текст сообщения
		//-----------------------------------------------------------------
		show(title, text, TEXT_BTN_YES, TEXT_BTN_NO, SCHEME_DFLT, onExit);
	}	

	public void show(String title, String text, int msgScheme, OnDialogExit onExit) {
    	//-----------------------------------------------------------------
		// Show message dialog with exit/cancel buttons and callback option
    	//-----------------------------------------------------------------
		show(title, text, TEXT_BTN_EXIT, TEXT_BTN_CANCEL, msgScheme, onExit);
	}

	/**
	 * One button with a callback; the callback always gets false.
	 */
	public void showCallback(String title, String text, int msgScheme, OnDialogExit onExit) {
    	//-----------------------------------------------------------------
		// Show message info dialog with callback option
    	//-----------------------------------------------------------------
		show(title, text, 1, TEXT_BTN_NEXT, "", msgScheme, onExit);
	}

	public void showCallback2Btn(String title, String text, int msgScheme, OnDialogExit onExit) {
    	//-----------------------------------------------------------------
		// Show message info dialog with 2 button and callback option
    	//-----------------------------------------------------------------
		show(title, text, TEXT_BTN_YES, TEXT_BTN_NO, msgScheme, onExit);
	}
	
	public void showInfo(String title, String text) {
		//-----------------------------------------------------------------
        // Show info message window
        // - param: title - заголовок сообщения
		// - param: text  - текст сообщения
		//-----------------------------------------------------------------
		show(title, text, SCHEME_INFO);
	}
	
	public void showWarn(String title, String text) {
		//-----------------------------------------------------------------
        // Show warn message window
		// - param: title - заголовок сообщения
		// - param: text  - текст сообщения
		//-----------------------------------------------------------------
		show(title, text, SCHEME_WARN);
	}

	public void showError(String title, String text) {
		//-----------------------------------------------------------------
        // Show error message window
		// - param: title - заголовок сообщения
		// - param: text  - текст сообщения
		//-----------------------------------------------------------------
		show(title, text, SCHEME_ERRO);
	}
	
	public void showExit(String title, String text, String buttonCaption1, 
			             String buttonCaption2, OnDialogExit onExit) {
		//-----------------------------------------------------------------
        // Show message exit window
        // - param: title - заголовок сообщения
		// - param: text  - текст сообщения
		//-----------------------------------------------------------------
		show(title, text, buttonCaption1, buttonCaption2, SCHEME_DFLT, onExit);
	}	

	public void showExit(String title, String text, OnDialogExit onExit) {
		//-----------------------------------------------------------------
        // Show message exit window
        // - param: title - заголовок сообщения
		// - param: text  - текст сообщения
		//-----------------------------------------------------------------
		show(title, text, TEXT_BTN_EXIT, TEXT_BTN_CANCEL, SCHEME_DFLT, onExit);
	}
}
