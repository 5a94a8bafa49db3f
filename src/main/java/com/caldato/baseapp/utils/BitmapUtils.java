/*
 * Saves bitmaps as JPEG files, loads them back from files or byte arrays with optional
 * power-of-two downsampling, and masks a bitmap to rounded corners. The one-argument save builds a
 * path in the app's external cache dir from the current time in milliseconds and hands it to the
 * two-argument save, which returns that path on success or null. Both file loaders go through the
 * three-argument loader, and the zero sizes passed by the one-argument form turn downsampling off.
 * The savers and loaders catch Throwable, print it and return null instead of throwing.
 */
package com.caldato.baseapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.caldato.baseapp.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * The file name is the millisecond timestamp, so two saves in the same millisecond share one
     * path and the later write replaces the earlier file.
     */
    public static String saveBitmapToCacheFile(Bitmap bitmap) {
        String tmpPhotoFilePath = App.getInstance().getAppExternalCacheDir().getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
        return saveBitmapToCacheFile(bitmap, tmpPhotoFilePath);
    }

    /**
     * Returns the given path when compress succeeds and the file exists afterwards, and null for a
     * null bitmap, a failed compress, a missing file or any thrown error. The stream is closed in
     * finally on every path, including the early returns.
     */
    public static String saveBitmapToCacheFile(Bitmap bitmap, String tmpPhotoFilePath) {
        if (bitmap == null) {
            return null;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmpPhotoFilePath);
            // Quality is 95 out of 100, and JPEG has no alpha channel, so transparency is not
            // kept.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)) {
                File resultFile = new File(tmpPhotoFilePath);
                if (!resultFile.exists()) {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // Clearing the path makes the final return report the failure as null.
            tmpPhotoFilePath = null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return tmpPhotoFilePath;
    }

    public static Bitmap getBitmapFromFile(String filePath) {
        return getBitmapFromFile(filePath, 0, 0);
    }

    /**
     * Decodes the file at the largest power-of-two sample size that still leaves both sides at
     * least the requested size. A null or empty path, a file that cannot be opened, or a failed
     * decode gives null.
     */
    public static Bitmap getBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            if (filePath != null && filePath.length() != 0) {
                int inSampleSize = 1;
                if (reqWidth > 0 && reqHeight > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only pass reads the image size without allocating pixels, so the
                    // sample size can be chosen before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    int w = options.outWidth;
                    int h = options.outHeight;
                    // Halving continues while both halves still meet the request. For example, a
                    // 4000x3000 image with a 1000x700 request halves to 2000x1500 and then to
                    // 1000x750, giving inSampleSize 4. One more halving would make 500 < 1000, so
                    // the loop stops there.
                    while ((w / 2) >= reqWidth && (h / 2) >= reqHeight) {
                        w /= 2;
                        h /= 2;
                        inSampleSize *= 2;
                    }
                }

                BitmapFactory.Options resultOptions = new BitmapFactory.Options();
                resultOptions.inSampleSize = inSampleSize;
                File file = new File(filePath);
                FileInputStream fileInputStream = null;

                try {
                    fileInputStream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                try {
                    if (fileInputStream != null) {
                        // Decodes through the stream's file descriptor with the chosen sample
                        // size. The finally block closes the stream whether or not decoding
                        // succeeds.
                        bitmap = BitmapFactory.decodeFileDescriptor(fileInputStream.getFD(), null, resultOptions);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Uses the same power-of-two downsampling as getBitmapFromFile, applied to an in-memory byte
     * array, so it shrinks only when both requested sizes are positive. Returns null for null data
     * or any thrown error.
     */
    public static Bitmap byteArrayToBitmap(byte[] imageData, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        try {
            if (imageData != null) {
                int inSampleSize = 1;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                int w = options.outWidth;
                int h = options.outHeight;
                // Here the size check sits in the loop condition, so non-positive requests still
                // run the bounds pass but leave inSampleSize at 1.
                while (reqWidth > 0 && reqHeight > 0 && (w / 2) >= reqWidth && (h / 2) >= reqHeight) {
                    w /= 2;
                    h /= 2;
                    inSampleSize *= 2;
                }
                BitmapFactory.Options resultOptions = new BitmapFactory.Options();
                resultOptions.inSampleSize = inSampleSize;
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, resultOptions);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Returns a new bitmap and leaves the source unchanged, and a null source throws
     * NullPointerException. It first draws an opaque rounded rectangle with corner radius pixels
     * on a transparent canvas the size of the source. It then draws the source with SRC_IN, so
     * only source pixels inside that shape are kept and the corners stay transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap source, int pixels) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888); // 創建一個新的等寬高的Bitmap
        Canvas canvas = new Canvas(bitmap); // 創建畫板到我們創建的Bitmap上：
        // Under SRC_IN only this color's alpha matters, so its RGB value never appears in the
        // result.
        final int color = 0xff424242; // 取任意一種顏色，來畫出我們想要最終圖片的形狀：
        Paint paint = new Paint(); // 創建一個畫筆
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = pixels;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0); // 設置畫板的顏色
        paint.setColor(color); // 設置畫筆的顏色
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint); // 畫圓角矩形
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); // 取兩層繪圖的交集。顯示上層。
        canvas.drawBitmap(source, rect, rect, paint);

        return bitmap;
    }
}
