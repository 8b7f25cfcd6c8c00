/*
 * Pairs a saved image path with the EXIF orientation that readOrientation read once, and carries
 * both between components as a Parcelable. Loading decodes the file, either in full or with a
 * sample size, and rotate then turns the pixels by the orientation's angle.
 */
package com.fennolor.art.studio.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

/**
 * A saved image file and its EXIF orientation. Both loads turn the bitmap upright.
 */
public class ImageItem implements Parcelable {
    private final int orientation;
    private final String path;

    public ImageItem(Context context, int exifOrientation, String path) {
        this.orientation = exifOrientation;
        this.path = path;
    }

    protected ImageItem(Parcel in) {
        orientation = in.readInt();
        path = in.readString();
    }

    /**
     * The file's EXIF orientation; a file that can't be read counts as one with no orientation tag.
     */
    public static int readOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * The file to load from, or null when it is gone.
     */
    public File getSource() {
        File file = new File(path);
        return file.exists() ? file : null;
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least reqSize.
     */
    public Bitmap loadScaledBitmap(int reqSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Both halved sides must still reach reqSize. For example, 4000x3000 with reqSize 700 goes
        // through samples 1, 2 and 4, then stops because 4000/8 is 500, and decodes to about
        // 1000x750. A file that can't be decoded leaves sample at 1; that decode returns null,
        // which rotate passes through.
        while (options.outWidth / (sample * 2) >= reqSize && options.outHeight / (sample * 2) >= reqSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return rotate(BitmapFactory.decodeFile(path, options));
    }

    public Bitmap loadBitmap() {
        return rotate(BitmapFactory.decodeFile(path));
    }

    private Bitmap rotate(Bitmap bitmap) {
        // Only the three plain rotations turn the bitmap; mirrored orientations and
        // ORIENTATION_UNDEFINED leave it as decoded. A 90 or 270 degree turn swaps width and
        // height.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads them back: orientation first,
        // then path.
        dest.writeInt(orientation);
        dest.writeString(path);
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
