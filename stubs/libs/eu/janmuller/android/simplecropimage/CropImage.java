/*
 * Stand-in for eu.janmuller.android.simplecropimage.CropImage (the library isn't served): an
 * Activity that reads the image at the extra "image-path", crops the largest centred part of the
 * ratio aspectX:aspectY (the whole image without them), writes it as JPEG back to the image path
 * and returns RESULT_OK (RESULT_CANCELED when the image can't be read or written). It crops at
 * once, without a crop frame to move.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

    public static final String IMAGE_PATH = "image-path";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";

    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String imagePath = intent.getStringExtra(IMAGE_PATH);
        Bitmap image = imagePath == null ? null : decode(imagePath);
        if (image == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Bitmap cropped = crop(image, intent.getIntExtra(ASPECT_X, 0), intent.getIntExtra(ASPECT_Y, 0));
        try (OutputStream out = new FileOutputStream(imagePath)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("can't write the cropped image to " + imagePath);
            }
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, imagePath));
        finish();
    }

    /** The image in the file, read through a stream: BitmapFactory.decodeFile fails on its file descriptor under Robolectric on JDK 17. */
    private static Bitmap decode(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The largest centred part of the image with the ratio aspectX:aspectY. */
    private static Bitmap crop(Bitmap image, int aspectX, int aspectY) {
        if (aspectX <= 0 || aspectY <= 0) {
            return image;
        }
        int width = image.getWidth();
        int height = (int) ((long) width * aspectY / aspectX);
        if (height > image.getHeight()) {
            height = image.getHeight();
            width = (int) ((long) height * aspectX / aspectY);
        }
        return Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
    }
}
