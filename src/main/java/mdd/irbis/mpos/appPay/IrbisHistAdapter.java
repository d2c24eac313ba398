/*
 * Feeds an Android list with a payment history read from an XML response, in one of three modes:
 * every transaction record, only the records counted as successful, or batch totals. addItems
 * parses the records and totals into three lists, resolving currencies and formatting amounts, and
 * then notifies the list. getView renders the row for the current mode into a recycled row layout
 * and colours its header from the status class, operation title and detail state. setHistoryType
 * switches which list getCount, getView and the per-position getters read, so a position is only
 * valid under the mode in which it was obtained.
 */
package mdd.irbis.mpos.appPay;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import mdd.irbis.libs.droid.utils.LogUtils;
import mdd.irbis.libs.utils.DateTimeUtils;
import mdd.irbis.mpos.appPayI0.IrbisMain;
import mdd.irbis.mpos.appPayI0.R;

/**
 * Адаптер для отображения ведомости
 * 
 */
public class IrbisHistAdapter extends BaseAdapter {
	/**
	 * Selects which of the three lists getCount, getView and the per-position getters read; it
	 * starts as FULL.
	 */
	private IrbisHistAdapter.HistoryType m_historyType;
	private ArrayList<IrbisHistAdapter.HistoryItem> m_allItems;
	/**
	 * Holds the same HistoryItem objects that m_allItems holds, filtered by isItemSuccess, so
	 * positions in the two lists differ once any failed record exists.
	 */
	private ArrayList<IrbisHistAdapter.HistoryItem> m_successItems;
	private ArrayList<IrbisHistAdapter.TotalsItem> m_totalsItems;
	/**
	 * Fallback from a numeric currency code to a letter code, used by addItems when CurrencyHolder
	 * has no entry; amounts in these currencies are formatted with exponent 2.
	 */
	private HashMap<String, String> reserveCurrencyMap = null;
	private LayoutInflater m_inflater = null;
	/**
	 * Colour values are resolved once in the constructor and used by getView to paint the row
	 * header.
	 */
	private int hist_red;
	private int hist_yellow_light;
	private int hist_yellow;
	private int hist_gray;
	private int hist_green;
	private int hist_green_light;
	private int hist_blue;
	/**
	 * One transaction row; every field holds display text taken from the response, some of it
	 * already translated or formatted by addItems.
	 */
	private class HistoryItem {
		public String m_operation;
		public String m_amount;
		public String m_chqNumber;
		public String m_curCode;
		public String m_dateTime;
		public String m_pan;
		public String m_purpose;
		public String m_clientPhone;
		public String m_srvTrnId;
		private String m_statusCode;
		private String m_statusClass;
		private String m_statusDesc; 
		private String m_authCode;
		private String m_reference;
		private String m_actionCode;
		private String m_trnDetailState;
	}

	/**
	 * One batch row; m_subTotalsNames and m_subTotalsAmounts hold newline-separated lists whose
	 * lines correspond one to one.
	 */
	private class TotalsItem {
		public String m_batchId;
		public String m_count;
		public String m_openDt;
		public String m_amount;
		public String m_state;
		public String m_subTotalsNames;
		public String m_subTotalsAmounts;
	}

	public enum HistoryType {
		HISTORY_TYPE_FULL,
		HISTORY_TYPE_SUCCESS,
		HISTORY_TYPE_TOTALS
	}
	
	// контруктор адаптера
	public IrbisHistAdapter(LayoutInflater inflater) {
		m_historyType = HistoryType.HISTORY_TYPE_FULL;
		m_allItems = new ArrayList<IrbisHistAdapter.HistoryItem>();
		m_successItems = new ArrayList<IrbisHistAdapter.HistoryItem>();
		m_totalsItems = new ArrayList<IrbisHistAdapter.TotalsItem>();
		
		reserveCurrencyMap = new HashMap<String, String>();
		
		m_inflater = inflater;
		// The colours come from the inflater's context, so that context must carry this package's
		// colour resources.
		Context ctx = m_inflater.getContext();
		hist_red = ctx.getResources().getColor(R.color.hist_red);
		hist_yellow_light = ctx.getResources().getColor(R.color.hist_yellow_light);
		hist_yellow = ctx.getResources().getColor(R.color.hist_yellow);
		hist_gray = ctx.getResources().getColor(R.color.hist_gray);
		hist_green = ctx.getResources().getColor(R.color.hist_green);
		hist_green_light = ctx.getResources().getColor(R.color.hist_green_light);
		hist_blue = ctx.getResources().getColor(R.color.hist_blue);
		
		reserveCurrencyMap.put("933", "BYN");
		reserveCurrencyMap.put("643", "RUB");
		reserveCurrencyMap.put("840", "USD");
		reserveCurrencyMap.put("978", "EUR");
		reserveCurrencyMap.put("985", "PLN");
		reserveCurrencyMap.put("980", "UAH");

	}

	// очистка коллекций
	private void clearItems() {
		m_allItems.clear();
		m_successItems.clear();
		m_totalsItems.clear();
	}

	/**
	 * An empty class, Info and Warn (in any case) count as success; anything else, for example
	 * Error, counts as failed. This test drives both the success list and the red header in
	 * getView.
	 */
	private boolean isItemSuccess(String statusClass) {
		return (statusClass.length() <= 0 || statusClass.equalsIgnoreCase("Info") || statusClass
				.equalsIgnoreCase("Warn"));
	}

	/**
	 * Matches the batch state ignoring case; any other value, including an empty one, becomes the
	 * unknown title.
	 */
	private static String getBatchStateTitle(String value) {
		return (value.equalsIgnoreCase("Opened") ? "открыт"
				: value.equalsIgnoreCase("Closed") ? "закрыт"
						: value.equalsIgnoreCase("Processed") ? "обработан"
								: value.equalsIgnoreCase("Disputed") ? "оспорен" : "Неизвестно");
	}
	
	@Override
	public int getCount() {
		// Any mode other than FULL and SUCCESS reads the totals list.
		return (m_historyType == HistoryType.HISTORY_TYPE_FULL ? m_allItems.size()
				: m_historyType == HistoryType.HISTORY_TYPE_SUCCESS ? m_successItems.size()
						: m_totalsItems.size());
	}
	/**
	 * Gives the row count for a given mode without switching to it, so a caller can check whether
	 * a mode has rows.
	 */
	public int getCount(HistoryType value) {
		return (value == HistoryType.HISTORY_TYPE_FULL ? m_allItems.size()
				: value == HistoryType.HISTORY_TYPE_SUCCESS ? m_successItems.size()
						: m_totalsItems.size());
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, rather than a row object; row data is exposed
		// through the per-position getters further down.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * An empty value hides the view and leaves its old text in place, while a non-empty value
	 * shows the view and sets the text. Rows are recycled, so a view hidden for one row must be
	 * shown again for the next.
	 */
	private void setTvIfExists(TextView tv, String value) {
		if (value.length() > 0) {
			if (tv.getVisibility() == View.GONE) {
				tv.setVisibility(View.VISIBLE);
			}
			tv.setText(value);
		}
		else if (tv.getVisibility() != View.GONE) {
			tv.setVisibility(View.GONE);
		}
	}
	
	// кэш
	private static class ViewHolder {
		public LinearLayout m_llTitle;
		public LinearLayout m_llAdditional;
		public TextView m_tvTitle;
		public TextView m_tvAmount;
		public TextView m_tvLine1;
		public TextView m_tvNumber;
		public TextView m_tvDateTime;
		public TextView m_tvLine2;
		public TextView m_tvLine3;
		public TextView m_tvLine4;
		public TextView m_tvAddItem1;
		public TextView m_tvAddItem2;
		public TextView m_tvAddItem3;
	}

	public void setHistoryType(HistoryType value) {
		m_historyType = value;
		// Makes the list query getCount and getView again under the new mode.
		notifyDataSetChanged();
	}
	
	// заполнение объектов
	public void addItems(IrbisXml mcaXml, boolean isUpdate) {
		// With isUpdate true, new records are appended after the current ones, so loading the same
		// response twice shows every record twice.
		if (isUpdate == false) {
			clearItems();
		}
		// XPath positions are 1-based, so the loop runs from 1 up to and including the count; an
		// empty response adds nothing and, when isUpdate is true, leaves the earlier items in
		// place.
		for (int i = 1; i <= mcaXml.getXPathCount("/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec"); i++) {
			HistoryItem histItem = new HistoryItem();
			// getView and isReverse compare this title with the literals Оплата and Отмена, so
			// header colours and the reverse and cancel tests depend on the titles
			// getOperationTitle returns.
			histItem.m_operation = IrbisOperation.getOperationTitle(mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnInf/TrnType", i));
			histItem.m_statusClass = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnStatus/StatusClass", i);
			histItem.m_statusCode = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnStatus/StatusCode", i);
			histItem.m_statusDesc = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnStatus/StatusText", i);
			histItem.m_chqNumber = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnSrvInf/SrvTrnNumber", i);
			// The minute-precision string is parsed again by isReverse, which reads only its
			// leading yyyy-MM-dd part.
			histItem.m_dateTime = DateTimeUtils.formatXmlDateTimeToMin(mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec", "TrnDt", i));
			histItem.m_pan = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnMaskPan", i);
			histItem.m_purpose = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnInf/Purpose", i);
			histItem.m_authCode = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnSrvInf/AuthCode", i);
			histItem.m_reference = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnSrvInf/RefNum", i);
			histItem.m_actionCode = IrbisOperation.updateActionCode(mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnSrvInf/ActionCode", i));
			histItem.m_trnDetailState = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnDetailState", i);
			histItem.m_clientPhone = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnInf/ClientPhone", i);
			// Comes from TrnInf/SrvTrnNumber, while m_chqNumber above comes from
			// TrnSrvInf/SrvTrnNumber; getTrnId and getNumb return these two different fields.
			histItem.m_srvTrnId = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnInf/SrvTrnNumber", i);
			
			
			histItem.m_curCode = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
					"TrnInf/CurAmt/CurCode", i);
			
			// A numeric code is looked up in CurrencyHolder first and uses that currency's
			// exponent. If CurrencyHolder has no entry, the reserve map is tried with exponent 2.
			// Otherwise the raw code is kept and exponent 0 is used. For example, "933" unknown to
			// CurrencyHolder becomes BYN and its amount is formatted with exponent 2.
			if(histItem.m_curCode.matches("^\\d+$")) {
				
				Integer curId = Integer.parseInt(histItem.m_curCode);
				String curCode = CurrencyHolder.getInstance().getCurrencyCodeById(curId);
				
				if(curCode != null) {
					histItem.m_curCode = curCode;
					histItem.m_amount = CurrencyFormatter.formatAmount(mcaXml.getXPathElement(
						"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
						"TrnInf/CurAmt/Amt", i), CurrencyHolder.getInstance().getCurrencyExponentById(curId));
						
				} else {
					
					String reserveCode = reserveCurrencyMap.get(histItem.m_curCode);
					
					if(reserveCode != null) {
						histItem.m_curCode = reserveCode;
						histItem.m_amount = CurrencyFormatter.formatAmount(mcaXml.getXPathElement(
								"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
								"TrnInf/CurAmt/Amt", i), 2);
					} else {
						histItem.m_amount = CurrencyFormatter.formatAmount(mcaXml.getXPathElement(
								"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
								"TrnInf/CurAmt/Amt", i), 0);
					}
				}
				
				
			} else {
				
				// A non-numeric code keeps its text and is only used to choose the exponent. The
				// reserve map's keys are all digits, so a letter code such as USD is not found and
				// takes exponent 0.
				String curCode = reserveCurrencyMap.get(histItem.m_curCode);
				
				if(curCode != null) {
					histItem.m_amount = CurrencyFormatter.formatAmount(mcaXml.getXPathElement(
							"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
							"TrnInf/CurAmt/Amt", i), 2);
				} else {
					histItem.m_amount = CurrencyFormatter.formatAmount(mcaXml.getXPathElement(
							"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTrnList/HistTrnRec",
							"TrnInf/CurAmt/Amt", i), 0);
				}
				
			}
			
			// Every record goes into the full list, and only records that pass isItemSuccess also
			// go into the success list.
			m_allItems.add(histItem);
			if (isItemSuccess(histItem.m_statusClass)) {
				m_successItems.add(histItem);
			}
		}
		// Totals follow the same isUpdate rule as records, either replacing or appending. Their
		// amounts use the base exponent and base code from CurrencyHolder, not the currency of any
		// record.
		for (int i = 1; i <= mcaXml.getXPathCount("/Irbis/IrbisInfResponse/IrbisHistResponse/HistTotals"); i++) {
			TotalsItem totalsItem = new TotalsItem();
			totalsItem.m_openDt = DateTimeUtils.formatXmlDateTimeToMin(mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTotals", "BatchOpenDt", i));
			totalsItem.m_amount = CurrencyFormatter.formatAmount(mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTotals", "TotalAmt", i), CurrencyHolder.getInstance().getCurrencyBaseExponent())
					+ " " + CurrencyHolder.getInstance().getCurrencyBaseCode();
			totalsItem.m_batchId = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTotals", "BatchId", i);
			totalsItem.m_count = mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTotals", "TotalCount", i);
			totalsItem.m_state = getBatchStateTitle(mcaXml.getXPathElement(
					"/Irbis/IrbisInfResponse/IrbisHistResponse/HistTotals", "BatchState", i));
			// Both strings start empty so the first subtotal gets no leading newline.
			totalsItem.m_subTotalsNames = "";
			totalsItem.m_subTotalsAmounts = "";
			// With two subtotals the names become "title1  (count1)\ntitle2  (count2)" and the
			// amounts become two matching lines, each followed by the base code. getView places
			// the two strings in side-by-side views, so their lines pair up.
			for (int j = 1; j <= mcaXml.getXPathCount("/Irbis/IrbisInfResponse/IrbisHistResponse/HistTotals", "HistSubTotals", i); j++) {
				if (totalsItem.m_subTotalsNames.length() > 0) {
					totalsItem.m_subTotalsNames += "\n";
				}
				if (totalsItem.m_subTotalsAmounts.length() > 0) {
					totalsItem.m_subTotalsAmounts += "\n";
				}
				// The subtotal path is the totals path extended with getXIdx(i), so the j-th
				// subtotal is read beneath totals record i rather than under the first one.
				totalsItem.m_subTotalsNames += IrbisOperation.getOperationTitle(mcaXml
						.getXPathElement("/Irbis/IrbisInfResponse/IrbisHistResponse/HistTotals"
								+ mcaXml.getXIdx(i) + "/HistSubTotals", "TrnType", j))
						+ "  (" + mcaXml.getXPathElement("/Irbis/IrbisInfResponse/IrbisHistResponse/HistTotals"
								+ mcaXml.getXIdx(i) + "/HistSubTotals", "TrnCount", j) + ")";
				totalsItem.m_subTotalsAmounts += CurrencyFormatter.formatAmount(mcaXml
						.getXPathElement("/Irbis/IrbisInfResponse/IrbisHistResponse/HistTotals"
								+ mcaXml.getXIdx(i) + "/HistSubTotals", "TrnAmt", j), CurrencyHolder.getInstance().getCurrencyBaseExponent())
						+ " " + CurrencyHolder.getInstance().getCurrencyBaseCode();
			}
			m_totalsItems.add(totalsItem);
		}
		// A single notification after both loops redraws the list once per load.
		notifyDataSetChanged();
	}
	
	// формирование отображения
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		if (convertView == null) {
			// attachToRoot is false because the AdapterView adds the returned row to the parent
			// itself.
			convertView = m_inflater.inflate(R.layout.item_history, parent, false);
			holder = new ViewHolder();
			holder.m_llTitle = (LinearLayout)convertView.findViewById(R.id.layoutTitle);
			holder.m_llAdditional = (LinearLayout)convertView.findViewById(R.id.layoutAdditional);
			holder.m_tvTitle = (TextView)convertView.findViewById(R.id.lbTitle);
			holder.m_tvAmount = (TextView)convertView.findViewById(R.id.lbAmount);
			holder.m_tvLine1 = (TextView)convertView.findViewById(R.id.lbLine1);
			holder.m_tvNumber = (TextView)convertView.findViewById(R.id.lbNumber);
			holder.m_tvDateTime = (TextView)convertView.findViewById(R.id.lbDateTime);
			holder.m_tvLine2 = (TextView)convertView.findViewById(R.id.lbLine2);
			holder.m_tvLine3 = (TextView)convertView.findViewById(R.id.lbLine3);
			holder.m_tvLine4 = (TextView)convertView.findViewById(R.id.lbLine4);
			holder.m_tvAddItem1 = (TextView)convertView.findViewById(R.id.lbAddItem1);
			holder.m_tvAddItem2 = (TextView)convertView.findViewById(R.id.lbAddItem2);
			holder.m_tvAddItem3 = (TextView)convertView.findViewById(R.id.lbAddItem3);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Both record modes share this rendering; only the source list differs.
		if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL || m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_SUCCESS) {
			IrbisHistAdapter.HistoryItem item;
			if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL) {
				item = m_allItems.get(position);
			}
			else {
				item = m_successItems.get(position);
			}
			holder.m_tvTitle.setText(item.m_operation);
			holder.m_tvAmount.setText(item.m_amount + " " + item.m_curCode);

			// запись статуса операции
			String buf = "";
			if (item.m_statusClass.equalsIgnoreCase("Info")) {
				if (item.m_statusDesc.length() > 0) {
					buf = item.m_statusDesc;
				}
			}
			else if (isItemSuccess(item.m_statusClass) == false) {
				buf = "Неуспешно\n" + item.m_statusDesc + "(код:" + item.m_statusCode + ")";
			}
			// если нет ошибками, то ничего не отображается
			
			setTvIfExists(holder.m_tvLine1, buf);				
			holder.m_tvNumber.setText("Номер чека " + item.m_chqNumber);
			holder.m_tvDateTime.setText(IrbisMain.convertDate(item.m_dateTime));
			holder.m_tvLine2.setText("Карта " + item.m_pan);
			setTvIfExists(holder.m_tvLine3, item.m_purpose);
			// Follows the same show and hide rule as setTvIfExists but adds a label and a "+"
			// before the stored number.
			if (!item.m_clientPhone.isEmpty()) {
				if (holder.m_tvLine4.getVisibility() == View.GONE) {
					holder.m_tvLine4.setVisibility(View.VISIBLE);
				}
				holder.m_tvLine4.setText("Номер телефона клиента: +" + item.m_clientPhone);
			}
			else if (holder.m_tvLine4.getVisibility() != View.GONE) {
				holder.m_tvLine4.setVisibility(View.GONE);
			}
			// Totals mode hides this block, so a recycled row must show it again here.
			if (holder.m_llAdditional.getVisibility() == View.GONE) {
				holder.m_llAdditional.setVisibility(View.VISIBLE);
			}
			holder.m_tvAddItem1.setText(item.m_authCode);
			holder.m_tvAddItem2.setText(item.m_reference);
			holder.m_tvAddItem3.setText(item.m_actionCode);
			// The first matching branch wins. isReverse is tested first, so an Оплата in Success
			// or Warning dated today is green, while the same state on an earlier day falls
			// through to green_light. Any failed record is red whatever its detail state.
			if (isItemSuccess(item.m_statusClass)) {
				if (isReverse(item) == true) {
					holder.m_llTitle.setBackgroundColor(hist_green);
				}
                else if (item.m_operation.equals("Отмена") && (item.m_trnDetailState.equals("Success") || item.m_trnDetailState.equals("Warning"))) {
					holder.m_llTitle.setBackgroundColor(hist_yellow_light);
				}
				else if (item.m_operation.equals("Оплата") && (item.m_trnDetailState.equals("Reversed") || item.m_trnDetailState.equals("Cancelled"))) {
					holder.m_llTitle.setBackgroundColor(hist_gray);
				}
				else if (item.m_operation.equals("Оплата") && item.m_trnDetailState.equals("Pending")) {
					holder.m_llTitle.setBackgroundColor(hist_yellow);
				}
				else if (item.m_operation.equals("Оплата") && item.m_trnDetailState.equals("Reversing")) {
					holder.m_llTitle.setBackgroundColor(hist_blue);
				}
				else {
					holder.m_llTitle.setBackgroundColor(hist_green_light);
				}
			}
			else {
				holder.m_llTitle.setBackgroundColor(hist_red);
			}
		}
		
		//----- отображение итогов
		if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_TOTALS) {
			// Totals reuse the record layout: the subtotal names go under the open date and the
			// amounts under the status, so the two columns line up line by line.
			TotalsItem item = m_totalsItems.get(position);
			holder.m_tvTitle.setText("№ " + item.m_batchId);
			holder.m_tvAmount.setText(item.m_amount);
			// Hides the views that only record mode fills, since this row may have been recycled
			// from a record row.
			if (holder.m_tvLine1.getVisibility() != View.GONE) {
				holder.m_tvLine1.setVisibility(View.GONE);
			}
			holder.m_tvNumber.setText(IrbisMain.convertDate(item.m_openDt) + "\n" + item.m_subTotalsNames);
			holder.m_tvDateTime.setText("Статус " + item.m_state + "\n" + item.m_subTotalsAmounts);
			holder.m_tvLine2.setText("Операций " + item.m_count);
			if (holder.m_tvLine3.getVisibility() != View.GONE) {
				holder.m_tvLine3.setVisibility(View.GONE);
			}
			if (holder.m_tvLine4.getVisibility() != View.GONE) {
				holder.m_tvLine4.setVisibility(View.GONE);
			}
			if (holder.m_llAdditional.getVisibility() != View.GONE) {
				holder.m_llAdditional.setVisibility(View.GONE);
			}
			// A fixed colour literal, not a value from resources like the record colours.
			holder.m_llTitle.setBackgroundColor(0x440000FF);
		}
		
		
		return convertView;
	}

	/**
	 * True only for an Оплата whose detail state is Success or Warning and whose date is today.
	 * parse reads the leading yyyy-MM-dd and ignores the rest of the string. A string that does
	 * not start with a date throws ParseException, which is logged and yields false. isToday
	 * compares against the device's current date.
	 */
	private boolean isReverse(IrbisHistAdapter.HistoryItem item){
		boolean result = false;
		if (item.m_operation.equals("Оплата") && (item.m_trnDetailState.equals("Success") || item.m_trnDetailState.equals("Warning"))) {
			SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault());
			try {
				Date operDate = df.parse(item.m_dateTime);
				if (DateUtils.isToday(operDate.getTime())) {
					result = true;
				}
			} catch (ParseException e) {
				LogUtils.LogException(e);
			}
		}

		return result;
	}
	/**
	 * Matches the same Оплата plus Pending case that getView paints with the yellow header.
	 */
	private boolean isCancel(IrbisHistAdapter.HistoryItem item){
		boolean result = false;
		if (item.m_operation.equals("Оплата") && item.m_trnDetailState.equals("Pending")) {
			result = true;
		}
		return result;
	}
	/**
	 * position indexes the list of the current mode; totals mode always returns false. The test
	 * matches the private isCancel.
	 */
	public boolean isCancel(int position){
		boolean result = false;
		if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL || m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_SUCCESS) {
			IrbisHistAdapter.HistoryItem item;
			if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL) {
				item = m_allItems.get(position);
			}
			else {
				item = m_successItems.get(position);
			}
			if (item.m_operation.equals("Оплата") && item.m_trnDetailState.equals("Pending")) {
				result = true;
			}
		}
		return result;
	}			
	/**
	 * Applies the private isReverse test to the row at position in the current mode; totals mode
	 * always returns false.
	 */
	public boolean isReverse(int position){
		boolean result = false;
		if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL || m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_SUCCESS) {
			IrbisHistAdapter.HistoryItem item;
			if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL) {
				item = m_allItems.get(position);
			}
			else {
				item = m_successItems.get(position);
			}
			if (item.m_operation.equals("Оплата") && (item.m_trnDetailState.equals("Success") || item.m_trnDetailState.equals("Warning"))) {
				SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd", Locale.getDefault());
				try {
					Date operDate = df.parse(item.m_dateTime);
					if (DateUtils.isToday(operDate.getTime())) {
						result = true;
					}
				} catch (ParseException e) {
					LogUtils.LogException(e);
				}
			}
		}

		return result;
	}

	/**
	 * Like the getters below, position must be below getCount() for the current mode, or
	 * ArrayList.get throws; totals mode returns an empty string.
	 */
	public String getAmount(int position) {
		if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL || m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_SUCCESS) {
			IrbisHistAdapter.HistoryItem item;
			if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL) {
				item = m_allItems.get(position);
			}
			else {
				item = m_successItems.get(position);
			}
			// This is the formatted amount without the currency code that getView appends.
			return item.m_amount;
		}
		else {
			return "";
		}
	}
	public String getNumb(int position) {
		if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL || m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_SUCCESS) {
			IrbisHistAdapter.HistoryItem item;
			if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL) {
				item = m_allItems.get(position);
			}
			else {
				item = m_successItems.get(position);
			}
			return item.m_chqNumber;
		}
		else {
			return "";
		}
	}
	
public String getCurCode(int position) {
		
		if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL || m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_SUCCESS) {
			IrbisHistAdapter.HistoryItem item;
			if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL) {
				item = m_allItems.get(position);
			}
			else {
				item = m_successItems.get(position);
			}
			// Returns the resolved letter code when one was found, otherwise the code as it came
			// in the response.
			return item.m_curCode;
		}
		else {
			return "";
		}
	}
	public String getClientPhone(int position) {
		// Stays "+375" when the stored phone is empty or in totals mode; otherwise the stored
		// number is returned without the "+" that getView adds.
		String result = "+375";
		if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL
				|| m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_SUCCESS) {
			IrbisHistAdapter.HistoryItem item;
			if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL) {
				item = m_allItems.get(position);
			} else {
				item = m_successItems.get(position);
			}
			if (!item.m_clientPhone.isEmpty()) {
				result = item.m_clientPhone;
			}
		}
		return result;
	}
	/**
	 * Returns the TrnInf/SrvTrnNumber value, which is a different field from the cheque number
	 * returned by getNumb.
	 */
	public String getTrnId(int position) {
		if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL || m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_SUCCESS) {
			IrbisHistAdapter.HistoryItem item;
			if (m_historyType == IrbisHistAdapter.HistoryType.HISTORY_TYPE_FULL) {
				item = m_allItems.get(position);
			}
			else {
				item = m_successItems.get(position);
			}
			return item.m_srvTrnId;
		}
		else {
			return "";
		}
	}
}
