/*
 * Holds one decoded barcode's outline in view coordinates, with its display number and selection
 * flag. The constructor caches the axis-aligned bounding box of the four corners, which
 * IsPointWithin uses for hit-testing, and GetCentroid averages the corners to place the number
 * label.
 */
package com.honeywell.plugins.ar;

import android.graphics.Point;

import com.honeywell.barcode.HSMDecodeResult;

public class ARFrame
{
	public Point tl; //top-left
	public Point tr; //top-right
	public Point bl; //bottom-left
	public Point br; //bottom-right
	public int number = 0; //identifying number
	public Boolean selected = false;
	
	HSMDecodeResult result;

	/**
	 * Computed once in the constructor, so reassigning the public corner fields later leaves these
	 * bounds unchanged.
	 */
	private float minX = 0.0f;
	private float maxX = 0.0f;
	private float minY = 0.0f;
	private float maxY = 0.0f;
	
	public ARFrame(final HSMDecodeResult result, Point tl, Point tr, Point bl, Point br, final int number)
	{	
		this.result = result;
		
		this.tl = tl;
		this.tr = tr;
		this.bl = bl;
		this.br = br;
		
		this.number = number;
		
		minX = Math.min(Math.min(Math.min(this.tl.x, this.tr.x), this.bl.x), this.br.x);
		maxX = Math.max(Math.max(Math.max(this.tl.x, this.tr.x), this.bl.x), this.br.x);
		minY = Math.min(Math.min(Math.min(this.tl.y, this.tr.y), this.bl.y), this.br.y);
		maxY = Math.max(Math.max(Math.max(this.tl.y, this.tr.y), this.bl.y), this.br.y);
	}

	public Boolean IsPointWithin(int x, int y)
	{	 
		return pointInBoundingBox(x, y);
	}

	/**
	 * Tests the box around the corners, not the quadrilateral itself, and a point on an edge
	 * counts as inside; with corner x values from 10 to 50, x = 50 passes and x = 51 fails.
	 */
	private boolean pointInBoundingBox(float testx, float testy)
	{
		//Simple bounding-box test
		if(testx < minX || testx > maxX || testy < minY || testy > maxY) return false;
		return true;
	}
	
	public Point GetCentroid()
	{
		Point c = new Point();
		// Integer division truncates: corner x values 10, 20, 30 and 41 sum to 101, giving 25.
		c.x = (tl.x+tr.x+bl.x+br.x)/4;
		c.y = (tl.y+tr.y+bl.y+br.y)/4;
		return c;
	}
}
