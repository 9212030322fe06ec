/*
 * Eight compass directions, listed clockwise starting from north-west.
 */
package com.syvofen.image_lib;

public enum QuadrantDirections
{
	NW, N, NE, E, SE, S, SW, W;
}
