/*
 * Converts byte counts into kilobyte and megabyte values using 1024-based units, and formats
 * megabytes and kilobytes per second as strings with exactly one fraction digit. Both string
 * methods share one NumberFormat, configured once in the static block. NumberFormat is not
 * thread-safe, so each format call runs inside a lock on one shared object.
 */
package br.com.galvidor.commons.metric;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class DataMeasure {
	
	public static final long		KBYTES	= 1024;
	/**
	 * 1024 * 1024 = 1,048,576 bytes per megabyte.
	 */
	public static final long		MEGABYTES	= KBYTES * KBYTES;
	public static final String	MEGABYTES_SYMBOL	= "Mb";
	public static final String KBYTES_PER_SECOND = "kb/s";

	private static final int FRACTION_DIGIT = 1;
	
	/**
	 * Built from the default locale, so the decimal separator follows the device settings.
	 */
	private static final NumberFormat DECIMAL_FORMATER = DecimalFormat.getInstance();

	private static final Object LOCK = new Object();

	static 	{
		// Minimum and maximum are both 1, so 2,097,152 bytes prints as "2.0" and 1,572,864 bytes
		// (1.5 MB) prints as "1.5" in a locale that uses a dot.
		DECIMAL_FORMATER.setMaximumFractionDigits(FRACTION_DIGIT);
		DECIMAL_FORMATER.setMinimumFractionDigits(FRACTION_DIGIT);
	}
	
	private DataMeasure()
	{
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	public static double bytesToMega(long bytes) {
		return bytes / (double)MEGABYTES;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	
	public static String bytesToMegaAsString(long bytes) {
		double mega = bytes / (double)MEGABYTES;
		
		synchronized (LOCK)	{
			return DECIMAL_FORMATER.format(mega);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	
	public static double bytesToKilo(long bytes) {
		return bytes / (double)KBYTES;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------
	
	public static String kiloPerSecondAsString(long bytes, long seconds) {
		// The bytes become a double before the division, so no integer truncation happens. For
		// example, 10,240 bytes over 5 seconds gives 10.0 / 5 = 2.0, printed "2.0". A seconds
		// value of zero gives infinity (or NaN for zero bytes) rather than an exception.
		double speed = bytesToKilo(bytes) / seconds;
		
		synchronized (LOCK)	{
			return DECIMAL_FORMATER.format(speed);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------

	
}
