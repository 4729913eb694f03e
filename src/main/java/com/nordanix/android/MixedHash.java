/*
 * Stores values of mixed types in one Hashtable keyed by string, where each entry is a record with
 * one slot per type: string, int, nested MixedHash, or vector of MixedHash. Each put replaces the
 * whole record, so a key holds only the type stored last. Getters return null, or BOGUS_INT for
 * ints, when the key is missing or holds another type, and the is* checks test whether that type's
 * slot is set.
 */
package com.nordanix.android;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MixedHash {
	/**
	 * Marks an unset int, so a stored Integer.MIN_VALUE reads back as not an integer in isInteger.
	 */
	public static final int BOGUS_INT = Integer.MIN_VALUE;
	
	/* private class MixedHashContents 
	 * 
	 * allows the MixedHash to store arbitrary elements in a single hashtable;
	 * unset fields stay null, or BOGUS_INT for the int
	 *
	 */
	private static class MixedHashContents {
		private MixedHash m_hash;
		private Vector<MixedHash> m_hashVector;
		private int m_int;
		private String m_string;
		
		public MixedHashContents ()
		{
			m_hash = null;
			m_hashVector = null;
			m_int = BOGUS_INT;
			m_string = null;
		}
	}
	
	private Hashtable<String, MixedHashContents> m_trueHash = new Hashtable<String, MixedHashContents>();
	
	public String getString(String key)
	{
		MixedHashContents mhc = m_trueHash.get(key);
		return (mhc == null? null : mhc.m_string);
	}
	public int getInt(String key)
	{
		MixedHashContents mhc = m_trueHash.get(key);
		return (mhc == null? BOGUS_INT : mhc.m_int);
	}
	public MixedHash getMixedHash(String key)
	{
		MixedHashContents mhc = m_trueHash.get(key);
		return (mhc == null? null : mhc.m_hash);
	}
	public Vector<MixedHash> getMixedHashVector(String key)
	{
		MixedHashContents mhc = m_trueHash.get(key);
		return (mhc == null? null : mhc.m_hashVector);
	}
	
	
	/**
	 * Each put builds a fresh record, so putInt after putString on the same key drops the string
	 * and getString then returns null.
	 */
	public void putString(String key, String s)
	{
		MixedHashContents mhc = new MixedHashContents();
		mhc.m_string = s;
		m_trueHash.put(key, mhc);
	}
	public void putInt(String key, int i)
	{
		MixedHashContents mhc = new MixedHashContents();
		mhc.m_int = i;
		m_trueHash.put(key, mhc);
	}
	public void putMixedHash(String key, MixedHash mh)
	{
		MixedHashContents mhc = new MixedHashContents();
		mhc.m_hash = mh;
		m_trueHash.put(key, mhc);
	}
	public void putMixedHashVector(String key, Vector<MixedHash> mvh)
	{
		MixedHashContents mhc = new MixedHashContents();
		mhc.m_hashVector = mvh;
		m_trueHash.put(key, mhc);
	}
	
	public boolean isInteger(String key)
	{
		MixedHashContents object = m_trueHash.get(key);
		return (object != null && object.m_int != BOGUS_INT);
	}
	
	public boolean isString(String key)
	{
		MixedHashContents object = m_trueHash.get(key);
		return (object != null && object.m_string != null);
	}

	public boolean isMixedHash(String key)
	{
		MixedHashContents object = m_trueHash.get(key);
		boolean r = false;
		if (object != null && object.m_hash != null)
		{
			r = true;
		}
		
		return r;		
	}
	public boolean isVector(String key)
	{
		MixedHashContents object = m_trueHash.get(key);
		boolean r = false;
		if (object != null && object.m_hashVector != null)
		{
			r = true;
		}
		
		return r;		
	}
	/**
	 * Returns a new vector of all keys, in the unspecified order in which Hashtable enumerates
	 * them.
	 */
	public Vector<String> getKeysAsStringVector()
	{
		Vector<String> r = new Vector<String>();
		Enumeration<String> simpleKeys = m_trueHash.keys();
		while(simpleKeys.hasMoreElements() == true)
		{
			r.addElement(simpleKeys.nextElement());
		}
		
		return r;
	}
}
