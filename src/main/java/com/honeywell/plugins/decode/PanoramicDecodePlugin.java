package com.honeywell.plugins.decode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.ar.ARFrame;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This plugin scans for multiple barcodes in a single pass, and alerts listeners when 
 * the specified number of scans has occurred (default is 1).
 * 
 * Basically this is a class that searches for multiple barcodes and returns the results from the
 * "decode" callback.
 *
 */
public class PanoramicDecodePlugin extends DecodeBasePlugin {
	
	// list of barcodes and symbologies, displayed on the GUI
	private List<HSMDecodeResult> uniqueResults;
	private HSMDecoder decoder;
	
	private List<Bitmap> barcodeImages; // images of the found barcodes
	
	private Hashtable<String, String> frameNumHashTable;  // used to cache the AR frame numbers
	
	// list of ARFrames on the most recent frame grab
	private List<ARFrame> arFrames;
	private Context appContext;
	
	// drawing paint scheme
	private Paint paintFrame;
	private Paint paintText;
	private Paint paintTextWhite;
	private Paint paintSelected;
	private int viewWidth;
	private int viewHeight;	
	
	private int requiredScanCount = 1;
	private boolean done;
	private int iFailures; 
	
	public PanoramicDecodePlugin(Context context, int requiredScanCount) {
		super(context);
		this.appContext = context;
		
		// init AR drawing objects
		paintFrame = new Paint();
		paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
		paintFrame.setColor(Color.GREEN);
		paintFrame.setStrokeWidth(4);
		paintFrame.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.SOLID));
		
		paintTextWhite = new Paint();
		paintTextWhite.setStyle(Paint.Style.FILL_AND_STROKE);
		paintTextWhite.setColor(Color.WHITE);
		paintTextWhite.setTextSize(45);
		
		paintText = new Paint();
		paintText.setStyle(Paint.Style.FILL_AND_STROKE);
		paintText.setColor(Color.GREEN);
		paintText.setStrokeWidth(4);
		paintText.setTextSize(60);
		
		paintSelected = new Paint();
		paintSelected.setStyle(Paint.Style.FILL_AND_STROKE);
		paintSelected.setColor(Color.GREEN);
		paintSelected.setStrokeWidth(1);
		paintSelected.setAlpha(100);
		
		// init decoder
		decoder = HSMDecoder.getInstance(context);
		
		setDecodeResultRequirement(requiredScanCount);
	}
	
	public void setDecodeResultRequirement(int requiredScanCount)
	{
		this.requiredScanCount = requiredScanCount;
	}
	

	@Override
	public void setAccentColor(int color)
	{
		super.setAccentColor(color);
		// Only the outline and number text follow the accent colour. The translucent fill and the
		// white list text keep their own colours.
		paintFrame.setColor(color);
		paintText.setColor(color);
	}	
	
	public int getDecodeResultRequirement()
	{
		return requiredScanCount;
	}
	
	public List<Bitmap> getLastBarcodeImages()
	{
		return barcodeImages;
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart runs again after each notification, so collections, frame numbers, the done flag
		// and the failure count all restart at zero.
		frameNumHashTable = new Hashtable<String, String>();
		arFrames = new ArrayList<ARFrame>();
		uniqueResults = new ArrayList<HSMDecodeResult>();
		barcodeImages = new ArrayList<Bitmap>();
		done = false;
		iFailures = 0;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	
	/**
	 * Called when a barcode is decoded
	 */
	@Override
	protected void onDecode(HSMDecodeResult[] results)
	{
		
		try
		{
			
			super.onDecode(results);
			
			// Once the quota is met, later frames are ignored entirely, so the last drawn AR
			// frames stay on screen until the next restart.
			if(uniqueResults.size() >= requiredScanCount)
			{
				// all unique results have been captured
				return;
			}
		
			// cache the AR frames (for drawing on the screen later)
			ArrayList<ARFrame> arFramesTemp = new ArrayList<ARFrame>();
			
			// Every result gets an AR frame, duplicates included; only the uniqueness check below
			// limits what is collected. The frame list is then replaced whole, so barcodes no
			// longer in view disappear from the overlay.
			for(HSMDecodeResult res : results)
			{
				// create an ARFrame for this result and add it to the ar frames list
				BarcodeBounds bounds = res.getBarcodeBounds();
				int imgWidth = bounds.getOriginalImageWidth();
				int imgHeight = bounds.getOriginalImageHeight();
				int screenRotation = SwiftPluginHelper.getScreenRotation(appContext);
				Point tl = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopLeft(), viewWidth, viewHeight, imgWidth, imgHeight, screenRotation);
				Point tr = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopRight(), viewWidth, viewHeight, imgWidth, imgHeight, screenRotation);
				Point bl = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomLeft(), viewWidth, viewHeight, imgWidth, imgHeight, screenRotation);
				Point br = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomRight(), viewWidth, viewHeight, imgWidth, imgHeight, screenRotation);
				int frameNumber = AssignFrameNumber(res);
				arFramesTemp.add(new ARFrame(res, tl, tr, bl, br, frameNumber));
				
				// check if unique
				String currentData = res.getBarcodeData();
				String currentSymbology = res.getSymbology();
				Boolean foundMatch = false;
				for(HSMDecodeResult r : uniqueResults)
				{
					// Uniqueness means the same symbology and the same data. Equal data under a
					// different symbology counts as a new barcode.
					if(r.getSymbology().equals(currentSymbology))
					{
						if(r.getBarcodeData().equals(currentData))
						{
							foundMatch = true;
							break;
						}
					}
				}
				
				// cache the unique result and an image of the barcode
				if(!foundMatch && uniqueResults.size() < requiredScanCount)
				{
					beepIfSoundEnabled();
					uniqueResults.add(res);
					// This is added together with the result, so barcodeImages stays index-aligned
					// with uniqueResults when both are handed to listeners.
					barcodeImages.add(decoder.getLastBarcodeImage(res.getBarcodeBounds()));
				}
			}
			
			// update the AR Frames
			arFrames = arFramesTemp;
			
			
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}
	
	@Override
	protected void onDecodeFailed()
	{
		super.onDecodeFailed();
		// after more than five failed decodes, clear the AR frames
		iFailures++;
		// The counter is not reset by a successful decode. It counts failures since the last
		// clear, so the sixth one empties the overlay and starts the count again.
		if(iFailures > 5)
		{
			arFrames = new ArrayList<ARFrame>();
			iFailures = 0;
		}
	}

	@Override
	protected void onImage(byte[] image, int width, int height)
	{
		super.onImage(image, width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		adjustGUIScalars(w, h);
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas uiLayer)
	{
		super.onDraw(uiLayer);
		
		try
		{
			// The view size is refreshed on each draw because onDecode maps image corners to view
			// coordinates using the last stored size.
			adjustGUIScalars(getWidth(), getHeight());
			
			// draw the AR frames
			for(ARFrame frame : arFrames)
			{		
				Path framePath = new Path();
				framePath.moveTo(frame.tl.x, frame.tl.y);
				framePath.lineTo(frame.tr.x, frame.tr.y);
				framePath.lineTo(frame.br.x, frame.br.y);
				framePath.lineTo(frame.bl.x, frame.bl.y);
				framePath.lineTo(frame.tl.x, frame.tl.y);
				uiLayer.drawPath(framePath, paintSelected); // frame fill

				uiLayer.drawLine(frame.tl.x, frame.tl.y, frame.tr.x, frame.tr.y, paintFrame);
				uiLayer.drawLine(frame.tr.x, frame.tr.y, frame.br.x, frame.br.y, paintFrame);
				uiLayer.drawLine(frame.br.x, frame.br.y, frame.bl.x, frame.bl.y, paintFrame);
				uiLayer.drawLine(frame.bl.x, frame.bl.y, frame.tl.x, frame.tl.y, paintFrame);
			
				// draw the number of this ARFrame and the total required
				Point centroid = frame.GetCentroid();
				// For example, the second numbered barcode with a requirement of 3 shows "2/3",
				// centred on its centroid.
				String numText = frame.number + "/" + requiredScanCount;
				float textLength = paintText.measureText(numText);
				uiLayer.drawText(numText, centroid.x - (textLength/2), centroid.y, paintText);
			}
			// draw a text list of the unique barcodes found on the screen
			int y = 45;
			for(int i = 0; i < uniqueResults.size(); i++)
			{
				HSMDecodeResult res = uniqueResults.get(i);
				uiLayer.drawText((i+1) + ": "+ res.getBarcodeData(), 10, y, paintTextWhite);
				y += 55;
			}
			
			// done yet?
			if(!done && uniqueResults.size() == requiredScanCount)
			{
				// This only fires when the count equals the requirement exactly. Additions stop at
				// the requirement, so the count cannot pass it. The flag keeps the notification to
				// a single call per session.
				done = true;
				// tell listeners that we're done
				NotifyListeners();
			}
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
		// Requesting another draw keeps the overlay and the completion check running even when no
		// new decode arrives.
		invalidate();
	}
	
	private void adjustGUIScalars(int viewWidth, int viewHeight)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}
	
	/**
	 * Retrieves the "frame number" for a particular barcode result. 
	 * It is just an arbitrary number used to identify a barcode for simpler feedback that looks nicer 
	 * than regurgitating the raw barcode data.
	 * @param data
	 * 		The barcode result to number
	 * @return
	 * 		The frame number assigned to this barcode
	 */
	private int AssignFrameNumber(HSMDecodeResult data)
	{
		// construct a unique key for this result's symbology and symbol data
		String key = data.getBarcodeData() + data.getSymbology();
		
		// check if it is in our hashtable
		String value = frameNumHashTable.get(key);
		// Numbers come from the table size, so they run 1, 2, 3 in order of first sighting and
		// stay stable across frames until onStart clears the table.
		if(value != null)
		{
			// there already exists a value, so return it
			return Integer.parseInt(value);
		}
		else
		{
			// create a new number, by incrementing the current number of items in the hash table
			Integer number = frameNumHashTable.size() + 1;
			frameNumHashTable.put(key, number.toString());
			return number;
		}
	}
	
	/**
	 * Notify listeners that we have captured N multiscans
	 */
	private void NotifyListeners()
	{
		// extract unique barcodes from our list
		HSMDecodeResult[] results = new HSMDecodeResult[uniqueResults.size()];
		// Every registered listener is cast to PanoramicDecodeResultListener below; any other type
		// throws, and the exception is logged by onDraw.
		for(int i = 0; i < uniqueResults.size(); i++)
		{
			results[i] = uniqueResults.get(i);
		}
		
		// extract images from our list
		Bitmap[] images = new Bitmap[barcodeImages.size()];
		for(int i = 0; i < barcodeImages.size(); i++)
		{
			images[i] = barcodeImages.get(i);
		}
		
		// call the listeners
        for (PluginResultListener listener : getResultListeners()) {
			((PanoramicDecodeResultListener)listener).onPanoramicDecodeResult(results, images);
        }
		
		// notify camera that we found a result
		signalResultFound(20);
		
		// re-start
		onStart();
	}
	
}
