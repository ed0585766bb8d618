/*
 * Names the two cameras the decoder can scan with.
 */
package com.honeywell.barcode;

/** The camera HSMDecoder scans with. */
public enum ActiveCamera
{
	FRONT_FACING,
	REAR_FACING
}
