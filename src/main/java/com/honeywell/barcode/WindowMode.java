/*
 * Chooses which part of an image the decoder searches and reports.
 */
package com.honeywell.barcode;

/**
 * Decoder window modes: OFF decodes the whole image, CENTERING reports only barcodes touching the
 * window, WINDOWING decodes only the window.
 */
public enum WindowMode
{
	OFF,
	CENTERING,
	WINDOWING
}
