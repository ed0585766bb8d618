/*
 * Loads a bundled asset image, reduces each 4-byte pixel to one grayscale byte and passes that
 * buffer to the barcode decoder, returning its results.
 */
package com.honeywell.test;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class TestImages {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static HSMDecodeResult[] imageTest(final Context context, final String imagePath) {
        try {
            // Paths are resolved under the assets "images/" folder, so callers pass only the file
            // name relative to it.
            final InputStream inputStream = context.getAssets().open("images/" + imagePath, AssetManager.ACCESS_STREAMING);
            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final int byteCount = bitmap.getByteCount();

            // The buffer is sized to the bitmap's own byte count so copyPixelsToBuffer has room
            // for every pixel.
            final ByteBuffer buf = ByteBuffer.allocate(byteCount);
            bitmap.copyPixelsToBuffer(buf);

            // Keep the first byte of every 4-byte pixel as an 8-bit grayscale value
            final byte[] array = buf.array();
            final byte[] bit8array = new byte[width * height];
            int i = 0;
            // For a 2x2 image with 16 bytes, j takes 0, 4, 8 and 12, filling all four gray
            // entries.
            for (int j = 0; j + 3 < array.length; j += 4) {
                bit8array[i++] = array[j];
            }

            return DecodeManager.getInstance(context).decode(bit8array, width, height);
        } catch (Exception e) {
            // Any failure, such as a missing asset or a null bitmap from decodeStream, is logged
            // and ends with null.
            HSMLog.e(e);
        }

        return null;
    }

}
