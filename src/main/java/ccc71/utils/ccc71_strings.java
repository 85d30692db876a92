/*
 * Formats clock speeds and memory sizes as short strings. Decimals use String.format with the
 * default locale.
 */
package ccc71.utils;

public class ccc71_strings {
	public static String getMhz(int mhz) {
    	if (mhz == 0) return "n/a";
    	if (mhz < 1000) return String.valueOf(mhz)+"MHz";
    	// Works in hundredths of a GHz and drops the last digit. 1500 gives 1.5GHz, 2000 gives
    	// 2GHz and 1512 gives 1.51GHz.
    	mhz /= 10;
    	if (mhz%100 == 0) return String.valueOf(mhz/100)+"GHz";
    	if (mhz%10 == 0) return String.format("%.1f", mhz/100f)+"GHz";
    	return String.format("%.2f", mhz/100f)+"GHz";
    }
	
    public static String getAdvancedKb(long kb) {
    	// The thresholds are strict, so exactly 1024 KB stays as 1024.00KB.
    	if (kb > 1024*1024L) { //more than 1GB, returns GB
    		return String.format("%.2f",  kb/(1024*1024f))+"GB";
        }
    	if (kb > 1024L) { //more than 1MB, returns MB
    		return String.format("%.2f",  kb/1024f)+"MB";
        }
    	return String.format("%.2f",  (float) kb)+"KB";
    }
	
	public static String getAdvancedMb(long mb) {
    	if (mb > 1024) { //more than 1GB, returns GB
    		return String.format("%.2f",  mb/1024f)+"GB";
        }
    	return String.valueOf(mb)+"MB";
    }
}
