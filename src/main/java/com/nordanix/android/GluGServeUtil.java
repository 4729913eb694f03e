package com.nordanix.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.io.EOFException;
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
* A collection of static-only functions and constants to be used by all GSERVE
* and Glu Core classes.
*/
public class GluGServeUtil
{
	// Hash values (integers) for different image types & errors
	public static final int MIME_TYPE_BMP = 0x424D;
	public static final int MIME_TYPE_GIF = 0x47494638;
	public static final int MIME_TYPE_JPG = 0xFFD8;
	public static final int MIME_TYPE_PNG = 0x89504E47;
	public static final int MIME_TYPE_UNKNOWN = -1;

	// All notification ids.
	public static final int NOTIFICATION_DOWNLOAD_DONE = 1;

	// UTF-8 bitwise operation constants.
	public static final char b0000011111000000 = 0x07C0;
	public static final char b00001111 = 0x000F;
	public static final char b0000111111000000 = 0x0FC0;
	public static final char b00111111 = 0x003F;
	public static final char b10000000 = 0x80; // 10xxxxxx
	public static final char b11000000 = 0xC0; // 110xxxxx
	public static final char b11100000 = 0xE0; // 1110xxxx

	/**
	* Converts a Java string to a native byte array for GSERVE.
	* @param str The String to convert to byte array.
	* @return A native byte array (last character is 0) containing the string data.
	*/
	public static final byte[] stringToNativeByteArray( String str )
	{
		// Each char keeps only its low byte, so only Latin-1 text survives; use utf16ToUtf8 for
		// anything wider.
		return charArrayToByteArray( str.toCharArray(), true );
	}

	/**
	* Safely turns a Java String into a native char array (terminated at the end by 0).
	*/
	public static final char[] stringToNativeCharArray( String str )
	{
		char[] src = str.toCharArray();
		char[] ret = new char[src.length+1];
		for( int i = 0; i < src.length; ++i )
		{
			ret[i] = src[i];
		}
		ret[src.length] = 0;
		return ret;
	}

	/**
	* Safely truncates a Java String to be used by the native layer
	* (char array, last character is 0).
	* @param str The string to convert.
	* @param maxNotIncludingNull The maximum possible string length.
	* @return A native character array not larger than 'max' characters,
	*	and possibly smaller if the string length is smaller than max.
	*/
	public static final char[] stringToTruncatedNativeCharArray( String str,
		int maxNotIncludingNull )
	{
		char[] src = str.toCharArray();
		int len = Math.min( src.length, maxNotIncludingNull );
		char[] ret = new char[len+1];
		for( int i = 0; i < len; ++i )
		{
			ret[i] = src[i];
		}
		ret[len] = 0;
		return ret;
	}

	/**
	* Converts a char array to byte array, masking
	* the upper byte of each character (effectively operating as a
	* wide-to-thin character conversion).
	*/
	public static final byte[] charArrayToByteArray( char[] ca )
	{
		return charArrayToByteArray( ca, false );
	}

	/**
	* Converts a char array to byte array, masking
	* the upper byte of each character (effectively operating as a
	* wide-to-thin character conversion). Optionally adds a zero
	* at the end to terminate.
	*/
	public static final byte[] charArrayToByteArray( char[] ca,
		boolean nullTerminate )
	{
		byte[] ba = new byte[ca.length + (nullTerminate ? 1 : 0)];
		for( int i = 0; i < ca.length; ++i )
		{
			ba[i] = (byte)ca[i];
		}
		if( nullTerminate )
		{
			ba[ca.length] = 0;
		}

		return ba;
	}

	/**
	* Turns a byte array into a char array in an efficient
	* manner.
	*/
	public static final char[] byteArrayToCharArray( byte[] ba )
	{
		char[] ca = new char[ba.length];
		for( int i = 0; i < ba.length; ++i )
		{
			// Bytes are sign-extended, so 0x80 to 0xFF become chars 0xFF80 to 0xFFFF rather than
			// 0x80 to 0xFF.
			ca[i] = (char)ba[i];
		}

		return ca;
	}

	/**
	* Converts a byte array to a boolean array, with true for every byte greater than 0.
	*/
	public static final boolean[] byteArrayToBooleanArray( byte[] ba )
	{
		boolean[] boolA = new boolean[ba.length];
		for( int i = 0; i < boolA.length; ++i )
		{
			// Signed comparison: bytes 0x80 to 0xFF are negative and map to false.
			boolA[i] = ba[i] > 0;
		}

		return boolA;
	}

	/**
	* Calculates the length of a native char array (null-terminated).
	*/
	public static final int nativeCharArrayLen( char[] ca )
	{
		// Without a 0 terminator the full array length is the string length.
		for( int i = 0; i < ca.length; i++)
		{
			if( ca[i] == 0 ) return i;
		}
		return ca.length;
	}

	/**
	* Converts an integer to a nice printable hex value.
	* @param i The integer to convert.
	* @return The hex, in a string, equivalent.
	*/
	public static String getIntHexNice(int i)
	{
		String res = Integer.toHexString(i);
		while( res.length() < 8 )
		{
			res = '0'+res;
		}
		return "0x"+res;
	}

	/**
	* Converts a four-byte snippet of a byte array to a nice printable hex value.
	* @param ba The byte array to read from.
	* @param offset The offset in the array.
	*/
	public static String getFourByteHexNice( byte[] ba, int offset )
	{
		// Needs four bytes starting at offset; a negative offset is not checked here.
		if( ba == null || ba.length <= offset+3 ) return "invalid";
		int val = (unsignedByteToInt(ba[offset])<<24) |
				  (unsignedByteToInt(ba[offset+1])<<16) |
				  (unsignedByteToInt(ba[offset+2])<<8) |
				  unsignedByteToInt(ba[offset+3]);

		return "0x" + Integer.toHexString( val );
	}

	/**
	 * Expects a single nibble from 0 to 15 and returns one uppercase hex digit.
	 */
	public static String getMiniHexValue(int b)
	{
		char c;
		if( b <= 9 )
		{
			c = (char)('0'+b);
		}
		else
		{
			c = (char)(('A'+(b-10)));
		}
		return ""+c;
	}
	
	/**
	* Converts a single byte into hex.
	* @param b The byte to convert.
	* @return The hex string.
	*/
	public static String getHexValue( byte b )
	{
		int i;
		// Maps the signed byte to 0 to 255 so the high nibble is never negative.
		if( b < 0 ) i = 256 + b;
		else i = b;

		return getMiniHexValue( i >> 4 ) + getMiniHexValue( i & 0xF );
	}

	/**
	* Gets a printable character from a byte.
	* @param b The byte to get the character from.
	* @return Supposedly ascii representation of the byte, or
	*		"." if it isn't printable.
	*/
	public static String getPrintableChar( byte b )
	{
		// 0x7F (DEL) counts as printable here.
		if( b >= 0x20 && b <= 0x7F )
		{
			return ""+(char)b;
		}
		else return ".";
	}

	/**
	* Splits a string by delimeter.
	* @param str The string to separate.
	* @param delim The delimeter to use.
	* @return The split string into strings.
	*/
	public static Vector<String> simpleTokenizer( String str, String delim )
	{
		return simpleTokenizer( str, delim, null );
	}

	/**
	* Splits a string by delimeter into the given string vector.
	* @param str The string to separate.
	* @param delim The delimeter to use.
	* @param out The string vector to put the split string into.
	*/
	public static Vector<String> simpleTokenizer( String str, String delim,
		Vector<String> out )
	{
		if( out == null )
		{
			out = new Vector<String>();
		}
		// Starting at minus the delimiter length makes the first search begin at index 0.
		int index = -delim.length();
		int prevIndex = 0;
		// Adjacent delimiters produce empty strings, and the text after the last delimiter is
		// always added, so "a,,b," gives "a", "", "b", "". An empty delim would never stop
		// advancing.
		while( (index = str.indexOf( delim, index + delim.length() )) != -1 )
		{
			out.addElement( str.substring( prevIndex, index ) );
			prevIndex = index + delim.length();
		}
		out.addElement( str.substring( prevIndex ) );
		return out;
	}

	public static String getBytesStringNice( long bytes )
	{
		// Values above Integer.MAX_VALUE wrap on this cast.
		return getBytesStringNice( (int)bytes );
	}

	/**
	* Turns a number of bytes into a nice, comma-separated string.
	* For example, 1000000 becomes "1,000,000".
	*/
	public static String getBytesStringNice(int bytes)
	{
		String stringBytes = bytes+"";
		// Only handles up to two separators, so nine-digit groups above 999,999,999 lose grouping;
		// a leading '-' counts as a digit, giving "-,123" for -123 only when length exceeds three.
		if( stringBytes.length() > 6 )
		{
			stringBytes = stringBytes.substring( 0, stringBytes.length()-6 ) + "," +
				stringBytes.substring( stringBytes.length()-6, stringBytes.length()-3 ) + "," +
				stringBytes.substring( stringBytes.length()-3 );
		}
		else if( stringBytes.length() > 3 )
		{
			stringBytes = stringBytes.substring( 0, stringBytes.length()-3 ) + "," +
				stringBytes.substring( stringBytes.length()-3 );
		}

		return stringBytes;
	}

	public static String getKilobyteString( long bytes )
	{
		return getKilobyteString( (int)bytes );
	}

	/**
	* Returns a nice, comma-separated kilobyte string.
	* Example: 12345678 bytes = 12,056KB.
	*/
	public static String getKilobyteString( int bytes )
	{
		// Shifting by 10 divides by 1024 and rounds down; 12345678 >> 10 is 12056.
		return getBytesStringNice( bytes >> 10 ) + "KB";
	}

	public static String getMegabyteString( long bytes )
	{
		return getMegabyteString( (int)bytes );
	}

	/**
	* Returns a nice megabyte string.
	* Example: 12345678 bytes = 11MB
	*/
	public static String getMegabyteString( int bytes )
	{
		// 12345678 >> 20 is 11, rounded down.
		return (bytes >> 20) + "MB";
	}

	/**
	* Simple, non-regex-type string replacer.
	*/
	public static String replaceAllNotRegex( String str, String oldStr,
		String newStr )
	{
		int index = 0;
		while( true )
		{
			// Searching resumes after the inserted text, so a newStr containing oldStr is not
			// replaced again. An empty oldStr never terminates.
			index = str.indexOf( oldStr, index );
			if( index == -1 ) break;
			str = str.substring( 0, index ) + newStr + str.substring( index + oldStr.length() );
			index += newStr.length();
		}

		return str;
	}

	/**
	* Converts a null-terminated byte array to a string, one char per byte.
	*/
	public static String nativeBAToString( byte[] original )
	{
		// Find length of string to parse: index of 0 byte or length of array.
		int idx;
		for( idx = 0; idx < original.length; idx++ )
		{
			if( original[idx] == 0 ) break;
		}

		// Stops at the first 0 byte; bytes become chars with sign extension, as in
		// byteArrayToCharArray.
		char[] ca = new char[idx];
		for( int i = 0; i < ca.length; i++ )
		{
			ca[i] = (char)original[i];
		}

		return new String( ca );
	}

	/**
	* Determines if a character is whitespace or a 0.
	*/
	public static boolean isWhitespaceChar( char ch )
	{
		return( ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t' || ch == 0 );
	}

	/**
	* This is to be used to parse JSON for hashtable parsing.
	* It minimizes whitespace to one space or none (depends on whitespace).
	* The JSON parsers are dependent on this to function. Remove any potential
	* dependencies on whitespace other than ' '.
	* @param original The UTF-8 character array to use
	* @return The character array with whitespace minimized.
	*/
	public static char[] minimizeWhitespace( char[] original )
	{
		if( original == null || original.length == 0 )
		{
			return new char[0];
		}

		int start = 0;
		boolean lastWasWhitespace = false;
		Vector<String> tokens = new Vector<String>();

		for( int i = 0; i < original.length; ++i )
		{
			if( isWhitespaceChar( original[i] ) )
			{
				// Only the first whitespace after a token closes it; if the input starts with
				// whitespace this adds an empty token, which produces a leading space in the
				// result.
				if( !lastWasWhitespace )
				{
					tokens.addElement( new String( original, start, i - start ) );
				}
				lastWasWhitespace = true;
			}
			else
			{
				if( lastWasWhitespace )
				{
					// First non-whitespace character starts the next token.
					start = i;
				}
				lastWasWhitespace = false;
			}
		}

		// The last token has no trailing whitespace to close it, so it is added here.
		if( !isWhitespaceChar( original[original.length-1] ) )
		{
			tokens.addElement( new String( original, start,
				original.length - start ) );
		}

		String ret = "";
		for( int i = 0; i < tokens.size(); i++ )
		{
			if( i == 0 )
			{
				ret = tokens.elementAt( i );
			}
			else
			{
				ret += " " + tokens.elementAt( i );
			}
		}

		return ret.toCharArray();
	}

	/**
	* Given "key1=value1,key2=value2..., returns a String array with all the items
	* in a clean [0]=key1,[1]=value1,[2]=key2,[3]=value2 order.
	* @param params "key1=value1,key2=value2..." string.
	* @return A String array with all params in clean form.
	*/
	public static String[] parseURLParamsAsStringArray( String params )
	{
		try
		{
			Vector<String> list = simpleTokenizer( params, "," );
			// Two slots per pair: even index holds the key, odd the value.
			String[] ret = new String[list.size() << 1];

			for( int i = 0; i < list.size(); i++ )
			{
				// An item without '=' makes indexOf return -1 and substring throw, so the whole
				// call falls back to an empty array.
				String key = list.elementAt( i ).substring( 0, list.elementAt( i ).
					indexOf( '=' ) );
				String value = list.elementAt( i ).substring(
					list.elementAt( i ).indexOf( '=' ) + 1 );
				ret[i<<1] = key;
				ret[i<<1 | 1] = value;
			}

			return ret;
		}
		catch( Exception ex )
		{
			GServeDebug.log( "Error parsing URL params: " + params, ex );
			return new String[0];
		}
	}

	public static Hashtable<String,String> parseURLParamsAsHashtable( String params )
	{
		String[] kvPairs = parseURLParamsAsStringArray( params );
		Hashtable<String,String> ret = new Hashtable<String,String>();
		// The array length is always even, so kvPairs[i+1] always exists; a repeated key keeps its
		// last value.
		for( int i = 0; i < kvPairs.length; i += 2 )
		{
			ret.put( kvPairs[i], kvPairs[i+1] );
		}

		return ret;
	}

	public static Bundle parseURLParamsAsBundle( String params )
	{
		String[] kvPairs = parseURLParamsAsStringArray( params );
		Bundle ret = new Bundle();
		for( int i = 0; i < kvPairs.length; i += 2 )
		{
			ret.putString( kvPairs[i], kvPairs[i+1] );
		}

		return ret;
	}


	/**
	* Turns a JSON string into a MixedHash. Nested JSON is handled
	* through recursive calls. Values that cannot be parsed as integers
	* throw an exception.
	* JSON must be UTF-8 encoded.
	*/
	public static MixedHash parseJSONAsMixedHash( String json ) throws Exception
	{
		return parseJSONAsMixedHash( json.toCharArray(), false );
	}

	/**
	* Turns a JSON character array into a MixedHash. Nested JSON is handled
	* through recursive calls. Values that cannot be parsed as integers
	* throw an exception.
	* JSON must be UTF-8 encoded.
	*/
	public static MixedHash parseJSONAsMixedHash( char[] json ) throws Exception
	{
		return parseJSONAsMixedHash( json, false );
	}

	/**
	* Same as parseJSONAsMixedHash, except you can define whether or not
	* the whitespace has been filtered already.
	*/
	public static MixedHash parseJSONAsMixedHash( char[] json,
		boolean whitespaceOptimized ) throws Exception
	{
		MixedHash ret = new MixedHash();
		if( !whitespaceOptimized )
		{
			json = minimizeWhitespace( json );
		}
		GServeDebug.log( "Parsing JSON as MixedHash:" );
		GServeDebug.log( json );

		int bracesLevel = 0; // 0 = outside, 1 = in the top-level object, 2 and up = in a nested object
		boolean inQuotes = false;
		boolean escapeChar = false;
		String key = null;
		boolean isValue = false;
		boolean isArray = false;
		Vector<MixedHash> array = null;
		int curParseStart = -1;
		int valueStart = -1;

		// Each pass treats json as one flat object; a nested object is copied out whole, to its
		// matching brace, and parsed recursively.
		for( int i = 0; i < json.length; i++ )
		{
			// Inside nested JSON.
			if( bracesLevel >= 2 )
			{
				// Still looking for ending... must be in a value somewhere..

				// End of a value? Find closing curvy brace. Parse nested object.
				if( json[i] == '{' ) bracesLevel++;
				if( json[i] == '}' && --bracesLevel == 1 )
				{
					// The copy runs from the opening '{' through the closing '}' inclusive, so the
					// recursive call again sees a top-level object.
					char[] littleJSON = new char[(i-curParseStart) + 1];
					System.arraycopy( json, curParseStart, littleJSON, 0, littleJSON.length );
					// Passing true skips a second whitespace pass because this buffer was already
					// minimized.
					MixedHash littleJSONHash = parseJSONAsMixedHash( littleJSON, true );
					if( isArray )
					{
						array.addElement( littleJSONHash );
					}
					else if( isValue )
					{
						ret.putMixedHash( key, littleJSONHash );
						isValue = false;
						key = null;
					}
					else
					{
						throw new Exception( "Freak error at char " + i + ". " +
							"Out of second level curvy brace but not a value." );
					}
				}
				continue;
			}

			// An escaping backslash only protects the next character; escapeChar is cleared at the
			// bottom of the loop on every other path.
			if( json[i] == '\\' && !escapeChar )
			{
				escapeChar = true;
				continue;
			}
			else if( json[i] == '"' && !escapeChar )
			{
				// Set the start of the parse; if we're on the inside,
				// grab the string and put it in.
				if( !inQuotes )
				{
					curParseStart = i+1;
				}
				else
				{
					if( !isValue )
					{
						// Getting key...
						key = new String( json, curParseStart,
							i-curParseStart );
					}
					else
					{
						// Putting a value... easy...
						ret.putString( key,
							new String(
								json, curParseStart, i-curParseStart ) );
						key = null;
						isValue = false;
					}
					curParseStart = -1;
				}

				if( !inQuotes )
				{
					inQuotes = true;
				}
				else
				{
					inQuotes = false;
				}
			}
			else if( json[i] == ':' && !inQuotes )
			{
				// Next value is the value.
				isValue = true;
				// valueStart marks where an unquoted integer begins; it is trimmed and parsed when
				// the next ',' or '}' arrives.
				valueStart = i + 1;
			}
			else if( json[i] == '{' && !inQuotes )
			{
				bracesLevel++;
				// This will be our starting integer.
				if( bracesLevel == 2 )
				{
					if( isValue )
					{
						curParseStart = i;
					}
					else
					{
						throw new Exception( "Failed to parse JSON, bad second " +
							"level curvy brace with no key at " + i + "..." );
					}
				}
			}
			else if( json[i] == '[' && !inQuotes )
			{
				// Yay, we had a value, and this makes sense
				// to find an array!
				if( isValue )
				{
					// Arrays may only hold objects: each nested '}' inside an array appends a
					// MixedHash to this vector.
					isArray = true;
					array = new Vector<MixedHash>();
				}
				else
				{
					throw new Exception( "Failed to parse JSON, in bracket " +
						"but no key has been parsed at " + i + "..." );
				}
			}
			else if( json[i] == ']' && !inQuotes )
			{
				if( isValue )
				{
					isArray = false;
					ret.putMixedHashVector( key, array );
					isValue = false;
					key = null;
					array = null;
				}
				else
				{
					throw new Exception( "Failed to parse JSON, in bracket " +
						"but no key has been parsed at " + i + "..." );
				}
			}
			else if( ( json[i] == ',' || json[i] == '}' ) &&
				!inQuotes && key != null && !isArray )
			{
				// Must be an integer ending here.
				// All non-integer values should be handled by quotes.
				String intMe = new String( json, valueStart, i-valueStart )
					.trim();
				try
				{
					// Any non-integer bare value (true, false, null, decimals) throws here and
					// aborts the whole parse.
					int intVal = Integer.parseInt( intMe );
					ret.putInt( key, intVal );
					key = null;
					isValue = false;
				}
				catch( Exception ex )
				{
					throw new Exception( "Error at " + i + " could not " +
						"parse assumed integer: " + intMe );
				}
			}

			escapeChar = false;
		}

		return ret;
	}

	/**
	* Spits out a JSON string based on the data in the mixed hash.
	* @param hash A MixedHash containing data to turn to JSON.
	* @return A JSON string based on the MixedHash.
	*/
	public static String parseMixedHashAsJSON( MixedHash hash )
	{
		// Keys and strings are written without escaping, so quotes or backslashes in them produce
		// invalid JSON.
		StringBuilder sb = new StringBuilder( "{ " );
		try
		{
			Vector<String> keys = hash.getKeysAsStringVector();
			for( int i = 0; i < keys.size(); i++ )
			{
				String key = keys.elementAt( i );
				if( hash.isInteger( key ) )
				{
					sb.append( "\"" + key + "\": " + hash.getInt( key ) );
				}
				else if( hash.isString( key ) )
				{
					sb.append( "\"" + key + "\": \"" + hash.getString( key ) + "\"" );
				}
				else if( hash.isMixedHash( key ) )
				{
					sb.append( "\"" + key + "\": " + parseMixedHashAsJSON(
						hash.getMixedHash( key ) ) );
				}
				else if( hash.isVector( key ) )
				{
					sb.append( "\"" + key + "\": " );
					sb.append( "[ " );

					Vector<MixedHash> values = hash.getMixedHashVector( key );
					for( int j = 0; j < values.size(); j++ )
					{
						sb.append( parseMixedHashAsJSON( values.elementAt( j ) ) );
						if( j != values.size()-1 ) sb.append( ", " );
					}

					sb.append( " ]" );
				}
				else
				{
					GServeDebug.log( "Unknown object mixedhash->json: " + key );
					// A skipped key writes nothing; if it is the last key, the previous entry's
					// trailing ", " remains.
					continue;
				}

				// Don't put a comma as last item in the MixedHash.
				if( i != keys.size()-1 ) sb.append( ", " );
			}
			sb.append( " }" );
		}
		catch( Exception ex )
		{
			GServeDebug.log( "Failed to parse mixed hash as JSON.", ex );
			return "{ }";
		}

		return sb.toString();
	}

	/**
	* Returns a safe string. If str is null, returns "null", otherwise
	* simply returns str.
	*/
	public static String safeString( String str )
	{
		if( str == null ) return "null";
		return str;
	}

	/**
	* Generic string check for an actually null string or string set to "null" in text.
	* @return true if the string is null or "null", false otherwise.
	*/
	public static boolean safeStringNullCheck( String str )
	{
		return str == null ? true : str.equals("null");
	}

	/**
	* Strips out currency characters, keeping only digits and '.'.
	*/
	public static String stripCurrency( String str )
	{
		String ret = "";
		char[] original = str.toCharArray();

		for( int i = 0; i < original.length; i++ )
		{
			if( original[i] == '.' || ( original[i] >= '0'
				&& original[i] <= '9' ) )
			{
				ret += original[i];
			}
		}

		return ret;
	}

	/**
	* Turns a vector of strings into a printable character list.
	* Example: ["bunbun","frank","fries"] = "bunbun, frank, fries"
	*/
	public static String stringVectorToPrintableList( Vector<String> v )
	{
		String ret = "";
		for( int i = 0; i < v.size(); i++ )
		{
			ret += (i > 0 ? ", " : "") + v.elementAt( i );
		}
		return ret;
	}

	/**
	* Returns a truncated portion of the given string, up to maxLen characters at
	* maximum.
	*/
	public static String safeStringTruncate( String str, int maxLen )
	{
		return str.length() > maxLen ? str.substring( 0, maxLen ) : str;
	}

	/**
	* Converts a Java UTF-16 string to UTF-8.
	* @param utf16Str The UTF-16 string to use. Any Java string, basically.
	* @param nullTerminate Whether or not to null-terminate the array (adds a 0
	*	to end of the string, for use with sending the native-layer strings).
	* @return The UTF-8 encoded string.
	*/
	public static byte[] utf16ToUtf8( String utf16Str, boolean nullTerminate )
	{
		char[] src = utf16Str.toCharArray();
		char[] dst;

		// First loop determines length of string.
		int len = 0;
		for( int i = 0; i < src.length; i++ )
		{
			char tmp = src[i];
			if( tmp >= 0x0080 && tmp <= 0x07FF )
			{
				len += 2;
			}
			else if( tmp < 0x0800 && tmp >= 0x0000 )
			{
				len++;
			}
			else
			{
				len += 3;
			}
		}

		// Second loop is for actual char encoding.
		dst = new char[len];

		int wcharIdx = 0;
		// i walks output positions and wcharIdx walks source units; a multi-byte unit advances i
		// inside its branch.
		for( int i = 0; i < len; ++i )
		{
			char tmp = src[wcharIdx];

			if( tmp >= 0x0080 && tmp <= 0x07FF )
			{
				// Example: 0x00E9 becomes 0xC3 (110 plus the top 5 bits) and then 0xA9 (10 plus
				// the low 6 bits).
				dst[i] = (char)(b11000000 | (tmp >> 6));
				if( ++i >= len ) break;
				dst[i] = (char)(b10000000 | (tmp & b00111111));
			}
			else if( tmp < 0x0800 && tmp >= 0x0000 )
			{
				dst[i] = tmp;
				// An embedded 0 stops encoding early; the rest of dst stays zero.
				if( tmp == 0 ) break;
			}
			else
			{
				// Example: 0x20AC becomes 0xE2, 0x82, 0xAC.
				dst[i] = (char)(b11100000 | (tmp >> 12)); // top 4 bits
				if( ++i >= len ) break;
				dst[i] = (char)(b10000000 | ((tmp >> 6) & b00111111));
				if( ++i >= len ) break;
				dst[i] = (char)(b10000000 | (tmp & b00111111)); // low 6 bits
			}

			wcharIdx++; // Next char to look at!
		}

		// Each char in dst holds one byte value 0 to 255, so masking to a byte keeps it intact.
		return charArrayToByteArray( dst, nullTerminate );
	}

	/**
	* Removes any java package identification from the name of a class.
	* Example: "com.nordanix.android.MyCoolClass" becomes "MyCoolClass".
	* @param packageName Class name to strip.
	* @return The stripped class name.
	*/
	public static String stripPackagePrefix( String packageName )
	{
		if( packageName == null ) packageName = "";
		else if( packageName.lastIndexOf( "." ) != -1 )
		{
			packageName = packageName.substring( packageName.lastIndexOf( "." )+1 );
		}

		return packageName;
	}

	/**
	* Turns a flat list of records (numFields char arrays per record) into one array
	* per field, each the concatenation of that field over all records.
	* The first element of the result holds the number of source arrays.
	*/
	public static char[][] createLongNativeCAListFromNativeCharDoubleArray( char[][] nativeCACA,
		int numFields )
	{
		char[][] ret = new char[numFields+1][];

		// First element in the bunch will be the array length
		char[] lengthArray = new char[2];
		// The count is stored in one char, so more than 65535 arrays wrap.
		lengthArray[0] = (char)nativeCACA.length;
		lengthArray[1] = 0;
		ret[0] = lengthArray;

		for( int srcOffset = 0; srcOffset < numFields; ++srcOffset )
		{
			// The length of this char array we're building.
			int length = 0;
			// Record r field f sits at index r*numFields+f; a trailing partial record still adds
			// its fields.
			for( int i = srcOffset; i < nativeCACA.length; i += numFields )
			{
				length += nativeCACA[i].length;
			}

			// Build char array from other char arrays.
			char[] current = new char[length];
			int curPos = 0;
			for( int i = srcOffset; i < nativeCACA.length; i += numFields )
			{
				System.arraycopy( nativeCACA[i], 0, current, curPos, nativeCACA[i].length );
				curPos += nativeCACA[i].length;
			}

			ret[srcOffset+1] = current;
		}

		return ret;
	}

	/**
	* Returns an integer as a string, with a certain number of leading zeros in front.
	* @param amount The amount to convert to a string.
	* @param places The number of digits to return (in a zero-padded string).
	*/
	public static String intToStringWithLeadingZeroes( int amount, int places )
	{
		String ret = "";

		// Each line extracts one decimal digit; digits beyond places are dropped, so 12345 with 4
		// places gives "2345". Negative amounts yield non-digit chars.
		if( places >= 10 ) ret += (char)('0' + (amount / 1000000000));
		if( places >= 9 ) ret += (char)('0' + (amount % 1000000000 / 100000000));
		if( places >= 8 ) ret += (char)('0' + (amount % 100000000 / 10000000));
		if( places >= 7 ) ret += (char)('0' + (amount % 10000000 / 1000000));
		if( places >= 6 ) ret += (char)('0' + (amount % 1000000 / 100000));
		if( places >= 5 ) ret += (char)('0' + (amount % 100000 / 10000));
		if( places >= 4 ) ret += (char)('0' + (amount % 10000 / 1000));
		if( places >= 3 ) ret += (char)('0' + (amount % 1000 / 100));
		if( places >= 2 ) ret += (char)('0' + (amount % 100 / 10));
		if( places >= 1 ) ret += (char)('0' + (amount % 10));

		return ret;
	}

	/**
	* Receives a dollar.cents string and returns the given percentage of that amount.
	* Example: "5.99" at 5 percent returns "0.2995".
	* @param percentage The percent (out of 100%) to take. Ex: 5.
	* @return A string with the resulting currency value, with four decimal places.
	*/
	public static String getStringCurrencyFromPercent( String stringDPointCC, int percentage )
		throws Exception
	{
		// The smallest accepted form is "0.00"; the third-to-last char must be the point.
		if( stringDPointCC.length() < 4 ) throw new Exception( "Currency string must be formatted Dollars.CC (c = cents)" );
		if( stringDPointCC.charAt( stringDPointCC.length() - 3 ) != '.' )
		{
			throw new Exception( "Currency string must have exactly two digits for cents, and must contain cents." );
		}

		// Removing the point gives cents, and multiplying by 100 gives hundredths of cents: "5.99"
		// becomes 59900.
		int hundredthCents = Integer.parseInt( stringDPointCC.substring( 0, stringDPointCC.length() - 3 ) +
			stringDPointCC.substring( stringDPointCC.length() - 2 ) ) * 100;

		// 59900 * 5 / 100 is 2995, printed as 0.2995. Large amounts can overflow int before the
		// division.
		int cut = (hundredthCents * percentage) / 100;

		return (cut / 10000) + "." + intToStringWithLeadingZeroes( cut % 10000, 4 );
	}

	/**
	* All that's required is for this string to have no non-hex characters in it.
	* @param hexString The hex string to convert to long equivalent.
	* @return The long equivalent or null if we can't convert.
	*/
	public static String hexStringToLongString( String hexString )
	{
		String ret = null;

		// Sixteen hex digits is the most a long can hold; digits from 8 upwards in the first
		// position give a negative result.
		if( hexString != null && hexString.length() <= 16 )
		{
			hexString = hexString.toLowerCase();
			boolean validatedHex = true;
			for( int i = 0; i < hexString.length(); i++ )
			{
				if( ( hexString.charAt( i ) < '0' || hexString.charAt( i ) > '9' ) &&
					( hexString.charAt( i ) < 'a' || hexString.charAt( i ) > 'f' ) )
				{
					validatedHex = false;
					break;
				}
			}

			if( validatedHex )
			{
				ret = hexStringToLong( hexString ) + "";
			}
		}

		return ret;
	}

	/**
	* Converts a hex string to a long. Should set up a check beforehand with
	* hexStringToLongString().
	*/
	public static long hexStringToLong( String hexString )
	{
		long ret = 0;
		for( int i = 0; i < hexString.length(); i++ )
		{
			char ch = hexString.charAt( hexString.length() - i - 1 );
			long chVal;
			if( ch >= '0' && ch <= '9' ) chVal = ch - '0';
			else chVal = (ch - 'a') + 10;

			// i << 2 shifts by four bits per digit counted from the right; only lowercase hex is
			// handled, so callers must lowercase first.
			ret += chVal << (i << 2);
		}

		return ret;
	}

	/**
	* Converts an unsigned byte to int. 0xff returns 255.
	*/
	public static int unsignedByteToInt( byte b )
	{
		int i = b;
		return i < 0 ? i + 256 : i;
	}

	/**
	* Adds up all the elements in a float array.
	* @param arr The float array to add up.
	* @return The sum of all floats in the array.
	*/
	public static float sumFloatArray( float[] arr )
	{
		float res = 0.0f;
		for( int i = 0; i < arr.length; i++ )
		{
			res += arr[i];
		}
		return res;
	}

	/**
	* Adds up all the elements in an int array.
	* @param arr The int array to add up.
	* @return The sum of all ints in the array.
	*/
	public static int sumIntArray( int[] arr )
	{
		int res = 0;
		for( int i = 0; i < arr.length; i++ )
		{
			res += arr[i];
		}
		return res;
	}

	/**
	* Converts a float to a 16.16 fixed point value. To
	* convert back, divide the fixed value by 0x10000.
	*/
	public static int floatToFixed( float f )
	{
		// Example: 1.5f becomes 0x18000. The integer part must fit in 16 signed bits.
		return (int)(f * (float)0x10000);
	}

	/**
	* Converts from a 16.16 fixed point to float.
	*/
	public static float fixedToFloat( int i )
	{
		return i / (float)0x10000;
	}

	public static int intToFixed( int i )
	{
		return i << 16;
	}

	public static int fixedToInt( int fixed )
	{
		// Arithmetic shift rounds toward negative infinity, so -0.5 fixed gives -1.
		return fixed >> 16;
	}

	public static int intToLowFixed( int i )
	{
		return i << 8;
	}

	public static int lowFixedToInt( int fixed )
	{
		return fixed >> 8;
	}

	/**
	* Rewrites the byte array with zeroes.
	* @param arr The array to remove data from.
	*/
	public static void zero( byte[] arr )
	{
		for( int i = 0; i < arr.length; i++ )
		{
			arr[i] = 0;
		}
	}

	/**
	* Rewrites the array with zeroes.
	* @param arr The char array to rewrite with zeroes.
	*/
	public static void zero( char[] arr )
	{
		for( int i = 0; i < arr.length; i++ )
		{
			arr[i] = 0;
		}
	}

	/**
	* Rewrites the array with zeroes.
	* @param arr The array to rewrite with zeroes.
	*/
	public static void zero( boolean[] arr )
	{
		for( int i = 0; i < arr.length; i++ )
		{
			arr[i] = false;
		}
	}

	/**
	* Wrapper for Integer.parseInt, returns 0 if an exception is thrown.
	*/
	public static int safeParseInt( String str )
	{
		int i = 0;
		try
		{
			i = Integer.parseInt( str );
		}
		catch( Exception ex )
		{
			i = 0;
		}
		return i;
	}

	/**
	* Parses the next run of ASCII digits, ended by a space or the buffer's end, as an integer.
	* @param buffer The byte array containing the string and int.
	* @param offset The 1-element array containing the offset to look at.
	*	The offset will be updated in this element, or set to -1 if no int was found.
	* @return The parsed integer or 0 if nothing was found.
	*/
	public static int getNextIntFromByteArray( byte[] buffer, int[] offset )
	{
		int off = offset[0];
		int ret = 0;
		int i, startOff = off, endOff = -1;
		boolean found = false;

		// Leading spaces are skipped; any byte that is neither a digit nor a space ends the scan
		// with no result.
		for( i = off; i < buffer.length; i++ )
		{
			if( buffer[i] >= '0' && buffer[i] <= '9' )
			{
				if( !found )
				{
					found = true; startOff = i;
				}
				if( i == buffer.length-1 ) endOff = i;
			}
			else if( buffer[i] == ' ' )
			{
				if( found )
				{
					endOff = i-1;
					break;
				}
			}
			else
			{
				endOff = -1;
				break;
			}
		}

		// Accumulate the digits from least to most significant.
		if( endOff != -1 )
		{
			for( i = endOff; i >= startOff; i-- )
			{
				int tmp = buffer[i]-'0'; // This is the factor to add.
				// Multiplies by 10 once per place from the right; overflow is not detected.
				for( int j = 0; j < endOff-i; ++j ) tmp *= 10;

				ret += tmp;
			}
		}

		// Adjust to point 1 byte past the last digit.
		if( endOff != -1 ) endOff++;

		offset[0] = endOff; // Hand the new offset back to the caller.
		return ret;
	}

	/**
	* Turns a path into something that definitely doesn't end in "/", returns "."
	* for an empty path.
	* @param filename The filename to check.
	* @return filename without slash, "." on an empty filename.
	*/
	public static final String filePathNoEnder( String filename )
	{
		if( filename == null || filename.equals( "" ) )
		{
			filename = ".";
		}
		else
		{
			// Remove ending slashes if they're there.
			if( filename.endsWith( "/" ) ) filename = filename.substring( 0,
				filename.length()-1 );
			if( filename == null || filename.equals("") ) filename = ".";
		}

		return filename;
	}

	/**
	* Turns a path into something that definitely ends in "/", will
	* convert "" to "./".
	* @param filePath The path to check.
	* @return path + "/"
	*/
	public static final String filePathWithEnder( String filePath )
	{
		return filePathNoEnder( filePath ) + "/";
	}

	/**
	* Reads a line from the given FileReader.
	* @param fr File reader to use.
	* @return The string contained up to the next new line.
	*/
	public static String readLine( FileReader fr ) throws Exception
	{
		StringBuffer sb = new StringBuffer( "" );
		while( true )
		{
			int ic = fr.read();
			// Reaching end of file with nothing buffered signals no more lines; a final line
			// without a newline is still returned.
			if( ic == -1 ) return sb.toString().equals( "" ) ? null :
				sb.toString().trim();
			char c = (char)ic;

			// Lines are trimmed, which also removes a '\r' before the newline.
			if( c == '\n' ) return sb.toString().trim();

			sb.append( c );
		}
	}

	/**
	* Removes a full path, leaving only the file name.
	* @param path The path to remove.
	* @return The file name ("filename.ext").
	*/
	public static String getRelativeFilename( String path )
	{
		String fixedFilename = filePathNoEnder( path );
		if( fixedFilename.lastIndexOf( '/' ) != -1 )
			fixedFilename = fixedFilename.substring( fixedFilename.lastIndexOf( '/' ) + 1 );
		return fixedFilename;
	}

	/**
	* Given a filename "subdir1/subdir2/filename.ext",
	* returns "subdir1/subdir2/". If no "/" is found, returns "/".
	* @param path The filename to parse
	* @return Relative file directory
	*/
	public static String getFileDirectoryWithEnder( String path )
	{
		String fixedFilename = filePathNoEnder( path );
		if( fixedFilename.lastIndexOf( '/' ) == -1 )
		{
			return "/";
		}
		else
		{
			return fixedFilename.substring( 0, fixedFilename.lastIndexOf( '/' ) + 1 );
		}
	}

	/**
	* Copies all data in one file/directory to another.
	* Returns true if successful, false otherwise.
	*/
	public static boolean copyFile( File oldFile, File newFile )
	{
		return copyFile( oldFile, newFile, 0 );
	}

	/**
	* Copies all data in one file/directory to another, starting at the given offset
	* in the original file. Returns true if successful, false otherwise.
	*/
	public static boolean copyFile( File oldFile, File newFile, int offset )
	{
		boolean ret = false;
		GServeDebug.log( "Copying " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath() );
		try
		{
			FileInputStream fis = new FileInputStream( oldFile );
			FileOutputStream fos = new FileOutputStream( newFile, false );

			if( offset > 0 )
			{
				// skip may skip fewer bytes than asked; the result is not checked.
				fis.skip( offset );
			}

			byte[] buffer = new byte[1024*32]; // 32KB
			int len;
			while( ( len = fis.read( buffer ) ) > 0 )
			{
				fos.write( buffer, 0, len );
			}
			fis.close();
			fos.close();

			// Success requires the copy to hold all of the original past the offset.
			if( newFile.exists() && oldFile.length() - offset == newFile.length() )
			{
				return true;
			}
		}
		catch( Exception ex )
		{
			GServeDebug.log( "Warning: Cannot copy " + getRelativeFilename( oldFile.getAbsolutePath() ) + ": " + ex, ex );
			return ret;
		}

		return ret;
	}

	/**
	* Returns a FIS, begin at the crc32 index.
	*/
	public static FileInputStream getFISCrc32( File f ) throws Exception
	{
		FileInputStream ret = new FileInputStream( f );
		// The first four bytes are skipped, so reading starts after them.
		ret.skip( 4 );

		return ret;
	}

	/**
	* rm -rf. All at the same time.
	* However, the final dir given as parameter will
	* not be deleted (we want to delete only the contents,
	* not the folder itself).
	*/
	public static void rmrf( File dir )
	{
		GServeDebug.log( "rmrf(" + dir.getAbsolutePath() + ")" );
		if( dir.isDirectory() )
		{
			File[] files = dir.listFiles();
			if( files == null ) GServeDebug.log( "Dir is empty..." );
			else
			{
				for( int i = 0; i < files.length; i++ )
				{
					boolean isDir = files[i].isDirectory();
					if( isDir ) rmrf( files[i] );

					// Delete runs after recursion so the directory is empty when removed.
					if( files[i].delete() )
					{
						GServeDebug.log( "Deleted " + ( isDir ? "directory" : "file" ) + " successfully: " + files[i].getAbsolutePath() );
					}
					else
					{
						GServeDebug.log( "!!!CANNOT DELETE " + ( isDir ? "DIRECTORY" : "FILE" ) + "!!!: " + files[i].getAbsolutePath() );
					}
				}
			}
		}
	}

	/**
	* Returns the extension on the given filename.
	*/
	public static String getFileExtension( String filename )
	{
		return filename.lastIndexOf( "." ) == -1 ? null : filename.substring(
			filename.lastIndexOf( "." ) + 1 );
	}

	/**
	* Writes an int in big-endian form.
	* @param fos FileOutputStream to use in writing.
	* @param i The int to write.
	*/
	public static void writeInt( FileOutputStream fos, int i ) throws Exception
	{
		fos.write( ( i >> 24 ) & 0xff );
		fos.write( ( i >> 16 ) & 0xff );
		fos.write( ( i >> 8 ) & 0xff );
		fos.write( i & 0xff );
	}

	/**
	* Reads a long int in big-endian form.
	*/
	public static long readLong( FileInputStream fis ) throws Exception
	{
		// Each read returns -1 at end of stream, which as a long sets all high bits; no
		// end-of-file check is made.
		return ((long)fis.read() << 56) | ((long)fis.read() << 48) | ((long)fis.read() << 40) |
			((long)fis.read() << 32) | ((long)fis.read() << 24) | ((long)fis.read() << 16) |
			((long)fis.read() << 8) | (long)fis.read();
	}

	/**
	* Writes a long int in big-endian form.
	* @param fos FileOutputStream to use in writing.
	* @param i The long int to write.
	*/
	public static void writeLong( FileOutputStream fos, long i ) throws Exception
	{
		fos.write( (int)(( i >> 56 ) & 0xff) );
		fos.write( (int)(( i >> 48 ) & 0xff) );
		fos.write( (int)(( i >> 40 ) & 0xff) );
		fos.write( (int)(( i >> 32 ) & 0xff) );
		fos.write( (int)(( i >> 24 ) & 0xff) );
		fos.write( (int)(( i >> 16 ) & 0xff) );
		fos.write( (int)(( i >> 8 ) & 0xff) );
		fos.write( (int)(i & 0xff) );
	}

	/**
	* Reads an int in big-endian form.
	*/
	public static int readInt( FileInputStream fis ) throws Exception
	{
		// Bytes arrive most significant first and must be read in this order. At end of stream -1
		// corrupts the value.
		return fis.read() << 24 | fis.read() << 16 | fis.read() << 8 | fis.read();
	}

	/**
	* Writes a boolean.
	*/
	public static void writeBoolean( FileOutputStream fos, boolean b ) throws Exception
	{
		fos.write( b ? 1 : 0 );
	}

	/**
	* Reads a boolean.
	*/
	public static boolean readBoolean( FileInputStream fis ) throws Exception
	{
		return fis.read() == 1;
	}

	/**
	* Writes an entire array.
	*/
	public static void writeByteArray( FileOutputStream fos, byte[] ba ) throws Exception
	{
		fos.write( ba );
	}

	/**
	* Reads an entire array.
	*/
	public static void readByteArray( FileInputStream fis, byte[] ba ) throws Exception
	{
		// A single read may fill only part of the array; the count is discarded.
		fis.read( ba );
	}

	/**
	* Writes a String to a plain UTF-16 little endian stream.
	*/
	public static void writeString( FileOutputStream fos, String s ) throws Exception
	{
		if( s != null )
		{
			char[] ca = s.toCharArray();

			byte[] ba = new byte[ca.length << 1];
			for( int i = 0; i < ca.length; i++ )
			{
				// Low byte first, then high byte: little-endian UTF-16.
				ba[i<<1] = (byte)(ca[i]&0xff);
				ba[i<<1|1] = (byte)(ca[i]>>8);
			}

			writeByteArray( fos, ba );
		}

		// Write that it's the end of the string - null-terminating :D
		fos.write( 0 );
		fos.write( 0 );
	}

	/**
	* Reads in a simple string. Looks for a matching {0,0}.
	* \0\0, 0x0000 string terminator.
	*/
	public static String readString( FileInputStream fis ) throws Exception
	{
		String ret = "";
		char buffer[] = new char[100];
		int pos = 0;

		while( true )
		{
			int b1 = fis.read();
			if( b1 == -1 ) break;

			int b2 = fis.read();
			if( b2 == -1 ) break;

			// Rebuilds the char as high byte shifted over the low byte, matching writeString's
			// order.
			buffer[pos] = (char)((b2 << 8) | b1);
			if( buffer[pos] == 0 ) break;

			pos++;
			// The buffer is flushed whenever 100 chars fill it, so strings of any length are
			// supported.
			if( pos == buffer.length )
			{
				ret += new String( buffer );
				pos = 0;
			}
		}

		if( pos != 0 ) ret += new String( buffer, 0, pos );

		// An empty string is returned as null.
		if( ret.equals( "" ) ) ret = null;

		return ret;
	}

	/**
	* Writes a string as null-terminated single bytes, so only ASCII works.
	*/
	public static void writeStringASCII( FileOutputStream fos, String s ) throws Exception
	{
		byte[] ba = charArrayToByteArray( s.toCharArray(), true );
		writeByteArray( fos, ba );
	}

	/**
	* Reads a string w/ basic decoding. 0 terminates it.
	*/
	public static String readStringASCII( FileInputStream fis ) throws Exception
	{
		String ret = "";
		int i = 0;
		byte[] buffer = new byte[256];

		while( true )
		{
			int ch = fis.read();
			if( ch == -1 || ch == 0 ) break;
			buffer[i] = (byte)ch;

			// 256 bytes are flushed at once; new String uses the platform default charset, unlike
			// the per-byte write.
			if( i == 255 )
			{
				ret += new String( buffer );
				i = 0;
			}
			else i++;
		}

		if( i != 0 )
		{
			ret += new String( buffer, 0, i );
		}
		return ret;
	}

	/**
	* Writes the four bytes of an int in big-endian order into a byte array.
	* @param dest The destination byte array.
	* @param src The source integer.
	* @param offset The offset to put the bytes of the int in at.
	*/
	public static void serialize( byte[] dest, int src, int offset )
	{
		dest[offset] = (byte)((src>>24)&0xFF);
		dest[offset+1] = (byte)((src>>16)&0xFF);
		dest[offset+2] = (byte)((src>>8)&0xFF);
		dest[offset+3] = (byte)(src&0xFF);
	}

	public static void serialize( byte[] dest, byte[] src, int offset )
	{
		for( int i = 0; i < src.length; i++ ) dest[offset+i] = src[i];
	}

	public static void deserializeBA( byte[] src, byte[] dest, int offset )
	{
		for( int i = 0; i < dest.length; i++ ) dest[i] = src[offset+i];
	}

	/**
	* Similar to casting, but fixes issues when casting from (byte).
	* @param src The source byte array.
	* @param offset The offset to read the first byte of the integer at.
	* @return The integer represented by the four bytes starting at and including offset.
	*/
	public static int deserializeInt( byte[] src, int offset )
	{
		// Masking each byte to 0 to 255 before shifting keeps negative bytes from spilling into
		// higher bytes.
		return (unsignedByteToInt(src[offset]) << 24) |
			(unsignedByteToInt(src[offset+1]) << 16) |
			(unsignedByteToInt(src[offset+2]) << 8) |
			unsignedByteToInt(src[offset+3]);
	}

	/**
	* Returns file contents as a vector (line-by-line).
	*/
	public static Vector<String> getFileContentsAsVector( File f ) throws Exception
	{
		FileReader fr = new FileReader( f );
		Vector<String> contents = new Vector<String>();

		while( true )
		{
			String line = readLine( fr );
			if( line == null ) break;
			contents.add( line );
		}
		fr.close();

		return contents;
	}

	/**
	* Returns file contents as a byte array (.length).
	*/
	public static byte[] getFileContentsAsByteArray( File f ) throws Exception
	{
		return getFileContentsAsByteArray( f, 0 );
	}

	/**
	* Returns file contents as a byte array (.length), but at a certain offset in the file.
	*/
	public static byte[] getFileContentsAsByteArray( File f, int start ) throws Exception
	{
		if( f.length() - start > 8192 ) // This is a large file.
		{
			GServeDebug.log( "Warning: Trying to get BA file contents of excessively large file may fail." );
		}

		FileInputStream fis = new FileInputStream( f );
		// Sized to the bytes remaining after start; a single read call is assumed to fill it.
		byte[] ret = new byte[(int)f.length()-start];
		if( start != 0 ) fis.skip( start );
		fis.read( ret );
		fis.close();

		return ret;
	}

	/**
	* Tests mk dir w/out the horrible default bool that's not true even if it succeeds.
	* @param dirName The directory to test creation on.
	* @return Whether the directory was either created or already exists on the file system.
	*/
	public static boolean testMKDIR( String dirName )
	{
		boolean ret = true;
		File dir = new File( dirName );
		if( !dir.exists() || !dir.isDirectory() )
		{
			// A plain file at this path blocks directory creation.
			if( dir.exists() && !dir.isDirectory() ) ret = false;
			else
			{
				dir.mkdir();
				// The result of mkdir is ignored; only the final state counts, so an existing
				// directory also returns true.
				if( !dir.exists() || !dir.isDirectory() ) ret = false;
			}
		}

		return ret;
	}

	/**
	* Returns the default GServe save directory.
	* @return The relative file path to the GServe save directory.
	*/
	public static String getLocalSaveDirectory()
	{
		return filePathWithEnder( UnityPlayer.currentActivity
			.getDir( "save", Context.MODE_PRIVATE ).getAbsolutePath() );
	}
	
	public static String getFacebookSaveDirectory()
	{
		return filePathWithEnder( UnityPlayer.currentActivity
			.getDir( "fb", Context.MODE_PRIVATE ).getAbsolutePath() );
	}
	
	public static String getSecureSaveDirectory()
	{
		return filePathWithEnder( UnityPlayer.currentActivity
			.getDir( "etc", Context.MODE_PRIVATE ).getAbsolutePath() );
	}
	
	public static String getBaseGameDataDirectory()
	{
		String ret = UnityPlayer.currentActivity
			.getDir( "etc", Context.MODE_PRIVATE ).getAbsolutePath();
		// Drops the trailing "etc" of the directory path, leaving the parent path ending in the
		// "app_" prefix Android uses for getDir.
		return ret.substring( 0, ret.length() - 3 );
	}
	
	public static File getTmpSecureFile()
	{
		return new File( getSecureSaveDirectory() + "tmp" );
	}

	/**
	* PNG, BMP, GIF, JPG,
	* supposedly you can add more detection in here for instances
	* where the image was incorrectly downloaded and it's HTML content.
	*/
	public static int getMIMEType( byte[] fileDataArray )
	{
		// Assumes at least four bytes; shorter arrays throw when the earlier checks fail to match.
		int i = MIME_TYPE_UNKNOWN;

		// JPG
		if( fileDataArray[0] == (byte)0xFF && fileDataArray[1] == (byte)0xD8 )
		{
			i = MIME_TYPE_JPG;
		}
		// PNG
		else if( fileDataArray[0] == (byte)0x89 &&
			fileDataArray[1] == 0x50 &&
			fileDataArray[2] == 0x4E &&
			fileDataArray[3] == 0x47 )
		{
			i = MIME_TYPE_PNG;
		}
		// GIF
		else if( fileDataArray[0] == 0x47 &&
			fileDataArray[1] == 0x49 &&
			fileDataArray[2] == 0x46 &&
			fileDataArray[3] == 0x38 )
		{
			i = MIME_TYPE_GIF;
		}
		// BMP
		else if( fileDataArray[0] == 0x42 &&
			fileDataArray[1] == 0x4D )
		{
			i = MIME_TYPE_BMP;
		}

		return i;
	}

	public static final String mimeTypeToExtension( int mime )
	{
		return ( mime == MIME_TYPE_JPG ? ".jpg" :
			( mime == MIME_TYPE_PNG ? ".png" :
			( mime == MIME_TYPE_GIF ? ".gif" :
			( mime == MIME_TYPE_BMP ? ".bmp" : "" ) ) ) );
	}

	/**
	* Convenience method for HttpUrlConnection
	*/
	public static HttpURLConnection createURLConnection( String url, int resumeAt )
		throws Exception
	{
		HttpURLConnection huc = (HttpURLConnection)new
			URL( url ).openConnection();
		// An If-Modified-Since of zero asks for the full resource regardless of cache date.
		huc.setIfModifiedSince( 0L );
		// Requests the rest of the resource from resumeAt; servers may answer 206 instead of 200.
		if( resumeAt > 0 ) huc.addRequestProperty( "Range", "bytes=" + resumeAt + "-" );
		huc.setReadTimeout(60000);
		return huc;
	}

	/**
	* Returns the content length, or 0 if it's not available.
	*/
	public static int getContentLength( HttpURLConnection huc )
	{
		return getContentLength( huc, true );
	}

	/**
	* Returns the content length, or 0 if it's not available.
	*/
	public static int getContentLength( HttpURLConnection huc,
		boolean printDebug )
	{
		int ret = 0;
		try
		{
			// The header name is looked up in lower case only.
			List<String> contentLengthList = huc.getHeaderFields().
				get( "content-length" );
			if( contentLengthList != null && contentLengthList.size() > 0 )
			{
				try
				{
					ret = Integer.parseInt( contentLengthList.get( 0 ) );
				}
				catch( Exception ex )
				{
					GServeDebug.log( "Couldn't get content-length, but the property exists.", ex );
				}
			}
		}
		catch( Exception ex )
		{
		}

		return ret;
	}

	/**
	* Returns a byte array containing the contents of the given URL.
	*/
	public static byte[] getByteArrayContentsFromURL( String url )
	{
		return getByteArrayContentsFromURL( url, true );
	}

	public static byte[] getByteArrayContentsFromURL( String url, boolean printHeader )
	{
		byte[] ret = null;
		// Contents that were read completely, kept if closing the stream fails.
		byte[] complete = null;
		int responseCode;

		try
		{
			HttpURLConnection huc = createURLConnection( url, 0 );
			responseCode = huc.getResponseCode();
			if( responseCode == 200 )
			{
				int contentLength = getContentLength( huc, printHeader );
				byte[] buffer;
				ret = null;

				InputStream is = huc.getInputStream();
				// Without a known length the stream is read in 8KB chunks, reallocating the result
				// each time.
				if( contentLength <= 0 )
				{
					int readCount;
					buffer = new byte[8192];

					while( ( readCount = is.read( buffer ) ) != -1 )
					{
						byte[] oldBA;
						if( readCount > 0 )
						{
							if( ret == null )
							{
								ret = new byte[readCount];
								System.arraycopy( buffer, 0, ret, 0,
									readCount );
							}
							else
							{
								oldBA = ret;
								ret = new byte[oldBA.length + readCount];
								System.arraycopy( oldBA, 0, ret, 0,
									oldBA.length );
								System.arraycopy( buffer, 0, ret, oldBA.length,
									readCount );
							}
						}
					}
				}
				else
				{
					ret = new byte[contentLength];
					int total = 0;
					while( total < contentLength )
					{
						int readCount = is.read( ret, total, contentLength - total );
						// Stream ended early; the download fails and returns null.
						if( readCount == -1 ) throw new EOFException();
						total += readCount;
					}
				}
				// Set only after a full read, so an exception from close still returns the data,
				// while a failure mid-read returns null.
				complete = ret;
				is.close();
			}
			else
			{
				GServeDebug.log( "Bad response code: " + responseCode );
				ret = null;
			}
		}
		catch( Exception e )
		{
			ret = complete;
		}

		return ret;
	}

	// Randomizer code, could fit anywhere I guess.
	public static Random randomizer = null;

	/**
	* Creates a default randomizer, based on system time.
	*/
	public static void createRandomizer()
	{
		// createRandomizer must run before any getRandomInt or getRandomBoolean call, or
		// randomizer is null.
		randomizer = new Random( System.currentTimeMillis() );
	}

	/**
	* Random number of [0,endExclusive)
	*/
	public static int getRandomInt( int endExclusive )
	{
		return getRandomInt( 0, endExclusive-1 );
	}

	/**
	* Random number of [begin,endInclusive]
	*/
	public static int getRandomInt( int begin, int endInclusive )
	{
		// nextInt needs a positive bound, so endInclusive must be at least begin.
		return randomizer.nextInt( endInclusive - begin + 1 ) + begin;
	}

	/**
	* Random boolean
	*/
	public static boolean getRandomBoolean()
	{
		return randomizer.nextBoolean();
	}

	/**
	* A wrapper around Thread.sleep that prevents throwing an exception.
	*/
	public static void sleep( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch( Exception ex )
		{
			GServeDebug.log( "Sleep for " + ms + "ms interrupted...somehow.", ex );
		}
	}

	// The current ID.
	public static int sm_notID = 100;

	/**
	* All default versions of this will send a notification with the local
	* incrementable ID.
	*/
	public static void sendNotification( String message )
	{
		// Auto ids start at 100, above the fixed ids such as NOTIFICATION_DOWNLOAD_DONE.
		sendNotification( message, sm_notID++ );
	}

	public static void sendNotification( String message, String ticker )
	{
		sendNotification( message, ticker, sm_notID++ );
	}

	public static void sendNotification( String message, int id )
	{
		sendNotification( message, message, id );
	}

	/**
	* Sends a notification to the user's notification area.
	* @param id The notification ID to send out.
	*/
	public static void sendNotification( String message, String ticker, int id )
	{
		GServeDebug.log( "Sending user notification id#" + id + ": " + message );
		GServeDebug.log( "Ticker: " + ticker );
		Context bestContext = UnityPlayer.currentActivity;
		Intent notificationIntent = null;
		// With no current activity the notification falls back to the offline manager's
		// application and a launch intent; with neither, nothing is sent.
		if( bestContext == null )
		{
			// Check for offline ONM.
			if( OfflineNotificationManager.instance != null )
			{
				bestContext = OfflineNotificationManager.instance.getApplication();
				notificationIntent = bestContext.getPackageManager().
					getLaunchIntentForPackage( bestContext.getPackageName() );
			}

			if( bestContext == null ) return; // FAIL
		}
		else
		{
			notificationIntent = 
				new Intent( bestContext, UnityPlayer.currentActivity.getClass() );
		}

		// Try to get our main icon and app name but AOK if it doesn't work.
		int iconID = 0;
		try
		{
			iconID = bestContext.getResources().getIdentifier(
				"app_icon",
				"drawable",
				bestContext.getPackageName() );
		}
		catch( Exception ex )
		{
			GServeDebug.log( "Missing icon" );
		}
		String app_name = "";
		try
		{
			app_name = bestContext.getString( bestContext.getResources().getIdentifier(
				"app_name", "string", bestContext.getPackageName() ) );
		}
		catch( Exception ex )
		{
			GServeDebug.log( "Missing app name" );
		}

		// The timestamp is set half a second ahead of now.
		Notification not = new Notification( iconID, ticker, System.currentTimeMillis() + 500L );

		PendingIntent contentIntent = PendingIntent.getActivity( bestContext, 0,
			notificationIntent, 0 );
		not.setLatestEventInfo( bestContext, app_name, message, contentIntent );
		// Make it cancel automatically when the user taps the notification.
		not.flags = Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager)
			bestContext.getSystemService( Context.NOTIFICATION_SERVICE );
		notificationManager.notify( id, not );
	}
	
	public static String getDeviceID()
	{
		return Settings.Secure.getString( UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID );
	}
	
	public static String getDeviceVersion()
	{
		return safeStringTruncate( android.os.Build.VERSION.RELEASE, 19 );
	}

	public static int GetDeviceWidth()
    {
        Activity act = UnityPlayer.currentActivity;
        Display _display = act.getWindow().getWindowManager().getDefaultDisplay();
        return _display.getWidth();
    }

    public static int GetDeviceHeight()
    {
        Activity act = UnityPlayer.currentActivity;
        Display _display = act.getWindow().getWindowManager().getDefaultDisplay();
        return _display.getHeight();
    }

    public static String GetVersionString()
    {
    	String versionString = "1.0.0";
    	
        try
        {
            // Keeps the leading run of digits and dots from versionName; "2.1.3b" gives "2.1.3".
            // Any failure keeps "1.0.0".
            String version = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName;
            GServeDebug.log("Base version string: " + version);
            if(version.length() != 0)
            {
                char[] ca = version.toCharArray();
                int pos = 0;
                while(pos < ca.length && (ca[pos] == '.' || (ca[pos] >= '0' && ca[pos] <= '9')))
                    pos++;
                if(pos != 0)
                    versionString = version.substring(0, pos);
            }
        }
        catch(Exception e)
        {
        }
        
        return versionString;
    }
	
	// Renders text in a system font to a PNG file, saved in the local save directory
	// as 'gserve_systemfont.png'.
    public static void createSystemFont(String fontName, int fontHeight, boolean antiAliasing, String text, int fontColor, int backgroundColor) 
    {
		Paint textPaint = new Paint();
		
		if (fontName != null && fontName.length() > 0)
		{
        	textPaint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		}
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(fontHeight);
        textPaint.setAntiAlias(antiAliasing);
        textPaint.setColor(fontColor);
        
        Rect bound = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bound);
        
        // A bitmap needs a nonzero size; empty text gives zero bounds and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(bound.width(), bound.height(), Bitmap.Config.ARGB_4444);            
        
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(backgroundColor);
        // Drawing at the bounds' origin puts the whole text inside the bitmap.
        canvas.drawText(text, -bound.left, -bound.top, textPaint);	// baseline on a whole pixel
            
		try 
		{
			FileOutputStream out = new FileOutputStream(getLocalSaveDirectory() + "gserve_systemfont.png");
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		}
		catch(Exception e) 
		{	 
			e.printStackTrace();	 
		}
    }
    
	public static void GServeInit()
	{
		UnityPlayer.currentActivity.runOnUiThread( new Runnable(){
			@Override
			public void run()
			{
				new GluFBConnect();
				if( GluGServeUtil.IsOpenFeintSupported() )
				{
					new GluOpenFeint();
				}
			}
		} );
		
		GluEmbeddedPush.InitPushNotification();
		if( OfflineNotificationManager.getONMEnabled() )
		{
			OfflineNotificationManager.loadONMService( UnityPlayer.currentActivity );
		}
	}

	public static boolean IsOpenFeintSupported()
	{
		boolean ret = false;
		try
		{
			// Presence of this class on the classpath decides support; no instance is created.
			Class.forName( "com.openfeint.api.OpenFeint" );
			ret = true;
		}
		catch( Exception ex ){}
		
		return ret;
	}
}
