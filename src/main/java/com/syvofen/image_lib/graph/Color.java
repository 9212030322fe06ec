package com.syvofen.image_lib.graph;

/**
 * This class holds a 32-bit ARGB color value.
 * <p>
 * Each component (alpha, red, green and blue) occupies 8 bits,
 * which can hold values from 0-255.
 * <p>
 * Usually, a color component is considered 'un-used' by having a value of 0,
 * and 'full' by having a value of 255 (the maximum of 8-bits set to 1s). Thus,
 * RGB values of 0,0,0 represent black, and values 255,255,255 represent white.
 */
public class Color {
	/**
	 * Packed ARGB value. The default is _black, so alpha is already 0xFF and setAlpha cannot lower
	 * it.
	 */
	int color = 0;

	public Color() {
		this(_black);
	}

	public Color(int color) {
		this.color = color;
	}

	/**
	 * Gets the Alpha component, the top-byte (bits 24-31).
	 */
	public int getAlpha(int color) {
		return (this.color >> 24) & 0xFF;
	}

	/**
	 * Gets the Red component, the second-byte (bits 16-23)
	 */
	public int getRed(int color) {
		return (this.color >> 16) & 0xFF;
	}

	/**
	 * Gets the Green component, the third-byte (bits 08-15)
	 */
	public int getGreen(int color) {
		return (this.color >> 8) & 0xFF;
	}

	/**
	 * Gets the Blue component, the bottom-byte (bits 00-07)
	 */
	public int getBlue(int color) {
		return this.color & 0xFF;
	}

	/**
	 * Sets the Alpha component, by OR-ing in the value left-shifted 24 bits.
	 * Bits that are already set can never be turned off this way.
	 */
	public int setAlpha(int value) {
		return color |= value << 24;
	}

	/**
	 * Appends the Red component, by left-shifting the value 16 bits.
	 * Bits that are already set can never be turned off this way.
	 * The value is not bounded; for that, use setRedSafe().
	 */
	public int setRed(int value) {
		// Values above 255 spill into the alpha byte. For example, setRed(256) sets bit 24. A
		// negative value sets every bit above bit 16.
		return color |= value << 16;
	}

	/**
	 * Appends the Green component, by left-shifting the value 8 bits.
	 * Bits that are already set can never be turned off this way.
	 * The value is not bounded; for that, use setGreenSafe().
	 */
	public int setGreen(int value) {
		// Values above 255 spill into red. For example, setGreen(0x100) sets bit 16.
		return color |= value << 8;
	}

	/**
	 * Appends the Blue component, by left-shifting the value 0 bits.
	 * Bits that are already set can never be turned off this way.
	 * The value is not bounded; for that, use setBlueSafe().
	 */
	public int setBlue(int value) {
		// Values above 255 spill into green. For example, 0x1FF also sets bit 8.
		return color |= value;
	}

	/**
	 * Same as setAlpha except it bounds the value between 0-255. See boundColor().
	 */
	public int setAlphaSafe(int value) {
		return setAlpha(boundColor(value));
	}

	/**
	 * Same as setRed except it bounds the value between 0-255. See boundColor().
	 */
	public int setRedSafe(int value) {
		return setRed(boundColor(value));
	}

	/**
	 * Same as setGreen except it bounds the value between 0-255. See boundColor().
	 */
	public int setGreenSafe(int value) {
		return setGreen(boundColor(value));
	}

	/**
	 * Same as setBlue except it bounds the value between 0-255. See boundColor().
	 */
	public int setBlueSafe(int value) {
		return setBlue(boundColor(value));
	}

	/**
	 * This bound is static and not final, so changing it changes every setXXXSafe call on every
	 * instance.
	 */
	static int top_bound = 0xFF;

	/**
	 * Bounds a passed value between: 0 <= x <= top_bound
	 * When implicitly accessing the setXXXSafe() methods,
	 * this is the bound of each individual color component.
	 */
	static public int boundColor(int value) {
		// For example, 300 becomes 255 and -5 becomes 0.
		return (value > top_bound ? top_bound : value < 0 ? 0 : value);
	}

	/**
	 * Each constant carries alpha 0xFF in the top byte. _red keeps full red with green and blue at
	 * 0x88.
	 */
	public static final int _black = 0xFF000000;
	public static final int _white = 0xFFFFFFFF;
	public static final int _dark_red = 0xFFFF0000;
	public static final int _red = 0xFFFF8888;
}
