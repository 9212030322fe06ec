package com.syvofen.gm.common.music;

/**
 * A curated set of General MIDI melodic programs for area themes.
 * Values map 1:1 to GM program numbers.
 */
public enum GmInstrument {
    // Keys / plucked
    ACOUSTIC_GRAND_PIANO(0),
    /**
     * Only the explicit program number is used; enum order and ordinals carry no meaning here.
     */
    HARPSICHORD(6),
    CELESTA(8),
    GLOCKENSPIEL(9),
    VIBRAPHONE(11),
    TUBULAR_BELLS(14),
    // Organ / accordion
    CHURCH_ORGAN(19),
    REED_ORGAN(20),
    ACCORDION(21),
    // Guitar / bass
    ACOUSTIC_GUITAR_NYLON(24),
    ACOUSTIC_GUITAR_STEEL(25),
    ACOUSTIC_BASS(32),
    // Strings
    VIOLIN(40),
    VIOLA(41),
    CELLO(42),
    CONTRABASS(43),
    TREMOLO_STRINGS(44),
    PIZZICATO_STRINGS(45),
    ORCHESTRAL_HARP(46),
    TIMPANI(47),
    STRING_ENSEMBLE_1(48),
    // Voices
    CHOIR_AAHS(52),
    VOICE_OOHS(53),
    // Brass
    TRUMPET(56),
    TROMBONE(57),
    TUBA(58),
    FRENCH_HORN(60),
    BRASS_SECTION(61),
    // Reeds
    OBOE(68),
    BASSOON(70),
    CLARINET(71),
    // Pipes / flutes
    PICCOLO(72),
    FLUTE(73),
    PAN_FLUTE(75),
    SHAKUHACHI(77),
    WHISTLE(78),
    OCARINA(79),
    // Synth / ethnic
    PAD_1_NEW_AGE(88),
    PAD_4_CHOIR(91),
    SITAR(104),
    BAGPIPE(109),
    SHANAI(111),
    TAIKO_DRUM(116);

    private final int program;

    /**
     * 0-based, so ACOUSTIC_GRAND_PIANO is 0 where GM tables numbered from 1 list it as 1.
     */
    GmInstrument(int program) {
        this.program = program;
    }

    /** The 0-based GM program number (0-127). */
    public int program() {
        return program;
    }
}
