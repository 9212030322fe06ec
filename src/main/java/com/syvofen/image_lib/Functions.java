/*
 * Static helpers for pixel filters: clamping, degree conversion, row-major array offsets, line
 * geometry, a modulo that wraps negative remainders into the divisor's range, and bilinear
 * blending of four packed ARGB pixels.
 */
package com.syvofen.image_lib;

import java.awt.geom.Point2D;

public class Functions
{
	public static int doBound(int color)
	{
		return color < 0 ? 0 : (color > 255 ? 255 : color);
	}
	
	public static int doBound(int color, int lower, int upper)
	{
		return color < lower ? lower : (color > upper ? upper : color);
	}
	
	public static float doDegreesToRadians(float degrees)
	{
		return (float) ((degrees * Math.PI) / 180);
	}
	
	public static double doDegreesToRadians(double degrees)
	{
		return (degrees * Math.PI) / 180;
	}
	
	public static int doGetArrayOffset(Point2D point, int width)
	{
		// Truncates y*width + x; point (3,2) in a width-10 image gives 23.
		return (int) ((point.getY() * width) + point.getX());
	}
	
	public static int doGetArrayOffset(float x, float y, int width)
	{
		return (int) ((y * width) + x);
	}
	
	public static int doGetArrayOffset(int x, int y, int width)
	{
		return (y * width) + x;
	}
	
	public static void doGetLineEndPoint(Point2D start, float radians, float length, Point2D end)
	{
		// The angle is measured from the +y axis: sine drives x and cosine drives y, so 0 radians
		// points along +y.
		end.setLocation((Math.sin(radians) * length) + start.getX(), (Math.cos(radians) * length) + start.getY());
	}
	
	public static float doGetLineLength(Point2D start, Point2D end)
	{
		float x_diff = (float) Math.abs(start.getX() - end.getX());
		float y_diff = (float) Math.abs(start.getY() - end.getY());
		
		return (float) Math.sqrt((x_diff * x_diff) + (y_diff * y_diff));
	}
	
	public static float doGetLineSlope(Point2D start, Point2D end)
	{
		// Returns dx/dy; equal y values divide by zero, yielding infinity or NaN.
		return (float) ((start.getX() - end.getX()) / (start.getY() - end.getY()));
	}
	
	public static float doMod(float a, float b)
	{
		// Uses a truncating quotient: a=-7.5, b=2 gives n=-3, a=-1.5, then adding b returns 0.5.
		int n = (int) (a / b);
		
		a -= n * b;
		
		if (a < 0)
		{
			return a + b;
		}
		
		return a;
	}
	
	public static int doMod(int a, int b)
	{
		// Example: a=-7, b=3 gives n=-2, a=-1, and the result is 2.
		int n = (a / b);
		
		a -= n * b;
		
		if (a < 0)
		{
			return a + b;
		}
		
		return a;
	}
	
	public static float doClamp(float x, float a, float b)
	{
		return x < a ? a : (x > b ? b : x);
	}
	
	public static int doClamp(int x, int a, int b)
	{
		return x < a ? a : (x > b ? b : x);
	}
	
	/**
	 * x and y are fractions in [0,1] from nw toward ne and from nw toward sw. Each channel is
	 * blended along x across the top and bottom pairs, then along y, and truncated.
	 */
	public static int doBilinearInterpolate(float x, float y, int nw, int ne, int sw, int se)
	{
		float m0, m1;
		
		int a0 = (nw >> 24) & 0xff;
		int r0 = (nw >> 16) & 0xff;
		int g0 = (nw >> 8) & 0xff;
		int b0 = nw & 0xff;
		
		int a1 = (ne >> 24) & 0xff;
		int r1 = (ne >> 16) & 0xff;
		int g1 = (ne >> 8) & 0xff;
		int b1 = ne & 0xff;
		
		int a2 = (sw >> 24) & 0xff;
		int r2 = (sw >> 16) & 0xff;
		int g2 = (sw >> 8) & 0xff;
		int b2 = sw & 0xff;
		
		int a3 = (se >> 24) & 0xff;
		int r3 = (se >> 16) & 0xff;
		int g3 = (se >> 8) & 0xff;
		int b3 = se & 0xff;
		
		// Complement weights: x=0.25 weights nw by 0.75 and ne by 0.25.
		final float cx = 1.0F - x;
		final float cy = 1.0F - y;
		
		m0 = (cx * a0 + x * a1);
		m1 = (cx * a2 + x * a3);
		final int a = (int) (cy * m0 + y * m1);
		
		m0 = (cx * r0 + x * r1);
		m1 = (cx * r2 + x * r3);
		final int r = (int) (cy * m0 + y * m1);
		
		m0 = (cx * g0 + x * g1);
		m1 = (cx * g2 + x * g3);
		final int g = (int) (cy * m0 + y * m1);
		
		m0 = (cx * b0 + x * b1);
		m1 = (cx * b2 + x * b3);
		final int b = (int) (cy * m0 + y * m1);
		
		// With x and y in [0,1], each channel stays within 0..255 before repacking.
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
