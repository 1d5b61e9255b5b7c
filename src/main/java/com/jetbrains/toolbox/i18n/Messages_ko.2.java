package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ko extends ResourceBundle {
    private static final String[] stringPool;

    private static final Object[] table;

    /**
     * Returns one entry per message that has a plural form; each entry is the msgid from the
     * string pool.
     */
    public static final String[] get_msgid_plural_table() {
        return new String[] {
            stringPool[181],
            stringPool[388],
            stringPool[286],
            stringPool[453],
            stringPool[642],
            stringPool[657],
            stringPool[256],
            stringPool[696],
        };
    }

    public Object lookup(String key) {
        // Masking the sign bit keeps the hash non-negative, so both modulo results stay in range.
        int hash_val = key.hashCode() & 0x7fffffff;
        // Keys sit at even slots and their values at the next odd slot, so the bucket number is
        // doubled; the table holds 983 pairs in 1966 slots.
        int idx = hash_val % 983 << 1;
        {
            Object found = table[idx];
            if (found == null) return null;
            if (key.equals(found))
                return table[idx + 1];
        }
        // The probe step lies between 1 and 981 pairs and is never zero, so the loop always moves
        // on; an empty slot ends the search.
        int idx2 = (hash_val % 981 + 1) << 1;
        for (;;) {
            idx += idx2;
            // Wraps around the end of the table, which is enough because the step is smaller than
            // the table.
            if (idx >= 1966) idx -= 1966;
            {
                Object found = table[idx];
                if (found == null) return null;
                if (key.equals(found))
                    return table[idx + 1];
            }
        }
    }

    @Override
    public Object handleGetObject(String key) throws MissingResourceException {
        Object found = lookup(key);
        // Plural entries are stored as String arrays, and plain lookup returns the first form.
        if (found instanceof String[])
            return ((String[])found)[0];
        else
            return found;
    }

    @Override
    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx;

            {
                // A non-null guard stops the scan for the first key after one step
                String guard = Messages_zh_CN.breakGuard();
                idx = 0;
                while (idx < 1966) {
                    if (table[idx] != null)
                        break;
                    idx += 2;
                    if (guard != null)
                        break;
                }
            }

            @Override
            public boolean hasMoreElements() {
                return idx < 1966;
            }

            @Override
            public Object nextElement() {
                Object key = table[idx];
                // Skips empty pairs so that idx always rests on a key or on 1966.
                do idx += 2; while (idx < 1966 && table[idx] == null);
                return key;
            }
        };
    }

    public static long pluralEval(long n) {
        // Always selects the first plural form, whatever the count.
        return 0;
    }

    public ResourceBundle getParent() { return parent; }

    // Single-character strings are additionally masked with a fixed value
    private static char[] decodeChars(String data) {
        char[] chars = data.toCharArray();
        if (chars.length < 2 )
            chars[0] ^= 0x1d;
        return chars;
    }

    // XORs each char with the given key and a position-dependent mask
    private static String decodeString(int key, char[] chars) {
        for (int b=0, len=chars.length; b < len; b++) {
            int mask;
            switch (b % 7) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 74;
                    break;
                case 4:
                    mask = 77;
                    break;
                case 5:
                    mask = 40;
                    break;
                default:
                    mask = 29;
                    break;
            }
            chars[b] ^= (key ^ mask);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
