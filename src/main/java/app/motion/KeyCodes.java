/*
 * Static data only: key constants and two byte lookup tables. KEY_SCAN_TABLE is indexed by key
 * code from 0 to 142, so it has 143 entries and any larger index throws
 * ArrayIndexOutOfBoundsException. Entries are positional, so adding or removing a filler zero
 * shifts every later mapping.
 */
package app.motion;

/**
 * KEY_SCAN_TABLE_ALT has 26 entries equal to KEY_SCAN_TABLE[29] through [54], the run marked A to
 * Z, because indices 0 to 28 come before it. ALT[i] equals KEY_SCAN_TABLE[29 + i], so editing one
 * table means editing the other.
 */
public class KeyCodes {

    /**
     * Thirteen constants, A to M, whose values do not follow alphabetical order, so no letter's
     * value can be computed from another's.
     */
    public static final short KEY_CODE_UPPER_A = 0x1d;
    public static final short KEY_CODE_UPPER_B = 0x2a;
    public static final short KEY_CODE_UPPER_C = 0x7d;
    public static final short KEY_CODE_UPPER_D = 0x45;
    public static final short KEY_CODE_UPPER_E = 0x6d;
    public static final short KEY_CODE_UPPER_F = 0x68;
    public static final short KEY_CODE_UPPER_G = 0x77;
    public static final short KEY_CODE_UPPER_H = 0x63;
    public static final short KEY_CODE_UPPER_I = 0x64;
    public static final short KEY_CODE_UPPER_J = 0x36;
    public static final short KEY_CODE_UPPER_K = 0x7e;
    public static final short KEY_CODE_UPPER_L = 0x39;
    public static final short KEY_CODE_UPPER_M = 0x0f;

    /**
     * Twenty-six constants, a to z, where only n to u form a consecutive run (0x3c to 0x43). All
     * 39 constants in this class are distinct, and each fits in a signed byte, the largest being
     * 0x7f.
     */
    public static final short KEY_CODE_LOWER_A = 0x7f;
    public static final short KEY_CODE_LOWER_B = 0x3a;
    public static final short KEY_CODE_LOWER_C = 0x6f;
    public static final short KEY_CODE_LOWER_D = 0x6c;
    public static final short KEY_CODE_LOWER_E = 0x69;
    public static final short KEY_CODE_LOWER_F = 0x6a;
    public static final short KEY_CODE_LOWER_G = 0x67;
    public static final short KEY_CODE_LOWER_H = 0x6b;
    public static final short KEY_CODE_LOWER_I = 0x01;
    public static final short KEY_CODE_LOWER_J = 0x3b;
    public static final short KEY_CODE_LOWER_K = 0x44;
    public static final short KEY_CODE_LOWER_L = 0x57;
    public static final short KEY_CODE_LOWER_M = 0x58;
    public static final short KEY_CODE_LOWER_N = 0x3c;
    public static final short KEY_CODE_LOWER_O = 0x3d;
    public static final short KEY_CODE_LOWER_P = 0x3e;
    public static final short KEY_CODE_LOWER_Q = 0x3f;
    public static final short KEY_CODE_LOWER_R = 0x40;
    public static final short KEY_CODE_LOWER_S = 0x41;
    public static final short KEY_CODE_LOWER_T = 0x42;
    public static final short KEY_CODE_LOWER_U = 0x43;
    public static final short KEY_CODE_LOWER_V = 0x66;
    public static final short KEY_CODE_LOWER_W = 0x6e;
    public static final short KEY_CODE_LOWER_X = 0x62;
    public static final short KEY_CODE_LOWER_Y = 0x60;
    public static final short KEY_CODE_LOWER_Z = 0x38;

    // Maps a key code (the index) to its scan code; 0 means unmapped.
    public static final byte[] KEY_SCAN_TABLE = {
            0,				// 0
            75,				// 1
            77,				// 2
            71,				// 3
            0, 0, 0,		// 4..6
            11,				// 7
            2, 3, 4, 5, 6, 7, 8, 9, 10,	// 8..16
            0, 0,			// 17..18
            103,			// 19
            108,			// 20
            105,			// 21
            106,			// 22
            0, 0, 0, 0, 0, 0,	// 23..28
            //A B C D E F G H I J K
            30,48,46,32,18,33,34,35,23,36,37,
            //L M N O P Q R S T U V
            38,50,49,24,25,16,19,31,20,22,47,
            //W X Y Z
            17,45,21,44,
            51, 52,			// 55..56
            56, 56,			// 57..58
            42, 54,			// 59..60
            15,				// 61
            57,				// 62
            0, 0, 0,		// 63..65
            28,				// 66
            14,				// 67
            41,				// 68
            12,				// 69
            13,				// 70
            26,				// 71
            27,				// 72
            43,				// 73
            39,				// 74
            40,				// 75
            53,				// 76
            //  77..91
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            104,			// 92
            109,			// 93
            //  94..111
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0,
            111,			// 112
            29, 29,			// 113..114
            58,				// 115
            0, 0, 0, 0, 0, 0,	// 116..121
            102,			// 122
            107,			// 123
            0, 0, 0, 0, 0, 0, 0,	// 124..130
            // 131..140
            59, 60, 61, 62, 63, 64, 65, 66, 67, 68,
            87, 88,			// 141..142
    };

    //与 KEY_SCAN_TABLE 一致
    public static final byte[] KEY_SCAN_TABLE_ALT = {
            //A B C D E F G H I J K
            30,48,46,32,18,33,34,35,23,36,37,
            38,50,49,24,25,16,19,31,20,22,47,
            17,45,21,44
    };
}
