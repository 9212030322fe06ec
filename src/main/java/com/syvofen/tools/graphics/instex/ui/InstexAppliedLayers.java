package com.syvofen.tools.graphics.instex.ui;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.LayerOrderNode;

import javafx.scene.layout.VBox;

public class InstexAppliedLayers extends VBox
{
	public void addLayer(Layer layer)
	{
		LayerOrderNode newNode = new LayerOrderNode(layer);
		getChildren().add(newNode);
	}
	
	/**
	 * Returns null for an out-of-range index or a child that is not a LayerOrderNode. Callers use
	 * this null to stop walking.
	 */
	public Layer getLayer(int id)
	{
		Layer ret = null;
		try
		{
			LayerOrderNode loNode = (LayerOrderNode)getChildren().get(id);
			ret = loNode.getOwnerLayer();
		}
		catch (Exception e)
		{
			// Just fall through		
		}

		return ret;
	}

	public void doReorder(LayerOrderNode moved, LayerOrderNode target)
	{
		int currentPos = getChildren().indexOf(moved);
		int targetPos = getChildren().indexOf(target);

		// Does nothing if either node is not a child here or both sit at the same index.
		if (currentPos >= 0 && targetPos >= 0 && currentPos != targetPos)
		{
			getChildren().remove(moved);
			getChildren().add(doComputeInsertIndex(currentPos, targetPos), moved);
		}
	}

	/**
	 * Worked example: with A B C D, moving A (0) onto C (2) inserts at 1 and gives B A C D.
	 */
	static int doComputeInsertIndex(int currentPos, int targetPos)
	{
		/* Removing the moved node shifts every later node back one slot, so a move down
		   (to a higher index) inserts at targetPos - 1. Either way the node lands just
		   before target. */
		return (currentPos < targetPos) ? targetPos - 1 : targetPos;
	}
}
