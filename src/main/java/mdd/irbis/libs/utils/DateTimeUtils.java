/*
 * Date helpers that work on "yyyy-MM-dd" strings and on leading parts of ISO (XML) date-time text,
 * using the default time zone and locale.
 */
package mdd.irbis.libs.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils
{
	/**
	 * True when today plus afterDays, formatted as yyyy-MM-dd, is on or after expiredDate. The
	 * plain string comparison holds only because that layout is zero-padded year-month-day, so
	 * expiredDate must use the same layout.
	 */
	static public boolean checkDateComing(String expiredDate, int afterDays)
	{												
		Calendar calendar = Calendar.getInstance();
		
		calendar.setTime(new Date());
		calendar.add(Calendar.DAY_OF_MONTH, afterDays);
		
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
		
		return format1.format(calendar.getTime()).compareToIgnoreCase(expiredDate) >= 0; 				
	}
	
	/**
	 * expiredDate parses to local midnight and the millisecond gap is truncated toward zero. A
	 * date tomorrow checked at midday therefore gives 0, and a past date gives 0 or a negative
	 * count.
	 */
	static public int daysBeforeComing(String expiredDate) throws ParseException
	{												
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
		Date date = format1.parse(expiredDate);		
		Date now  = new Date();
		long diff = date.getTime() - now.getTime();
		int days = (int)(diff / (1000L*60L*60L*24L));
				
		return days;
	}
	
	static public String formatXmlDateTime(String xmlValue)
	{
		// Keeps "yyyy-MM-ddTHH:mm:ss" and swaps the T for a space; input shorter than 19
		// characters throws StringIndexOutOfBoundsException.
		return xmlValue.substring(0, 19).replace('T', ' ');
	}

	static public String formatXmlDateTimeToMin(String xmlValue)
	{
		return xmlValue.substring(0, 16).replace('T', ' ');
	}	

	static public String getDateFromXmlValue(String xmlValue)
	{
		if (xmlValue.length() <= 0)
			return "";
		
		return xmlValue.substring(0, xmlValue.length() < 10 ? xmlValue.length() : 10);
	}
	
	static public String getDateFromXmlValueEx(String xmlValue)
	{
		if (xmlValue.length() <= 0)
			return "";
		
		String date = xmlValue.substring(0, xmlValue.length() < 10 ? xmlValue.length() : 10);
		// Reorders YYYY-MM-DD into DD.MM.YYYY; input shorter than ten characters can throw
		// StringIndexOutOfBoundsException here.
		date = date.substring(8) + "." + date.substring(5, 7) + "." + date.substring(0, 4);
		
		return date;
	}
	
	static public String getDateTimeString(String mask)
	{
		return DateTimeUtils.getDateTimeString(new Date(), mask);
	}

	static public String getDateTimeString(Date dateTime, String mask)
	{
		SimpleDateFormat format = new SimpleDateFormat(mask);
		return format.format(dateTime);
	}	
	
	static public String getTimeFromXmlValue(String xmlValue)
	{
		if (xmlValue.length() <= 0)
			return "";
		
		// Takes characters 11..15, the HH:mm part of an ISO date-time. Both bounds are clamped to
		// the string length, so short input gives "".
		int start = xmlValue.length() < 11 ? xmlValue.length() : 11;
		int end = xmlValue.length() < 16 ? xmlValue.length() : 16;
				
		return start < end ? xmlValue.substring(start, end) : "";		
	}
}
