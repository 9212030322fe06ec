package com.syvofen.gm.common.music;

/** The twelve pitch classes of the chromatic scale. */
public enum PitchClass {
    /**
     * Order is load-bearing: the ordinal is the semitone above C and is used as the tonic, so C
     * must stay 0 and B 11.
     */
    C,
    C_SHARP,
    D,
    D_SHARP,
    E,
    F,
    F_SHARP,
    G,
    G_SHARP,
    A,
    A_SHARP,
    B
}
