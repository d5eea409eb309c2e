package com.brarira.taczso;

/**
 * How a magnified optic shows its image. Common code: TaczSoConfig builds the client spec on a
 * server too, so this enum holds no client types.
 */
public enum PipScopeMode {
    OFF, FAKE, REAL, INLINE
}
