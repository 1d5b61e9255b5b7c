/*
 * Supplies a ResourceBundle whose keys and values sit in one static open-addressed hash table,
 * built once at class load from two length-prefixed encoded character pools. The static
 * initializer decodes every pool entry into stringPool, then fills table with key/value pairs at
 * even/odd slots. lookup probes that table by double hashing, handleGetObject unwraps one-element
 * String[] values, and getKeys walks the non-null key slots in index order. Both static arrays are
 * written only during class initialization, so every instance reads the same finished table
 * without further setup.
 */
package com.jetbrains.toolbox.i18n;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Instances hold no state of their own beyond ResourceBundle's parent field; all lookups read the
 * shared static table, so any number of instances answer identically.
 */
public class Messages_ko extends ResourceBundle {

  /**
   * Flat array of 1966 slots forming 983 key/value pairs: a String key at each even index and its
   * value, either a String or a one-element String[], at the next odd index. A null key marks an
   * empty pair and ends a probe sequence in lookup.
   */
  private final static Object[] table;
  /**
   * Every decoded string in decoding order. Table slots and get_msgid_plural_table refer to
   * entries here by fixed index, so the order of pool entries decides which text each index
   * yields.
   */
  private final static String[] stringPool;

  static {
    // The two pools together must yield at most this many entries, since one more overflows the
    // array with ArrayIndexOutOfBoundsException; table reads indices up to 732.
    final String[] strings = new String[733];
    // Next free index in strings. It is never reset, so the second pool's entries continue
    // numbering where the first pool stopped.
    int id = 0;
    // First pool, decoded with seed 70. The first character is an entry of implicit length 1;
    // after it, each entry is one length character followed by that many payload characters.
    String encoded = "r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r";
    // Kept separately from encoded so the loop can tell when the current pool is used up; it is
    // reassigned when decoding switches to the second pool.
    int length = "r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r\001r"
        .length();
    // Length of the chunk about to be read. It starts at 1 because the first entry of each pool
    // has no length prefix; afterwards it is loaded from the prefix character, so one entry holds
    // at most 65535 characters.
    char chunkLength = 1;
    // Points one before the next character to read; each step pre-increments it, so -1 makes the
    // first read start at index 0.
    int offset = -1;
    // Unpacks two encoded pools, the first with seed 70 then 51 per entry pair, the second likewise.
    outer:
    while (true) {
      // Every chunk of the first pool is decoded with 70, because continue outer re-enters here
      // for each of them; the second pool never comes back here, it sets seed to 51 inside the
      // inner loop instead.
      int seed = 70;
      // Skips over the length prefix just read (or, on the first pass, moves from -1 to 0) so the
      // chunk starts at its first payload character.
      offset++;
      // A length prefix claiming more characters than remain makes substring throw
      // StringIndexOutOfBoundsException, so every prefix must fit inside its pool.
      String chunk = encoded.substring(offset, offset + chunkLength);
      // -1 routes the value to the default branch, which handles the first pool; once the second
      // pool starts, stage is set to 0 so values go to case 0.
      int stage = -1;
      // Each pass decodes one chunk; the switch then decides whether to read another chunk, move
      // to the second pool, or build the table and finish.
      while (true) {
        // Decodes the chunk with the current seed; decodeChars adds the extra mask for
        // one-character chunks and decodeString applies the position-dependent XOR.
        final String value = decodeString(seed, decodeChars(chunk));
        switch (stage) {
          // Second-pool branch: stores the value and either loads the next length prefix or, once
          // the pool is used up, publishes stringPool and builds the lookup table.
          case 0: {
            // Second-pool values land after all first-pool values, because id keeps counting from
            // the first pool.
            strings[id++] = value;
            // Adding the chunk length lands on the next length prefix; reaching exactly length
            // means the pool ended cleanly after a full entry.
            if ((offset += chunkLength) < length) {
              // The prefix is read as a raw char and becomes the size of the next chunk.
              chunkLength = encoded.charAt(offset);
              // This break leaves only the switch, so control drops to the seed, offset and chunk
              // updates below, and the inner loop decodes the next chunk with seed 51.
              break;
            }
            // Assigned only here, after both pools are fully decoded, so every table entry below
            // indexes into a complete pool.
            stringPool = strings;
            // 1966 slots give 983 pairs. Slots left unassigned stay null, and those empty pairs
            // are what let lookup stop for an absent key.
            final Object[] entries = new Object[1966];
            // Empty-string key at pair 0: the hashCode of an empty string is 0, so lookup computes
            // idx 0 and returns slot 1 on its first probe, without stepping.
            entries[0] = "";
            entries[1] = stringPool[150];
            // Slots 2 through 7 stay null, one of the gaps between occupied pairs. Each key must
            // sit where lookup's probe sequence for its hash reaches it before any empty pair, or
            // that key becomes unreachable.
            entries[8] = stringPool[436];
            entries[9] = stringPool[708];
            entries[12] = stringPool[499];
            entries[13] = stringPool[352];
            entries[14] = stringPool[563];
            entries[15] = stringPool[489];
            entries[20] = stringPool[143];
            entries[21] = stringPool[179];
            entries[22] = stringPool[215];
            entries[23] = stringPool[342];
            entries[26] = stringPool[431];
            // A one-element String[] instead of a String: lookup hands back the array itself,
            // while handleGetObject returns its element 0. Eight values in this table take this
            // form.
            entries[27] = new String[] { stringPool[704] };
            entries[28] = stringPool[721];
            entries[29] = stringPool[198];
            entries[32] = stringPool[155];
            entries[33] = stringPool[27];
            entries[34] = stringPool[571];
            entries[35] = stringPool[202];
            entries[38] = stringPool[404];
            entries[39] = stringPool[651];
            entries[50] = stringPool[543];
            entries[51] = stringPool[593];
            entries[62] = stringPool[536];
            entries[63] = stringPool[422];
            entries[64] = stringPool[495];
            entries[65] = stringPool[167];
            entries[68] = stringPool[45];
            entries[69] = stringPool[682];
            entries[70] = stringPool[312];
            entries[71] = stringPool[68];
            entries[72] = stringPool[92];
            entries[73] = stringPool[623];
            entries[74] = stringPool[723];
            entries[75] = stringPool[175];
            entries[78] = stringPool[694];
            entries[79] = stringPool[195];
            entries[80] = stringPool[5];
            entries[81] = stringPool[540];
            entries[82] = stringPool[89];
            entries[83] = stringPool[622];
            entries[84] = stringPool[118];
            entries[85] = stringPool[16];
            entries[88] = stringPool[393];
            entries[89] = stringPool[354];
            entries[94] = stringPool[435];
            entries[95] = stringPool[670];
            entries[100] = stringPool[633];
            entries[101] = stringPool[203];
            entries[110] = stringPool[590];
            entries[111] = stringPool[336];
            entries[118] = stringPool[458];
            entries[119] = stringPool[600];
            entries[128] = stringPool[99];
            entries[129] = stringPool[187];
            entries[132] = stringPool[687];
            entries[133] = stringPool[375];
            entries[136] = stringPool[365];
            entries[137] = stringPool[46];
            entries[138] = stringPool[232];
            entries[139] = stringPool[674];
            entries[142] = stringPool[640];
            entries[143] = stringPool[48];
            entries[148] = stringPool[634];
            entries[149] = stringPool[123];
            entries[152] = stringPool[417];
            entries[153] = stringPool[665];
            entries[158] = stringPool[717];
            entries[159] = stringPool[218];
            entries[160] = stringPool[505];
            entries[161] = stringPool[720];
            entries[168] = stringPool[530];
            entries[169] = stringPool[315];
            entries[172] = stringPool[144];
            entries[173] = stringPool[291];
            entries[174] = stringPool[47];
            entries[175] = stringPool[152];
            entries[178] = stringPool[588];
            entries[179] = stringPool[729];
            entries[186] = stringPool[213];
            entries[187] = stringPool[192];
            entries[188] = stringPool[119];
            entries[189] = stringPool[3];
            entries[212] = stringPool[416];
            entries[213] = stringPool[560];
            entries[218] = stringPool[264];
            entries[219] = stringPool[62];
            entries[224] = stringPool[498];
            entries[225] = stringPool[318];
            entries[240] = stringPool[485];
            entries[241] = stringPool[299];
            entries[244] = stringPool[575];
            entries[245] = stringPool[695];
            entries[246] = stringPool[2];
            entries[247] = stringPool[719];
            entries[248] = stringPool[349];
            entries[249] = stringPool[7];
            entries[262] = stringPool[387];
            entries[263] = stringPool[492];
            entries[264] = stringPool[557];
            entries[265] = stringPool[405];
            entries[266] = stringPool[677];
            entries[267] = stringPool[397];
            entries[268] = stringPool[460];
            entries[269] = stringPool[702];
            entries[270] = stringPool[579];
            entries[271] = stringPool[566];
            entries[272] = stringPool[268];
            entries[273] = stringPool[660];
            entries[276] = stringPool[423];
            entries[277] = stringPool[122];
            entries[278] = stringPool[173];
            entries[279] = stringPool[726];
            entries[280] = stringPool[250];
            entries[281] = stringPool[23];
            entries[288] = stringPool[63];
            entries[289] = stringPool[503];
            entries[290] = stringPool[432];
            entries[291] = stringPool[382];
            entries[294] = stringPool[447];
            entries[295] = stringPool[506];
            entries[306] = stringPool[418];
            entries[307] = stringPool[147];
            entries[308] = stringPool[710];
            entries[309] = stringPool[294];
            entries[312] = stringPool[667];
            entries[313] = stringPool[395];
            entries[314] = stringPool[451];
            entries[315] = stringPool[654];
            entries[318] = stringPool[57];
            entries[319] = stringPool[171];
            entries[336] = stringPool[462];
            entries[337] = stringPool[148];
            entries[340] = stringPool[456];
            entries[341] = stringPool[438];
            entries[344] = stringPool[691];
            entries[345] = stringPool[518];
            entries[346] = stringPool[353];
            entries[347] = stringPool[534];
            entries[350] = stringPool[424];
            entries[351] = stringPool[724];
            entries[354] = stringPool[217];
            entries[355] = stringPool[480];
            entries[362] = stringPool[70];
            entries[363] = stringPool[582];
            entries[364] = stringPool[189];
            entries[365] = stringPool[430];
            entries[366] = stringPool[345];
            entries[367] = stringPool[624];
            entries[380] = stringPool[96];
            entries[381] = stringPool[465];
            entries[392] = stringPool[10];
            entries[393] = stringPool[552];
            entries[426] = stringPool[379];
            entries[427] = stringPool[114];
            entries[438] = stringPool[274];
            entries[439] = stringPool[233];
            entries[446] = stringPool[207];
            entries[447] = stringPool[185];
            entries[448] = stringPool[153];
            entries[449] = stringPool[383];
            entries[462] = stringPool[678];
            entries[463] = stringPool[200];
            entries[464] = stringPool[380];
            entries[465] = stringPool[519];
            entries[466] = stringPool[125];
            entries[467] = stringPool[573];
            entries[468] = stringPool[668];
            entries[469] = stringPool[333];
            entries[472] = stringPool[281];
            entries[473] = stringPool[689];
            entries[478] = stringPool[683];
            entries[479] = stringPool[470];
            entries[480] = stringPool[688];
            entries[481] = stringPool[193];
            entries[484] = stringPool[279];
            entries[485] = stringPool[309];
            entries[494] = stringPool[208];
            entries[495] = stringPool[679];
            entries[498] = stringPool[334];
            entries[499] = stringPool[398];
            entries[504] = stringPool[219];
            entries[505] = stringPool[535];
            entries[510] = stringPool[569];
            // Another array-valued pair; its key at slot 510 is a plain String like every other
            // key.
            entries[511] = new String[] { stringPool[363] };
            entries[520] = stringPool[176];
            entries[521] = stringPool[226];
            entries[522] = stringPool[283];
            entries[523] = stringPool[376];
            entries[530] = stringPool[234];
            entries[531] = stringPool[56];
            entries[532] = stringPool[227];
            entries[533] = new String[] { stringPool[182] };
            entries[534] = stringPool[25];
            entries[535] = stringPool[414];
            entries[540] = stringPool[568];
            entries[541] = stringPool[605];
            entries[550] = stringPool[113];
            entries[551] = stringPool[265];
            entries[564] = stringPool[0];
            entries[565] = stringPool[449];
            entries[576] = stringPool[196];
            entries[577] = stringPool[31];
            entries[580] = stringPool[583];
            entries[581] = stringPool[88];
            entries[584] = stringPool[260];
            entries[585] = stringPool[276];
            entries[588] = stringPool[619];
            entries[589] = stringPool[521];
            entries[600] = stringPool[614];
            entries[601] = stringPool[335];
            entries[602] = stringPool[297];
            entries[603] = stringPool[296];
            entries[608] = stringPool[302];
            entries[609] = stringPool[481];
            entries[610] = stringPool[32];
            entries[611] = stringPool[97];
            entries[612] = stringPool[596];
            entries[613] = stringPool[502];
            entries[616] = stringPool[249];
            entries[617] = stringPool[649];
            entries[618] = stringPool[66];
            entries[619] = stringPool[65];
            entries[624] = stringPool[611];
            entries[625] = stringPool[646];
            entries[632] = stringPool[190];
            entries[633] = stringPool[627];
            entries[634] = stringPool[142];
            entries[635] = stringPool[491];
            entries[640] = stringPool[527];
            entries[641] = stringPool[464];
            entries[644] = stringPool[515];
            entries[645] = stringPool[343];
            entries[646] = stringPool[547];
            entries[647] = stringPool[632];
            entries[654] = stringPool[713];
            entries[655] = stringPool[474];
            entries[656] = stringPool[251];
            entries[657] = stringPool[643];
            entries[658] = stringPool[188];
            entries[659] = stringPool[115];
            entries[660] = stringPool[625];
            entries[661] = stringPool[314];
            entries[662] = stringPool[594];
            entries[663] = stringPool[220];
            entries[664] = stringPool[267];
            entries[665] = stringPool[364];
            entries[666] = stringPool[541];
            entries[667] = stringPool[577];
            entries[670] = stringPool[472];
            entries[671] = stringPool[327];
            entries[674] = stringPool[24];
            entries[675] = new String[] { stringPool[41] };
            entries[678] = stringPool[300];
            entries[679] = stringPool[507];
            entries[680] = stringPool[675];
            entries[681] = stringPool[652];
            entries[686] = stringPool[262];
            entries[687] = stringPool[319];
            entries[694] = stringPool[111];
            entries[695] = stringPool[391];
            entries[698] = stringPool[463];
            entries[699] = stringPool[229];
            entries[708] = stringPool[355];
            entries[709] = stringPool[584];
            entries[710] = stringPool[242];
            entries[711] = stringPool[471];
            entries[712] = stringPool[103];
            entries[713] = stringPool[664];
            entries[718] = stringPool[673];
            entries[719] = stringPool[361];
            entries[722] = stringPool[358];
            entries[723] = stringPool[461];
            entries[728] = stringPool[197];
            entries[729] = stringPool[332];
            entries[756] = stringPool[293];
            entries[757] = stringPool[238];
            entries[760] = stringPool[280];
            entries[761] = stringPool[475];
            entries[762] = stringPool[100];
            entries[763] = stringPool[58];
            entries[764] = stringPool[671];
            entries[765] = stringPool[716];
            entries[780] = stringPool[533];
            entries[781] = stringPool[559];
            entries[784] = stringPool[320];
            entries[785] = stringPool[9];
            entries[786] = stringPool[285];
            entries[787] = stringPool[316];
            entries[794] = stringPool[378];
            entries[795] = stringPool[644];
            entries[798] = stringPool[55];
            entries[799] = stringPool[222];
            entries[800] = stringPool[39];
            entries[801] = stringPool[727];
            entries[802] = stringPool[199];
            entries[803] = stringPool[236];
            entries[810] = stringPool[459];
            entries[811] = stringPool[407];
            entries[814] = stringPool[239];
            entries[815] = stringPool[402];
            entries[820] = stringPool[357];
            entries[821] = stringPool[392];
            entries[832] = stringPool[653];
            entries[833] = stringPool[306];
            entries[834] = stringPool[305];
            entries[835] = stringPool[271];
            entries[840] = stringPool[730];
            entries[841] = stringPool[282];
            entries[846] = stringPool[558];
            entries[847] = stringPool[248];
            entries[858] = stringPool[561];
            entries[859] = stringPool[112];
            entries[860] = stringPool[658];
            entries[861] = stringPool[548];
            entries[862] = stringPool[544];
            entries[863] = stringPool[350];
            entries[864] = stringPool[620];
            entries[865] = stringPool[29];
            entries[876] = stringPool[278];
            entries[877] = stringPool[6];
            entries[884] = stringPool[43];
            entries[885] = stringPool[210];
            entries[890] = stringPool[406];
            entries[891] = stringPool[17];
            entries[902] = stringPool[606];
            entries[903] = stringPool[478];
            entries[906] = stringPool[174];
            entries[907] = stringPool[54];
            entries[914] = stringPool[454];
            entries[915] = stringPool[84];
            entries[924] = stringPool[79];
            entries[925] = stringPool[154];
            entries[930] = stringPool[204];
            entries[931] = stringPool[385];
            entries[942] = stringPool[373];
            entries[943] = stringPool[339];
            entries[948] = stringPool[725];
            entries[949] = stringPool[71];
            entries[968] = stringPool[295];
            entries[969] = stringPool[532];
            entries[972] = stringPool[482];
            entries[973] = stringPool[439];
            entries[974] = stringPool[240];
            entries[975] = stringPool[714];
            entries[1004] = stringPool[731];
            entries[1005] = stringPool[409];
            entries[1010] = stringPool[136];
            entries[1011] = stringPool[517];
            entries[1012] = stringPool[292];
            entries[1013] = stringPool[494];
            entries[1022] = stringPool[476];
            entries[1023] = stringPool[74];
            entries[1026] = stringPool[715];
            entries[1027] = stringPool[191];
            entries[1028] = stringPool[257];
            entries[1029] = stringPool[514];
            entries[1030] = stringPool[636];
            entries[1031] = stringPool[509];
            entries[1034] = stringPool[419];
            entries[1035] = stringPool[90];
            entries[1040] = stringPool[317];
            entries[1041] = stringPool[337];
            entries[1042] = stringPool[180];
            entries[1043] = stringPool[40];
            entries[1044] = stringPool[206];
            entries[1045] = stringPool[663];
            entries[1046] = stringPool[270];
            entries[1047] = stringPool[104];
            entries[1048] = stringPool[311];
            entries[1049] = stringPool[329];
            entries[1050] = stringPool[428];
            entries[1051] = stringPool[209];
            entries[1062] = stringPool[618];
            entries[1063] = stringPool[340];
            entries[1068] = stringPool[98];
            entries[1069] = stringPool[732];
            entries[1070] = stringPool[21];
            entries[1071] = stringPool[140];
            entries[1072] = stringPool[553];
            entries[1073] = stringPool[610];
            entries[1074] = stringPool[128];
            entries[1075] = stringPool[129];
            entries[1082] = stringPool[692];
            entries[1083] = stringPool[194];
            entries[1084] = stringPool[205];
            entries[1085] = stringPool[130];
            entries[1088] = stringPool[159];
            entries[1089] = stringPool[565];
            entries[1092] = stringPool[120];
            entries[1093] = stringPool[440];
            entries[1094] = stringPool[572];
            entries[1095] = stringPool[107];
            entries[1102] = stringPool[484];
            entries[1103] = stringPool[645];
            entries[1104] = stringPool[672];
            entries[1105] = stringPool[35];
            entries[1106] = stringPool[301];
            entries[1107] = stringPool[134];
            entries[1112] = stringPool[445];
            entries[1113] = stringPool[612];
            entries[1114] = stringPool[628];
            entries[1115] = stringPool[135];
            entries[1116] = stringPool[595];
            entries[1117] = stringPool[366];
            entries[1124] = stringPool[676];
            entries[1125] = stringPool[163];
            entries[1130] = stringPool[30];
            entries[1131] = stringPool[254];
            entries[1148] = stringPool[341];
            entries[1149] = stringPool[641];
            entries[1150] = stringPool[60];
            entries[1151] = stringPool[415];
            entries[1156] = stringPool[303];
            entries[1157] = stringPool[116];
            entries[1158] = stringPool[348];
            entries[1159] = stringPool[466];
            entries[1160] = stringPool[76];
            entries[1161] = new String[] { stringPool[138] };
            entries[1164] = stringPool[562];
            entries[1165] = stringPool[344];
            entries[1166] = stringPool[258];
            entries[1167] = stringPool[93];
            entries[1172] = stringPool[574];
            entries[1173] = stringPool[511];
            entries[1188] = stringPool[437];
            entries[1189] = stringPool[168];
            entries[1200] = stringPool[467];
            entries[1201] = stringPool[441];
            entries[1202] = stringPool[169];
            entries[1203] = stringPool[542];
            entries[1204] = stringPool[324];
            entries[1205] = stringPool[49];
            entries[1206] = stringPool[403];
            entries[1207] = stringPool[287];
            entries[1230] = stringPool[570];
            entries[1231] = stringPool[211];
            entries[1234] = stringPool[631];
            entries[1235] = stringPool[669];
            entries[1236] = stringPool[697];
            entries[1237] = stringPool[277];
            entries[1246] = stringPool[72];
            entries[1247] = stringPool[525];
            entries[1256] = stringPool[629];
            entries[1257] = stringPool[564];
            entries[1270] = stringPool[269];
            entries[1271] = stringPool[370];
            entries[1272] = stringPool[693];
            entries[1273] = stringPool[266];
            entries[1276] = stringPool[707];
            entries[1277] = stringPool[351];
            entries[1290] = stringPool[426];
            entries[1291] = stringPool[12];
            entries[1294] = stringPool[711];
            entries[1295] = stringPool[272];
            entries[1306] = stringPool[184];
            entries[1307] = stringPool[109];
            entries[1310] = stringPool[589];
            entries[1311] = stringPool[73];
            entries[1314] = stringPool[477];
            entries[1315] = stringPool[479];
            entries[1318] = stringPool[326];
            entries[1319] = stringPool[659];
            entries[1320] = stringPool[457];
            entries[1321] = stringPool[604];
            entries[1332] = stringPool[638];
            entries[1333] = stringPool[576];
            entries[1342] = stringPool[80];
            entries[1343] = new String[] { stringPool[50] };
            entries[1344] = stringPool[85];
            entries[1345] = stringPool[655];
            entries[1358] = stringPool[399];
            entries[1359] = stringPool[411];
            entries[1370] = stringPool[137];
            entries[1371] = stringPool[259];
            entries[1372] = stringPool[609];
            entries[1373] = stringPool[186];
            entries[1374] = stringPool[33];
            entries[1375] = stringPool[401];
            entries[1376] = stringPool[486];
            entries[1377] = stringPool[126];
            entries[1382] = stringPool[377];
            entries[1383] = stringPool[105];
            entries[1384] = stringPool[538];
            entries[1385] = stringPool[275];
            entries[1392] = stringPool[235];
            entries[1393] = stringPool[252];
            entries[1394] = stringPool[446];
            entries[1395] = stringPool[322];
            entries[1396] = stringPool[597];
            entries[1397] = stringPool[420];
            entries[1398] = stringPool[469];
            entries[1399] = stringPool[578];
            entries[1400] = stringPool[263];
            entries[1401] = stringPool[64];
            entries[1402] = stringPool[1];
            entries[1403] = stringPool[455];
            entries[1404] = stringPool[396];
            entries[1405] = stringPool[81];
            entries[1414] = stringPool[53];
            entries[1415] = stringPool[20];
            entries[1416] = stringPool[647];
            entries[1417] = stringPool[700];
            entries[1420] = stringPool[626];
            entries[1421] = stringPool[75];
            entries[1422] = stringPool[368];
            entries[1423] = stringPool[356];
            entries[1424] = stringPool[705];
            entries[1425] = stringPool[528];
            entries[1426] = stringPool[243];
            entries[1427] = stringPool[444];
            entries[1428] = stringPool[162];
            entries[1429] = stringPool[616];
            entries[1434] = stringPool[493];
            entries[1435] = stringPool[468];
            entries[1436] = stringPool[722];
            entries[1437] = stringPool[390];
            entries[1442] = stringPool[585];
            entries[1443] = stringPool[666];
            entries[1452] = stringPool[545];
            entries[1453] = stringPool[706];
            entries[1460] = stringPool[230];
            entries[1461] = stringPool[245];
            entries[1466] = stringPool[490];
            entries[1467] = stringPool[224];
            entries[1468] = stringPool[362];
            entries[1469] = stringPool[86];
            entries[1470] = stringPool[386];
            entries[1471] = stringPool[34];
            entries[1476] = stringPool[613];
            entries[1477] = stringPool[413];
            entries[1490] = stringPool[177];
            entries[1491] = stringPool[442];
            entries[1492] = stringPool[412];
            entries[1493] = stringPool[225];
            entries[1496] = stringPool[512];
            entries[1497] = stringPool[524];
            entries[1502] = stringPool[328];
            entries[1503] = stringPool[51];
            entries[1504] = stringPool[11];
            entries[1505] = stringPool[546];
            entries[1512] = stringPool[82];
            entries[1513] = stringPool[661];
            entries[1514] = stringPool[709];
            entries[1515] = stringPool[508];
            entries[1516] = stringPool[452];
            entries[1517] = new String[] { stringPool[607] };
            entries[1522] = stringPool[369];
            entries[1523] = stringPool[591];
            entries[1526] = stringPool[4];
            entries[1527] = stringPool[308];
            entries[1528] = stringPool[253];
            entries[1529] = stringPool[121];
            entries[1534] = stringPool[18];
            entries[1535] = stringPool[255];
            entries[1538] = stringPool[289];
            entries[1539] = stringPool[425];
            entries[1544] = stringPool[580];
            entries[1545] = stringPool[554];
            entries[1546] = stringPool[165];
            entries[1547] = stringPool[718];
            entries[1554] = stringPool[61];
            entries[1555] = stringPool[516];
            entries[1556] = stringPool[529];
            entries[1557] = stringPool[22];
            entries[1560] = stringPool[656];
            entries[1561] = stringPool[221];
            entries[1562] = stringPool[117];
            entries[1563] = stringPool[635];
            entries[1564] = stringPool[158];
            entries[1565] = stringPool[8];
            entries[1572] = stringPool[520];
            entries[1573] = stringPool[550];
            entries[1574] = stringPool[127];
            entries[1575] = stringPool[108];
            entries[1576] = stringPool[331];
            entries[1577] = stringPool[19];
            entries[1582] = stringPool[650];
            entries[1583] = stringPool[149];
            entries[1586] = stringPool[421];
            entries[1587] = stringPool[703];
            entries[1608] = stringPool[433];
            entries[1609] = stringPool[483];
            entries[1618] = stringPool[501];
            entries[1619] = stringPool[261];
            entries[1622] = stringPool[307];
            entries[1623] = stringPool[539];
            entries[1626] = stringPool[78];
            entries[1627] = stringPool[429];
            entries[1630] = stringPool[91];
            entries[1631] = stringPool[95];
            entries[1638] = stringPool[522];
            entries[1639] = stringPool[67];
            entries[1640] = stringPool[166];
            entries[1641] = stringPool[434];
            entries[1644] = stringPool[304];
            entries[1645] = stringPool[662];
            entries[1648] = stringPool[450];
            entries[1649] = stringPool[160];
            entries[1650] = stringPool[581];
            entries[1651] = stringPool[621];
            entries[1652] = stringPool[273];
            entries[1653] = stringPool[367];
            entries[1654] = stringPool[587];
            entries[1655] = stringPool[537];
            entries[1660] = stringPool[408];
            entries[1661] = stringPool[359];
            entries[1662] = stringPool[513];
            entries[1663] = stringPool[223];
            entries[1668] = stringPool[13];
            entries[1669] = stringPool[183];
            entries[1676] = stringPool[145];
            entries[1677] = stringPool[599];
            entries[1682] = stringPool[648];
            entries[1683] = stringPool[94];
            entries[1688] = stringPool[510];
            entries[1689] = stringPool[374];
            entries[1692] = stringPool[531];
            entries[1693] = stringPool[500];
            entries[1698] = stringPool[685];
            entries[1699] = stringPool[201];
            entries[1708] = stringPool[371];
            entries[1709] = stringPool[400];
            entries[1712] = stringPool[701];
            entries[1713] = stringPool[44];
            entries[1714] = stringPool[284];
            entries[1715] = stringPool[427];
            entries[1716] = stringPool[290];
            entries[1717] = stringPool[178];
            entries[1718] = stringPool[69];
            entries[1719] = stringPool[247];
            entries[1722] = stringPool[246];
            entries[1723] = stringPool[101];
            entries[1726] = stringPool[384];
            entries[1727] = stringPool[443];
            entries[1728] = stringPool[310];
            entries[1729] = stringPool[323];
            entries[1730] = stringPool[681];
            entries[1731] = stringPool[87];
            entries[1738] = stringPool[410];
            entries[1739] = stringPool[170];
            entries[1740] = stringPool[487];
            entries[1741] = stringPool[389];
            entries[1746] = stringPool[497];
            entries[1747] = stringPool[617];
            entries[1760] = stringPool[556];
            entries[1761] = stringPool[555];
            entries[1764] = stringPool[321];
            entries[1765] = stringPool[728];
            entries[1768] = stringPool[690];
            entries[1769] = stringPool[372];
            entries[1776] = stringPool[110];
            entries[1777] = stringPool[504];
            entries[1780] = stringPool[712];
            entries[1781] = stringPool[151];
            entries[1782] = stringPool[244];
            entries[1783] = stringPool[381];
            entries[1786] = stringPool[448];
            entries[1787] = stringPool[346];
            entries[1788] = stringPool[630];
            entries[1789] = stringPool[325];
            entries[1790] = stringPool[684];
            entries[1791] = stringPool[549];
            entries[1792] = stringPool[496];
            entries[1793] = stringPool[141];
            entries[1796] = stringPool[15];
            entries[1797] = new String[] { stringPool[52] };
            entries[1800] = stringPool[164];
            entries[1801] = stringPool[77];
            entries[1804] = stringPool[26];
            entries[1805] = stringPool[601];
            entries[1808] = stringPool[567];
            entries[1809] = stringPool[602];
            entries[1814] = stringPool[347];
            entries[1815] = stringPool[288];
            entries[1818] = stringPool[241];
            entries[1819] = stringPool[394];
            entries[1826] = stringPool[212];
            entries[1827] = stringPool[14];
            entries[1836] = stringPool[139];
            entries[1837] = stringPool[608];
            entries[1844] = stringPool[132];
            entries[1845] = stringPool[586];
            entries[1852] = stringPool[131];
            entries[1853] = stringPool[551];
            entries[1868] = stringPool[228];
            entries[1869] = stringPool[172];
            entries[1872] = stringPool[102];
            entries[1873] = stringPool[106];
            entries[1874] = stringPool[698];
            entries[1875] = stringPool[637];
            entries[1878] = stringPool[313];
            entries[1879] = stringPool[161];
            entries[1890] = stringPool[598];
            entries[1891] = stringPool[360];
            entries[1894] = stringPool[216];
            entries[1895] = stringPool[133];
            entries[1898] = stringPool[214];
            entries[1899] = stringPool[680];
            entries[1902] = stringPool[83];
            entries[1903] = stringPool[156];
            entries[1908] = stringPool[686];
            entries[1909] = stringPool[523];
            entries[1914] = stringPool[298];
            entries[1915] = stringPool[338];
            entries[1928] = stringPool[28];
            entries[1929] = stringPool[615];
            entries[1930] = stringPool[237];
            entries[1931] = stringPool[526];
            entries[1934] = stringPool[330];
            entries[1935] = stringPool[38];
            entries[1936] = stringPool[699];
            entries[1937] = stringPool[603];
            entries[1938] = stringPool[146];
            entries[1939] = stringPool[42];
            entries[1940] = stringPool[36];
            entries[1941] = stringPool[37];
            entries[1948] = stringPool[59];
            entries[1949] = stringPool[157];
            entries[1956] = stringPool[124];
            entries[1957] = stringPool[473];
            entries[1960] = stringPool[231];
            entries[1961] = stringPool[488];
            entries[1964] = stringPool[592];
            entries[1965] = stringPool[639];
            // Assigned last, after every pair is in place, so class initialization never exposes a
            // partly filled table.
            table = entries;
            // The only exit from both loops apart from an exception; it ends the static
            // initializer.
            break outer;
          }
          // First-pool branch, reached while stage is still -1: store the value, then either read
          // the next prefix and restart the outer loop, or switch to the second pool.
          default:
            strings[id++] = value;
            // Same end test as in case 0: the new offset is the next prefix position, and reaching
            // length means the first pool is used up.
            if ((offset += chunkLength) < length) {
              chunkLength = encoded.charAt(offset);
              // Restarts the outer loop, which resets seed to 70 and stage to -1, so each
              // first-pool chunk takes the same path.
              continue outer;
            }
            // The second pool replaces encoded; it has the same layout as the first, with its
            // first entry implicitly one character long.
            encoded = "\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007";
            length = "\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007\001\007"
                .length();
            // Back to the same start state as the first pool: a chunk of length 1 and offset -1,
            // so the pre-increment below reads index 0.
            chunkLength = 1;
            offset = -1;
            // Leaves only the switch; the inner loop continues with the statements below, which
            // set the seed to 51 and stage to 0 for the rest of decoding.
            break;
        }
        // Reached once at the switch between pools and after every second-pool value, so all
        // second-pool chunks use seed 51.
        seed = 51;
        // Steps past the length prefix, or from -1 to 0 right after the pool switch.
        offset++;
        chunk = encoded.substring(offset, offset + chunkLength);
        // From here on every value goes to case 0; stage never returns to -1.
        stage = 0;
      }
    }
  }

    /**
     * Returns a new eight-element array on each call, built from fixed stringPool indices, so a
     * caller that changes its copy does not affect later callers.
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

    /**
     * Returns the raw value stored for key, a String or a one-element String[], or null when the
     * key is absent. It uses double hashing over 983 pairs: the first probed pair comes from the
     * hash mod 983, and each later probe jumps by a step derived from the hash mod 981, wrapping
     * around the 1966-slot array. A null key throws NullPointerException at hashCode.
     */
    public Object lookup(String key) {
        // Clearing the sign bit keeps the value non-negative, so the remainders below never go
        // negative; a hashCode of -1, for example, becomes 2147483647.
        int hash_val = key.hashCode() & 0x7fffffff;
        // % binds tighter than <<, so this is (hash_val % 983) * 2: an even slot from 0 to 1964
        // that holds a key. A hash of 1000 gives 1000 % 983 = 17, so slot 34.
        int idx = hash_val % 983 << 1;
        {
            Object found = table[idx];
            // An empty key slot ends the search: no stored key with this probe sequence lies
            // further along, so the key is absent.
            if (found == null) return null;
            // equals rather than identity, so the caller's key need not be the interned instance
            // held in the table.
            if (key.equals(found))
                return table[idx + 1];
        }
        // Step size in slots, from 2 to 1962 and always even, so probes stay on key slots. For
        // hash 1000: (1000 % 981 + 1) * 2 = 40, so probes go 34, 74, 114 and on.
        int idx2 = (hash_val % 981 + 1) << 1;
        // The step in pairs lies between 1 and 981 and 983 is prime, so the sequence reaches every
        // pair before repeating; since some pairs stay empty (slots 2 to 7, for one), the loop
        // always meets a null slot or the key and ends.
        for (;;) {
            idx += idx2;
            // Wraps around by one array length; a single subtraction is enough because idx was
            // below 1966 and the step is at most 1962. From slot 1950 with step 40, 1990 becomes
            // 24.
            if (idx >= 1966) idx -= 1966;
            {
                Object found = table[idx];
                if (found == null) return null;
                if (key.equals(found))
                    return table[idx + 1];
            }
        }
    }

    /**
     * Called by ResourceBundle.getObject; a null return makes getObject try the parent bundle and,
     * if that also finds nothing, throw MissingResourceException.
     */
    @Override
    public Object handleGetObject(String key) throws MissingResourceException {
        // lookup signals an absent key with null rather than an exception.
        Object found = lookup(key);
        // Array values yield element 0 only; plain Strings and null for an absent key pass through
        // unchanged.
        if (found instanceof String[])
            return ((String[])found)[0];
        else
            return found;
    }

    /**
     * Walks the table in slot order, so keys come out in hash-table order, not sorted or in
     * insertion order. The Enumeration reads the shared static table and keeps only its own
     * cursor.
     */
    @Override
    public Enumeration getKeys() {
        // The instance initializer below places the cursor once, when getKeys is called, before
        // any hasMoreElements call.
        return new Enumeration() {
            // Cursor on an even key slot; after each nextElement it rests on the next non-null
            // key, or at 1966 when none remain.
            private int idx;

            {
                // A non-null guard stops the scan for the first key after one step
                String guard = Messages_zh_CN.breakGuard();
                // The scan checks only even key slots; table[0] holds the empty-string key, so
                // with this table the loop stops at idx 0 before taking any step.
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
                // 1966 means the cursor has moved past the last pair, so no keys remain.
                return idx < 1966;
            }

            @Override
            public Object nextElement() {
                // After hasMoreElements has returned false, idx is 1966 and this read throws
                // ArrayIndexOutOfBoundsException.
                Object key = table[idx];
                // Takes at least one step, then skips empty pairs; the bound is tested first so
                // table is never read at 1966.
                do idx += 2; while (idx < 1966 && table[idx] == null);
                return key;
            }
        };
    }

    /**
     * Maps every count n to 0, so an index chosen by it always selects the first form, the same
     * element handleGetObject returns from array values.
     */
    public static long pluralEval(long n) {
        return 0;
    }

    /**
     * Exposes ResourceBundle's protected parent field, which stays null until setParent assigns
     * it, as ResourceBundle.getBundle does when it links a bundle to a more general one.
     */
    public ResourceBundle getParent() { return parent; }

    // Single-character strings are additionally masked with a fixed value
    private static char[] decodeChars(String data) {
        // toCharArray gives a fresh array, so the in-place XOR here and in decodeString leaves the
        // pool string untouched.
        char[] chars = data.toCharArray();
        // Only one-character chunks take this extra step; with seed 70 such a char ends up XORed
        // with 0x1d ^ 70 ^ 4 = 95 in total. A zero-length chunk would fail here on chars[0], so
        // every entry needs at least one character.
        if (chars.length < 2 )
            chars[0] ^= 0x1d;
        return chars;
    }

    // XORs each char with the given key and a position-dependent mask
    private static String decodeString(int key, char[] chars) {
        // Applying the same key to the output restores the input, because XOR with a fixed value
        // is its own inverse.
        for (int b=0, len=chars.length; b < len; b++) {
            int mask;
            // The mask repeats every seven positions; position 8 gets the same mask as position 1.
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
            // Key and mask combine first. With key 70 at position 1 the char is XORed with 70 ^
            // 111 = 41, and with key 51 at position 0 with 51 ^ 4 = 55.
            chars[b] ^= (key ^ mask);
        }
        // Interning makes equal decoded texts share one String instance; lookup still compares
        // with equals, so it does not rely on this.
        return new String(chars).intern();
    }
}
