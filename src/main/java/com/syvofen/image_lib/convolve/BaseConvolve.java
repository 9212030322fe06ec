/*
 * Builds a java.awt ConvolveOp from a width-by-height matrix that subclasses supply through
 * doGetMatrix; the op is created on the first doGenerate call and reused after that.
 */
package com.syvofen.image_lib.convolve;

import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public abstract class BaseConvolve
{
	ConvolveOp convolve = null;
	int width;
	int height;
	
	public BaseConvolve(int size)
	{
		this.height = this.width = size;
	}
	
	public BaseConvolve(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	
	public ConvolveOp doGenerate()
	{
		if (convolve == null)
		{
			// EDGE_NO_OP copies border pixels the kernel cannot cover from the source unchanged.
			convolve = new ConvolveOp(doGetKernal(width, height), 
											ConvolveOp.EDGE_NO_OP, null);
		}
		return convolve;
	}
	
	protected Kernel doGetKernal(int width, int height)
	{
		return(new Kernel(width, height, doGetMatrix(width, height)));
	}
	
	protected abstract float[] doGetMatrix(int width, int height);
}
