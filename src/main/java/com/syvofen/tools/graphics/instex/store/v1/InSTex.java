/*
 * Holds an image header of comment, width and height, and reads it from or writes it to a byte
 * stream through ByteUtils.
 */
package com.syvofen.tools.graphics.instex.store.v1;

import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InSTex {
	
	private int _version = 1;
	private String _comment;
	private int _width;
	private int _height;

	/**
	 * Reading starts at the comment, so the caller must already have read off the version int that
	 * doSaveToStream writes first.
	 */
	public InSTex(InputStream in_file) throws IOException {
		_comment = ByteUtils.inString(in_file);
		_width = ByteUtils.inInt(in_file);
		_height = ByteUtils.inInt(in_file);
	}
	
	public InSTex(String comment, int width, int height) {
		_comment = comment;
		_width = width;
		_height = height;
	}
	
	public void doSaveToStream(OutputStream out_file) throws IOException
	{
		// This is always 1, since nothing in this class changes _version.
		ByteUtils.outInt(out_file, _version);
		ByteUtils.outString(out_file, _comment);
		ByteUtils.outInt(out_file, _width);
		ByteUtils.outInt(out_file, _height);
	}

	public String getComment() {
		return _comment;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}
}
