/*
 * Wraps a native barcode decoder reached through JNI as one shared instance that is created lazily
 * from an Android Context. The constructor loads the native library and its decoder. One of the
 * three activation methods then licenses it and builds a decoder with fixed default properties.
 * decode passes a camera frame to native code and reads each result back by index into
 * HSMDecodeResult objects. actRes holds the last activation outcome across calls. Exceptions are
 * caught and logged, and the caller gets 0 or an empty array instead.
 */
package com.honeywell.barcode;

import android.content.Context;

import com.honeywell.misc.DeviceInfo;
import com.honeywell.misc.HSMLog;

public class DecodeManager
{
	/**
	 * Android resolves this name passed to System.loadLibrary to the platform's libjniload.so.
	 */
	private static final String JNI_LIB = "jniload";

	/**
	 * Set by the first getInstance call and cleared by destroyInstance.
	 */
	private static DecodeManager instance = null;
	/**
	 * Kept from the call that created the instance and passed to every native activation call.
	 */
	private Context context;
	/**
	 * When false, decode returns an empty array without calling DecodeImage.
	 */
	private boolean decoderEnabled = true;
	/**
	 * Result of the most recent activation call, where 1 means activated; both deactivate methods
	 * reset it to 0 before they try anything.
	 */
	private int actRes = 0;

	private native int LoadDecoder(Context context);
	private native int RemoteActivation(Context context, byte[] rightsId, byte[] deviceInfo);
	private native int LocalFileActivation(Context context, byte[] rightsId, byte[] activationFile);
	private native int LocalServerActivation(Context context, byte[] rightsId, byte[] serverUrl, byte[] identityClient,  byte[] deviceInfo);
	private native int Deactivate(Context context, byte[] rightsId);
	private native int DeactivateLocal(Context context, byte[] rightsID, byte[] serverUrl, byte[] identityClient);
	public native String GetLastLMErrorString();
	public native String GetLMRevision();
	private native int CreateDecoder(int decoderType, int decoderMode);
	private native void DestroyDecoder();
	private native int ReleaseDecoder();
	private native int DecodeImage(byte[] image, int width, int height);
	public native void SetMaxResults(int maxResults);
	public native int SetProperty(int propId, int value);
	public native int SetStringProperty(int propertyId, byte[] value);
	public native int GetProperty(int propId);
	public native String GetStringProperty(int propertyId);
	public native String ReportDecoderVersion(int reportType);
	public native String GetResultString(int index);
	public native byte[] GetResultByteData(int index);
	public native String GetSymbologyString(int index);
	public native double GetDecodeTime(int index);
	public native int GetLength(int index);
	public native long[] GetSymIds(int index);
	public native int[] GetBounds(int index);
	public boolean isActivated() { return actRes == 1; }

	/**
	 * Once the instance exists, a later context argument is ignored.
	 */
	public static DecodeManager getInstance(Context context)
	{
		if(instance == null)
			instance = new DecodeManager(context);
		return instance;
	}

	/**
	 * The native decoder is destroyed and then released, and the field is cleared so the next
	 * getInstance loads the library and decoder again; if either native call throws, instance is
	 * left set.
	 */
	public static void destroyInstance()
	{
		try
		{
			if(instance != null)
			{
				instance.DestroyDecoder();
				instance.ReleaseDecoder();
				instance = null;
			}
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	/**
	 * The library must be loaded before LoadDecoder, because LoadDecoder is itself a native
	 * method.
	 */
	private DecodeManager(Context context)
	{
		try
		{
			this.context = context;
			System.loadLibrary(JNI_LIB);
			LoadDecoder(context);
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
	}

	/**
	 * Called only from getDecoder after CreateDecoder reports 1, so every decoder built there
	 * starts with these values.
	 */
	private void setDecoderDefaults()
	{
		// generic setup
		SetMaxResults(10);
		SetProperty(436219908, 0);
		SetProperty(436342786, 6);
		// OCR user template, terminated by 0
		byte[] ocrUserTemplate = new byte[]{1, 3, 8, 15, 2, 20, 0};
		SetStringProperty(-1711091710, ocrUserTemplate);

		SetProperty(453169155, 1);
		SetProperty(436211729, 0);
		SetProperty(436211730, 0);
	}

	public void enableDecoding(boolean enable)
	{
		decoderEnabled = enable;
	}

	public boolean isDecodingEnabled()
	{
		return decoderEnabled;
	}

	/**
	 * For a frame with two barcodes, DecodeImage returns 2, and each result is built from the Get
	 * calls with index 0 and then index 1; if a call throws partway, the array returned still
	 * holds null in the slots not yet filled.
	 */
	public HSMDecodeResult[] decode(byte[] baImage, int previewWidth, int previewHeight)
	{
		HSMDecodeResult[] decodeResults = new HSMDecodeResult[0];
		try
		{
			if (!isDecodingEnabled()) return decodeResults;
			// The count returned here bounds the indexes that the Get calls below use to read this
			// frame's results.
			int resultCount = DecodeImage(baImage, previewWidth, previewHeight);
			decodeResults = new HSMDecodeResult[resultCount];
			for(int i = 0; i < resultCount ; i++)
			{
				byte[] data = GetResultByteData(i);
				int length = GetLength(i);
				String sym = GetSymbologyString(i);
				double decTime = GetDecodeTime(i);
				// Bounds are built with the preview size so they are tied to the frame dimensions.
				BarcodeBounds bounds = new BarcodeBounds(GetBounds(i), previewWidth, previewHeight);
				long[] ids = GetSymIds(i);
				decodeResults[i] = new HSMDecodeResult(data, length, sym, decTime, bounds, ids);
			}
			return decodeResults;
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
		return decodeResults;
	}

	/**
	 * Returns 1 only when CreateDecoder reports 1 and the defaults have been applied; otherwise it
	 * returns 0.
	 */
	private int getDecoder()
	{
		try
		{
			if (CreateDecoder(DCLDecoderRevision.JNI_LAYER, 0) == 1)
			{
				setDecoderDefaults();
				return 1;
			}
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
		return 0;

	}

	/**
	 * Activation runs first and the decoder is built after it; if building fails, 0 is returned
	 * even though actRes may already be 1. A null rightsId throws inside the try, so the method
	 * returns 0.
	 */
	public int activate(String rightsId)
	{
		HSMLog.trace();
		try
		{
			// Example: "AB" becomes {65, 66, 0}, with the terminating zero added for the native
			// side.
			byte[] baRightsId = nullTerminate(rightsId.getBytes());
			actRes = RemoteActivation(context, baRightsId, DeviceInfo.getDeviceInfo(context));
			if (getDecoder() != 1) return 0;
			return actRes;
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
		return 0;
	}

	public int activateWithLocalFile(String rightsId, byte[] activationFile) {
		HSMLog.trace();

		try
		{
			byte[] baRightsId = nullTerminate(rightsId.getBytes());
			// The activation file bytes are passed as given, without a terminator.
			actRes = LocalFileActivation(context, baRightsId, activationFile);
			if (getDecoder() != 1) return 0;
			return actRes;

		} catch (Exception e) {
			HSMLog.e(e);
		}
		return 0;
	}

	public int activateWithLocalServer(String rightsId, String localServerURL, byte[] identityClient)
	{
		HSMLog.trace();
		try
		{
			byte[] baRightsId = nullTerminate(rightsId.getBytes());
			// The server URL is null-terminated like the rights id, while identityClient is passed
			// unchanged.
			byte[] baServerURL = nullTerminate(localServerURL.getBytes());
			actRes = LocalServerActivation(context, baRightsId, baServerURL, identityClient, DeviceInfo.getDeviceInfo(context));
			if (getDecoder() != 1) return 0;
			return actRes;
		} catch (Exception e) {
			HSMLog.e(e);
		}
		return 0;
	}

	public int deactivate(String rightsId)
	{
		HSMLog.trace();
		// Cleared before the native call, so isActivated is false even when deactivation fails.
		actRes = 0;
		try
		{
			byte[] baRightsId = nullTerminate(rightsId.getBytes());
			int res = Deactivate(context, baRightsId);
			if (res == 1)
			{
				// On success, CreateDecoder is called directly instead of through getDecoder, so
				// its result is not checked and the defaults are not reapplied.
				CreateDecoder(DCLDecoderRevision.JNI_LAYER, 0);
			}
			return res;
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
		return 0;
	}

	public int deactivateLocal(String rightsId, String localServerURL, byte[] identityClient)
	{
		HSMLog.trace();
		actRes = 0;
		try
		{
			byte[] baRightsId = nullTerminate(rightsId.getBytes());
			byte[] baServerURL = nullTerminate(localServerURL.getBytes());
			int res = DeactivateLocal(context, baRightsId, baServerURL, identityClient);
			if (res == 1)
			{
				CreateDecoder(DCLDecoderRevision.JNI_LAYER, 0);
			}
			return res;
		}
		catch (Exception e)
		{
			HSMLog.e(e);
		}
		return 0;
	}

	/**
	 * Copies src into an array one byte longer whose last byte is zero; an empty src gives {0}.
	 */
	private byte[] nullTerminate(byte[] src) {
		byte[] dest = new byte[src.length + 1];
		System.arraycopy(src, 0, dest, 0, src.length);
		dest[src.length] = 0x0;
		return dest;
	}
}
