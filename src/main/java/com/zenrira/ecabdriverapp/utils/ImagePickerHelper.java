package com.zenrira.ecabdriverapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Turns a picked image into a JPEG file in the cache dir, ready to upload. */
public class ImagePickerHelper {

    /** Decodes the image at uri and writes it as JPEG at quality 70; throws if it is no image. */
    public static File compressImage(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A null stream and undecodable data both end in the IOException below.
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IOException("Not an image: " + uri);
        // Named by the millisecond, so two calls in the same millisecond write the same file.
        // Nothing here deletes it.
        File file = new File(context.getCacheDir(), "compressed_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Full resolution is kept, and only the JPEG quality shrinks the file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        }
        return file;
    }
}
