/*
 * Holds static helpers for the Android side of a Unity player: converting between Java strings and
 * zero-terminated char or byte arrays, hex and size formatting, parsing "key=value,key=value"
 * strings, stream encodings where each write method has a matching read method, file and directory
 * utilities, HTTP downloads and rendering text to a PNG. Most methods stand alone and pass data
 * only through their arguments. The one shared mutable state is the randomizer field, which
 * createRandomizer must set before any getRandom call. The save-directory, device and version
 * helpers read UnityPlayer.currentActivity, so they need a live activity.
 */
package com.nordanix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;

import com.nordanix.platform.gwallet.GWalletDebug;
import com.unity3d.player.UnityPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Provides commonly used static utility functions.
 */

public class GluGWalletUtil {
	public static final String TAG = "GWallet";
	
	/**
	 * Bit masks used by utf16ToUtf8: the 0x07c0, 0x0fc0 and 0x003f masks pull 5- or 6-bit groups
	 * out of a UTF-16 unit, and 0x80, 0xc0 and 0xe0 are OR-ed in to form UTF-8 continuation and
	 * lead bytes.
	 */
	public static final char b0000011111000000 = (char)0x07c0;
	public static final char b00001111 = (char)0x000f;
	public static final char b0000111111000000 = (char)0x0fc0;
	public static final char b00111111 = (char)0x003f;
	public static final char b10000000 = (char)0x0080;
	public static final char b11000000 = (char)0x00c0;
	public static final char b11100000 = (char)0x00e0;
	
	/**
	 * Each char keeps only its low 8 bits, and a 0 byte is appended, so "ab" gives {0x61, 0x62,
	 * 0}.
	 */
	public static final byte[] stringToNativeByteArray(String s) {
		return charArrayToByteArray(s.toCharArray(), true);
	}
		
	/**
	 * Copies the string's chars into an array one slot longer than the string, leaving the last
	 * slot 0.
	 */
	public static final char[] stringToNativeCharArray(String s) { 
		char[] ret = new char[s.toCharArray().length+1];
		
		for(int i=0; i<(ret.length-1); i++)
			ret[i] = s.toCharArray()[i];
				
		ret[ret.length-1] = 0;  // null terminate

		return ret;
	}
	
	/**
	 * Copies at most maxLenNotIncludingNull chars and then appends 0, so ("hello", 3) gives
	 * {'h','e','l',0} and ("hi", 3) gives {'h','i',0}.
	 */
	public static final char[] stringToTruncatedNativeCharArray(String s, int maxLenNotIncludingNull) {
		int newLen = Math.min(s.toCharArray().length, maxLenNotIncludingNull);
		char[] ret = new char[newLen+1];
		
		for(int i=0; i<(ret.length-1); i++)
			ret[i] = s.toCharArray()[i];
		
		ret[ret.length-1] = 0;

		return ret;
	}
	
	public static final byte[] charArrayToByteArray(char[] c) {
		return charArrayToByteArray(c, false);
	}
	
	/**
	 * The byte cast keeps only the low 8 bits of each char: 'é' (0xE9) becomes byte -23, and a
	 * char above 0xFF loses its high byte.
	 */
	public static final byte[] charArrayToByteArray(char[] c, boolean addTrailingNull) {
		byte[] ret = new byte[c.length+(addTrailingNull? 1 : 0)];
		
		for(int i=0; i<c.length; i++) {
			ret[i] = (byte)c[i];
		}

		if (addTrailingNull == true) {
			ret[ret.length-1] = 0;
		}

		return ret;
	}
	
	/**
	 * Each byte is cast with sign extension, so bytes 0x80 to 0xFF become chars 0xFF80 to 0xFFFF
	 * rather than 0x80 to 0xFF.
	 */
	public static final char[] byteArrayToCharArray(byte[] b) {
		char[] ret = new char[b.length];

		for(int i=0; i<b.length; i++) 
			ret[i] = (char)b[i];

		return ret;
	}

	/**
	 * A byte maps to true only when it is positive as a signed value, so 0 and every byte from
	 * 0x80 to 0xFF give false.
	 */
	public static final boolean[] byteArrayToBooleanArray(byte[] b) {
		boolean[] ret = new boolean[b.length];

		for(int i=0; i<ret.length; i++)
			ret[i] = (b[i]>0);

		return ret;
	}

	/**
	 * Returns the index of the first 0 char, or the full length when there is none.
	 */
	public static final int nativeCharArrayLen(char[] c) {	
		for(int i=0; i<c.length; i++) {
			if (c[i] == 0) {
				return i;
			}
		}

		return c.length;
	}	

	/**
	 * Pads to eight hex digits, so 255 gives "0x000000ff".
	 */
	public static String getIntHexNice(int i) {
		String s = Integer.toHexString(i);

		while(s.length() < 8) {
			s = "0"+s;
		}

		return "0x" + s;
	}

	/**
	 * Reads b[index..index+3] as a big-endian unsigned int and returns "invalid" unless all four
	 * bytes exist. Unlike getIntHexNice it adds no padding, so bytes 00 00 01 02 give "0x102".
	 */
	public static String getFourByteHexNice(byte[] b, int index) {
		if(b == null || b.length <= ((index+4)-1)) {
			return "invalid";
		}
		else {
			int i = (unsignedByteToInt(b[index]) << 24)
			| (unsignedByteToInt(b[index+1]) << 16)
			| (unsignedByteToInt(b[index+2]) << 8)
			| (unsignedByteToInt(b[index+3]));

			return "0x" + Integer.toHexString(i);
		}
	}

	/**
	 * Expects 0 to 15: 0 to 9 map to '0' to '9' by adding 0x30, and 10 to 15 map to uppercase 'A'
	 * to 'F'.
	 */
	public static String getMiniHexValue(int i) {
		return "" + ((i <= 0x09) ? ((char)(i+0x30)) : ((char)((i-0x0a)+0x41)));
	}

	public static String getHexValue(byte val) {
		// Adding 256 turns a negative byte into its unsigned value, so -1 becomes 255 and prints
		// as "FF".
		int i = (int)(val);
		if(i < 0) i += 256;
		return getMiniHexValue(i>>4) + getMiniHexValue(i&0x0f);
	}

	public static String getPrintableChar(byte b) {
		// Bytes 0x80 to 0xFF are negative as signed bytes and fail the lower bound, so they print
		// as ".", like the control codes below 0x20.
		return (b>=0x20 && b<=0x7f) ? ("" + ((char)b)) : ".";
	}

	public static Vector<String> simpleTokenizer(String s, String delim) { 
		return simpleTokenizer(s, delim, null);
	}
		
	/**
	 * Splits on the literal delimiter and keeps empty pieces: ("a,,b", ",") gives ["a", "", "b"],
	 * and "a," gives ["a", ""]. The piece after the last delimiter is always appended, so an input
	 * with no delimiter yields a single element. When a result Vector is passed in, the pieces are
	 * appended after its existing contents.
	 */
	public static Vector<String> simpleTokenizer(String s, String delim, Vector<String> result) {
		if (result == null) {
			result = new Vector<String>();
		}
		
		int begin = 0;
		// Starting at minus the delimiter length makes the first search begin at index 0.
		int i = -delim.length();
		
		while(true) {		
			i = s.indexOf(delim,i+delim.length());			
			if (i == -1) break;
			result.addElement(s.substring(begin,i));
			begin = i + delim.length();
		} 
			
		result.addElement(s.substring(begin)); 
		return result;
	}
	
	public static String getBytesStringNice(long l) {
		return getBytesStringNice((int)l);
	}

	/**
	 * Inserts thousands separators into the decimal form: 12345 gives "12,345" and 1234567 gives
	 * "1,234,567". Only two separators are ever added, so 1234567890 gives "1234,567,890".
	 */
	public static String getBytesStringNice(int i) {
		String s = i + "";

		if (s.length() > 6) {
			s = s.substring(0, s.length()-6) + "," + s.substring(s.length()-6, s.length()-3) + "," + s.substring(s.length()-3);
		}
		else if(s.length() > 3) {
			s = s.substring(0, s.length()-3) + "," + s.substring(s.length()-3);
		}

		return s;
	}
	
	public static String getKilobyteString(long lBytes) {
		return getKilobyteString((int)lBytes);
	}
	
	/**
	 * Shifting right by 10 divides by 1024 and rounds down, so 1536 bytes give "1KB".
	 */
	public static String getKilobyteString(int iBytes) {
		return getBytesStringNice(iBytes >> 10) + "KB";
	}
	
	public static String getMegabyteString(long lBytes) {
		return getMegabyteString((int)lBytes);
	}
	
	/**
	 * Shifting right by 20 divides by 1048576 and rounds down, so 3500000 bytes give "3MB".
	 */
	public static String getMegabyteString(int iBytes) {
		return (iBytes >> 20) + "MB";
	}

	/**
	 * Replaces literal occurrences without regex. Each search resumes after the inserted text, so
	 * the replacement is never rescanned: replacing "a" with "aa" in "aa" gives "aaaa" and ends.
	 */
	public static String replaceAllNotRegex(String wholeString, String findString, String replaceString) {
		int index = 0;

		while(true) {
			index = wholeString.indexOf(findString, index);

			if (index == -1) {
				break;
			}

			wholeString = wholeString.substring(0, index) + replaceString + wholeString.substring(index + findString.length());
			index += replaceString.length();
		}

		return wholeString;
	}

	/**
	 * Builds the string from the bytes before the first 0, or from the whole array when there is
	 * no 0.
	 */
	public static String nativeBAToString(byte[] b) {
		int finishIndex = 0;
		
		while(finishIndex < b.length && b[finishIndex] != 0) {
			finishIndex++;
		}

		char[] c = new char[finishIndex];
		for(int i=0; i<c.length; i++) {
			c[i] = (char)b[i];
		}

		return new String(c);
	}
	
	/**
	 * '\0' counts as whitespace here, so zero padding is collapsed together with spaces, tabs and
	 * line breaks.
	 */
	public static boolean isWhitespaceChar(char c) {
		if  (
			c == ((int)' ') ||
			c == ((int)'\n') ||
			c == ((int)'\r') ||
			c == ((int)'\t') ||
			c == ((int)'\0')
			) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Splits on runs of whitespace and joins the pieces with single spaces, so "a \t b  " becomes
	 * "a b". A trailing whitespace run adds no piece because the tail is only added when the last
	 * char is not whitespace.
	 */
	public static char[] minimizeWhitespace(char[] c) {
		if (c == null || c.length == 0) {
			return new char[0];
		}
		
		Vector<String> nonWhitespaceSubstrings = new Vector<String>();
		
		boolean lastCharWasWhitespace = false;
		int firstNonWhitespaceFound = 0;
		for(int i=0; i<c.length; i++) {
			if (isWhitespaceChar(c[i])) {
				if ((lastCharWasWhitespace == false)) {
					nonWhitespaceSubstrings.addElement(new String(c, firstNonWhitespaceFound, i-firstNonWhitespaceFound));
				}
				lastCharWasWhitespace = true;
			}
			else {
				if (lastCharWasWhitespace == true) {
					firstNonWhitespaceFound = i;
				}
				lastCharWasWhitespace = false;
			}
		}
		if (isWhitespaceChar(c[c.length-1]) == false) {
			nonWhitespaceSubstrings.addElement(new String(c, firstNonWhitespaceFound, c.length-firstNonWhitespaceFound));			
		}
		
		String result = "";
		for(int i=0; i<nonWhitespaceSubstrings.size(); i++) {
			if (i == 0) {
				result = nonWhitespaceSubstrings.elementAt(i);
			}
			else {
				result = result + " " + nonWhitespaceSubstrings.elementAt(i);
			}
		}
		
		return result.toCharArray();
	}

	/**
	 * Splits on ',' and then each token at its first '=', so a value may itself contain '='. The
	 * array alternates key and value: "a=1,b=x=y" gives ["a", "1", "b", "x=y"]. If any token lacks
	 * '=', substring gets -1 and throws, and the whole result becomes an empty array rather than a
	 * partial one.
	 */
	public static String[] parseURLParamsAsStringArray(String params) {
		try {
			Vector<String> tokens = simpleTokenizer(params,",");
			// Two slots per token, because the shift by 1 doubles the count.
			String ret[] = new String[tokens.size()<<1];

			for(int i=0; i<tokens.size(); i++) {
				String key = tokens.elementAt(i).substring(0,tokens.elementAt(i).indexOf('='));
				String value = tokens.elementAt(i).substring(tokens.elementAt(i).indexOf('=')+1);

				ret[(i<<1)|0] = key;
				ret[(i<<1)|1] = value;
			}

			return ret;
		}
		catch(Exception e) {
			GWalletDebug.DDD(TAG, "Error parsing URL params: " + params, e);
			return new String[0];
		}		
	}

	/** 
	 * Parses an input string containing keys and values separated by ='s delimited by ,'s
	 * such as "key1=value1,key2=value2"
	 */
	public static Hashtable<String, String> parseURLParamsAsHashtable(String params) {
		// A repeated key keeps the value of its last occurrence, because each later put overwrites
		// the earlier one.
		String[] kvPairs = parseURLParamsAsStringArray(params);
		Hashtable<String, String> ret = new Hashtable<String, String>();

		for(int i=0; i<kvPairs.length; i+=2) {
			ret.put(kvPairs[i], kvPairs[i+1]);
		}

		return ret;
	}

	/**
	 * Parses an input string containing keys and values separated by ='s delimited by ,'s
	 * such as "key1=value1,key2=value2". Returns the results as a Bundle.
	 */
	public static Bundle parseURLParamsAsBundle(String params) {
		String[] kvPairs = parseURLParamsAsStringArray(params);
		Bundle ret = new Bundle();

		for(int i=0; i<kvPairs.length; i+=2) {
			ret.putString(kvPairs[i], kvPairs[i+1]);
		}

		return ret;
	}

	public static String safeString(String s) {
		if(s == null ) {
			return "null";
		}
		else {
			return s;
		}
	}

	/**
	 * True for null and for the literal "null", which is what safeString produces for null.
	 */
	public static boolean safeStringNullCheck(String s) {
		if(s == null) {
			return true;
		}
		else {
			return s.equals("null")? true : false;
		}
	}

	/**
	 * Keeps only digits and '.', so "$1,234.50" becomes "1234.50".
	 */
	public static String stripCurrency(String origCurrencyString) {
		String ret = "";
		char[] cOrig = origCurrencyString.toCharArray();

		for(int i=0; i<cOrig.length; i++) {
			if(cOrig[i] == '.' || (cOrig[i] >= '0' && cOrig[i] <= '9')) {
				ret = ret + cOrig[i];
			}
		}

		return ret;
	}	

	public static String stringVectorToPrintableList(Vector<String> vs) {
		String ret = "";

		for(int i=0; i<vs.size(); i++) {
			ret = ret + ((i>0)?", ":"") + vs.elementAt(i);
		}

		return ret;
	}

	public static String safeStringTruncate(String s, int maxStringLen) {
		if(s.length() > maxStringLen) {
			return s.substring(0, maxStringLen);
		}
		else return s;
	}

	/**
	 * Makes two passes. The first pass sizes the output at 1 byte for units below 0x80, 2 bytes up
	 * to 0x7ff and 3 bytes above. The second pass writes the bytes, advancing i inside each branch
	 * while wcharCntr moves one unit per loop. Example: 'é' 0x00E9 gives 0xC0|3 = 0xC3, then
	 * 0x80|0x29 = 0xA9. The euro sign 0x20AC gives E2 82 AC. A 0 unit stops encoding, and any
	 * later slots stay 0.
	 */
	public static byte[] utf16ToUtf8(String utf16Array, boolean addNullTerminator) {
		int len = 0;
		int wcharCntr = 0;	 
		char[] wcharArray = utf16Array.toCharArray();

		//get length
		for (int i = 0; i < wcharArray.length; i++) {
			if (wcharArray[i] >= 0x0080 && wcharArray[i] <= 0x07ffL) {
				len+=2;
			}		
			else if (wcharArray[i] >= 0x0000L && wcharArray[i] <= 0x07ff) {
				len+=1;
			}
			else {
				len+=3;
			}
		}

		char[] utf8String = new char[len];

		for (int i = 0; i < len; i++) {
			if (wcharArray[wcharCntr] >= 0x0080L && wcharArray[wcharCntr] <= 0x07ffL) {
				utf8String[i] = (char)(b11000000 | ((wcharArray[wcharCntr] & b0000011111000000) >> 6L));
				
				if (++i < len) {
					utf8String[i] = (char)(b10000000 | (wcharArray[wcharCntr] & b00111111));
				}
				else {
					break;
				}
			}
			else if (wcharArray[wcharCntr] >= 0x0000L && wcharArray[wcharCntr]<=0x07ffL) {	
				utf8String[i] = wcharArray[wcharCntr];
				
				if (wcharArray[wcharCntr] == 0x00L) {
					break;
				}
			}
			else {
				utf8String[i] = (char)(b11100000 | ((wcharArray[wcharCntr]&0xf000L)>>12L));
				
				if (++i < len) {
					utf8String[i] = (char)(b10000000 | ((wcharArray[wcharCntr]&b0000111111000000)>>6L));
				}
				else {
					break;
				}
				
				if (++i < len) {
					utf8String[i]= (char)(b10000000 | (wcharArray[wcharCntr] & b00111111));
				}
				else {
					break;
				}
			}
			wcharCntr++;
		}
		
		// The chars here all fit in 8 bits, so the byte cast keeps them intact.
		return charArrayToByteArray(utf8String, addNullTerminator);
	}

	/**
	 * Keeps the text after the last '.', so "a.b.Cls" gives "Cls". Null gives "".
	 */
	public static String stripPackagePrefix(String s) {
		if(s == null) s = "";
		else if(s.lastIndexOf(".") != -1) s = s.substring(s.lastIndexOf(".")+1);

		return s;
	}

	/**
	 * Regroups the inputs into longListNumStrings strings by striding. Output string i joins
	 * inputs i, i+n, i+2n and so on, in that order. With 5 inputs and n = 2, ret[1] = in0+in2+in4
	 * and ret[2] = in1+in3. ret[0] is a two-char header whose first char holds the input count and
	 * whose second stays 0.
	 */
	public static char[][] createLongNativeCAListFromNativeCharDoubleArray(
	char[][] nativeListWordArrayOfCharArrays, int longListNumStrings) {

	char[][] ret = new char[longListNumStrings + 1][];
	char[] header = new char[2];

	header[0] = (char)nativeListWordArrayOfCharArrays.length;
	ret[0] = header;

	int stringCntr = 0;
	for (int i = 0; i < longListNumStrings; i++) {
		int longStringLen = 0;
		int k = i;
		while (k < nativeListWordArrayOfCharArrays.length) {
			longStringLen += nativeListWordArrayOfCharArrays[k].length;
			k += longListNumStrings;
		}
		char[] longString = new char[longStringLen];
		int longStringCntr = 0;

		k = i;
		while (k < nativeListWordArrayOfCharArrays.length) {
			System.arraycopy(nativeListWordArrayOfCharArrays[k], 0, longString, longStringCntr, nativeListWordArrayOfCharArrays[k].length);
			longStringCntr += nativeListWordArrayOfCharArrays[k].length;
			k += longListNumStrings;
		}
		ret[stringCntr + 1] = longString;
		stringCntr++;
	}

	return ret;
	}
	
	/**
	 * Builds up to 10 digits from the most significant one, adding 0x30 to each. Digits above
	 * totalLen are dropped, so (7, 4) gives "0007" and (1234, 2) gives "34".
	 */
	public static String intToStringWithLeadingZeroes(int i, int totalLen) {
		String ret = "";
		
		if(totalLen >= 10) ret = ret + (char)(0x30 + (i / 1000000000));
		if(totalLen >=  9) ret = ret + (char)(0x30 + ((i % 1000000000) / 100000000));
		if(totalLen >=  8) ret = ret + (char)(0x30 + ((i % 100000000) / 10000000));
		if(totalLen >=  7) ret = ret + (char)(0x30 + ((i % 10000000) / 1000000));
		if(totalLen >=  6) ret = ret + (char)(0x30 + ((i % 1000000) / 100000));
		if(totalLen >=  5) ret = ret + (char)(0x30 + ((i % 100000) / 10000));
		if(totalLen >=  4) ret = ret + (char)(0x30 + ((i % 10000) / 1000));
		if(totalLen >=  3) ret = ret + (char)(0x30 + ((i % 1000) / 100));
		if(totalLen >=  2) ret = ret + (char)(0x30 + ((i % 100) / 10));
		if(totalLen >=  1) ret = ret + (char)(0x30 + (i % 10));
		
		return ret;
	}

	/**
	 * Takes pcCut percent of an amount written with exactly two cent digits and returns it with
	 * four decimals. Example: "12.50" with 15 gives cents 1250, then 125000, then 18750, which
	 * prints as "1.8750". "1.5" is rejected because the third char from the end must be '.'.
	 */
	public static String getStringCurrencyFromPercent(String currencyAmount, int pcCut) throws Exception {
		if(currencyAmount.length() < 4) {
			throw new Exception("Currency string must be formatted Dollars.CC (c = cents)");
		}
		else if(currencyAmount.charAt(currencyAmount.length()-3) != '.') {
			throw new Exception("Currency string must have exactly two digits for cents, and must contain cents.");
		}
		else {
			int cents = Integer.parseInt(currencyAmount.substring(0, currencyAmount.length()-3) + currencyAmount.substring(currencyAmount.length()-2));
			int hundredthCents = cents * 100;
			int hundredthPercentCents = hundredthCents * pcCut /100;
			return (hundredthPercentCents / 10000) + "." + intToStringWithLeadingZeroes(hundredthPercentCents % 10000, 4);
		}
	}
	
	/**
	 * Accepts at most 16 hex digits in either case and returns null for anything else. Sixteen
	 * digits fill the signed long, so "ffffffffffffffff" gives "-1". An empty string passes the
	 * checks and gives "0".
	 */
	public static String hexStringToLongString(String hexString) {
		if(hexString == null || hexString.length() > 16) {			
			return null;
		} else {
			hexString = hexString.toLowerCase();
			for(int i = 0; i < hexString.length(); i++) {
				if(!((hexString.charAt(i) >= '0' && hexString.charAt(i) <= '9') || (hexString.charAt(i) >= 'a' && hexString.charAt(i) <= 'f'))) {
					return null;
				}
			}
		}
		
		return "" + hexStringToLong(hexString);
	}
	
	/**
	 * Expects lowercase hex digits only. It works from the last char, shifting each digit left by
	 * 4 bits per position, so "1a" gives 10 + (1 << 4) = 26.
	 */
	public static long hexStringToLong(String hexString) {
		long ret = 0;
		
		for(int i = 0; i < hexString.length(); i++) {
			char chDigit = hexString.charAt(hexString.length()-i-1);
			long num = 0;
			if(chDigit >= '0' && chDigit <= '9') {
				num = chDigit-0x30;
			} else {
				num = (chDigit-'a')+10;
			}
			ret += (num << (i*4));
		}
		
		return ret;
	}
	
	public static int unsignedByteToInt(byte b) {
		int i = b;
		if(i < 0) i += 256;
		return i;
	}

  	public static float sumFloatArray(float f[]) {
		float res = 0;
		
		for(int i=0; i<f.length; i++) {
			res += f[i];
		}
		
		return res;
	}

	public static int sumIntArray(int f[]) {
		int res = 0;

		for(int i=0; i<f.length; i++) {
			res += f[i];
		}

		return res;
	}
	
	/**
	 * 16.16 fixed point, so 1.5 becomes 98304. fixedToInt uses an arithmetic shift, so it rounds
	 * toward negative infinity and -98304 gives -2.
	 */
	public static int floatToFixed(float f) {
		return (int)(65536.0f * f);
	}

	public static float fixedToFloat(int i) {
		return (i / 65536.0f);
	}

	public static int intToFixed(int i) {
		return (i<<16);
	}

	public static int fixedToInt(int i){
		return (i>>16);
	}	

	/**
	 * The "low" fixed format has 8 fractional bits, so 3 becomes 768.
	 */
	public static int intToLowFixed(int i) {
		return (i<<8);
	}

	public static int lowFixedToInt(int i){
		return (i>>8);
	}


	public static void zero(byte[] b) {
		for(int i=0; i<b.length; i++) b[i]=0;
	}

	public static void zero(char[] c) {
		for(int i=0; i<c.length; i++) c[i]=0;
	}

	public static void zero(boolean[] ba) {
		for(int i=0; i<ba.length; i++) ba[i]=false;
	}
	
	/**
	 * Returns 0 on any parse failure, so "abc" and "0" cannot be told apart.
	 */
	public static int safeParseInt(String s) {
		int ret = 0;
		try {
			ret = Integer.parseInt(s);
		} catch(Exception e) {}
		
		return ret;
	}
	
	// Initial offset value should be kept in an array of 1
	public static int getNextIntFromByteArray(byte[] b, int[] offset) {
		// Skips leading spaces, reads a run of digits, and stops at the next space or at the array
		// end. offset[0] is then set to the index just after the number, or to -1 if a non-digit,
		// non-space byte appears or no digit is found. Example: for "12 34", a call from 0 returns
		// 12 and sets offset 2, the next call returns 34 and sets offset 5, and a third call
		// returns 0 and sets -1.
		int startOffset = offset[0];
		int ret = 0;
		
		int newStartOffset = startOffset; 
		int endOffset = -1;		
		boolean started = false;
		
		// Leading spaces are skipped. A number ends at a space or at the end of the array.
		for(int i=startOffset; i<b.length; i++) {
			if(b[i] >= '0' && b[i] <= '9') {
				if(!started) {
					started = true;
					newStartOffset = i;
				}
				if(i == b.length-1) endOffset = i;
			} else if(b[i] == ' ') {
				if(started) {
					endOffset = i-1;
					break;
				}
			} else {				
				//error state like non-digits and not spaces found
				endOffset = -1;
				break;
			}
		}
		
		if(endOffset != -1) {
			// Rebuilds the value from the last digit backwards, multiplying each digit by 10 once
			// per place it stands before the end.
			for(int i=endOffset; i>=newStartOffset; i--) {
				int temp = b[i] - 0x30;
				for(int j=0; j<(endOffset-i); j++) {
					temp *= 10;
				}
					
				ret += temp;
			}
		}

		if(endOffset != -1) {
			endOffset += 1;
		}
		
		offset[0] = endOffset;
		
		return ret;
	}
	
	/**
	 * Null or "" becomes ".", and one trailing '/' is removed: "/a/b/" gives "/a/b". The second
	 * empty check turns "/" into ".", because removing its slash leaves "".
	 */
	public static final String filePathNoEnder(String filePath) { 
		if (filePath == null || filePath.equals("")) {
			filePath = ".";
		}
		
		if (filePath.endsWith("/")) {
			filePath = filePath.substring(0, filePath.length()-1);
		}
		
		if (filePath == null || filePath.equals("")) {
			filePath = ".";
		}
		
		return filePath;
	}		
	public static final String filePathWithEnder(String filePath) {
		return filePathNoEnder(filePath)+"/";
	}

	/**
	 * readLine:
	 * 
	 * Reads the next line one character at a time.
	 * 
	 * @param fr FileReader (must be already open)
	 * @return next line in FileReader, trimmed
	 * @throws Exception if reading fails for any reason
	 */	
	public static String readLine(FileReader fr) throws Exception {
		StringBuffer sb = new StringBuffer("");
		
		while(true) {
			int code = fr.read();
			
			if (code == -1) {
				// At end of input, null means nothing was read. A final line with no newline is
				// still returned, and trim also removes a '\r' left before the '\n'.
				return (sb.toString().equals(""))? null : sb.toString().trim();
			}
			else {			
				char c = (char)code;
			
				if (c == '\n') {
					return sb.toString().trim();
				}
				else {
					sb.append(c);
				}
			}
		}
	}
	
	/**
	 * "/a/b/c.txt" gives "c.txt", and "dir/" gives "dir" because the trailing slash is removed
	 * first.
	 */
	public static String getRelativeFilename(String filename) {
		filename = filePathNoEnder(filename);

		if (filename.lastIndexOf('/') != -1) {
			filename = filename.substring(filename.lastIndexOf('/') + 1);
		}

		return filename;
	}

	/**
	 * "/a/b/c.txt" gives "/a/b/". A name with no '/' gives "/".
	 */
	public static String getFileDirectoryWithEnder(String filename) {
		filename = filePathNoEnder(filename);

		return (filename.lastIndexOf('/') == -1) ? "/" : filename.substring(0, filename.lastIndexOf('/') + 1);
	}

	public static boolean copyFile(File fSrc, File fDest) {
		return copyFile(fSrc, fDest, 0);
	}
	
	/**
	 * Returns true only when the destination exists and its length equals the source length past
	 * startOffset. The source is skipped by startOffset before copying.
	 */
	public static boolean copyFile(File fSrc, File fDest, int startOffset) {
		boolean ret = false;
		
		GWalletDebug.DDD(TAG, "Copying " + fSrc.getAbsolutePath() + " to " + fDest.getAbsolutePath());
		try {
			FileInputStream fisSrc = new FileInputStream(fSrc);
			// Passing false opens the destination for overwrite, so existing content is truncated.
			FileOutputStream fosDest = new FileOutputStream(fDest, false);
			if(startOffset > 0) {
				fisSrc.skip(startOffset);
			}

			byte[] input_data = new byte[32768];
			int n = -1;
			while((n=fisSrc.read(input_data)) > 0) {
				fosDest.write(input_data, 0, n);
			}

			fisSrc.close();
			fosDest.close();
			
			if (fDest.exists() && fSrc.length() - startOffset == fDest.length()) {
				ret = true;
			}
		}
		catch (Exception ex) {
			GWalletDebug.DDD(TAG, "Warning: Cannot copy " + getRelativeFilename(fSrc.getAbsolutePath()) + ": " + ex, ex);
		}
		
		return ret;
	}

	/**
	 * Opens the file positioned past its first four bytes. The caller owns the returned stream and
	 * must close it.
	 */
	public static FileInputStream getFISCrc32(File f) throws Exception {
		FileInputStream fis = new FileInputStream(f);
		fis.skip(4);

		return fis;
 	}
	
	/**
	 * Empties the directory but does not delete the directory itself. Does nothing when the
	 * argument is not a directory.
	 */
	public static void rmrf(File directory) {
		GWalletDebug.DDD(TAG, "rmrf(" + directory.getAbsolutePath() + ")");
		
		if (directory.isDirectory() == false) {
			return;
		}
		
		File[] contents = directory.listFiles();
		
		if (contents == null) {
			GWalletDebug.DDD(TAG, "Dir is empty...");
		}
		else {

			for(int i=0; i<contents.length; i++) {
				boolean isDirectory = contents[i].isDirectory();
				
				// Subdirectories are emptied first because File.delete fails on a directory that
				// is not empty.
				if (isDirectory) {
					rmrf(contents[i]);
				}
				
				if (contents[i].delete()) {
					GWalletDebug.DDD(TAG, "Deleted " + ((isDirectory) ? "directory" : "file") + " successfully: " + contents[i].getAbsolutePath());
				}
				else {
					GWalletDebug.DDD(TAG, "!!!CANNOT DELETE " + ((isDirectory) ? "DIRECTORY" : "FILE") + "!!!: " + contents[i].getAbsolutePath());
				}
			}
		}
	}

	public static String getFileExtension(String filename) {
		// Returns the text after the last '.', so "a.tar.gz" gives "gz". Returns null when there
		// is no '.'.
		return (filename.lastIndexOf(".") == -1) ? null : filename.substring(filename.lastIndexOf(".") + 1);
	}
	
	/**
	 * Writes big-endian, most significant byte first, matching readInt. writeLong and readLong
	 * follow the same order over eight bytes.
	 */
	public static void writeInt(FileOutputStream fos, int i) throws Exception {
		fos.write((i>>24)&0x000000ff);
		fos.write((i>>16)&0x000000ff);
		fos.write((i>>8)&0x000000ff);
		fos.write((i)&0x000000ff);
	}

	public static long readLong(FileInputStream fis) throws Exception {
		return	((long)fis.read()<<56) |
				((long)fis.read()<<48) |
				((long)fis.read()<<40) |
				((long)fis.read()<<32) |
				((long)fis.read()<<24) |
				((long)fis.read()<<16) |
				((long)fis.read()<< 8) |
				((long)fis.read());
	}
	
	public static void writeLong(FileOutputStream fos, long l) throws Exception {
		fos.write((int)((l>>56)&0x00000000000000ffL));
		fos.write((int)((l>>48)&0x00000000000000ffL));
		fos.write((int)((l>>40)&0x00000000000000ffL));
		fos.write((int)((l>>32)&0x00000000000000ffL));
		fos.write((int)((l>>24)&0x00000000000000ffL));
		fos.write((int)((l>>16)&0x00000000000000ffL));
		fos.write((int)((l>>8)&0x00000000000000ffL));
		fos.write((int)((l)&0x00000000000000ffL));
	}
	
	public static int readInt(FileInputStream fis) throws Exception {		
		return  (fis.read()<<24) |
				(fis.read()<<16) |
				(fis.read()<< 8) |
				(fis.read());
	}
	
	public static void writeBoolean(FileOutputStream fos, boolean b) throws Exception {
		fos.write(b? 0x01 : 0x00);
	}
	
	public static boolean readBoolean(FileInputStream fis) throws Exception {
		return ((fis.read() == 0x01) ? true : false);
	}
	
	public static void writeByteArray(FileOutputStream fos, byte[] ba) throws Exception {
		fos.write(ba);
	}
	
	public static void readByteArray(FileInputStream fis, byte[] ba) throws Exception {
		fis.read(ba);
	}
	
	/**
	 * Writes each char as two bytes, low byte first, and ends with two 0 bytes. A null string
	 * writes only the terminator. readString reads this format.
	 */
	public static void writeString(FileOutputStream fos, String s) throws Exception {
		if (s != null) {
			char[] ca = s.toCharArray();
			byte[] ba = new byte[ca.length << 1];

			for(int i=0; i<ca.length; i++) {
				ba[(i<<1)|0] = (byte)(ca[i]&0x00ff);
				ba[(i<<1)|1] = (byte)(ca[i]>>8);
			}

			writeByteArray(fos, ba);
		}

		fos.write((byte)0x00);
		fos.write((byte)0x00);
	}
	
	/**
	 * Reads byte pairs, low then high, until a 0 char or end of input, and flushes the 100-char
	 * buffer into ret each time it fills. Both "" and null written by writeString read back as
	 * null.
	 */
	public static String readString(FileInputStream fis) throws Exception {
		String ret = "";
		char[] readBuffer = new char[100];
		int i = 0;

		while(true) {
			int val0 = fis.read();

			if (val0 == -1) {
				break;
			}

			int val1 = fis.read();

			if (val1 == -1) {
				break;
			}

			readBuffer[i] = (char)((val1 << 8) | val0);

			if(readBuffer[i] == '\0') {
				break;
			}

			i++;

			if(i == readBuffer.length) {
				ret += new String(readBuffer);
				i = 0;
			}
		}

		if (i != 0) {
			ret += new String(readBuffer, 0, i);
		}

		return (ret.equals("")) ? null : ret;
	}
	
	/**
	 * Writes the low byte of each char and then a 0 byte. readStringASCII reads this format.
	 */
	public static void writeStringASCII(FileOutputStream fos, String s) throws Exception {
		byte[] ba = charArrayToByteArray(s.toCharArray(), true);
		writeByteArray(fos, ba);
	}
	
	/**
	 * Collects bytes until a 0 byte or end of input, converting through the default charset in
	 * 256-byte blocks. Unlike readString, an empty result comes back as "" rather than null.
	 */
	public static String readStringASCII(FileInputStream fis) throws Exception {
		String ret = "";
		byte[] buffer = new byte[256];
		int i = 0;
		
		while(true) {
			int val = fis.read();
			
			if (val == -1 || val == '\0') {
				break;
			}
			
			buffer[i] = (byte)val;
			
			// i is the index just filled, so reaching 255 means all 256 slots hold data and the
			// whole buffer is appended.
			if (i == (buffer.length-1)) {
				ret += new String(buffer);
				i = 0;
			}
			else {
				i++;
			}
		}
		
		if (i != 0) {
			ret += new String(buffer, 0, i);
		}
		
		return ret;
	}
	
	/**
	 * Stores the int big-endian at out[offset..offset+3], the layout deserializeInt reads back.
	 * The caller must make sure the array has room.
	 */
	public static void serialize(byte[] out, int i, int offset) {
		out[offset+0] = (byte)((i>>24)&0x000000ff);
		out[offset+1] = (byte)((i>>16)&0x000000ff);
		out[offset+2] = (byte)((i>>8)&0x000000ff);
		out[offset+3] = (byte)((i)&0x000000ff);
	}

	public static void serialize(byte[] out, byte[] ba, int offset) {
		for(int i=0; i<ba.length; i++) {
			out[offset+i] = ba[i];
		}
	}

	public static void deserializeBA(byte[] ba, byte[] baNext, int offset) {
		for(int i=0; i<baNext.length; i++) {
			baNext[i] = ba[offset+i];
		}
	}

	public static int deserializeInt(byte[] ba, int offset) {
		return	(unsignedByteToInt(ba[offset+0])<<24) | (unsignedByteToInt(ba[offset+1])<<16) |
				(unsignedByteToInt(ba[offset+2])<< 8) | (unsignedByteToInt(ba[offset+3]));
	}

	/**
	 * Stops at the first null from readLine, which only happens at end of input. Blank lines are
	 * kept as "".
	 */
	public static Vector<String> getFileContentsAsVector(File f)
		  throws Exception {
		FileReader fr = new FileReader(f);
		Vector<String> ret = new Vector<String>();

		while(true) {
			String line = readLine(fr);

			if (line == null) {
				break;
			}

			ret.add(line);
		}

		fr.close();

		return ret;
	}

	public static byte[] getFileContentsAsByteArray(File f)
	       throws Exception {
		return getFileContentsAsByteArray(f,0);
	}

	public static byte[] getFileContentsAsByteArray(File f, int offset)
	       throws Exception {

		// The array size is the file length minus offset.
		if ((f.length()-offset) > 8192) {
			GWalletDebug.DDD(TAG, "Warning: Trying to get BA file contents of excessively large file may fail.");
		}
		FileInputStream fis = new FileInputStream(f);
		byte[] ret = new byte[(int)f.length()-offset];
		if(offset != 0) fis.skip(offset);
		fis.read(ret);
		fis.close();

		return ret;
	}	

	/**
	 * True when the path already is a directory or mkdir creates it. False when a non-directory
	 * file occupies the path or creation fails. mkdir creates only the last path segment.
	 */
	public static boolean testMKDIR(String dirName) {
		boolean fStruct = true;
		File f= new File(dirName);

		if (f.exists() == false || f.isDirectory() == false) {
			if (f.exists() == true && f.isDirectory() == false) {
				fStruct=false;
			}
			else {
				f.mkdir();
				if (f.exists() == false || f.isDirectory() == false) {
					fStruct=false;
				}
			}
		}

		return fStruct;
	}
	
	/**
	 * Each save-directory helper returns a private app directory from getDir, with a trailing '/'
	 * so file names can be appended directly.
	 */
	public static String getLocalSaveDirectory() {
		return filePathWithEnder(UnityPlayer.currentActivity.getDir("save", UnityPlayer.currentActivity.MODE_PRIVATE).getAbsolutePath());
	}

	public static String getFacebookSaveDirectory() {
		return filePathWithEnder(UnityPlayer.currentActivity.getDir("fb", UnityPlayer.currentActivity.MODE_PRIVATE).getAbsolutePath());
	}

	public static String getSecureSaveDirectory() {
		return filePathWithEnder(UnityPlayer.currentActivity.getDir("etc", UnityPlayer.currentActivity.MODE_PRIVATE).getAbsolutePath());
	}

	public static String getBaseGameDataDirectory() {
		String ret = UnityPlayer.currentActivity.getDir("etc", UnityPlayer.currentActivity.MODE_PRIVATE).getAbsolutePath();

		// Drops the last three characters, the length of "etc", leaving the path up to where that
		// name began.
		return ret.substring(0, ret.length()-3);
	}

	public static File getTmpSecureFile() {
		return new File(getSecureSaveDirectory() + "tmp");
	}

	/**
	 * Reads up to four leading bytes, so arrays shorter than four can throw when the JPG check
	 * fails. The PNG, GIF, JPG and BMP constants equal the same signature bytes packed big-endian.
	 */
	public static int getMIMEType(byte[] ba) {
		int i = MIME_TYPE_UNKNOWN;

		if(ba[0] == (byte)0xff && ba[1] == (byte)0xd8) {
			i = MIME_TYPE_JPG;
		}
		else if((byte)(ba[0] & 0x00ff) == (byte)0x89 && ba[1] == (byte)0x50 && ba[2] == (byte)0x4e && ba[3] == (byte)0x47) {
			i = MIME_TYPE_PNG;
		}
		else if(ba[0] == (byte)0x47 && ba[1] == (byte)0x49 && ba[2] == (byte)0x46 && ba[3] == (byte)0x38) {
			i = MIME_TYPE_GIF;
		}
		else if(ba[0] == (byte)0x42 && ba[1] == (byte)0x4d) {
			i = MIME_TYPE_BMP;
		}

		return i;
	}
	
	public static final String mimeTypeToExtension(int iMimeType) {
		return (iMimeType == MIME_TYPE_JPG)? ".jpg" :
					(iMimeType == MIME_TYPE_PNG)? ".png" :
						(iMimeType == MIME_TYPE_GIF)? ".gif" :
							(iMimeType == MIME_TYPE_BMP)? ".bmp" : "";
	}
	
	public static HttpURLConnection createURLConnection(String sURL, int offset) throws Exception {
		HttpURLConnection huc = (HttpURLConnection)(new URL(sURL).openConnection());
		// An if-modified-since value of 0 asks for the full resource instead of a cached check. A
		// positive offset adds a Range header so the body starts at that byte.
		huc.setIfModifiedSince(0);
		if(offset > 0) {
			huc.addRequestProperty("Range", "bytes=" + offset + "-");
		}

		//set timeout to 60 seconds
		huc.setReadTimeout(60 * 1000);
		
		return huc;
	}
	
	public static int getContentLength(HttpURLConnection huc) {
		return getContentLength(huc, true);
	}
	
	/**
	 * Returns 0 when the header is missing, cannot be parsed, or reading the headers throws.
	 * Callers treat 0 as an unknown length.
	 */
	public static int getContentLength(HttpURLConnection huc, boolean fPrintDebug) {
		int len = 0;

		try {
			List<String> lContentLengths = huc.getHeaderFields().get("content-length");

			if (lContentLengths != null && lContentLengths.size() > 0) {
				try {
					len = Integer.parseInt(lContentLengths.get(0));
				}
				catch (Exception e) { 
					GWalletDebug.DDD(TAG, "Couldn't get content-length, but the property exists.", e);
				}
			}
		}
		catch (Exception e) { }

		return len;
	}

	public static byte[] getByteArrayContentsFromURL(String sURL) {
		return getByteArrayContentsFromURL(sURL, true); 
	}

	/**
	 * Only HTTP 200 produces data. Other codes and exceptions return null, and so does an empty
	 * body sent without a length.
	 */
	public static byte[] getByteArrayContentsFromURL(String sURL, boolean fPrintHeader) { 
		byte[] ret = null;

		try {
			HttpURLConnection huc = createURLConnection(sURL,0);
			int code = huc.getResponseCode();

			if (code == HttpURLConnection.HTTP_OK) {
				int len = getContentLength(huc,fPrintHeader);

				InputStream is = huc.getInputStream();

				// With a known length the body is read into an exact-size array. Otherwise each
				// chunk is appended by allocating a larger array and copying the old contents into
				// it.
				if(len > 0) { 
					ret = new byte[len];
					new DataInputStream(is).readFully(ret);
				}
				else {
					byte[] buffer = new byte[8192];

					while(true) {
						int numRead = is.read(buffer);

						if(numRead == -1) break;

						else if(numRead > 0) {
							if(ret == null) {
								ret = new byte[numRead];
								System.arraycopy(buffer, 0, ret, 0, numRead);
							}
							else {
								byte[] oldRet = ret;

								ret = new byte[oldRet.length + numRead];
								System.arraycopy(oldRet, 0, ret, 0, oldRet.length);
								System.arraycopy(buffer, 0, ret, oldRet.length, numRead);
							}
						}

					}
				}

				is.close();

			}
			else {
				GWalletDebug.DDD(TAG,"Bad response code: " + code);
			}
		}
		catch(Exception e) {
			// a failed download never returns partial data
			ret = null;
		}

		return ret;
	}

	/**
	 * Null until createRandomizer runs, so every getRandom call must come after it.
	 */
	public static Random randomizer = null;
	public static void createRandomizer() {
		randomizer = new Random(System.currentTimeMillis());
	}
	
	/**
	 * Returns a value from 0 to max-1.
	 */
	public static int getRandomInt(int max) {
		return getRandomInt(0, max-1);
	}
	
	/**
	 * Inclusive on both ends: (2, 5) calls nextInt(4) and adds 2, giving 2 to 5.
	 */
	public static int getRandomInt(int min, int max) {
		return randomizer.nextInt(max-min+1) + min;
	}
	
	public static boolean getRandomBoolean() {
		return randomizer.nextBoolean();
	}
	
	public static void sleep(long ms) { 
		try {Thread.sleep(ms);}
		catch(Exception e) { GWalletDebug.DDD(TAG, "Sleep for " + ms + "ms interrupted...somehow.", e); }
	}

	public static String getDeviceID() {
		return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String getDeviceVersion() {
		// Caps the OS release string at 19 characters.
		return safeStringTruncate(android.os.Build.VERSION.RELEASE, 19);
	}
	
	public static int GetDeviceWidth() {
		 Display display = UnityPlayer.currentActivity.getWindow().getWindowManager().getDefaultDisplay(); 
		 return display.getWidth();
	}
	
	public static int GetDeviceHeight() {
		 Display display = UnityPlayer.currentActivity.getWindow().getWindowManager().getDefaultDisplay(); 
		 return display.getHeight();
	}
	
	/**
	 * Keeps the leading run of digits and dots of versionName, so "2.3.1b" gives "2.3.1". Falls
	 * back to "1.0.0" when that run is empty or the lookup throws.
	 */
	public static String GetVersionString() {
		String versionString = "1.0.0";
		try {
			String s = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName;
			GWalletDebug.DDD(TAG, "Base version string: " + s);
			
			if(s.length() != 0) {
				char ca[] = s.toCharArray();
				int i;
				
				for(i=0; i<ca.length && (ca[i] == '.' || (ca[i] >= '0' && ca[i] <= '9')); i++);
				
				if(i != 0) {
					versionString = s.substring(0, i);
				}
			}
		}
		catch (Exception e) { } 
		
		return versionString;
	}
	
	public static void Init() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
    /**
     * The bitmap is sized to the text bounds, and the text is drawn at their origin so that it
     * fills the bitmap. The result overwrites gserve_systemfont.png in the save directory.
     */
    public static void createSystemFont(String fontName, int fontSize, boolean antiAliasing, String teString, int color, int bgColor) {
        Paint paint = new Paint();
        
        if (fontName != null && fontName.length() > 0) {
	        Typeface face = Typeface.create(fontName, Typeface.NORMAL);
	        paint.setTypeface(face);
        }
       
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(fontSize); //pixel size (not dpi)
        paint.setAntiAlias(antiAliasing);
        paint.setColor(color);

        Rect bounds = new Rect();
        paint.getTextBounds(teString, 0, teString.length(), bounds);
        // ARGB_4444 uses 16 bits per pixel.
        Bitmap image = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(image);

        image.eraseColor(bgColor);
        // getTextBounds measures from the baseline, so top is negative. Drawing at (-left, -top)
        // moves the glyphs' top-left corner to pixel (0,0): with left 1 and top -20, the text is
        // drawn at (-1, 20).
        canvas.drawText(teString, -bounds.left, -bounds.top, paint);
        try {
            FileOutputStream out = new FileOutputStream(getLocalSaveDirectory() + "gserve_systemfont.png");
            // For PNG the quality value has no effect, because the format is lossless.
            image.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Return codes of getMIMEType. mimeTypeToExtension maps MIME_TYPE_UNKNOWN, and any other
	 * unlisted value, to "".
	 */
	public static final int MIME_TYPE_UNKNOWN = -1;
	public static final int MIME_TYPE_JPG = 0x0000ffd8;
	public static final int MIME_TYPE_PNG = 0x89504e47;
	public static final int MIME_TYPE_GIF = 0x47494638;
	public static final int MIME_TYPE_BMP = 0x0000424d;
}
