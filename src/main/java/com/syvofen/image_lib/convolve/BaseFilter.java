/*
 * Stores the rule filter subclasses read when a sample falls outside the image; doSetEdgeRule
 * replaces it, and it starts as ZERO.
 */
package com.syvofen.image_lib.convolve;

import com.syvofen.image_lib.BaseImageOp;

public abstract class BaseFilter extends BaseImageOp
{
    public enum EdgeRule {
    	ZERO,
    	CLAMP,
    	WRAP,
    	OPPOSITE,
    	RGB_CLAMP,
    }
    
    protected EdgeRule edge_rule = EdgeRule.ZERO;

    public BaseFilter() {
    }
    
    public void doSetEdgeRule(EdgeRule rule) {
    	this.edge_rule = rule;
    }
}
