/*
 * Path helpers, a checksummed file format, and stream readers and writers for numbers, flags and
 * strings. Data for a checked save goes first into the "tmp" file in the app's private "etc"
 * directory. saveSecureFile then writes an eight-byte big-endian CRC32 followed by those bytes to
 * the destination, and verifySecureFile recomputes the checksum after the header and compares the
 * two. IAPJava.m_activity must be set before the directory helpers run.
 */
package com.nordanix.android.iap;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

public class GluUtil
{
	/**
	 * Maps null or "" to "." and strips one trailing slash: "a/b/" gives "a/b", while "/" becomes
	 * "" and then, through the second check, ".".
	 */
	public static final String filePathNoEnder(String path)
	{
		if ((path == null) || (path.equals("")))
			path = ".";
		else if (path.endsWith("/") == true)
			path = path.substring(0, path.length()-1);
		if ((path == null) || (path.equals("")))
			path = ".";
		return path;
	}
	public static final String filePathWithEnder(String path)
	{
		return filePathNoEnder(path)+"/";
	}

	/**
	 * getDir creates the private directory if it is missing; the trailing slash lets a file name
	 * be appended directly.
	 */
	public static String getSecureSaveDirectory()
	{
		File file = IAPJava.m_activity.getDir("etc", Context.MODE_PRIVATE);
		return filePathWithEnder(file.getAbsolutePath());
	}
	/**
	 * Skips the eight-byte checksum header so that reads start at the payload; how many bytes skip
	 * actually passed over is not checked.
	 */
	public static FileInputStream getFISCrc32(File src) throws Exception
	{
		FileInputStream fis = new FileInputStream(src);
		fis.skip(8);
		return fis;
	}
	public static File getTmpSecureFile()
	{
		return new File(getSecureSaveDirectory()+"tmp");
	}

	/**
	 * Returns false when the temporary file is missing or any step throws. The destination is
	 * overwritten, not appended to.
	 */
	public static boolean saveSecureFile(File dest)
	{
		boolean success = false;
		File src = getTmpSecureFile();
		if (src.exists() == false)
		{
			Debug.log("No file to copy...");
		}
		else
		{
			try
			{
				byte[] toWrite = getFileContentsAsByteArray(src);
				CRC32 crc = new CRC32();
				crc.update(toWrite);	// CRC32 the contents
				long x = crc.getValue();
				FileOutputStream fos = new FileOutputStream(dest, false);
				GluUtil.writeLong(fos, x);
				GluUtil.writeByteArray(fos, toWrite);
				fos.close();
				// The temporary file is removed only after the destination has been written and
				// closed.
				src.delete();
				success = true;
			}
			catch (Exception ex)
			{
				Debug.log("Error saving file... ", ex);
			}
		}
		return success;
	}
	public static boolean verifySecureFile(File src)
	{
		boolean verified = false;
		if (src.exists() == false)
		{
			Debug.log("No file to check...");
		}
		else
		{
			try
			{
				// The checksum covers only the bytes after the header. A file shorter than eight
				// bytes makes the array size negative, which throws and is caught, so the file
				// verifies as false.
				byte[] b = getFileContentsAsByteArray(src, 8);
				CRC32 crc = new CRC32();
				crc.update(b);
				long desiredChecksum = crc.getValue();
				FileInputStream fis = new FileInputStream(src);
				long realChecksum = GluUtil.readLong(fis);
				fis.close();
				if (desiredChecksum == realChecksum)
					verified = true;
			}
			catch (Exception ex)
			{
				Debug.log("Error with something...", ex);
			}
		}
		return verified;
	}

	public static byte[] getFileContentsAsByteArray(File file) throws Exception
	{
		return getFileContentsAsByteArray(file, 0);
	}
	/**
	 * Reads everything past skipcount into one array with a single read call; a payload over 8192
	 * bytes only logs a warning and is still read.
	 */
	public static byte[] getFileContentsAsByteArray(File source, int skipcount) throws Exception
	{
		if ((source.length()-skipcount) > 8*1024)
			Debug.log("Warning: Trying to get BA file contents of excessively large file may fail.");
		FileInputStream fis = new FileInputStream(source);
		byte[] writeBytes = new byte[(int)source.length()-skipcount];
		if (skipcount != 0)
			fis.skip(skipcount);
		fis.read(writeBytes);
		fis.close();
		return writeBytes;
	}

	// big-endian stream helpers
	public static void writeInt(FileOutputStream fos, int val) throws Exception
	{
		fos.write((val >> 24) & 255);
		fos.write((val >> 16) & 255);
		fos.write((val >> 8) & 255);
		fos.write(val & 255);
	}
	public static long readLong(FileInputStream fis) throws Exception
	{
		return (((long)fis.read()) << 56) | (((long)fis.read()) << 48) | (((long)fis.read()) << 40) | (((long)fis.read()) << 32) | (((long)fis.read()) << 24) | (((long)fis.read()) << 16) | (((long)fis.read()) << 8) | (long)fis.read();
	}
	public static void writeLong(FileOutputStream fos, long val) throws Exception
	{
		fos.write((int)((val >> 56) & 255));
		fos.write((int)((val >> 48) & 255));
		fos.write((int)((val >> 40) & 255));
		fos.write((int)((val >> 32) & 255));
		fos.write((int)((val >> 24) & 255));
		fos.write((int)((val >> 16) & 255));
		fos.write((int)((val >> 8) & 255));
		fos.write((int)(val & 255));
	}
	public static int readInt(FileInputStream fis) throws Exception
	{
		return (fis.read() << 24) | (fis.read() << 16) | (fis.read() << 8) | fis.read();
	}
	public static void writeBoolean(FileOutputStream fos, boolean val) throws Exception
	{
		fos.write(val?1:0);
	}
	/**
	 * Only a byte equal to 1 reads as true; any other byte, or -1 at end of stream, reads as
	 * false.
	 */
	public static boolean readBoolean(FileInputStream fis) throws Exception
	{
		return fis.read()==1;
	}
	public static void writeByteArray(FileOutputStream fos, byte[] val) throws Exception
	{
		fos.write(val);
	}
	public static void readByteArray(FileInputStream fis, byte[] val) throws Exception
	{
		fis.read(val);
	}
	/**
	 * "Hi" becomes 48 00 69 00 00 00. A null string writes only the terminator, which readString
	 * returns as null.
	 */
	public static void writeString(FileOutputStream fos, String val) throws Exception
	{
		if (val != null)
		{	// Written as byte array.
			char[] data = val.toCharArray();
			byte[] converted = new byte[data.length<<1];
			for (int i = 0; i < data.length; i++)
			{	// each char as two bytes, low byte first
				converted[i<<1] = (byte)(data[i]&0xff);
				converted[(i<<1)|1] = (byte)(data[i]>>8);
			}
			writeByteArray(fos, converted);
		}
		fos.write(0);	// a zero char (two zero bytes) terminates the string
		fos.write(0);
	}
	/**
	 * Stops at a zero char or at end of stream. An empty result is returned as null, so both ""
	 * and null written by writeString read back as null.
	 */
	public static String readString(FileInputStream fis) throws Exception
	{
		String ret = "";
		char[] chars = new char[100];
		int pos = 0;
		int c0, c1;	// low byte, high byte
		for (;;)
		{
			c0 = fis.read(); if (c0==-1) break;
			c1 = fis.read(); if (c1==-1) break;
			chars[pos] = (char)((c1<<8)|c0);
			if (chars[pos] == 0)
				break;
			pos++;
			// The 100-char buffer is flushed into ret whenever it fills, so 250 chars give two
			// full flushes, and the last 50 are appended after the loop.
			if (pos == chars.length)
			{
				ret += new String(chars);
				pos = 0;
			}
		}
		if (pos != 0)
			ret += new String(chars, 0, pos);
		if (ret.equals("") == true)
			ret = null;
		return ret;
	}

}
