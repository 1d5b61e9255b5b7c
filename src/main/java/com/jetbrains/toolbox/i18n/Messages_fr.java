/*
 * Serves messages as a ResourceBundle backed by one static array of alternating keys and values.
 * lookup finds a key by double hashing, and handleGetObject returns its value, or the first form
 * when the value is a plural array. getKeys walks the key slots in order and skips empty ones.
 * pluralEval picks a plural form index, and toChars with decodeString turn char arrays into
 * interned strings.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_fr extends ResourceBundle {
	private static final String[] stringPool;
	private static final Object[] table;
	
	static {
		stringPool = new String[590];
		// The 1966 slots hold 983 pairs: each even index is a key and the next odd index is its
		// value.
		table = new Object[1966];
	}
	
	public static final String[] get_msgid_plural_table() {
		return new String[] {
			stringPool[473],
			stringPool[179],
			stringPool[348],
			stringPool[589],
			stringPool[64],
			stringPool[386],
			stringPool[548],
			stringPool[363]
		};
	}
	
	// Open-addressing hash table of key/value pairs, probed with a second hash as step
	public Object lookup(String key) {
		int _hashCode = key.hashCode() & 0x7fffffff;
		// The start slot is the hash modulo 983 pairs, doubled to land on a key slot; a hash of
		// 1000 gives pair 17, index 34.
		int idx = _hashCode % 983 << 1;
		Object found = table[idx];
		if (found == null) {
			return null;
		}
		else if (key.equals(found)) {
			return table[idx + 1];
		}
		// The step is 1 to 981 pairs, so it is never zero, and doubling keeps every probe on an
		// even key slot.
		int incr = (_hashCode % 981 + 1) << 1;
		do {
			idx += incr;
			if (idx >= 1966) {
				idx -= 1966;
			}
			found = table[idx];
			if (found == null) {
				return null;
			}
		}
		while (!key.equals(found));
		return table[idx + 1];
	}
	
	@Override
	public Object handleGetObject(String key) throws MissingResourceException {
		Object found = lookup(key);
		if (found instanceof String[]) {
			// Plural values are arrays of forms; only the first form is returned here.
			return ((String[]) found)[0];
		}
		else {
			return found;
		}
	}
	
	@Override
	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx;
			{
				String marker = Messages_zh_CN.loopGuard();
				idx = 0;
				// This moves idx to the first filled key slot, or to 1966 when none is filled.
				while (idx < 1966 && table[idx] == null) {
					idx = idx + 2;
					if (marker != null) {
						break;
					}
				}
			}
			
			@Override
			public boolean hasMoreElements() {
				return idx < 1966;
			}
			
			@Override
			public Object nextElement() {
				Object key = table[idx];
				do {
					idx = idx + 2;
				}
				while (idx < 1966 && table[idx] == null);
				return key;
			}
		};
	}
	
	
	public static long pluralEval(long n) {
		// Form 0 covers n of 0 or 1; form 1 covers every n of 2 or more.
		return n > 1 ? 1 : 0;
	}
	
	
	public ResourceBundle getParent() {
		return parent;
	}
	
	private static char[] toChars(String str) {
		char[] chars = str.toCharArray();
		// Only a one-char string gets this extra XOR; an empty string throws here.
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ '\u004b');
		}
		return chars;
	}
	
	// XORs each char with the seed and a key that cycles over seven values
	private static String decodeString(int seed, char[] chars) {
		// This rewrites the passed array in place, and interning makes equal results share one
		// instance.
		for (int i = 0; i < chars.length; i++) {
			switch (i % 7) {
				case 0:
					chars[i] = (char) ((int) chars[i] ^ seed ^ '\r');
					break;
				case 1:
					chars[i] = (char) ((int) chars[i] ^ seed ^ 'X');
					break;
				case 2:
					chars[i] = (char) ((int) chars[i] ^ seed ^ '}');
					break;
				case 3:
					chars[i] = (char) ((int) chars[i] ^ seed ^ 'u');
					break;
				case 4:
					chars[i] = (char) ((int) chars[i] ^ seed ^ '\u003e');
					break;
				case 5:
					chars[i] = (char) ((int) chars[i] ^ seed ^ 'x');
					break;
				default:
					chars[i] = (char) ((int) chars[i] ^ seed ^ 'K');
					break;
			}
		}
		return new String(chars).intern();
	}
}
