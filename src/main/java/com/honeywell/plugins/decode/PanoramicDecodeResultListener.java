/*
 * Implemented by listeners added to PanoramicDecodePlugin to receive its collected barcodes and
 * their bitmaps together in one call.
 */
package com.honeywell.plugins.decode;

import android.graphics.Bitmap;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

/**
 * Receives the barcodes PanoramicDecodePlugin collected, with a cropped image of each.
 */
public interface PanoramicDecodeResultListener extends PluginResultListener
{
	void onPanoramicDecodeResult(HSMDecodeResult[] results, Bitmap[] images);
}
