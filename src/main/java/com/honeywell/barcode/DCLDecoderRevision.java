package com.honeywell.barcode;

/** Decoder library revision **/
final class DCLDecoderRevision
{
	/**
	 * The decoder library's layers, as HSMDecoder.getDecoderVersion asks for their versions.
	 * JNI_LAYER is also the decoder type passed to every CreateDecoder call.
	 */
	public static final int JNI_LAYER = 0;
	public static final int CONTROL_LOGIC = 1;
	public static final int FULL_DECODER = 2;
	public static final int FAST_DECODER = 4;
}
