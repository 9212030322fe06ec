/*
 * Base class for whole-image pixel filters: filter reads the source into an int array, passes it
 * with a same-sized output array to the subclass's doFilter, then writes back whichever array
 * doUseOutBuffer selects. The other BufferedImageOp methods give identity geometry: bounds cover
 * the full image and points map to themselves. doGetRGB and doSetRGB read and write raster data
 * elements directly for INT_ARGB and INT_RGB images, and otherwise go through getRGB and setRGB.
 */
package com.syvofen.image_lib;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

public abstract class BaseImageOp implements BufferedImageOp
{
	@Override
	public Rectangle2D getBounds2D(BufferedImage bi)
	{
		// Always anchored at the origin, since filters keep the source size.
		return new Rectangle(0, 0, bi.getWidth(), bi.getHeight());
	}
	
	@Override
	public BufferedImage createCompatibleDestImage(BufferedImage source, ColorModel color_model)
	{
		if (color_model == null)
		{
			color_model = source.getColorModel();
		}
		
		// The new raster matches the source's width and height, so the pixel arrays in filter fit
		// it exactly.
		return new BufferedImage(color_model, color_model.createCompatibleWritableRaster(source.getWidth(), source.getHeight()),
				color_model.isAlphaPremultiplied(), null);
	}
	
	@Override
	public Point2D getPoint2D(Point2D source, Point2D target)
	{
		if (target == null)
		{
			target = new Point2D.Double();
		}
		
		target.setLocation(source.getX(), source.getY());
		
		return target;
	}
	
	@Override
	public RenderingHints getRenderingHints()
	{
		return null;
	}
	
	public int[] doGetRGB(BufferedImage image, int x, int y, int width, int height, int[] pixels)
	{
		if ((image.getType() == BufferedImage.TYPE_INT_ARGB) || (image.getType() == BufferedImage.TYPE_INT_RGB))
		{
			// For these two types each data element is one packed int, so the raster's array
			// already holds pixels without colour-model conversion.
			return (int[]) image.getRaster().getDataElements(x, y, width, height, pixels);
		}
		
		// Scanline stride equals width, so pixels are filled row-major from index 0.
		return image.getRGB(x, y, width, height, pixels, 0, width);
	}
	
	public void doSetRGB(BufferedImage image, int x, int y, int width, int height, int[] pixels)
	{
		if ((image.getType() == BufferedImage.TYPE_INT_ARGB) || (image.getType() == BufferedImage.TYPE_INT_RGB))
		{
			image.getRaster().setDataElements(x, y, width, height, pixels);
		}
		else
		{
			image.setRGB(x, y, width, height, pixels, 0, width);
		}
	}
	
	@Override
	public BufferedImage filter(BufferedImage source, BufferedImage target)
	{
		final int width = source.getWidth();
		final int height = source.getHeight();
		
		final int[] in_pixels = new int[width * height];
		final int[] out_pixels = new int[width * height];
		
		if (target == null)
		{
			// A null target becomes a new image with the source's size and colour model.
			target = createCompatibleDestImage(source, null);
		}
		
		doGetRGB(source, 0, 0, width, height, in_pixels);
		
		doFilter(in_pixels, out_pixels, width, height);
		
		// When doUseOutBuffer is false, out_pixels is ignored and in_pixels, as left by doFilter,
		// is written.
		doSetRGB(target, 0, 0, width, height, doUseOutBuffer() ? out_pixels : in_pixels);
		
		return target;
	}
	
	protected abstract void doFilter(int[] in_pixels, int[] out_pixels, int width, int height);
	
	protected abstract boolean doUseOutBuffer();
}
