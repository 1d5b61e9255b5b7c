/*
 * German ResourceBundle that rebuilds its message strings at class load from two encoded string
 * constants and stores them as key/value pairs in one hashed array. The static initializer decodes
 * every chunk through toScrambledChars and decodeString2SortedPairs into msgid, then places those
 * strings at fixed slots of table. At run time, handleGetObject goes through lookup, which probes
 * table by double hashing, and unwraps two-form String[] values to their first form. getKeys walks
 * the occupied key slots, get_msgid_plural_table reads eight decoded strings by index, and
 * pluralEval maps a count to a plural-form index. Both static arrays are filled once during class
 * initialization, which the JVM completes before any of these methods can run.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * German messages bundle.
 */
public class Messages_de extends ResourceBundle {
  /**
   * Open-addressed hash table of 983 slots, two array cells each: the key sits at an even index
   * and its value at the following odd index. A value is either a String or a two-element String[]
   * of plural forms. Empty slots stay null, and lookup treats a null key cell as the end of a
   * probe chain.
   */
  private static final Object[] table;
  /**
   * Every decoded string, indexed in decoding order. It is assigned only after the last chunk is
   * decoded, so get_msgid_plural_table reads the same strings that the table slots hold.
   */
  private static final String[] msgidStrings;
  static {
    // Capacity must equal the total number of chunks in both encoded strings. One chunk too many
    // throws ArrayIndexOutOfBoundsException during class initialization. Too few leaves trailing
    // nulls, which would surface wherever table or get_msgid_plural_table uses those indices.
    String[] msgid = new String[741];
    int msgidIndex = 0;
    {
      // Packed data for the first decoding pass: encoded chunks, each followed by a single char
      // whose numeric value is the length of the next chunk. The first chunk has no length char in
      // front of it; its length comes from the starting value of c.
      String s = "\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023";
      // Taken from the same literal as s, so it equals s.length(). It is the bound that tells the
      // loop when the first pass has consumed the whole string.
      int sLength = "\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023\001\023"
          .length();
      // Length of the first chunk. After that, c is always reloaded from the length char that
      // follows each chunk.
      char c = 1;
      // Starts one before the data because every read is preceded by i++, which steps over a
      // length char; for the very first read there is none to skip, and i lands on 0.
      int i = -1;
      // Decodes the packed message ids: each chunk is prefixed by its length character,
      // the first pass uses key 104 and the second pass key 67.
      OUTER: while (true) {
        // Reset on each OUTER pass, so every chunk of the first string is decoded with salt 104.
        // The second string switches the salt to 67 inside the inner loop and never returns to
        // OUTER.
        int l = 104;
        i++;
        // Takes exactly c chars starting right after the length char. A length char that points
        // past the end of s would make substring throw StringIndexOutOfBoundsException.
        String encoded = s.substring(i, i + c);
        // -1 marks the first string; the inner loop sets it to 0 once it moves on to the second
        // string.
        int state = -1;
        while (true) {
          // toScrambledChars returns a fresh char array, so decodeString2SortedPairs can overwrite
          // it in place without touching s.
          String decoded = decodeString2SortedPairs(l, toScrambledChars(encoded));
          // Both cases store the decoded chunk first. They differ in where control goes next and
          // in what happens at the end of the current string.
          switch (state) {
            case 0:
              // Second-pass chunks continue at the index the first pass stopped at, so msgid holds
              // first-string chunks followed by second-string chunks.
              msgid[msgidIndex++] = decoded;
              // Adding c moves i onto the length char after this chunk. Example: a 3-char chunk at
              // index 6 leaves i at 9; the char at 9 gives the next length, and the next read
              // starts at 10 after i++.
              if ((i += c) < sLength) {
                c = s.charAt(i);
                // Leaves only the switch. Control falls to the salt-67 read below, and the inner
                // loop keeps running for the rest of the second string.
                break;
              }
              // Published only after both strings are fully decoded, so no method can see a partly
              // filled array.
              msgidStrings = msgid;
              break OUTER;
            default:
              msgid[msgidIndex++] = decoded;
              // Same advance as in the second-string case. While data remains, continue OUTER
              // reads the next chunk with salt 104.
              if ((i += c) < sLength) {
                c = s.charAt(i);
                continue OUTER;
              }
              // The first string is used up. The second string replaces it with the same layout,
              // and its counters are reset the same way as at the start.
              s = "8\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018";
              sLength = "8\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018\0018"
                  .length();
              c = 1;
              i = -1;
              // Exits the switch without continuing OUTER, so the next lines set salt 67 and state
              // 0 for every later chunk.
              break;
          }
          // Shared by both paths into the second string: the switch to it after the first string
          // ends, and each later chunk of it. Both need the salt-67 read.
          l = 67;
          i++;
          encoded = s.substring(i, i + c);
          state = 0;
        }
      }

      // 1966 cells are 983 two-cell slots. Lookup's modulus and wrap-around are written for this
      // exact size, so the three numbers must change together.
      table = new Object[1966];
      // Each assignment pair below puts a key at an even index and its value at the odd index
      // after it. Positions are where lookup's probe sequence for that key finds a free slot, so
      // moving an entry or changing a key's text makes that key unreachable.
      table[0] = "";
      table[1] = msgid[610];
      table[8] = msgid[585];
      table[9] = msgid[536];
      table[12] = msgid[321];
      table[13] = msgid[382];
      table[14] = msgid[587];
      table[15] = msgid[372];
      table[20] = msgid[552];
      table[21] = msgid[409];
      table[22] = msgid[60];
      table[23] = msgid[686];
      table[26] = msgid[28];
      // Two-element value holding plural forms. handleGetObject returns only element 0, so plain
      // getString gets the first form; the second form stays in the array for callers that read
      // the raw value.
      table[27] = new String[] {
        msgid[631], msgid[224],
      };
      table[28] = msgid[431];
      table[29] = msgid[319];
      table[32] = msgid[652];
      table[33] = msgid[639];
      table[34] = msgid[390];
      table[35] = msgid[399];
      table[38] = msgid[137];
      table[39] = msgid[11];
      // Indices 40 to 49 stay null. A probe that reaches any such empty slot ends there and
      // reports the key as absent.
      table[50] = msgid[135];
      table[51] = msgid[643];
      table[62] = msgid[165];
      table[63] = msgid[659];
      table[64] = msgid[195];
      table[65] = msgid[12];
      table[68] = msgid[449];
      table[69] = msgid[184];
      table[70] = msgid[0];
      table[71] = msgid[323];
      table[72] = msgid[596];
      table[73] = msgid[713];
      table[74] = msgid[683];
      table[75] = msgid[366];
      table[78] = msgid[81];
      table[79] = msgid[126];
      table[80] = msgid[531];
      table[81] = msgid[313];
      table[82] = msgid[40];
      table[83] = msgid[370];
      table[84] = msgid[541];
      table[85] = msgid[484];
      table[88] = msgid[122];
      table[89] = msgid[18];
      table[94] = msgid[519];
      table[95] = msgid[362];
      table[100] = msgid[96];
      table[101] = msgid[732];
      table[110] = msgid[673];
      table[111] = msgid[611];
      table[118] = msgid[715];
      table[119] = msgid[436];
      table[128] = msgid[328];
      table[129] = msgid[556];
      table[132] = msgid[483];
      table[133] = msgid[527];
      table[136] = msgid[257];
      table[137] = msgid[265];
      table[138] = msgid[553];
      table[139] = msgid[325];
      table[142] = msgid[567];
      table[143] = msgid[271];
      table[148] = msgid[287];
      table[149] = msgid[353];
      table[152] = msgid[310];
      table[153] = msgid[478];
      table[158] = msgid[584];
      table[159] = msgid[269];
      table[160] = msgid[646];
      table[161] = msgid[479];
      table[168] = msgid[731];
      table[169] = msgid[369];
      table[172] = msgid[23];
      table[173] = msgid[56];
      table[174] = msgid[561];
      table[175] = msgid[452];
      table[178] = msgid[164];
      table[179] = msgid[469];
      table[186] = msgid[415];
      table[187] = msgid[475];
      table[188] = msgid[350];
      table[189] = msgid[104];
      table[212] = msgid[413];
      table[213] = msgid[278];
      table[218] = msgid[169];
      table[219] = msgid[159];
      table[224] = msgid[339];
      table[225] = msgid[272];
      table[240] = msgid[665];
      table[241] = msgid[703];
      table[244] = msgid[241];
      table[245] = msgid[132];
      table[246] = msgid[156];
      table[247] = msgid[383];
      table[248] = msgid[482];
      table[249] = msgid[461];
      table[262] = msgid[507];
      table[263] = msgid[150];
      table[264] = msgid[97];
      table[265] = msgid[116];
      table[266] = msgid[474];
      table[267] = msgid[289];
      table[268] = msgid[674];
      table[269] = msgid[606];
      table[270] = msgid[696];
      table[271] = msgid[582];
      table[272] = msgid[376];
      table[273] = msgid[198];
      table[276] = msgid[31];
      table[277] = msgid[20];
      table[278] = msgid[317];
      table[279] = msgid[574];
      table[280] = msgid[502];
      table[281] = msgid[411];
      table[288] = msgid[109];
      table[289] = msgid[603];
      table[290] = msgid[260];
      table[291] = msgid[218];
      table[294] = msgid[129];
      table[295] = msgid[516];
      table[306] = msgid[118];
      table[307] = msgid[548];
      table[308] = msgid[205];
      table[309] = msgid[523];
      table[312] = msgid[13];
      table[313] = msgid[687];
      table[314] = msgid[520];
      table[315] = msgid[138];
      table[318] = msgid[655];
      table[319] = msgid[273];
      table[336] = msgid[377];
      table[337] = msgid[65];
      table[340] = msgid[52];
      table[341] = msgid[225];
      table[344] = msgid[53];
      table[345] = msgid[557];
      table[346] = msgid[387];
      table[347] = msgid[629];
      table[350] = msgid[329];
      table[351] = msgid[114];
      table[354] = msgid[416];
      table[355] = msgid[404];
      table[362] = msgid[15];
      table[363] = msgid[414];
      table[364] = msgid[723];
      table[365] = msgid[247];
      table[366] = msgid[180];
      table[367] = msgid[457];
      table[380] = msgid[593];
      table[381] = msgid[193];
      table[392] = msgid[294];
      table[393] = msgid[91];
      table[426] = msgid[155];
      table[427] = msgid[38];
      table[438] = msgid[9];
      table[439] = msgid[347];
      table[446] = msgid[261];
      table[447] = msgid[727];
      table[448] = msgid[331];
      table[449] = msgid[693];
      table[462] = msgid[622];
      table[463] = msgid[532];
      table[464] = msgid[106];
      table[465] = msgid[716];
      table[466] = msgid[438];
      table[467] = msgid[68];
      table[468] = msgid[223];
      table[469] = msgid[121];
      table[472] = msgid[624];
      table[473] = msgid[558];
      table[478] = msgid[234];
      table[479] = msgid[636];
      table[480] = msgid[450];
      table[481] = msgid[139];
      table[484] = msgid[423];
      table[485] = msgid[447];
      table[494] = msgid[39];
      table[495] = msgid[503];
      table[498] = msgid[492];
      table[499] = msgid[707];
      table[504] = msgid[105];
      table[505] = msgid[434];
      table[510] = msgid[207];
      // Another two-form value. All String[] values sit at odd indices, so lookup, which only
      // compares even-indexed keys, never mistakes an array for a key.
      table[511] = new String[] {
        msgid[232], msgid[588],
      };
      table[520] = msgid[204];
      table[521] = msgid[178];
      table[522] = msgid[466];
      table[523] = msgid[48];
      table[530] = msgid[698];
      table[531] = msgid[67];
      table[532] = msgid[544];
      table[533] = new String[] {
        msgid[17], msgid[660],
      };
      table[534] = msgid[402];
      table[535] = msgid[2];
      table[540] = msgid[157];
      table[541] = msgid[421];
      table[550] = msgid[500];
      table[551] = msgid[597];
      table[564] = msgid[297];
      table[565] = msgid[566];
      table[576] = msgid[342];
      table[577] = msgid[6];
      table[580] = msgid[219];
      table[581] = msgid[185];
      table[584] = msgid[79];
      table[585] = msgid[737];
      table[588] = msgid[638];
      table[589] = msgid[578];
      table[600] = msgid[533];
      table[601] = msgid[290];
      table[602] = msgid[407];
      table[603] = msgid[653];
      table[608] = msgid[568];
      table[609] = msgid[542];
      table[610] = msgid[641];
      table[611] = msgid[208];
      table[612] = msgid[374];
      table[613] = msgid[453];
      table[616] = msgid[318];
      table[617] = msgid[365];
      table[618] = msgid[680];
      table[619] = msgid[201];
      table[624] = msgid[580];
      table[625] = msgid[508];
      table[632] = msgid[613];
      table[633] = msgid[738];
      table[634] = msgid[422];
      table[635] = msgid[338];
      table[640] = msgid[467];
      table[641] = msgid[515];
      table[644] = msgid[21];
      table[645] = msgid[158];
      table[646] = msgid[591];
      table[647] = msgid[173];
      table[654] = msgid[258];
      table[655] = msgid[539];
      table[656] = msgid[256];
      table[657] = msgid[391];
      table[658] = msgid[147];
      table[659] = msgid[133];
      table[660] = msgid[537];
      table[661] = msgid[724];
      table[662] = msgid[314];
      table[663] = msgid[717];
      table[664] = msgid[393];
      table[665] = msgid[640];
      table[666] = msgid[577];
      table[667] = msgid[721];
      table[670] = msgid[203];
      table[671] = msgid[359];
      table[674] = msgid[371];
      table[675] = new String[] {
        msgid[343], msgid[608],
      };
      table[678] = msgid[276];
      table[679] = msgid[499];
      table[680] = msgid[429];
      table[681] = msgid[32];
      table[686] = msgid[354];
      table[687] = msgid[384];
      table[694] = msgid[711];
      table[695] = msgid[183];
      table[698] = msgid[148];
      table[699] = msgid[62];
      table[708] = msgid[657];
      table[709] = msgid[170];
      table[710] = msgid[63];
      table[711] = msgid[149];
      table[712] = msgid[456];
      table[713] = msgid[82];
      table[718] = msgid[598];
      table[719] = msgid[151];
      table[722] = msgid[649];
      table[723] = msgid[380];
      table[728] = msgid[435];
      table[729] = msgid[211];
      table[756] = msgid[214];
      table[757] = msgid[395];
      table[760] = msgid[194];
      table[761] = msgid[712];
      table[762] = msgid[439];
      table[763] = msgid[333];
      table[764] = msgid[299];
      table[765] = msgid[430];
      table[780] = msgid[559];
      table[781] = msgid[420];
      table[784] = msgid[388];
      table[785] = msgid[521];
      table[786] = msgid[238];
      table[787] = msgid[286];
      table[794] = msgid[569];
      table[795] = msgid[534];
      table[798] = msgid[74];
      table[799] = msgid[700];
      table[800] = msgid[661];
      table[801] = msgid[670];
      table[802] = msgid[230];
      table[803] = msgid[245];
      table[810] = msgid[677];
      table[811] = msgid[462];
      table[814] = msgid[349];
      table[815] = msgid[24];
      table[820] = msgid[729];
      table[821] = msgid[572];
      table[832] = msgid[220];
      table[833] = msgid[348];
      table[834] = msgid[650];
      table[835] = msgid[355];
      table[840] = msgid[292];
      table[841] = msgid[470];
      table[846] = msgid[283];
      table[847] = msgid[465];
      table[858] = msgid[633];
      table[859] = msgid[601];
      table[860] = msgid[496];
      table[861] = msgid[718];
      table[862] = msgid[80];
      table[863] = msgid[75];
      table[864] = msgid[3];
      table[865] = msgid[530];
      table[876] = msgid[459];
      table[877] = msgid[549];
      table[884] = msgid[719];
      table[885] = msgid[487];
      table[890] = msgid[199];
      table[891] = msgid[604];
      table[902] = msgid[645];
      table[903] = msgid[281];
      table[906] = msgid[714];
      table[907] = msgid[607];
      table[914] = msgid[667];
      table[915] = msgid[651];
      table[924] = msgid[103];
      table[925] = msgid[401];
      table[930] = msgid[418];
      table[931] = msgid[115];
      table[942] = msgid[279];
      table[943] = msgid[274];
      table[948] = msgid[704];
      table[949] = msgid[298];
      table[968] = msgid[248];
      table[969] = msgid[123];
      table[972] = msgid[440];
      table[973] = msgid[316];
      table[974] = msgid[543];
      table[975] = msgid[445];
      table[1004] = msgid[615];
      table[1005] = msgid[226];
      table[1010] = msgid[432];
      table[1011] = msgid[605];
      table[1012] = msgid[117];
      table[1013] = msgid[662];
      table[1022] = msgid[494];
      table[1023] = msgid[174];
      table[1026] = msgid[612];
      table[1027] = msgid[441];
      table[1028] = msgid[264];
      table[1029] = msgid[213];
      table[1030] = msgid[616];
      table[1031] = msgid[642];
      table[1034] = msgid[623];
      table[1035] = msgid[392];
      table[1040] = msgid[570];
      table[1041] = msgid[513];
      table[1042] = msgid[322];
      table[1043] = msgid[654];
      table[1044] = msgid[209];
      table[1045] = msgid[277];
      table[1046] = msgid[37];
      table[1047] = msgid[101];
      table[1048] = msgid[293];
      table[1049] = msgid[252];
      table[1050] = msgid[192];
      table[1051] = msgid[10];
      table[1062] = msgid[656];
      table[1063] = msgid[540];
      table[1068] = msgid[176];
      table[1069] = msgid[663];
      table[1070] = msgid[14];
      table[1071] = msgid[7];
      table[1072] = msgid[529];
      table[1073] = msgid[239];
      table[1074] = msgid[262];
      table[1075] = msgid[235];
      table[1082] = msgid[161];
      table[1083] = msgid[684];
      table[1084] = msgid[480];
      table[1085] = msgid[110];
      table[1088] = msgid[545];
      table[1089] = msgid[635];
      table[1092] = msgid[59];
      table[1093] = msgid[695];
      table[1094] = msgid[367];
      table[1095] = msgid[512];
      table[1102] = msgid[522];
      table[1103] = msgid[202];
      table[1104] = msgid[581];
      table[1105] = msgid[551];
      table[1106] = msgid[111];
      table[1107] = msgid[182];
      table[1112] = msgid[705];
      table[1113] = msgid[189];
      table[1114] = msgid[481];
      table[1115] = msgid[728];
      table[1116] = msgid[69];
      table[1117] = msgid[710];
      table[1124] = msgid[36];
      table[1125] = msgid[356];
      table[1130] = msgid[485];
      table[1131] = msgid[228];
      table[1148] = msgid[614];
      table[1149] = msgid[618];
      table[1150] = msgid[573];
      table[1151] = msgid[128];
      table[1156] = msgid[736];
      table[1157] = msgid[594];
      table[1158] = msgid[87];
      table[1159] = msgid[229];
      table[1160] = msgid[546];
      table[1161] = new String[] {
        msgid[632], msgid[305],
      };
      table[1164] = msgid[647];
      table[1165] = msgid[94];
      table[1166] = msgid[575];
      table[1167] = msgid[473];
      table[1172] = msgid[526];
      table[1173] = msgid[26];
      table[1188] = msgid[576];
      table[1189] = msgid[125];
      table[1200] = msgid[166];
      table[1201] = msgid[217];
      table[1202] = msgid[19];
      table[1203] = msgid[288];
      table[1204] = msgid[454];
      table[1205] = msgid[563];
      table[1206] = msgid[64];
      table[1207] = msgid[579];
      table[1230] = msgid[306];
      table[1231] = msgid[637];
      table[1234] = msgid[270];
      table[1235] = msgid[50];
      table[1236] = msgid[249];
      table[1237] = msgid[668];
      table[1246] = msgid[681];
      table[1247] = msgid[671];
      table[1256] = msgid[627];
      table[1257] = msgid[352];
      table[1270] = msgid[181];
      table[1271] = msgid[455];
      table[1272] = msgid[196];
      table[1273] = msgid[142];
      table[1276] = msgid[72];
      table[1277] = msgid[172];
      table[1290] = msgid[524];
      table[1291] = msgid[344];
      table[1294] = msgid[326];
      table[1295] = msgid[251];
      table[1306] = msgid[381];
      table[1307] = msgid[617];
      table[1310] = msgid[266];
      table[1311] = msgid[472];
      table[1314] = msgid[708];
      table[1315] = msgid[71];
      table[1318] = msgid[504];
      table[1319] = msgid[98];
      table[1320] = msgid[160];
      table[1321] = msgid[206];
      table[1332] = msgid[175];
      table[1333] = msgid[697];
      table[1342] = msgid[428];
      table[1343] = new String[] {
        msgid[197], msgid[602],
      };
      table[1344] = msgid[119];
      table[1345] = msgid[275];
      table[1358] = msgid[93];
      table[1359] = msgid[410];
      table[1370] = msgid[267];
      table[1371] = msgid[141];
      table[1372] = msgid[254];
      table[1373] = msgid[127];
      table[1374] = msgid[76];
      table[1375] = msgid[58];
      table[1376] = msgid[505];
      table[1377] = msgid[437];
      table[1382] = msgid[398];
      table[1383] = msgid[595];
      table[1384] = msgid[364];
      table[1385] = msgid[528];
      table[1392] = msgid[444];
      table[1393] = msgid[285];
      table[1394] = msgid[405];
      table[1395] = msgid[227];
      table[1396] = msgid[255];
      table[1397] = msgid[73];
      table[1398] = msgid[443];
      table[1399] = msgid[363];
      table[1400] = msgid[99];
      table[1401] = msgid[385];
      table[1402] = msgid[337];
      table[1403] = msgid[562];
      table[1404] = msgid[61];
      table[1405] = msgid[493];
      table[1414] = msgid[685];
      table[1415] = msgid[375];
      table[1416] = msgid[1];
      table[1417] = msgid[733];
      table[1420] = msgid[735];
      table[1421] = msgid[259];
      table[1422] = msgid[190];
      table[1423] = msgid[107];
      table[1424] = msgid[408];
      table[1425] = msgid[517];
      table[1426] = msgid[8];
      table[1427] = msgid[215];
      table[1428] = msgid[699];
      table[1429] = msgid[648];
      table[1434] = msgid[346];
      table[1435] = msgid[345];
      table[1436] = msgid[41];
      table[1437] = msgid[78];
      table[1442] = msgid[590];
      table[1443] = msgid[336];
      table[1452] = msgid[688];
      table[1453] = msgid[560];
      table[1460] = msgid[320];
      table[1461] = msgid[302];
      table[1466] = msgid[419];
      table[1467] = msgid[460];
      table[1468] = msgid[510];
      table[1469] = msgid[250];
      table[1470] = msgid[25];
      table[1471] = msgid[599];
      table[1476] = msgid[442];
      table[1477] = msgid[592];
      table[1490] = msgid[378];
      table[1491] = msgid[511];
      table[1492] = msgid[177];
      table[1493] = msgid[70];
      table[1496] = msgid[153];
      table[1497] = msgid[609];
      table[1502] = msgid[690];
      table[1503] = msgid[468];
      table[1504] = msgid[739];
      table[1505] = msgid[518];
      table[1512] = msgid[564];
      table[1513] = msgid[167];
      table[1514] = msgid[525];
      table[1515] = msgid[46];
      table[1516] = msgid[555];
      table[1517] = new String[] {
        msgid[600], msgid[357],
      };
      table[1522] = msgid[386];
      table[1523] = msgid[583];
      table[1526] = msgid[263];
      table[1527] = msgid[22];
      table[1528] = msgid[669];
      table[1529] = msgid[242];
      table[1534] = msgid[95];
      table[1535] = msgid[722];
      table[1538] = msgid[130];
      table[1539] = msgid[676];
      table[1544] = msgid[77];
      table[1545] = msgid[678];
      table[1546] = msgid[701];
      table[1547] = msgid[90];
      table[1554] = msgid[571];
      table[1555] = msgid[33];
      table[1556] = msgid[143];
      table[1557] = msgid[282];
      table[1560] = msgid[45];
      table[1561] = msgid[506];
      table[1562] = msgid[42];
      table[1563] = msgid[448];
      table[1564] = msgid[284];
      table[1565] = msgid[425];
      table[1572] = msgid[451];
      table[1573] = msgid[501];
      table[1574] = msgid[131];
      table[1575] = msgid[152];
      table[1576] = msgid[514];
      table[1577] = msgid[621];
      table[1582] = msgid[476];
      table[1583] = msgid[672];
      table[1586] = msgid[664];
      table[1587] = msgid[488];
      table[1608] = msgid[237];
      table[1609] = msgid[34];
      table[1618] = msgid[304];
      table[1619] = msgid[373];
      table[1622] = msgid[210];
      table[1623] = msgid[186];
      table[1626] = msgid[268];
      table[1627] = msgid[589];
      table[1630] = msgid[311];
      table[1631] = msgid[634];
      table[1638] = msgid[489];
      table[1639] = msgid[136];
      table[1640] = msgid[396];
      table[1641] = msgid[406];
      table[1644] = msgid[51];
      table[1645] = msgid[689];
      table[1648] = msgid[509];
      table[1649] = msgid[619];
      table[1650] = msgid[179];
      table[1651] = msgid[307];
      table[1652] = msgid[66];
      table[1653] = msgid[397];
      table[1654] = msgid[92];
      table[1655] = msgid[426];
      table[1660] = msgid[86];
      table[1661] = msgid[358];
      table[1662] = msgid[486];
      table[1663] = msgid[720];
      table[1668] = msgid[327];
      table[1669] = msgid[400];
      table[1676] = msgid[212];
      table[1677] = msgid[54];
      table[1682] = msgid[120];
      table[1683] = msgid[538];
      table[1688] = msgid[187];
      table[1689] = msgid[312];
      table[1692] = msgid[547];
      table[1693] = msgid[4];
      table[1698] = msgid[682];
      table[1699] = msgid[140];
      table[1708] = msgid[360];
      table[1709] = msgid[309];
      table[1712] = msgid[315];
      table[1713] = msgid[702];
      table[1714] = msgid[295];
      table[1715] = msgid[535];
      table[1716] = msgid[27];
      table[1717] = msgid[463];
      table[1718] = msgid[43];
      table[1719] = msgid[417];
      table[1722] = msgid[154];
      table[1723] = msgid[49];
      table[1726] = msgid[162];
      table[1727] = msgid[83];
      table[1728] = msgid[144];
      table[1729] = msgid[296];
      table[1730] = msgid[565];
      table[1731] = msgid[35];
      table[1738] = msgid[29];
      table[1739] = msgid[240];
      table[1740] = msgid[44];
      table[1741] = msgid[84];
      table[1746] = msgid[124];
      table[1747] = msgid[709];
      table[1760] = msgid[244];
      table[1761] = msgid[145];
      table[1764] = msgid[246];
      table[1765] = msgid[389];
      table[1768] = msgid[675];
      table[1769] = msgid[424];
      table[1776] = msgid[694];
      table[1777] = msgid[625];
      table[1780] = msgid[280];
      table[1781] = msgid[630];
      table[1782] = msgid[134];
      table[1783] = msgid[57];
      table[1786] = msgid[163];
      table[1787] = msgid[340];
      table[1788] = msgid[222];
      table[1789] = msgid[102];
      table[1790] = msgid[586];
      table[1791] = msgid[477];
      table[1792] = msgid[300];
      table[1793] = msgid[368];
      table[1796] = msgid[146];
      table[1797] = new String[] {
        msgid[168], msgid[554],
      };
      table[1800] = msgid[446];
      table[1801] = msgid[691];
      table[1804] = msgid[200];
      table[1805] = msgid[341];
      table[1808] = msgid[5];
      table[1809] = msgid[495];
      table[1814] = msgid[16];
      table[1815] = msgid[497];
      table[1818] = msgid[498];
      table[1819] = msgid[303];
      table[1826] = msgid[47];
      table[1827] = msgid[628];
      table[1836] = msgid[233];
      table[1837] = msgid[427];
      table[1844] = msgid[88];
      table[1845] = msgid[550];
      table[1852] = msgid[55];
      table[1853] = msgid[491];
      table[1868] = msgid[334];
      table[1869] = msgid[191];
      table[1872] = msgid[243];
      table[1873] = msgid[458];
      table[1874] = msgid[221];
      table[1875] = msgid[253];
      table[1878] = msgid[433];
      table[1879] = msgid[171];
      table[1890] = msgid[330];
      table[1891] = msgid[351];
      table[1894] = msgid[464];
      table[1895] = msgid[379];
      table[1898] = msgid[644];
      table[1899] = msgid[112];
      table[1902] = msgid[30];
      table[1903] = msgid[734];
      table[1908] = msgid[236];
      table[1909] = msgid[403];
      table[1914] = msgid[335];
      table[1915] = msgid[188];
      table[1928] = msgid[740];
      table[1929] = msgid[332];
      table[1930] = msgid[361];
      table[1931] = msgid[231];
      table[1934] = msgid[471];
      table[1935] = msgid[308];
      table[1936] = msgid[89];
      table[1937] = msgid[324];
      table[1938] = msgid[626];
      table[1939] = msgid[100];
      table[1940] = msgid[301];
      table[1941] = msgid[490];
      table[1948] = msgid[706];
      table[1949] = msgid[730];
      table[1956] = msgid[725];
      table[1957] = msgid[412];
      table[1960] = msgid[658];
      table[1961] = msgid[726];
      table[1964] = msgid[216];
      // Last slot pair, at indices 1964 and 1965. A probe that steps past it wraps around to the
      // start of the array.
      table[1965] = msgid[113];
    }
  }

    /**
     * Return Plural for msgids
     */
    public static final String[] get_msgid_plural_table() {
        // Builds a new array on every call, so callers can change the returned array without
        // affecting msgidStrings.
        String[] plurals = new String[8];
        // Reading this static field from a static method forces class initialization, so the
        // decoding loop has already filled the array.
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
        // Clearing the sign bit gives a value from 0 to Integer.MAX_VALUE, so the % operations
        // below never go negative. A null key throws NullPointerException here, before the table
        // is touched.
        int hashcode = key.hashCode() & 0x7fffffff;
        // % binds tighter than <<, so this is (hashcode % 983) * 2, always an even key index from
        // 0 to 1964. Example: a hash of 2000 gives 34, so idx 68.
        int idx = hashcode % 983 << 1;
        Object found = table[idx];
        // An empty home slot means no key with this hash was ever placed, so the search stops at
        // once.
        if (found == null)
            return null;
        // key.equals(found) rather than found.equals(key), because found is an Object; a String
        // key only equals another String with the same chars.
        if (key.equals(found))
            return table[idx + 1];
        // The step is ((hashcode % 981) + 1) * 2: even, and between 2 and 1962. Example: a hash of
        // 2000 gives (38 + 1) * 2 = 78. Counted in slots, the step is 1 to 981. Because 983 is
        // prime, that step shares no factor with 983, so the probe visits every slot before
        // repeating.
        int incr = hashcode % 981 + 1 << 1;
        // The loop ends on a hit or on a null key cell. Since many slots stay empty and the probe
        // visits every slot, a missing key always reaches a null.
        for (;;) {
            idx += incr;
            // idx is below 1966 and the step is at most 1962, so one subtraction brings idx back
            // into range. The result stays even. Example: 1930 + 78 = 2008 wraps to 42.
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
        // A null from lookup is passed on unchanged. ResourceBundle then checks the parent chain,
        // and if no bundle has the key it throws MissingResourceException.
        Object value = lookup(key);
        // Unwraps plural arrays to their first element, so getString never returns a String[] and
        // never throws ClassCastException for these keys.
        return (value instanceof String[] ? ((String[])value)[0] : value);
    }

    @Override
    public Enumeration getKeys() {
        // Each call returns a fresh enumerator with its own cursor. Several enumerations can run
        // at once, and none of them changes the shared table.
        return
                new Enumeration() {
                    // Cursor that always points at an even key index, or at 1966 once all keys
                    // have been returned.
                    private int idx;

                    {
                        // The result of Messages_zh_CN.loopGuard() matters only inside the scan
                        // below. A non-null marker ends that scan after one step. Because table[0]
                        // is filled, the scan body does not run for this table, and the cursor
                        // starts at 0.
                        String marker = Messages_zh_CN.loopGuard();
                        idx = 0;
                        // Skips empty key slots in steps of two, so the cursor never lands on a
                        // value cell.
                        while (idx < 1966 && Messages_de.table[idx] == null) {
                            idx += 2;
                            if (marker != null)
                                break;
                        }
                    }

                    @Override
                    public boolean hasMoreElements() {
                        // True while the cursor sits on an occupied key slot. Once the last key is
                        // passed, the cursor reaches exactly 1966.
                        return (idx < 1966);
                    }

                    @Override
                    public Object nextElement() {
                        // Reads the current key before advancing, so each occupied key slot is
                        // returned once, in array order rather than insertion order.
                        Object key = Messages_de.table[idx];
                        // Moves to the next occupied key slot or to 1966. Calling this again at
                        // 1966 reads table[1966] and throws ArrayIndexOutOfBoundsException.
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
        // Example: n = 1 gives 0; n = 0, 2 or any negative value gives 1. The result indexes a
        // two-form String[] value, whose element 0 is the one handleGetObject returns.
        return (n != 1L ? 1 : 0);
    }

    public ResourceBundle getParent()
    {
        // Returns the protected parent field inherited from ResourceBundle. It is null unless a
        // parent was set, which ResourceBundle.getBundle does when it links locale fallbacks.
        return parent;
    }

    /**
     * Extra step for one-char chunks only: their single char is XORed with 0x76 before the
     * positional masks. The input must not be empty, because result[0] would then throw
     * ArrayIndexOutOfBoundsException.
     */
    private static char[] toScrambledChars(String seq) {
        // toCharArray returns a new array, so the in-place XOR here and in
        // decodeString2SortedPairs never changes the source literals.
        char[] result = seq.toCharArray();
        if (result.length < 2)
            result[0] ^= 0x76;

        return result;
    }


    /**
     * XORs each char with salt ^ mask, where the mask repeats every seven positions. XOR is its
     * own inverse, so the same routine both encodes and decodes with a given salt. The array
     * passed in is overwritten.
     */
    private static String decodeString2SortedPairs(int salt, char[] source) {
        int len = source.length;

        for(int i = 0; i < len; ++i) {
            char key = source[i];
            int msk;

            // The position within the chunk, taken modulo 7, picks the mask. Char 7 reuses the
            // mask of char 0, char 8 that of char 1, and so on.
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

            // Example: at position 1 with salt 104 the char is XORed with 104 ^ 107 = 3. At
            // position 0 with salt 67 it is XORed with 67 ^ 32 = 99. A one-char chunk at position
            // 0 with salt 104 also carries the 0x76 step, so its net XOR is 72 ^ 118 = 62.
            key = (char) (key ^ (salt ^ msk));
            source[i] = key;
        }

        String result = new String(source);
        // Interning makes equal decoded texts share one String instance, so strings that occur in
        // both passes, or more than once, are stored only once.
        return result.intern();
    }
}
