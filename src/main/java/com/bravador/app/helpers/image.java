/*
 * Helper routines for picked or captured media files. It checks names by extension and shrinks
 * photos into JPEGs under 800 KB in the cache directory while keeping their EXIF orientation. It
 * also copies content-URI data into internal storage and reads a URI's display name and extension.
 * resize_and_compress first reads only the image bounds to pick a power-of-two sample size. It
 * then decodes the bitmap and lowers the JPEG quality in steps of 5 until the output fits.
 */
package com.bravador.app.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class image {

    public String file_name(String file_path){
        // Text after the last '/'; with no slash, lastIndexOf gives -1, so the whole string is
        // returned.
        return file_path.substring(file_path.lastIndexOf("/") + 1);
    }
    /**
     * Matches the ending only, ignoring case, e.g. "a.JPEG" gives true and "a.bmp" false.
     */
    public boolean is_image(String file_path){
        String[] allowedExt = { "jpg", "png", "gif","jpeg" };
        for ( String extension : allowedExt) {
            if (file_path.toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the path of the compressed copy, named file_name in the cache directory, or the
     * original path when decoding or saving fails.
     */
    public String resize_and_compress(Context context, String file, String file_name){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight, so no pixels are loaded yet.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        options.inSampleSize = calculate_in_sample_size(options,1200, 1200);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(file, options);
        // A file that does not decode is sent as it is
        if (bmp == null) return file;

        // Tries 100, 95, 90... until the output is under 819,200 bytes. For example, if the sizes
        // are 1200, 900 and 700 KB, the loop stops with quality at 85 after encoding at 90.
        int quality = 100;
        do {
            new print_log("Quality: " + quality);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            byte[] byteArray = stream.toByteArray();
            quality -= 5;
            new print_log("Size: " + byteArray.length / 1024 + " kb");
            if (byteArray.length < 1024 * 800) {
                break;
            }
        } while (true);
        try {
            new print_log("cacheDir: " + context.getCacheDir());
            FileOutputStream out = new FileOutputStream(context.getCacheDir()+"/"+file_name);
            // quality was lowered once more after the size that fitted
            bmp.compress(Bitmap.CompressFormat.JPEG, quality + 5, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            new print_log("Error on saving file");
            return file;
        }

        //copy the orientation tag to the compressed file
        try {
            // The source orientation is copied to the new file because the re-encoded JPEG is
            // written without it; ORIENTATION_NORMAL is used when the tag is missing.
            ExifInterface ei = new ExifInterface(file);

            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            ei = new ExifInterface(context.getCacheDir()+"/"+file_name);

            ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));

            ei.saveAttributes();
        } catch (IOException e) {
            new print_log("Error rotating file");
        }

        return context.getCacheDir()+"/"+file_name;
    }
    /**
     * Doubles the sample size while both halved sides still exceed the target. For 4000x3000,
     * halves are 2000 and 1500; at 2 they become 1000 and 750, so 2 is returned and decoding gives
     * 2000x1500.
     */
    private int calculate_in_sample_size(BitmapFactory.Options options, int requested_width, int requested_height) {
        int final_height = options.outHeight;
        int final_width = options.outWidth;


        new print_log("image height: "+final_height+"---image width: "+final_width);

        int inSampleSize = 1;

        if (final_height > requested_height || final_width > requested_width) {
            final int half_height = final_height / 2;
            final int half_width = final_width / 2;

            while ((half_height / inSampleSize) > requested_height
                    && (half_width / inSampleSize) > requested_width) {
                inSampleSize *= 2;
            }
        }

        new print_log("inSampleSize: "+inSampleSize);

        return inSampleSize;
    }

    public String copyFileToInternalStorage(Context context, Uri uri, String new_file_name) {
        // Written under the app's files directory; an existing file with this name is overwritten.
        File output_file = new File(context.getFilesDir(), new_file_name);

        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(output_file)) {

            // Copied in 1 KB chunks until read returns -1; any IOException gives null.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();

            return output_file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getFileNameAndExtension(Context context, Uri uri) {
        String fileName = null;
        // Reads the DISPLAY_NAME column of the first row; returns null when there is no row, no
        // such column, or the query fails.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (index != -1) {
                    fileName = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    public String getFileExtension(String fileName) {
        String extension = "";

        if (fileName != null) {
            int lastDotIndex = fileName.lastIndexOf('.');
            // Needs a dot after the first character and before the last, e.g. "Photo.JPG" gives
            // "jpg", "a.tar.gz" gives "gz", and ".env" or "name." give "".
            if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
                extension = fileName.substring(lastDotIndex + 1).toLowerCase();
            }
        }

        return extension;
    }
}
