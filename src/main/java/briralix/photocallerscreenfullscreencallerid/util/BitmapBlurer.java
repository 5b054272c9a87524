/*
 * Blurs a bitmap with RenderScript's built-in blur after shrinking it to 40% per side, and returns
 * the blurred bitmap at that smaller size.
 */
package briralix.photocallerscreenfullscreencallerid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BitmapBlurer {
    public static Bitmap blur(Context ctx, Bitmap image, float radius) {
        // A 1000×500 image is blurred at 400×200, which costs less work. A side of 1 pixel rounds
        // to 0, and createScaledBitmap throws for it.
        int scaledWidth = Math.round(image.getWidth() * 0.4F);
        int scaledHeight = Math.round(image.getHeight() * 0.4F);
        Bitmap outputBitmap;
        Bitmap inputBitmap;
        inputBitmap = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, false);
        outputBitmap = Bitmap.createBitmap(inputBitmap);
        RenderScript rs = RenderScript.create(ctx);
        ScriptIntrinsicBlur intrinsicBlurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation inputAlloc = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation outputAlloc = Allocation.createFromBitmap(rs, outputBitmap);
        // The radius must be above 0 and at most 25, or setRadius throws.
        intrinsicBlurScript.setRadius(radius);
        intrinsicBlurScript.setInput(inputAlloc);
        intrinsicBlurScript.forEach(outputAlloc);
        outputAlloc.copyTo(outputBitmap);
        // A fresh RenderScript context and its allocations are created on each call and released
        // here before returning.
        inputAlloc.destroy();
        outputAlloc.destroy();
        intrinsicBlurScript.destroy();
        rs.destroy();
        return outputBitmap;
    }
}
