/*
 * Keeps vehicle photo files and exports images to the gallery. The lookups take a stored reference
 * name and resolve it inside vehicle_photos, or resolve the source and parameter files derived
 * from its base name. They return null instead of throwing when anything is missing. decodeSampled
 * reads an image in two passes so a large one is decoded at reduced size. saveBitmapToGallery
 * inserts a MediaStore entry, reports success by toast and reports failure through a Compose
 * state.
 */
package com.talrovo.fueltracker.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.compose.runtime.MutableState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Vehicle photos under filesDir/vehicle_photos: the crop "<name>.jpg", the uncropped source
 * "<name>_src.jpg" and the crop parameters "<name>_meta.txt" (scale|offsetX|offsetY|boxWidth|boxHeight).
 */
public final class PhotoStore {
    private PhotoStore() {
    }

    /**
     * The directory is only named here, not created; while it is absent, the lookups below return
     * null.
     */
    public static File directory(Context context) {
        return new File(context.getFilesDir(), "vehicle_photos");
    }

    private static String baseName(String ref) {
        // Strips only the last extension: "car1.jpg" gives "car1", "a.b.jpg" gives "a.b", and a
        // name with no dot is used whole.
        int dot = ref.lastIndexOf('.');
        return dot < 0 ? ref : ref.substring(0, dot);
    }

    /** The stored crop, or null when there is no reference or no file. */
    public static File fileOf(Context context, String ref) {
        if (ref == null) return null;
        File file = new File(directory(context), ref);
        // isFile rejects both a missing path and a directory of that name.
        return file.isFile() ? file : null;
    }

    /** The uncropped source kept beside the crop, or null when there is none. */
    public static File sourceFileOf(Context context, String ref) {
        if (ref == null) return null;
        File file = new File(directory(context), baseName(ref) + "_src.jpg");
        return file.isFile() ? file : null;
    }

    /** The crop parameters saved with the photo, or null when they are missing or unreadable. */
    public static Selection readSelection(Context context, String ref) {
        if (ref == null) return null;
        try {
            // Trim drops a trailing newline, and split takes a regex, so the pipe is escaped:
            // "1.5|10.0|-4.0|800|600" gives scale 1.5, offsets 10 and -4, and an 800 by 600 box.
            String[] parts = new String(Files.readAllBytes(new File(directory(context), baseName(ref) + "_meta.txt").toPath()),
                    StandardCharsets.UTF_8).trim().split("\\|");
            return new Selection(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]),
                    Integer.parseInt(parts[3]), Integer.parseInt(parts[4]));
        } catch (IOException | RuntimeException e) {
            // A missing file, fewer than five parts or a number that fails to parse all end here;
            // parts beyond the fifth are ignored.
            return null;
        }
    }

    /** Deletes the crop, its source and its parameters. */
    public static void delete(Context context, String ref) {
        if (ref == null) return;
        String base = baseName(ref);
        // Each delete is tried even when an earlier file is missing; File.delete reports failure
        // only by its return value.
        new File(directory(context), ref).delete();
        new File(directory(context), base + "_src.jpg").delete();
        new File(directory(context), base + "_meta.txt").delete();
    }

    /** Decodes the image at uri, sampled down by powers of two until its longer side is at most maxSide. */
    public static Bitmap decodeSampled(Context context, Uri uri, int maxSide) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // This first pass reads only the dimensions and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) return null;
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Integer division drives the loop. A 4000 by 3000 image with maxSide 1024 goes 4000,
            // 2000, 1000 and decodes at inSampleSize 4, about 1000 by 750.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxSide) {
                options.inSampleSize *= 2;
            }
            // The bounds pass used up the first stream, so the uri is opened again.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return in == null ? null : BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Writes the bitmap to the gallery (Pictures) as a JPEG; a failure is put in errorState. */
    public static void saveBitmapToGallery(Context context, MutableState<String> errorState, String fileName, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH exists only from Android 10; older versions place the image in
        // MediaStore's default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        try {
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert and a failed compress both become an IOException, so they reach the
            // same error path.
            if (uri == null) throw new IOException("无法创建图片");
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) throw new IOException("无法写入图片");
            }
            // Success clears any earlier error before the toast is shown.
            errorState.setValue(null);
            Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show();
        } catch (IOException | RuntimeException e) {
            errorState.setValue("保存失败：" + e.getMessage());
        }
    }

    /**
     * Crop parameters as read from the meta file, compared by value.
     */
    public static final class Selection {
        public final int boxHeight;
        public final int boxWidth;
        public final float offsetX;
        public final float offsetY;
        public final float scale;

        public Selection(float scale, float offsetX, float offsetY, int boxWidth, int boxHeight) {
            this.scale = scale;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.boxWidth = boxWidth;
            this.boxHeight = boxHeight;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Selection)) {
                return false;
            }
            Selection other = (Selection) obj;
            // Float.compare makes two NaN values equal and 0.0 differ from -0.0, unlike ==.
            if (Float.compare(this.scale, other.scale) != 0 || Float.compare(this.offsetX, other.offsetX) != 0 || Float.compare(this.offsetY, other.offsetY) != 0 || this.boxWidth != other.boxWidth || this.boxHeight != other.boxHeight) {
                return false;
            }
            return true;
        }

        public final int hashCode() {
            // Combines the fields with multiplier 31, from scale out to boxHeight; Float.hashCode
            // works on the same bits as Float.compare, so equal Selections hash alike.
            return Integer.hashCode(this.boxHeight) + (Integer.hashCode(this.boxWidth) + (Float.hashCode(this.offsetY) + (Float.hashCode(this.offsetX) + Float.hashCode(this.scale) * 31) * 31) * 31) * 31;
        }

        public final String toString() {
            return "Selection(scale=" + this.scale + ", offsetX=" + this.offsetX + ", offsetY=" + this.offsetY + ", boxWidth=" + this.boxWidth + ", boxHeight=" + this.boxHeight + ")";
        }
    }
}
