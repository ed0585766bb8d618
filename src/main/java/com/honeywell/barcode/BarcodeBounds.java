/*
 * Holds a decoded barcode's four corner points with the size of the image they were measured in,
 * so callers can scale the corners to another surface.
 */
package com.honeywell.barcode;

import android.graphics.Point;

/**
 * The four corners of a barcode in the image it was decoded from, with that image's size.
 */
public class BarcodeBounds
{
	/**
	 * The getters return these same Point objects, so a caller that changes one changes these
	 * bounds.
	 */
	private Point topLeft, topRight, bottomRight, bottomLeft;
	private int imageWidth, imageHeight;

	/**
	 * @param bounds {tlX, tlY, trX, trY, brX, brY, blX, blY}
	 */
	public BarcodeBounds(int[] bounds, int imageWidth, int imageHeight)
	{
		// bounds must hold at least 8 ints; a shorter array throws ArrayIndexOutOfBoundsException.
		topLeft = new Point(bounds[0], bounds[1]);
		topRight = new Point(bounds[2], bounds[3]);
		bottomRight = new Point(bounds[4], bounds[5]);
		bottomLeft = new Point(bounds[6], bounds[7]);
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public Point getTopLeft() { return topLeft; }

	public Point getTopRight() { return topRight; }

	public Point getBottomRight() { return bottomRight; }

	public Point getBottomLeft() { return bottomLeft; }

	public int getOriginalImageWidth() { return imageWidth; }

	public int getOriginalImageHeight() { return imageHeight; }
}
