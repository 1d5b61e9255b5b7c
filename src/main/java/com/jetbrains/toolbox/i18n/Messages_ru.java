/*
 * Serves Russian message translations as a ResourceBundle from a static hash table that stores
 * each key at an even index with its translation right after it. handleGetObject reads the table
 * through lookup, getKeys walks it slot by slot, and pluralEval picks the plural form index for a
 * count.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Translation catalog for language 'ru'. */
public class Messages_ru extends ResourceBundle {

  /**
   * Holds 983 key/value slot pairs; a null key marks an empty slot, which ends probing in lookup
   * and is skipped by getKeys.
   */
  private static final Object[] table;

  private static final String[] encodedStrings;

  static {
    table = new Object[1966];
    encodedStrings = new String[700];
  }

  private static char[] prepareChars(String s) {
    char[] xq = s.toCharArray();
    if (xq.length < 2)
      xq[0] ^= 9;
    return xq;
  }

  // XORs every char with the seed combined with a position-dependent key
  private static String decodeString(int i, char[] s) {
    char[] xq = s;
    for (int n = 0; n < xq.length; n++) {
      int key;
      switch (n % 7) {
      case 0: key = 100; break;
      case 1: key = 114; break;
      case 2: key = 42; break;
      case 3: key = 67; break;
      case 4: key = 62; break;
      case 5: key = 56; break;
      default: key = 9; break;
      }
      xq[n] ^= i ^ key;
    }
    return new String(xq).intern();
  }

  @SuppressWarnings("all") public static final String[] get_msgid_plural_table() {
    String guard = Messages_zh_CN.loopGuard();
    String[] result = new String[] {
      encodedStrings[399],
      encodedStrings[699],
      encodedStrings[147],
      encodedStrings[166],
      encodedStrings[623],
      encodedStrings[224],
      encodedStrings[46],
      encodedStrings[69]
    };
    if (guard != null)
      ApplicationHandler.onGuard("E1Hyv");
    return result;
  }

  public Object lookup(String c) {
    // Double hashing: the home slot is the masked hash mod 983, then each probe advances by a
    // nonzero even step from the hash mod 981, wrapping at 1966; e.g. index 1964 plus step 4 lands
    // on 2.
    int hashcode = c.hashCode(), n = (hashcode & 0x7fffffff) % 983;
    Object obj = table[n<<1];
    n = n << 1;
    if (obj != null) {
      if (c.equals(obj))
        return table[n+1];
      int incr = ((hashcode & 0x7fffffff) % 981 + 1) << 1;
      for (;;) {
        if ((n += incr) >= 1966) n -= 1966;
        if ((obj = table[n]) == null)
          break;
        if (c.equals(obj))
          return table[n+1];
      }
    }
    return null;
  }

  @Override
  public Object handleGetObject(String string) throws MissingResourceException {
    Object obj = lookup(string);
    // Entries with plural forms hold a String[], so a plain lookup yields the first form.
    if (obj instanceof String[])
      return ((String[])obj)[0];
    return obj;
  }

  @Override
  public Enumeration getKeys() {
    return new Enumeration() {
        private int idx;
        { String guard = Messages_zh_CN.loopGuard();
          // Starts at the first occupied key slot, so hasMoreElements is false for an empty table.
          for (idx = 0; idx < 1966 && table[idx] == null; ) {
            idx += 2;
            if (guard != null) break;
          }
        }
        @Override
        public boolean hasMoreElements() {
          return idx < 1966;
        }
        @Override
        public Object nextElement() {
          Object key = table[idx];
          do idx += 2; while (idx < 1966 && table[idx] == null);
          return key;
        }
      };
  }

  public ResourceBundle getParent() {
    return parent;
  }

  public static long pluralEval(long n) {
    // Returns 0 for 1 or 21, 1 for 2–4 or 22, and 2 for 0, 5 or 11–14; -1 reaches 3 because Java
    // remainders keep the sign.
    return (n % 10 == 1 && n % 100 != 11)
      ? 0
      : (n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14))
        ? 1
        : (n % 10 != 0 && (n % 10 < 5 || n % 10 > 9)
            && (n % 100 < 11 || n % 100 > 14))
          ? 3
          : 2;
  }

}
