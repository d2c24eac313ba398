package mdd.irbis.libs.droid.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.LinkedList;
import java.util.Queue;

import mdd.irbis.libs.droid.utils.LogUtils;

/**
 * One indeterminate wait dialog per instance; repeated show calls update its text instead of
 * opening new dialogs.
 */
public class MessageProgress {
	
	private Context         m_context        = null;
	private ProgressDialog  m_progressDialog = null;
	
	/**
	 * Holds texts set before the dialog was actually shown; onShow drains it and the last text
	 * wins.
	 */
	Queue<String> m_messageQueue = new LinkedList<String>();
	
    public MessageProgress(Context context) {
    	//-----------------------------------------------------------------
    	// Init params
    	//-----------------------------------------------------------------
    	m_context = context;
    }

    /**
     * The dialog closes after 500 ms. A show call made within that delay updates the dialog, which
     * then still closes when the delay ends.
     */
    public void hideMessageProgress() {
    	//-----------------------------------------------------------------
    	// Скрываем диалог (с задержкой в полсекунды)
    	//-----------------------------------------------------------------
        final Handler h = new Handler();

        h.postDelayed(new Runnable () {
            public void run () {
                if (m_progressDialog != null) {
                	m_progressDialog.dismiss();
                }
                    
                // Cleared even if the dialog was already gone, so the next show builds a new
                // dialog.
                m_progressDialog = null;
            }
        }, 500);	
    }
    
    public void showMessageProgress(String text) {
    	//-----------------------------------------------------------------
    	// Показываем диалог ожидания
    	//-----------------------------------------------------------------
    	showMessageProgress(null, text);
    }

    public void showMessageProgress(String title, String text) {
    	//-----------------------------------------------------------------
    	// Показываем диалог ожидания с текстом и/или заголовком
    	//-----------------------------------------------------------------    	
    	LogUtils.LogStringI("Message Progress - title: " 
    			+ (title != null && title.length() > 0 ? title.replace('\n', ' ') : "") 
    			+ ", text: " + (text != null && text.length() > 0 ? text.replace('\n', ' ') : ""));

    	boolean isStart = false;

    	if (m_progressDialog == null) {
    		isStart = true;
        	
    		m_progressDialog = new ProgressDialog(m_context);

    		// Спиннер работает, пользователь ждет
    		m_progressDialog.setIndeterminate(true);
    		// Нельзя закрыть окошко кнопкой Back, только через метод
    		m_progressDialog.setCancelable(false);
    		
    		// Как только диалог появился на экране, вытаскиваем все сообщения из очереди сообщений
    		m_progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					String message = "";
					
					// Polls until empty so that the final message is the one displayed and the
					// queue does not grow.
					while ((message = m_messageQueue.poll()) != null) {
						// Присваиваем его диалогу
						m_progressDialog.setMessage(message);
					}
				}
    		});
    	}

    	if (title != null) {
    		m_progressDialog.setTitle(title);
    	}

    	// Присваиваем диалогу сообщение
    	m_progressDialog.setMessage(text);

    	// Запускаем если он не стартован ранее
    	if (isStart) {
    		m_progressDialog.show();
    	}
    	
    	// Если еще не показывается, то добавляем сообщение в очередь на отображение
    	if (!m_progressDialog.isShowing()) {
    		// Only queued while show() has not yet made the dialog visible; onShow then sets the
    		// text again.
    		m_messageQueue.add(text);
    	}
    }	
}
