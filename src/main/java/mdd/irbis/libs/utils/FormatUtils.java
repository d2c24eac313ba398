/*
 * Cleans and formats text shown to users. It strips non-digits from amounts, phones, codes and
 * card numbers, formats amounts with space-grouped thousands, lays out phone numbers, pads to a
 * fixed width and masks card numbers. Most methods build on getClearAmount and expect non-null
 * input.
 */
package mdd.irbis.libs.utils;

public class FormatUtils
{
	/**
	 * Keeps only ASCII digits, so "1 200,50" gives "120050"; an empty string gives "".
	 */
	public static String getClearAmount(String value)
	{
		String resultValue = "";
		
		if (value.length() > 0)
		{				
			for (int i = 0; i < value.length(); i++)
			{
				if ( (value.charAt(i) >= '0') && (value.charAt(i) <= '9') )
				{
					resultValue += value.charAt(i);
				}
			}
		}
		
		return resultValue;
	}

	/**
	 * More than eight digits are cut to the first four plus the last four, so 16 digits become 8.
	 */
	public static String getClearCardBase(String value)
	{
		String resultValue = FormatUtils.getClearAmount(value);
		
		if (resultValue.length() > 8)
		{
			resultValue = resultValue.substring(0, 4) + resultValue.substring(resultValue.length() - 4);
		}
		
		return resultValue;
	}
	
	public static String getClearPhone(String value)
	{
		return FormatUtils.getClearAmount(value);
	}

	/**
	 * Returns the first run of digits, e.g. "code 1234, ok 5" gives "1234".
	 */
	public static String getClearSmsCode(String value)
	{
		String resultValue = "";
		
		if (value.length() > 0)
		{
			for (int i = 0; i < value.length(); i++)
			{
				if ( (value.charAt(i) >= '0') && (value.charAt(i) <= '9') )
				{
					resultValue += value.charAt(i);
					continue;
				}

				if (resultValue.length() > 0)
				{
					break;
				}
			}
		}
		
		return resultValue;
	}

	public static String getFormatAmount(String value, int precision)
	{
		String intPart, fractPart;
		
		intPart = "";		
		
		int pointPos = value.indexOf(".");
		int delimPos = value.indexOf(",");
		
		// A comma is taken as the decimal separator when there is no point or it comes before the
		// point. A comma at position 0 is never used, while a point at position 0 is.
		if ( (delimPos > 0) && ((pointPos < 0) || (pointPos > delimPos) ) )
		{
			pointPos = delimPos;
		}
		
		if (pointPos >= 0)
		{
			if (pointPos != 0)
			{
				intPart = FormatUtils.getClearAmount(value.substring(0, pointPos));
			}
			
			if (pointPos + 1 < value.length())
			{
				// The substring still starts with the separator, which getClearAmount drops along
				// with any later separators.
				fractPart = FormatUtils.getClearAmount(value.substring(pointPos));
			}
			else
			{
				fractPart = "";
			}
		}
		else
		{
			fractPart = "";
			intPart = FormatUtils.getClearAmount(value);
		}
		
		if (intPart.length() <= 0)
			intPart = "0";
		
		// Example: "1234567,5" with precision 2 gives intPart "1234567" and fractPart "5". The
		// fraction is padded to "50", and the result is "1 234 567.50".
		for (int i = fractPart.length(); i < precision; i++)
			fractPart += "0";
		
		if (precision < fractPart.length())
			fractPart = fractPart.substring(0, precision);
		
		String resultValue = ""; 

		int i = intPart.length(), k = 0;
		
		// Walks the integer digits right to left, adding a space before every third digit counted
		// from the right.
		while (i > 0)
		{
			if ( (k > 0) && ((k % 3) == 0) )
			{
				resultValue = " " + resultValue;
			}
			
			resultValue = intPart.charAt(i-1) + resultValue;
			i--;
			k++;  
		}
		
		// With precision 0, neither a point nor fraction digits are written.
		if (precision > 0)
		{
			resultValue += "." + fractPart;
		}
		
		return resultValue;
	}

	public static String getFormatPhoneAll(String value)
	{
		String resultValue = "";
		
		// Numbers starting with 375 get the area-code layout. Others get a leading "+" when at
		// least three characters long, and above nine characters a space before the last seven,
		// e.g. "12345678901" gives "+1234 5678901".
		if (value.startsWith("375"))
		{
			resultValue = FormatUtils.getFormatPhoneBy(value);
		}
		else
		{
			resultValue = value.length() >= 3 ? "+" : ""; 
						
			if (value.length() > 9)
			{
				resultValue += value.substring(0, value.length() - 7) + " " + value.substring(value.length() - 7);
			}
			else
			{
				resultValue += value;
			}
		}
		
		return resultValue;
	}

	/**
	 * Example: "3752912" gives "+375 (29) 12". With three or four characters, only the "+375 "
	 * prefix and the remainder are written.
	 */
	public static String getFormatPhoneBy(String value)
	{
		String resultValue = value;
		
		if (value.length() >= 3)
		{	
			resultValue = "+" + value.substring(0, 3) + " ";
			
			if (value.length() >= 5)
			{
				resultValue += "(" + value.substring(3, 5) + ") ";
				
				if (value.length() > 5)
				{
					resultValue += value.substring(5);
				}
			}
			else
			{
				resultValue += value.substring(3);
			}
		}
		
		return resultValue;
	}

	public static String getLeftFormat(String value, int fullLength, char prefixSym)
	{		
		return FormatUtils.getLeftPrefixed(value, fullLength, String.valueOf(prefixSym));
	}

	public static String getLeftFormatZero(String value, int fullLength)
	{
		return FormatUtils.getLeftFormat(value, fullLength, '0');
	}
	
	/**
	 * Pads on the left up to fullLength, e.g. "7", 3, "0" gives "007". A two-character prefix "ab"
	 * for "7" and 4 gives "abab7", trimmed to "bab7". A value at least fullLength long is cut to
	 * its first fullLength characters.
	 */
	public static String getLeftPrefixed(String value, int fullLength, String prefix)
	{
		String resultValue;
		
		if (value.length() < fullLength)	
		{
			resultValue = value;
			
			while (resultValue.length() < fullLength)
			{
				// A multi-character prefix can overshoot, so the surplus prefix is trimmed off the
				// left after the loop.
				resultValue = prefix + resultValue;
			}
			
			if (resultValue.length() > fullLength)
			{
				resultValue = resultValue.substring(resultValue.length() - fullLength);
			}
		}
		else
		{
			resultValue = value.substring(0, fullLength);
		}

		return resultValue;
	}

	/**
	 * Shows the first character, eleven asterisks and the last four characters whatever the card
	 * length; fewer than five characters give "".
	 */
	public static String getOpenViewCard(String cardValue)
	{
        if (cardValue.length() < 5)
        {
        	return "";
        }
        
        return cardValue.substring(0, 1) + "***********" + cardValue.substring(cardValue.length() - 4);
	}	
}
