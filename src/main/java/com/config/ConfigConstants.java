/*
 * Declares shared compile-time constants; interface fields are implicitly public, static and
 * final, so callers compile these values in directly.
 */
package com.config;

/** Shared constant values. */
public interface ConfigConstants {

    /**
     * The char literal widens to int, so this holds the slash's UTF-16 code, 47.
     */
    int SLASH_CHAR_CODE = '/';

    /**
     * The five flag bytes run from 0 through 4 in order.
     */
    byte FLAG_OFF_BYTE = 0;
    byte FLAG_ON_BYTE = 1;
    byte FLAG_MODE_TWO_BYTE = 2;
    byte FLAG_MODE_THREE_BYTE = 3;
    byte FLAG_MODE_FOUR_BYTE = 4;
    int FIVE_VALUE = 5;

    /**
     * 0xF0 is 240; ANDing a value with it keeps only bits 4 to 7, so 0xA7 & 0xF0 gives 0xA0.
     */
    int MASK_240 = 0xF0;
    int TWO_VALUE = 2;
    int ZERO_VALUE = 0;
    int ONE_VALUE = 1;
    int DEFAULT_TIMEOUT_MS = 3000;
    String UNLIMITED_MARKER = "unlim";

    /**
     * Several names below repeat a value; each is a separate constant, so changing one leaves its
     * twins unchanged.
     */
    int NONE_VALUE = 0;
    int COUNT_TWO = 2;
    int COUNT_FOUR = 4;
    int COUNT_SEVEN = 7;
    int COUNT_THREE = 3;
    int COUNT_FOURTEEN = 14;
    int COUNT_THIRTEEN = 13;
    int COUNT_TWELVE = 12;
    int WIDTH_320 = 320;
    int COUNT_FOUR_ALT = 4;
    int COUNT_ELEVEN = 11;
    int ONE_ALT = 1;
    int ZERO_ALT = 0;
    int THREE_VALUE = 3;
    int ONE_VALUE_B = 1;
    int ONE_VALUE_C = 1;
    int ZERO_VALUE_B = 0;
    int THREE_VALUE_B = 3;
    int DEFAULT_TIMEOUT_MS_ALT = 3000;
    int EIGHT_VALUE = 8;
    int NINE_VALUE = 9;
    String EMPTY_TEXT = "";
    int FOUR_VALUE_C = 4;
    int THREE_VALUE_C = 3;
    int FOUR_VALUE_D = 4;
    int FOUR_VALUE_E = 4;
    int THREE_VALUE_D = 3;
    int TWO_VALUE_B = 2;
    int ONE_VALUE_D = 1;
    int TEN_VALUE = 10;
    int TWO_VALUE_C = 2;
    String FALSE_TEXT = "false";
    String FALSE_TEXT_ALT = "false";
    int SIX_VALUE = 6;
    int MINUS_ONE_A = -1;
    int ONE_VALUE_E = 1;
    int TWO_VALUE_D = 2;
    int NINETY_VALUE = 90;
    int FIVE_VALUE_B = 5;
    int MINUS_ONE_B = -1;
}
