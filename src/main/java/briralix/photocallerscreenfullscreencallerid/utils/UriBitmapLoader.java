package briralix.photocallerscreenfullscreencallerid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class UriBitmapLoader {

    /**
     * Reads a picture through the content resolver, decoded at the largest power-of-two sample
     * size that keeps its longer side at or above size. Throws IOException when the picture can't
     * be opened or doesn't decode.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not a picture: " + uri);
        }
        int longerSide = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longerSide / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            throw new IOException("Can't decode " + uri);
        }
        return bitmap;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Can't open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
