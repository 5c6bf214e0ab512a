package gps.tracker.beacon.pro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bratevik.vialatm_utils.FileUtil;

import java.io.FileOutputStream;

public final class ImageUtil {

    private static final int JPEG_QUALITY = 85;

    /**
     * Scales the picture at srcPath down to fit maxWidth by maxHeight, keeping its proportions
     * and never scaling up, and writes it as a JPEG to FileUtil.getExternalFile(dir, name). The
     * target may be the source file itself: the source is read whole before writing. Throws when
     * the source cannot be read.
     */
    public static final void resizeImage(String srcPath, String dir, String name, int maxWidth, int maxHeight) throws Exception {
        Bitmap source = BitmapFactory.decodeFile(srcPath);
        if (source == null) throw new Exception("Image not readable: " + srcPath);

        int width = source.getWidth();
        int height = source.getHeight();
        // 4000 by 3000 into 1024 by 1024: min(0.256, 0.341) gives 0.256, so the result is 1024 by
        // 768. The cap at 1 keeps smaller pictures at their size.
        float ratio = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        Bitmap target = source;
        if (ratio < 1f) {
            // Math.max keeps a very thin side from rounding to 0 pixels, which createScaledBitmap
            // rejects.
            target = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * ratio)), Math.max(1, Math.round(height * ratio)), true);
        }

        FileOutputStream out = new FileOutputStream(FileUtil.getExternalFile(dir, name));
        try {
            target.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            out.close();
        }
    }
}
