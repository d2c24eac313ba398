/*
 * Turns a configuration object into rows of title and value for an Android list view. The
 * constructor builds an ordered list of display rules, each pairing a config key with a row title
 * and a value type, and adds extra rules when test mode is on. addItems walks those rules in
 * order, reads each key from the given IrbisConfig, formats the value by its type and keeps only
 * rows with non-empty text. getView then shows the kept rows with a recycled two-label layout, so
 * addItems must run before the list has anything to show.
 */
package mdd.irbis.mpos.appPay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import mdd.irbis.mpos.appPayI0.R;

public class IrbisConfAdapter extends BaseAdapter {
	
	/**
	 * Chooses which IrbisConfig getter addItems calls for a key and how that value is turned into
	 * text.
	 */
	private static enum ValueType {
		TYPE_STRING, 
		TYPE_INTEGER,
		TYPE_LONG,
		TYPE_TIME,
		TYPE_AMOUNT,
		TYPE_BOOLEAN
	}
	
	/**
	 * One display rule: the config key to read, the title shown on the row, and how the value is
	 * read and formatted.
	 */
	private static class ParamFormat {
		public String m_name;
		public String m_title;
		public ValueType m_valueType;
		
		public ParamFormat(String name, String title, ValueType valType) {
			m_name = name;
			m_title = title;
			m_valueType = valType;
		}
	}
	
	/**
	 * Filled only by the constructor; its order is the order of rows on screen.
	 */
	private ArrayList<ParamFormat> m_paramsFormat = new ArrayList<ParamFormat>();

	private class ConfigItem {
		public String m_name;
		public String m_value;
	}
	
	/**
	 * The rows actually shown; rebuilt from scratch by each addItems call.
	 */
	private ArrayList<ConfigItem> m_items = new ArrayList<ConfigItem>();

	private LayoutInflater m_inflater=null;
	
	/**
	 * versionCode only goes into the title of the application version row, and isTestMode adds the
	 * connection, EMV, update and log rules after the common ones.
	 */
	public IrbisConfAdapter( LayoutInflater inflater, String versionCode, boolean isTestMode ) {
		super();
		m_inflater = inflater;
		
	    addParamFormat("CLIENT_ID", "Регистрационный идентификатор", ValueType.TYPE_STRING);
	    addParamFormat("CONTRACT_ID", "Номер договора", ValueType.TYPE_STRING);
	    addParamFormat("SELLER_NAME", "Наименование ОТС", ValueType.TYPE_STRING);
	    addParamFormat("SELLER_INFO", "Адрес ОТС", ValueType.TYPE_STRING);
	    addParamFormat("DEVICE_TYPE", "Модель устройства", ValueType.TYPE_STRING);
	    addParamFormat("SERIAL_NUMBER", "Серийный номер", ValueType.TYPE_STRING);
	    addParamFormat("DEVICE_PERMISSIONS", "Разрешения устройства", ValueType.TYPE_STRING);
	    addParamFormat("CARD_SUPPORT_MODE", "Дополнительные разрешения устройства", ValueType.TYPE_STRING);
	    addParamFormat("NODE_CRT_EXP", "Срок действия личного сертификата", ValueType.TYPE_STRING);
	    addParamFormat("TRUST_CRT_EXP", "Срок действия доверенного сертификата", ValueType.TYPE_STRING);
	    addParamFormat("MIN_TRN_AMOUNT", "Минимальная сумма операции", ValueType.TYPE_AMOUNT);
		addParamFormat("MAX_TRN_AMOUNT", "Максимальная сумма операции", ValueType.TYPE_AMOUNT);
		addParamFormat("RETURN_ENABLED", "Разрешение операции Отмена операции", ValueType.TYPE_BOOLEAN);
		addParamFormat("ALLOW_NO_SMS", "Разрешить без SMS", ValueType.TYPE_BOOLEAN);
		addParamFormat("START_HOURS", "Часы работы, с", ValueType.TYPE_TIME);
		addParamFormat("STOP_HOURS", "Часы работы, до", ValueType.TYPE_TIME);
		
	    addParamFormat("CONFIG_APP_VER", "Версия приложения ("+versionCode+")", ValueType.TYPE_STRING);
	    addParamFormat("DEVICE_SW", "Версия mPOS", ValueType.TYPE_STRING);

		if (isTestMode) {
			addParamFormat("PAY_DETAIL_COMBO", "Выбор типа страховки", ValueType.TYPE_BOOLEAN);
		    addParamFormat("PAY_DETAIL_TEXT", "Назначение платежа/ доп.инф.", ValueType.TYPE_BOOLEAN);
			addParamFormat("HOST", "Основной адрес подключения", ValueType.TYPE_STRING);
			addParamFormat("PORT", "Основной порт подключения", ValueType.TYPE_INTEGER);
			
			addParamFormat("HOST_1", "Дополнительный адрес подключения 1", ValueType.TYPE_STRING);
			addParamFormat("PORT_1", "Дополнительный порт подключения 1", ValueType.TYPE_INTEGER);
			addParamFormat("HOST_2", "Дополнительный адрес подключения 2", ValueType.TYPE_STRING);
			addParamFormat("PORT_2", "Дополнительный порт подключения 2", ValueType.TYPE_INTEGER);
			addParamFormat("HOST_3", "Дополнительный адрес подключения 3", ValueType.TYPE_STRING);
			addParamFormat("PORT_3", "Дополнительный порт подключения 3", ValueType.TYPE_INTEGER);
			addParamFormat("HOST_4", "Дополнительный адрес подключения 4", ValueType.TYPE_STRING);
			addParamFormat("PORT_4", "Дополнительный порт подключения 4", ValueType.TYPE_INTEGER);
			
			addParamFormat("ACTIVATE_HOST", "Основной адрес активации", ValueType.TYPE_STRING);
			addParamFormat("ACTIVATE_PORT", "Основной порт активации", ValueType.TYPE_INTEGER);
			addParamFormat("ACTIVATE_HOST_1", "Дополнительный адрес активации", ValueType.TYPE_STRING);
			addParamFormat("ACTIVATE_PORT_1", "Дополнительный порт активации", ValueType.TYPE_INTEGER);
			addParamFormat("EMV_CONFIG_CHECK", "Отметка Emv Aid конфигурации", ValueType.TYPE_STRING);
			addParamFormat("EMV_PUBLIC_KEYS_CHECK", "Отметка Emv Capk конфигурации", ValueType.TYPE_STRING);
			addParamFormat("AIDS_LOADED", "Параметр AIDS_LOADED", ValueType.TYPE_BOOLEAN);
			addParamFormat("AIDS_UPDATE", "Параметр AIDS_UPDATE", ValueType.TYPE_BOOLEAN);
			addParamFormat("AIDS_RESTORE", "Параметр AIDS_RESTORE", ValueType.TYPE_BOOLEAN);
			addParamFormat("UPDATE_FIRMWARE_FAIL", "Флаг обновления прошивки", ValueType.TYPE_BOOLEAN);
			addParamFormat("UPDATE_EXEC_SCRIPT", "Флаг обновления ключей", ValueType.TYPE_BOOLEAN);
			addParamFormat("LOGIN_DURATION", "Период авторизации", ValueType.TYPE_INTEGER);
			addParamFormat("LOG_FILE_NAME", "Папка журнала", ValueType.TYPE_STRING);
			addParamFormat("LOG_STATE", "Статус журнала", ValueType.TYPE_STRING);
		}
	}

	public void addParamFormat(String name, String title, ValueType valType) {
		ParamFormat paramFormat = new ParamFormat(name, title, valType);
		m_paramsFormat.add(paramFormat);
	}

	private void clearItems() {
		m_items.clear();
	}
	
	@Override
	public int getCount() {
		return m_items.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addItems( IrbisConfig mcaConfig ) {
		clearItems();

		for (int i = 0; i < m_paramsFormat.size(); i++) {
			String value = "";

			ParamFormat paramFormat = m_paramsFormat.get(i);
			if (paramFormat.m_valueType == ValueType.TYPE_STRING) {
				value = mcaConfig.getString(paramFormat.m_name);
			} else if (paramFormat.m_valueType == ValueType.TYPE_INTEGER) {
				// Zero or negative numbers count as unset, so the value stays empty and the row is
				// dropped.
				if (mcaConfig.getInteger(paramFormat.m_name) > 0) {
					value = String.valueOf(mcaConfig.getInteger(paramFormat.m_name));
				}
			} else if (paramFormat.m_valueType == ValueType.TYPE_LONG) {
				if (mcaConfig.getLong(paramFormat.m_name) > 0) {
					value = String.valueOf(mcaConfig.getLong(paramFormat.m_name));
				}
			} else if (paramFormat.m_valueType == ValueType.TYPE_TIME) {
				// time is stored as HHMM
				if (mcaConfig.getInteger(paramFormat.m_name) > 0) {
					// The stored HHMM number is split by /100 and %100, so 930 becomes "09:30" and
					// 1800 becomes "18:00".
					value = String.format("%02d:%02d",
							(mcaConfig.getInteger(paramFormat.m_name)/100),
							(mcaConfig.getInteger(paramFormat.m_name)%100) );
				}
			} else if (paramFormat.m_valueType == ValueType.TYPE_AMOUNT) {
				if (mcaConfig.getLong(paramFormat.m_name) > 0) {
					// The amount goes to CurrencyFormatter as a digit string together with the
					// base currency exponent from CurrencyHolder, and the base currency code is
					// appended after a space.
					value = CurrencyFormatter.formatAmount(
							String.valueOf(mcaConfig.getLong(paramFormat.m_name)),
							CurrencyHolder.getInstance().getCurrencyBaseExponent()) + " "
						  + CurrencyHolder.getInstance().getCurrencyBaseCode();
				}
			} else if (paramFormat.m_valueType == ValueType.TYPE_BOOLEAN) {
				// Booleans always produce the Russian yes or no text, so every boolean rule yields
				// a row even when the flag is false.
				if (mcaConfig.getBoolean(paramFormat.m_name)) {
					value = "да";
				} else {
					value = "нет";
				}
			}

			// Rows with empty text are left out, so an unset string, a non-positive number or
			// time, or a non-positive amount shows nothing rather than a blank row.
			if (value.length() > 0) {
				ConfigItem configItem = new ConfigItem();
				configItem.m_name = paramFormat.m_title;
				configItem.m_value = value;
				m_items.add(configItem);
			}
		}
		// Tells the attached list to ask for getCount and getView again so the rebuilt rows are
		// displayed.
		notifyDataSetChanged();
	}

    /**
     * Uses the view holder pattern: a new row is inflated and its two labels looked up only when
     * no recycled view is passed in; otherwise the labels come from the tag set earlier.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewConfHolder holder;
        if (convertView == null) {
			convertView = m_inflater.inflate(R.layout.item_setting, parent, false);
        	holder = new ViewConfHolder();
           	holder.m_tvName = (TextView) convertView.findViewById(R.id.lb_name);
        	holder.m_tvValue = (TextView) convertView.findViewById(R.id.lb_value);
            convertView.setTag(holder);
        } else {
            // A recycled view always carries the holder set when it was inflated here, so the cast
            // holds for rows made by this adapter.
            holder = (ViewConfHolder) convertView.getTag();
        }

    	holder.m_tvName.setText(m_items.get(position).m_name);
    	holder.m_tvValue.setText(m_items.get(position).m_value);
        return convertView;		    
    }

    /**
     * Caches the name and value labels of one row so findViewById runs once per inflated view, not
     * on every scroll.
     */
    private static class ViewConfHolder {
    	public TextView m_tvName;
    	public TextView m_tvValue;
    }
}
