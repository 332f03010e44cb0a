/*
 * Holds three lookup tables that translate small integer codes read from the map data into other
 * short values, where the code is used as the array index. codeMapB is written out as a literal,
 * while codeMapA and codeMapC are filled by static builder methods called from their field
 * initializers. Interface fields are implicitly public static final, so each builder runs once,
 * when the interface is initialised.
 */
package unnamed;

/**
 * Translation tables for codes read from the map data.
 */
public interface CodeTables {

    /** Translates group-B codes (0-31). */
    short codeMapB[] = {
        -1, 233, 287, 234, 288, 285, 286, 278,
        263, 235, 102, 175, 174, 123, 146, 137,
        103, 229, 236, 116, 118, 119, 120, 121,
        122, 114, 115, 117, 22,  149, 232, 230
    };

    /** Empty table. */
    short emptyCodes[] = {};

    /** Translates group-A codes. */
    short codeMapA[] = buildCodeMapA();

    /** Translates group-C codes. */
    short codeMapC[] = buildCodeMapC();

    /**
     * Builds the group-A table with valid codes 0 to 80; any index outside that range throws
     * ArrayIndexOutOfBoundsException when read.
     */
    static short[] buildCodeMapA() {
        // A new short array starts zero-filled, so slot 1 is never assigned and reads as 0, unlike
        // codeMapB, whose slot 0 holds -1.
        short[] t = new short[81];

        t[0]  = 109;
        t[2]  = 94;
        t[3]  = 95;
        t[4]  = 96;
        t[5]  = 97;
        t[6]  = 98;
        t[7]  = 99;
        t[8]  = 100;
        t[9]  = 101;
        t[10] = 102;
        t[11] = 103;
        t[12] = 104;
        t[13] = 105;
        t[14] = 106;
        t[15] = 107;
        t[16] = 108;
        t[17] = 146;
        t[18] = 189;
        t[19] = 52;
        t[20] = 53;
        t[21] = 54;
        t[22] = 55;
        t[23] = 64;
        t[24] = 65;
        t[25] = 135;
        t[26] = 147;
        t[27] = 137;
        t[28] = 149;
        t[29] = 138;
        t[30] = 139;
        t[31] = 148;
        t[32] = 228;
        t[33] = 229;
        t[34] = 197;
        t[35] = 198;
        t[36] = 199;
        t[37] = 200;
        t[38] = 201;
        t[39] = 202;
        t[40] = 227;
        t[41] = 191;
        t[42] = 203;
        t[43] = 225;
        t[44] = 226;
        t[45] = 150;
        t[46] = 151;
        t[47] = 154;
        t[48] = 155;
        t[49] = 156;
        t[50] = 157;
        t[51] = 204;
        t[52] = 205;
        t[53] = 206;
        t[54] = 207;
        t[55] = 208;
        t[56] = 160;
        t[57] = 158;
        t[58] = 159;
        t[59] = 230;
        t[60] = 209;
        t[61] = 210;
        t[62] = 166;
        t[63] = 165;
        t[64] = 167;
        t[65] = 168;
        t[66] = 169;
        t[67] = 170;
        t[68] = 171;
        t[69] = 172;
        t[70] = 175;
        t[71] = 164;
        t[72] = 216;
        t[73] = 217;
        t[74] = 162;
        t[75] = 163;
        t[76] = 211;
        t[77] = 212;
        t[78] = 213;
        t[79] = 214;
        t[80] = 215;

        // A fresh array is returned on each call, and codeMapA keeps the one built during
        // initialisation.
        return t;
    }

    /**
     * Builds the group-C table with valid codes 0 to 43; for example, code 41 maps to 1.
     */
    static short[] buildCodeMapC() {
        // The array is zero-filled on creation, which is why the unassigned slot 36 yields 0.
        short[] t = new short[44];

        t[0]  = 16;
        t[1]  = 36;
        t[2]  = 35;
        t[3]  = 7;
        t[4]  = 42;
        t[5]  = 40;
        t[6]  = 46;
        t[7]  = 45;
        t[8]  = 43;
        t[9]  = 19;
        t[10] = 9;
        t[11] = 4;
        t[12] = 8;
        t[13] = 17;
        t[14] = 33;
        t[15] = 20;
        t[16] = 22;
        t[17] = 21;
        t[18] = 50;
        t[19] = 3;
        t[20] = 5;
        t[21] = 6;
        t[22] = 11;
        t[23] = 10;
        t[24] = 34;
        t[25] = 18;
        t[26] = 37;
        t[27] = 47;
        t[28] = 14;
        t[29] = 29;
        t[30] = 26;
        t[31] = 30;
        t[32] = 31;
        t[33] = 27;
        t[34] = 32;
        t[35] = 15;
        // t[36] left unset (0)
        t[37] = 28;
        t[38] = 12;
        t[39] = 13;
        t[40] = 25;
        t[41] = 1;
        t[42] = 38;
        t[43] = 2;

        // Callers index this array directly, so the caller must keep group-C codes within 0 to 43.
        return t;
    }
}
