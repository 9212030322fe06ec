/*
 * Holds an immutable root and scale pair with value equality, so two keys built from the same enum
 * constants compare equal and hash alike.
 */
package com.syvofen.gm.common.music;

/** Root note plus {@link Scale} - the harmonic center of an area theme. */
public final class MusicalKey {
    public final PitchClass root;
    public final Scale scale;

    public MusicalKey(PitchClass root, Scale scale) {
        this.root = root;
        this.scale = scale;
    }

    @Override
    public String toString() {
        return root + " " + scale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MusicalKey that)) return false;
        return root == that.root && scale == that.scale;
    }

    @Override
    public int hashCode() {
        // Combines the two enum hashes with the multiplier 31, staying consistent with equals.
        return root.hashCode() * 31 + scale.hashCode();
    }
}
