/*
 * Checks that TaczSoConfig.isHexColor accepts only a string of '#' plus exactly six hex digits in
 * either case; too short, too long, unprefixed or an int with the right value all fail.
 */
package com.brarira.taczso.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TaczSoConfigTest {

    @Test
    void tintColorMustBeSixHexDigits() {
        assertTrue(TaczSoConfig.isHexColor("#a1B2c3"));
        assertFalse(TaczSoConfig.isHexColor("#FFF"));
        assertFalse(TaczSoConfig.isHexColor("a1B2c3"));
        assertFalse(TaczSoConfig.isHexColor("#a1B2c3f"));
        assertFalse(TaczSoConfig.isHexColor(0xa1b2c3));
    }
}
