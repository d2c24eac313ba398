/*
 * Keeps a leading "+" on a phone EditText. After each change, text that is empty or lacks "+" is
 * rewritten as "+" plus the getClearPhone result, with the caret at the end. The before and
 * on-change hooks do nothing.
 */
package mdd.irbis.libs.droid.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import mdd.irbis.libs.utils.FormatUtils;

public class TextWatcherPhone implements TextWatcher {

	/**
	 * Writes go to this view while reads come from the Editable, so it must be the view the
	 * watcher is attached to.
	 */
	public EditText m_editText;
	
	public TextWatcherPhone(EditText editPhome) {
		//-----------------------------------------------------------------
		// Constructor - init params
		//-----------------------------------------------------------------
		m_editText = editPhome;
	}
	
	@Override
	public void afterTextChanged(Editable text) {
		//-----------------------------------------------------------------
		// Observe phone with plus symbol
		//-----------------------------------------------------------------
		// Если нет "+", то устанавливаем в начале
		if (text.length() <= 0 || text.charAt(0) != '+') {
			String number = text.toString();
			// Empty text skips getClearPhone; for example, deleting the last character leaves just
			// "+".
			number        = (number != null && number.length() > 0 ? FormatUtils.getClearPhone(number) : "");
			
			// setText calls afterTextChanged again, but the new text starts with "+", so that
			// nested call changes nothing.
			m_editText.setText("+" + number);
			// The cursor goes to the end, e.g. "375" becomes "+375" with the cursor at 4.
			m_editText.setSelection(m_editText.getText().length());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, 
	                              int paramInt2, int paramInt3) {		
	}

	@Override
	public void onTextChanged(CharSequence paramCharSequence, int paramInt1, 
	                          int paramInt2, int paramInt3) {
	}
}
