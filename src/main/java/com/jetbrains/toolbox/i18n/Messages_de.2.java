package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The German message bundle.
 */
public class Messages_de extends ResourceBundle {

    private static final Object[] table;

    private static final String[] msgidStrings;

    /**
     * Return Plural for msgids
     */
    public static final String[] get_msgid_plural_table() {
        String[] plurals = new String[8];
        String[] strings = Messages_de.msgidStrings;
        plurals[0] = strings[666];
        plurals[1] = strings[679];
        plurals[2] = strings[108];
        plurals[3] = strings[620];
        plurals[4] = strings[692];
        plurals[5] = strings[394];
        plurals[6] = strings[291];
        plurals[7] = strings[85];
        return plurals;
    }

    // Open-addressed table of key/value pairs, probed by double hashing.
    public Object lookup(String key) {
        // Masking the sign bit keeps both remainders non-negative even for negative hash codes.
        int hashcode = key.hashCode() & 0x7fffffff;
        // Keys sit at even slots with their values right after, so 983 pairs fill 1966 slots; a
        // hash of 2000 starts at slot 68.
        int idx = hashcode % 983 << 1;
        Object found = table[idx];
        if (found == null)
            return null;
        if (key.equals(found))
            return table[idx + 1];
        // The step is always even and between 2 and 1962, so probing stays on key slots; a hash of
        // 2000 steps by 78.
        int incr = hashcode % 981 + 1 << 1;
        // The loop ends only on an empty key slot or a matching key.
        for (;;) {
            idx += incr;
            if (idx >= 1966)
                idx -= 1966;
            found = table[idx];
            if (found == null)
                return null;
            if (key.equals(found))
                return table[idx + 1];
        }
    }

    @Override
    public Object handleGetObject(String key)
            throws MissingResourceException
    {
        Object value = lookup(key);
        // Plural entries hold an array of forms, and plain lookups get the first one.
        return (value instanceof String[] ? ((String[])value)[0] : value);
    }

    @Override
    public Enumeration getKeys() {
        return
                new Enumeration() {
                    private int idx;

                    {
                        String marker = Messages_zh_CN.XmlUtilExa();
                        idx = 0;
                        while (idx < 1966 && Messages_de.table[idx] == null) {
                            idx += 2;
                            if (marker != null)
                                break;
                        }
                    }

                    @Override
                    public boolean hasMoreElements() {
                        return (idx < 1966);
                    }

                    @Override
                    public Object nextElement() {
                        Object key = Messages_de.table[idx];
                        // Skips empty pairs so the cursor always rests on a key or at the end.
                        do idx += 2; while (idx < 1966 && Messages_de.table[idx] == null);
                        return key;
                    }
                };
    }

    /**
     * Computes the plural form index.
     *
     * @param n the count.
     * @return plural form index.
     *
     * <pre>
     * EXPRESSION: n != 1
     *
     * RANGE: [0:1]
     *   0: 1
     *   1: any other value
     * </pre>
     */
    public static long pluralEval(long n) {
        // Every count other than 1, including 0 and negatives, takes form 1.
        return (n != 1L ? 1 : 0);
    }

    public ResourceBundle getParent()
    {
        return parent;
    }

    private static char[] toScrambledChars(String seq) {
        char[] result = seq.toCharArray();
        if (result.length < 2)
            result[0] ^= 0x76;

        return result;
    }


    private static String decodeString2SortedPairs(int salt, char[] source) {
        int len = source.length;

        for(int i = 0; i < len; ++i) {
            char key = source[i];
            int msk;

            switch(i % 7) {
                case 0:
                    msk = 32;
                    break;
                case 1:
                    msk = 107;
                    break;
                case 2:
                    msk = 100;
                    break;
                case 3:
                    msk = 70;
                    break;
                case 4:
                    msk = 107;
                    break;
                case 5:
                    msk = 1;
                    break;
                default:
                    msk = 118;
            }

            // Overwrites source in place, and XOR with the same salt and masks restores the input.
            key = (char) (key ^ (salt ^ msk));
            source[i] = key;
        }

        String result = new String(source);
        return result.intern();
    }

}
