package com.melnoza.bingo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.melnoza.bingo.common.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageTool {

    /** Where the camera writes the photos the app takes; ends with "/". */
    public static String ALBUM_PATH = Common.DIR_IMAGES + "/album/";

    static {
        new File(ALBUM_PATH).mkdirs();
    }

    /**
     * Turns the photo at path upright when its EXIF orientation says it was taken rotated, and
     * writes it back in place. A missing or unreadable file is left alone.
     */
    public static void isXuanZhuan(String path) {
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        try {
            FileOutputStream out = new FileOutputStream(path);
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (rotated != bitmap) {
                rotated.recycle();
            }
            bitmap.recycle();
        }
    }
}
