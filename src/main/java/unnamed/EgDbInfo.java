package unnamed;

import java.math.BigDecimal;

/**
 * Formats the values the database tests read.
 */
public class EgDbInfo
{
	/**
	 * A number's text with "." as decimal point and no trailing zeros ("4.150" gives "4.15"), or
	 * null when the text is not a number.
	 */
	public static String formatValue(String value)
	{
		try
		{
			return new BigDecimal(value.trim()).stripTrailingZeros().toPlainString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
