package com.bellerex.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Log;

import com.bellerex.config.Config;
import com.bellerex.utilities.DimenUtilsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapHelper {

    /**
     * Longest side, in px, of the pictures this app uploads or attaches.
     */
    private static final int MAX_IMAGE_SIDE = 1280;
    private static final int JPEG_QUALITY = 85;

    public static int dpToPx(Context context, int dp) {
        return DimenUtilsKt.dpToPx(context, dp);
    }

    /**
     * Downloads and decodes the image at url on the calling thread. Returns null when it can't be
     * loaded.
     */
    public static Bitmap loadBitmap(Context context, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(Config.INSTANCE.getLOG_TAG(), "Could not load " + url + ": " + e);
            return null;
        }
    }

    /**
     * Crops the middle square of source into a circle, on a transparent background.
     */
    public static Bitmap getCircleBitmap(Bitmap source, boolean recycleSource) {
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        new Canvas(circle).drawCircle(radius, radius, radius, paint);

        if (square != source) {
            square.recycle();
        }
        if (recycleSource) {
            source.recycle();
        }
        return circle;
    }

    /**
     * Writes the picture at uri, scaled down, as a JPEG file in the cache and returns the file.
     */
    public static File compressImage(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }

        File cacheDir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(cacheDir, "image_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
        } finally {
            bitmap.recycle();
        }
        return file;
    }

    /**
     * The picture at uri, scaled down and saved as a JPEG file that other apps can read (e.g. to
     * attach it to a mail). Returns null when it can't be read.
     */
    public static Uri getResizedImageUri(Context context, Uri uri) {
        try {
            return Uri.fromFile(compressImage(context, uri));
        } catch (IOException e) {
            Log.e(Config.INSTANCE.getLOG_TAG(), "Could not resize " + uri + ": " + e);
            return null;
        }
    }
}
