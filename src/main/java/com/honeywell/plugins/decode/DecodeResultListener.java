/*
 * Callback that a DefaultDecodePlugin result listener must implement to receive the decoded
 * barcodes.
 */
package com.honeywell.plugins.decode;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

/**
 * Receives the barcodes a decode plugin found.
 */
public interface DecodeResultListener extends PluginResultListener
{
	void onHSMDecodeResult(HSMDecodeResult[] results);
}
