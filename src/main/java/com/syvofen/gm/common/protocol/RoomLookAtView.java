package com.syvofen.gm.common.protocol;

/**
 * Wire form of one entry in a room's 'look at' list &mdash; a keyword &rarr; text pair.
 */
public class RoomLookAtView {
    public String keyword;
    public String text;

    /**
     * The no-argument constructor lets the JSON mapper build instances when reading.
     */
    public RoomLookAtView() {}

    public RoomLookAtView(String keyword, String text) {
        this.keyword = keyword;
        this.text = text;
    }
}
