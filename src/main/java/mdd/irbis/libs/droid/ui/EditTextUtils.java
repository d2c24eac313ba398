/*
 * Static helpers that find EditText views by id in one shared Activity, read and set their text,
 * validate the text, and attach focus listeners that reformat amounts and phone numbers.
 * initParams must run before any method that takes an editId, because every lookup goes through
 * m_activity and every failed check is reported through m_messageDialog. This state is static, so
 * the last initParams call applies to all callers. Each check method reads the text through
 * getEditValue, tests it, shows a dialog on failure and returns the result. The
 * setEditFocusHandler methods attach listeners that call the matching focusChanged method; the
 * phone variants also attach a TextWatcherPhone.
 */
package mdd.irbis.libs.droid.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import mdd.irbis.libs.droid.utils.LogUtils;
import mdd.irbis.libs.utils.DiffUtils;
import mdd.irbis.libs.utils.FormatUtils;

public class EditTextUtils {

    /**
     * Title of every failure dialog raised by the check methods.
     */
    private static final String CAPTION_INVALID_ENTER = "Неверный ввод";

    /**
     * Null until initParams runs, so calling any method that takes an editId before that throws a
     * NullPointerException.
     */
    private static Activity      m_activity = null;
    /**
     * Only the check methods use this, and only to report a failed check.
     */
    private static MessageDialog m_messageDialog = null;
    /**
     * Scheme passed to every failure dialog; it defaults to the warn scheme and only the
     * three-argument initParams changes it.
     */
    private static int 		     m_warnScheme = MessageDialog.SCHEME_WARN;
    
    /**
     * This overload leaves m_warnScheme as it was, so a scheme set by an earlier three-argument
     * call is kept.
     */
    public static void initParams(Activity activity, MessageDialog messageDialog) {
    	//-----------------------------------------------------------------
    	// Init params
    	//-----------------------------------------------------------------
    	m_activity       = activity;
    	m_messageDialog  = messageDialog;
    }
    
    public static void initParams(Activity activity, MessageDialog messageDialog, int warnScheme) {
    	//-----------------------------------------------------------------
    	// Init params
    	//-----------------------------------------------------------------
    	m_activity       = activity;
    	m_messageDialog  = messageDialog;
    	m_warnScheme     = warnScheme;
    }

    /**
     * A missing view and an empty field both return "", so the check methods treat a missing view
     * as empty text; for example, checkEditMinLen with minLen 1 then fails.
     */
    public static String getEditValue(int editId) {
    	//-----------------------------------------------------------------
    	// Get edit value
    	//-----------------------------------------------------------------
        EditText editText = (EditText) m_activity.findViewById(editId);
        
        if (editText == null) {
        	LogUtils.LogStringW("Warn. getEditValue method. Edit is missing: %d", editId);
        	
        	return "";
        }
        
        return editText.getText().toString();
    }
    
    public static void setEdit(int editId, String value, 
    						   Boolean requestFocus, Boolean cursorToEnd) {
    	//-----------------------------------------------------------------
    	// Set edit value
    	//-----------------------------------------------------------------
        EditText editText = (EditText)m_activity.findViewById(editId);
        
        if (editText != null) {
        	editText.setText(value);
        	
        	// Focus is requested before the caret is moved, so the caret is placed in the field
        	// that now has focus.
        	if (requestFocus) {
        		editText.requestFocus();
        	}
        	
        	if (cursorToEnd) {
        		// A selection at the text length puts the caret after the last character; for
        		// example, "125" gives position 3.
        		editText.setSelection(editText.getText().length());
        	}
        }
        else {
        	LogUtils.LogStringW("Warn. setEdit method. Edit is missing: %d", editId);
        }
    }
    
    public static void setEditFocus(int editId) {
    	//-----------------------------------------------------------------
    	// Set edit focus
    	//-----------------------------------------------------------------
        EditText editText = (EditText)m_activity.findViewById(editId);
        
        if (editText != null) {
    		editText.requestFocus();
        }
        else {
        	LogUtils.LogStringW("Warn. setEditFocus method. Edit is missing: %d", editId);
        }
    }
    
    /**
     * Passes only on an exact match; for example, len 9 with "12345678" (8 characters) fails and
     * shows the message.
     */
    public static boolean checkEditLen(int editId, int len, String message) {
    	//-----------------------------------------------------------------
    	// Check length of value in edit
    	//-----------------------------------------------------------------
    	boolean result = (getEditValue(editId).length() == len);
    	
    	if (!result) {
    		m_messageDialog.show(CAPTION_INVALID_ENTER, message, m_warnScheme);
    	}
    	
    	return result;
    }
    
    /**
     * The bound is inclusive: minLen 3 with "abc" passes.
     */
    public static boolean checkEditMinLen(int editId, int minLen, String message) {
    	//-----------------------------------------------------------------
    	// Check minimum length of value in edit
    	//-----------------------------------------------------------------
    	boolean result = (getEditValue(editId).length() >= minLen);
    	
    	if (!result) {
    		m_messageDialog.show(CAPTION_INVALID_ENTER, message, m_warnScheme);
    	}
    	
    	return result;
    }
    
    /**
     * The bound is inclusive: maxLen 3 with "abcd" fails.
     */
    public static boolean checkEditMaxLen(int editId, int maxLen, String message) {
    	//-----------------------------------------------------------------
    	// Check maximum length of value in edit
    	//-----------------------------------------------------------------
    	boolean result = (getEditValue(editId).length() <= maxLen);
    	
    	if (!result) {
    		m_messageDialog.show(CAPTION_INVALID_ENTER, message, m_warnScheme);
    	}
    	
    	return result;
    }
    
    /**
     * The raw text is tested as is, unlike the min/max value checks, which first pass it through
     * getClearAmount.
     */
    public static boolean checkEditNumeric(int editId, String message) {
    	//-----------------------------------------------------------------
    	// Check value in edit is number
    	//-----------------------------------------------------------------
    	boolean result = DiffUtils.isNumeric(getEditValue(editId));
    	
    	if (!result) {
    		m_messageDialog.show(CAPTION_INVALID_ENTER, message, m_warnScheme);
    	}
    	
    	return result;
    }
    
    /**
     * The text first goes through FormatUtils.getClearAmount, so a value that focusChangedAmount
     * has formatted can still be compared. The bound is inclusive: minVal 10 with "10" passes.
     */
    public static boolean checkEditMinVal(int editId, long minVal, String message) {
    	//-----------------------------------------------------------------
    	// Check minimum value of number in edit
    	//-----------------------------------------------------------------
    	String  value  = FormatUtils.getClearAmount(getEditValue(editId));
    	// The && short-circuits, so Long.valueOf runs only on text that isNumeric accepts.
    	boolean result = (DiffUtils.isNumeric(value) && Long.valueOf(value) >= minVal);
    	
    	if (!result) {
    		m_messageDialog.show(CAPTION_INVALID_ENTER, message, m_warnScheme);
    	}
    	
    	return result;
    }
    
    /**
     * Same flow as checkEditMinVal with an inclusive upper bound: maxVal 100 passes "100" and
     * fails "101".
     */
    public static boolean checkEditMaxVal(int editId, long maxVal, String message) {
    	//-----------------------------------------------------------------
    	// Check maximum value of number in edit
    	//-----------------------------------------------------------------
    	String  value  = FormatUtils.getClearAmount(getEditValue(editId));
    	boolean result = (DiffUtils.isNumeric(value) && Long.valueOf(value) <= maxVal);
    	
    	if (!result) {
    		m_messageDialog.show(CAPTION_INVALID_ENTER, message, m_warnScheme);
    	}
    	
    	return result;
    }

    /**
     * Empty text is left unchanged in both directions. On focus loss the text is formatted with 0
     * as the second argument to getFormatAmount. On focus gain the cleared form is shown, with the
     * caret at the end for editing.
     */
    public static void focusChangedAmount(View v, boolean hasFocus) {
        //-----------------------------------------------------------------
        // Handle onFocusChange() - for Amount
        //-----------------------------------------------------------------
        EditText editText = (EditText)v;
        String   strAmount = editText.getText().toString();
        
        if (strAmount.length() > 0) {
        	if (!hasFocus) {
        		editText.setText(FormatUtils.getFormatAmount(strAmount, 0));
        	}
        	else {
        		editText.setText(FormatUtils.getClearAmount(strAmount));
        		editText.setSelection(editText.getText().length());
        	}
        }
    }

    /**
     * Empty text becomes "+" whether focus is gained or lost. On focus loss the getClearPhone
     * result is formatted. On focus gain "+" is prefixed to that result and the caret goes to the
     * end.
     */
    public static void focusChangedPhoneAll(View v, boolean hasFocus) {
        //-----------------------------------------------------------------
        // Handle onFocusChange() - for Phone All
        //-----------------------------------------------------------------
        EditText editText = (EditText)v;
        String   strPhone = editText.getText().toString();

        if (strPhone.length() <= 0) {
            editText.setText("+");
        } else if (!hasFocus) {
            editText.setText(FormatUtils.getFormatPhoneAll(FormatUtils.getClearPhone(strPhone)));
        } else {
            editText.setText("+" + FormatUtils.getClearPhone(strPhone));
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * Same flow as focusChangedPhoneAll, except that focus loss formats with getFormatPhoneBy.
     */
    public static void focusChangedPhoneBY(View v, boolean hasFocus) {
        //-----------------------------------------------------------------
        // Handle onFocusChange() - for Phone
        //-----------------------------------------------------------------
        EditText editText = (EditText)v;
        String   strPhone = editText.getText().toString();
        
        if (strPhone.length() <= 0) {
        	editText.setText("+");
        }
        else if (!hasFocus) {
        	editText.setText(FormatUtils.getFormatPhoneBy(FormatUtils.getClearPhone(strPhone)));
        }
        else {
        	editText.setText("+" + FormatUtils.getClearPhone(strPhone));
        	editText.setSelection(editText.getText().length());
        }
    }
    
    /**
     * A view holds a single focus listener, so this replaces any listener set earlier.
     */
    public static void setEditFocusHandlerAmount(int editId) {
        //-----------------------------------------------------------------
        // Set OnFocusChangeListener - for Amount
        //-----------------------------------------------------------------
        EditText editText = (EditText)m_activity.findViewById(editId);
        
        if (editText != null) {
        	View.OnFocusChangeListener focused = new View.OnFocusChangeListener() {
        		@Override
        		public void onFocusChange(View v, boolean hasFocus) {
        			focusChangedAmount(v, hasFocus);
        		}	                                     
        	};
        	
        	editText.setOnFocusChangeListener(focused);
        }
        else {
        	LogUtils.LogStringW("Warn. setEditFocusHandler method. Edit is missing: %d", editId);	
        }
    }
    
    public static void setEditFocusHandlerPhoneAll(int editId) {
        //-----------------------------------------------------------------
        // Set OnFocusChangeListener - for Phone All
        //-----------------------------------------------------------------
        EditText editText = (EditText)m_activity.findViewById(editId);
        
        if (editText != null) {
        	View.OnFocusChangeListener focused = new View.OnFocusChangeListener() {
        		@Override
        		public void onFocusChange(View v, boolean hasFocus) {
        			focusChangedPhoneAll(v, hasFocus);
        		}	                                     
        	};
        	
        	editText.setOnFocusChangeListener(focused);
        	// addTextChangedListener adds to the existing watchers, so calling this twice on the
        	// same view attaches two TextWatcherPhone instances.
        	editText.addTextChangedListener(new TextWatcherPhone(editText));
        }
        else {
        	LogUtils.LogStringW("Warn. setEditFocusHandler method. Edit is missing: %d", editId);	
        }
    }
    
    public static void setEditFocusHandlerPhoneBY(int editId) {
        //-----------------------------------------------------------------
        // Set OnFocusChangeListener - for Phone BY
        //-----------------------------------------------------------------
        EditText editText = (EditText)m_activity.findViewById(editId);
        
        if (editText != null) {
        	View.OnFocusChangeListener focused = new View.OnFocusChangeListener() {
        		@Override
        		public void onFocusChange(View v, boolean hasFocus) {
        			focusChangedPhoneBY(v, hasFocus);
        		}	                                     
        	};
        	
        	editText.setOnFocusChangeListener(focused);
        	
        	// On Done, clearing focus runs focusChangedPhoneBY with hasFocus false, which formats
        	// the number. Returning false leaves the action unconsumed, so the default Done
        	// handling still runs.
        	editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) { 
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// Any exception from clearFocus is logged here instead of leaving the
						// editor callback.
						try {
							view.clearFocus();
						}
						catch (Exception e) {
							LogUtils.LogException(e);
						}
					}
					
		            return false;
		        }
		    });
        	
			// Added after the focus listener, so the rewrites made by the focus handler also pass
			// through this watcher.
			editText.addTextChangedListener(new TextWatcherPhone(editText));
        }
        else {
        	LogUtils.LogStringW("Warn. setEditFocusHandler method. Edit is missing: %d", editId);	
        }
    }
}
