/*
 * Builds seven strings at class load by splitting two literal blocks into length-prefixed segments
 * and XOR-transforming each, then stores them as key/value pairs in a ten-slot table. lookup,
 * handleGetObject and getKeys all read that table, with keys at even indexes and values at the
 * following odd ones.
 */
package com.jetbrains.toolbox.i18n;

public class Messages_en extends java.util.ResourceBundle {
  private static final String[] strings_en;

  private static final Object[] table_en;

  static {
    String[] tmp_strings_en = new String[7];
    int string_index_en = 0;

    {
      // Two encoded blocks: the first is decoded with key 36, the second with key 14.
      // Each segment's length is stored in the character preceding it.
      String string_en = "9\0019\0019";
      int length_en = string_en.length();
      char key_31_en = 1;
      int i_en = -1;
      int key = 36;
      boolean second_block = false;

      // Starting i at -1 with length 1 makes the first pass take the single character at index 0;
      // later passes read the next length from the character after each segment.
      for (;;) {
        i_en++;
        String substr_en = string_en.substring(i_en, i_en + key_31_en);
        tmp_strings_en[string_index_en++] = decodeString(key, toXorChars(substr_en));
        if ((i_en += key_31_en) < length_en) {
          key_31_en = string_en.charAt(i_en);
          continue;
        }
        // The first block's end triggers one reset with key 14; the second block's end leaves the
        // loop.
        if (!second_block) {
          string_en = "\023\001\023\001\023\001\023";
          length_en = string_en.length();
          key_31_en = 1;
          i_en = -1;
          key = 14;
          second_block = true;
          continue;
        }
        break;
      }
    }

    strings_en = tmp_strings_en;
    // Only slots 0, 2 and 8 hold keys, so only those three pairs resolve; slot 9 holds a plural
    // pair of strings.
    table_en = new Object[] {
      "", // header entry
      strings_en[6],
      strings_en[3],
      strings_en[2],
      null,
      null,
      null,
      null,
      strings_en[1],
      new String[] { strings_en[4], strings_en[0] },
    };
  }

  public static final String[] get_msgid_plural_table() {
    return new String[] {
      strings_en[5],
    };
  }

  public Object lookup(String s_en) {
    // % binds tighter than <<, so the result is always 0, 2, 4, 6 or 8; a hash of 7 gives 7 % 5 =
    // 2, then 4.
    int hash_val = (s_en.hashCode() & 0x7fffffff) % 5 << 1;
    Object found_o_en = table_en[hash_val];
    // There is no probing, so a key stored at any other slot is not found.
    if (found_o_en != null && s_en.equals(found_o_en))
      return table_en[hash_val + 1];
    return null;
  }

  @Override
  public Object handleGetObject(String s_en) throws java.util.MissingResourceException {
    Object o_en = lookup(s_en);
    // A plural entry answers a plain lookup with its first form.
    if (o_en instanceof String[])
      return ((String[]) o_en)[0];
    return o_en;
  }

  @Override
  public java.util.Enumeration getKeys() {
    return
      new java.util.Enumeration() {
        private int idx;

        { String guard = Messages_zh_CN.loopGuard();
          idx = 0;
          while (idx < 10 && table_en[idx] == null) {
            idx += 2;
            if (guard != null) break;
          }
        }

        @Override
        public boolean hasMoreElements() {
          return idx < 10;
        }

        @Override
        public Object nextElement() {
          Object key = table_en[idx];
          // Advances past empty slots so the next call returns the next stored key.
          do idx += 2; while (idx < 10 && table_en[idx] == null);
          return key;
        }
      };
  }

  public static long pluralEval(long n) {
    // Gives index 0 only for n = 1, so 0 and 2 both select the plural form.
    return (n != 1) ? 1 : 0;
  }

  public java.util.ResourceBundle getParent() {
    return parent;
  }

  private static char[] toXorChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      cs[0] ^= 0x1f;
      return cs;
    }
    return cs;
  }

  private static String decodeString(int key, char[] cs) {
    for (int i = 0, n = cs.length; i < n; i++) {
      // Each character is XORed with the key combined with a constant chosen by its position
      // modulo 7.
      switch (i % 7) {
      case 0:
        cs[i] ^= key ^ 47;
        break;
      case 1:
        cs[i] ^= key ^ 73;
        break;
      case 2:
        cs[i] ^= key ^ 73;
        break;
      case 3:
        cs[i] ^= key ^ 123;
        break;
      case 4:
        cs[i] ^= key ^ 100;
        break;
      case 5:
        cs[i] ^= key ^ 107;
        break;
      default:
        cs[i] ^= key ^ 31;
        break;
      }
    }
    return new String(cs).intern();
  }
}
