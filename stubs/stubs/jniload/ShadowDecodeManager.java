/*
 * Stand-in for the maker's native decoder library ("jniload"), which cannot be had. It is a
 * Robolectric shadow implementing every native method of DecodeManager: decoding is done for real
 * with ZXing core, the decoder's properties are kept, and every activation or deactivation is
 * refused, since no licence server exists for it.
 */
package stubs.jniload;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.Symbology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = DecodeManager.class, isInAndroidSdk = false)
public class ShadowDecodeManager
{
	private static final String VERSION = "decoder stand-in 1.0 (ZXing core)";
	private static final int WINDOW_MODE = 436211723;
	private static final int WINDOW_TOP = 436211724;
	private static final int WINDOW_BOTTOM = 436211725;
	private static final int WINDOW_LEFT = 436211726;
	private static final int WINDOW_RIGHT = 436211727;
	private static final int CENTERING = 2;
	private static final int WINDOWING = 3;

	/** Symbology id, the ZXing format that reads it, and its name. */
	private static final Object[][] SYMBOLOGIES = {
			{Symbology.UPCA, BarcodeFormat.UPC_A, "UPC-A"},
			{Symbology.UPCE0, BarcodeFormat.UPC_E, "UPC-E"},
			{Symbology.EAN8, BarcodeFormat.EAN_8, "EAN-8"},
			{Symbology.EAN13, BarcodeFormat.EAN_13, "EAN-13"},
			{Symbology.CODE128, BarcodeFormat.CODE_128, "Code 128"},
			{Symbology.CODE39, BarcodeFormat.CODE_39, "Code 39"},
			{Symbology.I25, BarcodeFormat.ITF, "Interleaved 2 of 5"},
			{Symbology.CODE93, BarcodeFormat.CODE_93, "Code 93"},
			{Symbology.CODABAR, BarcodeFormat.CODABAR, "Codabar"},
			{Symbology.RSS_14, BarcodeFormat.RSS_14, "GS1 DataBar"},
			{Symbology.RSS_EXPANDED, BarcodeFormat.RSS_EXPANDED, "GS1 DataBar Expanded"},
			{Symbology.PDF417, BarcodeFormat.PDF_417, "PDF417"},
			{Symbology.AZTEC, BarcodeFormat.AZTEC, "Aztec Code"},
			{Symbology.MAXICODE, BarcodeFormat.MAXICODE, "MaxiCode"},
			{Symbology.DATAMATRIX, BarcodeFormat.DATA_MATRIX, "Data Matrix"},
			{Symbology.QR, BarcodeFormat.QR_CODE, "QR Code"},
	};

	private boolean decoderCreated = false;
	private String lastLMError = "";
	private final Map<Integer, Integer> properties = new HashMap<>();
	private final Map<Integer, String> stringProperties = new HashMap<>();
	private int maxResults = 10;
	private final List<Result> results = new ArrayList<>();
	private final List<int[]> bounds = new ArrayList<>();
	private double decodeTime = 0;

	@Implementation
	protected int LoadDecoder(Context context)
	{
		return 1;
	}

	@Implementation
	protected int RemoteActivation(Context context, byte[] rightsId, byte[] deviceInfo)
	{
		return refuse("activation of " + text(rightsId) + " for " + text(deviceInfo));
	}

	@Implementation
	protected int LocalFileActivation(Context context, byte[] rightsId, byte[] activationFile)
	{
		return refuse("activation of " + text(rightsId) + " from a local file");
	}

	@Implementation
	protected int LocalServerActivation(Context context, byte[] rightsId, byte[] serverUrl, byte[] identityClient, byte[] deviceInfo)
	{
		return refuse("activation of " + text(rightsId) + " through " + text(serverUrl));
	}

	@Implementation
	protected int Deactivate(Context context, byte[] rightsId)
	{
		return refuse("deactivation of " + text(rightsId));
	}

	@Implementation
	protected int DeactivateLocal(Context context, byte[] rightsId, byte[] serverUrl, byte[] identityClient)
	{
		return refuse("deactivation of " + text(rightsId) + " through " + text(serverUrl));
	}

	@Implementation
	public String GetLastLMErrorString()
	{
		return lastLMError;
	}

	@Implementation
	public String GetLMRevision()
	{
		return VERSION;
	}

	@Implementation
	protected int CreateDecoder(int decoderType, int decoderMode)
	{
		// decoderType and decoderMode are ignored: any pair gives the same ZXing-backed decoder
		// and success.
		decoderCreated = true;
		return 1;
	}

	@Implementation
	protected void DestroyDecoder()
	{
		decoderCreated = false;
		properties.clear();
		stringProperties.clear();
		results.clear();
		bounds.clear();
	}

	@Implementation
	protected int ReleaseDecoder()
	{
		// Does nothing and reports success; properties and results are dropped only by
		// DestroyDecoder.
		return 1;
	}

	@Implementation
	public void SetMaxResults(int maxResults)
	{
		this.maxResults = maxResults;
	}

	@Implementation
	public int SetProperty(int propId, int value)
	{
		properties.put(propId, value);
		return 1;
	}

	@Implementation
	public int SetStringProperty(int propertyId, byte[] value)
	{
		stringProperties.put(propertyId, text(value));
		return 1;
	}

	/** A property never set reads 0, except the window edges, which start at the whole image. */
	@Implementation
	public int GetProperty(int propId)
	{
		int initial = (propId == WINDOW_RIGHT || propId == WINDOW_BOTTOM) ? 100 : 0;
		Integer value = properties.get(propId);
		return value == null ? initial : value;
	}

	@Implementation
	public String GetStringProperty(int propertyId)
	{
		return stringProperties.get(propertyId);
	}

	@Implementation
	public String ReportDecoderVersion(int reportType)
	{
		String[] parts = {"JNI layer", "Control logic", "Full decoder"};
		String part = reportType >= 0 && reportType < parts.length ? parts[reportType] : "Report " + reportType;
		return part + ": " + VERSION + "\r\n";
	}

	/**
	 * Decodes the first width*height bytes as 8-bit luminance and returns the number of results.
	 */
	@Implementation
	protected int DecodeImage(byte[] image, int width, int height)
	{
		long start = System.nanoTime();
		results.clear();
		bounds.clear();
		EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		for (Object[] sym : SYMBOLOGIES)
			if (GetProperty((Integer) sym[0]) != 0)
				formats.add((BarcodeFormat) sym[1]);
		if (!decoderCreated || formats.isEmpty())
			return 0;

		int mode = GetProperty(WINDOW_MODE);
		int[] window = {width * GetProperty(WINDOW_LEFT) / 100, height * GetProperty(WINDOW_TOP) / 100,
				width * GetProperty(WINDOW_RIGHT) / 100, height * GetProperty(WINDOW_BOTTOM) / 100};
		int left = 0, top = 0, regionWidth = width, regionHeight = height;
		if (mode == WINDOWING)
		{
			left = Math.max(0, window[0]);
			top = Math.max(0, window[1]);
			regionWidth = Math.min(width, window[2]) - left;
			regionHeight = Math.min(height, window[3]) - top;
			if (regionWidth <= 0 || regionHeight <= 0)
				return 0;
		}

		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		LuminanceSource source = new PlanarYUVLuminanceSource(image, width, height, left, top, regionWidth, regionHeight, false);
		Result[] found;
		try
		{
			found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
		}
		catch (NotFoundException e)
		{
			found = new Result[0];
		}

		for (Result result : found)
		{
			int[] box = boxOf(result, source);
			// Centering reports only barcodes that overlap the window.
			if (mode == CENTERING && (box[2] < window[0] || box[0] > window[2] || box[5] < window[1] || box[1] > window[3]))
				continue;
			if (results.size() >= maxResults)
				break;
			results.add(result);
			bounds.add(box);
		}
		decodeTime = (System.nanoTime() - start) / 1e6;
		return results.size();
	}

	@Implementation
	public String GetResultString(int index)
	{
		return results.get(index).getText();
	}

	@Implementation
	public byte[] GetResultByteData(int index)
	{
		String text = results.get(index).getText();
		// The bytes come from re-encoding the decoded text, as ISO-8859-1 when it fits and UTF-8
		// otherwise, so they need not match the bytes held in the symbol.
		return text.getBytes(StandardCharsets.ISO_8859_1.newEncoder().canEncode(text) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
	}

	@Implementation
	public String GetSymbologyString(int index)
	{
		return (String) symbologyOf(index)[2];
	}

	@Implementation
	public double GetDecodeTime(int index)
	{
		// The index is ignored: every result reports the milliseconds of the whole last
		// DecodeImage call.
		return decodeTime;
	}

	@Implementation
	public int GetLength(int index)
	{
		return GetResultByteData(index).length;
	}

	/** The symbology id, four zeros, then the ISO/IEC 15424 AIM letter and modifier. */
	@Implementation
	public long[] GetSymIds(int index)
	{
		Object aim = results.get(index).getResultMetadata() == null ? null
				: results.get(index).getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
		String id = aim == null ? "" : aim.toString();
		// The four middle fields are always 0 here, and the AIM letter and modifier are 0 when
		// ZXing gives no symbology identifier.
		return new long[]{(Integer) symbologyOf(index)[0], 0, 0, 0, 0,
				id.length() > 1 ? id.charAt(1) : 0, id.length() > 2 ? id.charAt(2) : 0};
	}

	@Implementation
	public int[] GetBounds(int index)
	{
		return bounds.get(index);
	}

	private Object[] symbologyOf(int index)
	{
		for (Object[] sym : SYMBOLOGIES)
			if (sym[1] == results.get(index).getBarcodeFormat())
				return sym;
		throw new IllegalStateException("unknown format " + results.get(index).getBarcodeFormat());
	}

	/**
	 * The upright box spanning the result points, as {tlX, tlY, trX, trY, brX, brY, blX, blY} in
	 * the decoded region, grown out to the symbol's quiet zone: the points of a QR code are its
	 * finder centres, and those of a linear barcode lie on the one row it was read on.
	 */
	private static int[] boxOf(Result result, LuminanceSource source)
	{
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = 0, maxY = 0;
		for (ResultPoint p : result.getResultPoints())
		{
			minX = Math.min(minX, p.getX());
			maxX = Math.max(maxX, p.getX());
			minY = Math.min(minY, p.getY());
			maxY = Math.max(maxY, p.getY());
		}
		int width = source.getWidth(), height = source.getHeight();
		int left = Math.max(0, (int) minX), right = Math.min(width - 1, Math.round(maxX));
		int top = Math.max(0, (int) minY), bottom = Math.min(height - 1, Math.round(maxY));
		byte[] pixels = source.getMatrix();
		boolean grown = true;
		while (grown)
		{
			grown = false;
			if (top > 0 && hasDark(pixels, width, left, top - 1, right, top - 1)) { top--; grown = true; }
			if (bottom < height - 1 && hasDark(pixels, width, left, bottom + 1, right, bottom + 1)) { bottom++; grown = true; }
			if (left > 0 && hasDark(pixels, width, left - 1, top, left - 1, bottom)) { left--; grown = true; }
			if (right < width - 1 && hasDark(pixels, width, right + 1, top, right + 1, bottom)) { right++; grown = true; }
		}
		return new int[]{left, top, right, top, right, bottom, left, bottom};
	}

	private static boolean hasDark(byte[] pixels, int width, int x1, int y1, int x2, int y2)
	{
		for (int y = y1; y <= y2; y++)
			for (int x = x1; x <= x2; x++)
				if ((pixels[y * width + x] & 0xFF) < 128)
					return true;
		return false;
	}

	private int refuse(String what)
	{
		lastLMError = "Refused " + what + ": no licence server can be reached by this decoder stand-in";
		return 0;
	}

	private static String text(byte[] bytes)
	{
		if (bytes == null)
			return "";
		int length = 0;
		while (length < bytes.length && bytes[length] != 0)
			length++;
		return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
	}
}
