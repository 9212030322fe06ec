/*
 * Four orientations, each storing a capitalised display name set by the private constructor.
 */
package com.syvofen.image_lib;

public enum SeamlessOrientation
{
	HORIZONTAL("Horizontal"), VERTICAL("Vertical"), INCLINE("Incline"), DECLINE("Decline");
	
	private String displayName;
	
	private SeamlessOrientation(String name)
	{
		this.displayName = name;
	}
}
