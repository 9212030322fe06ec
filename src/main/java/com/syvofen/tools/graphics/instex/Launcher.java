package com.syvofen.tools.graphics.instex;

/*
Plain entry point that delegates to the JavaFX application's main().
 */
public class Launcher {

	/**
	 * Forwards arguments unchanged; this class has no JavaFX supertype.
	 */
	public static void main(String[] args) {
		InSTex.main( args );
	}
}
