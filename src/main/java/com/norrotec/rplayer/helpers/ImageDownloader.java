/*
 * Downloads one image URL on a background thread, decodes it into a bitmap, and writes it as a
 * JPEG into a new MediaStore entry under a Pictures subfolder. doInBackground returns true only
 * once the bytes are written, and it deletes the inserted entry if writing fails. onPostExecute
 * then shows a success or failure toast from that result. The Context is kept for the whole task
 * to reach string resources and the content resolver.
 */
package com.norrotec.rplayer.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.norrotec.rplayer.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends AsyncTask<String, Void, Boolean> {

    private final Context context;

    public ImageDownloader(Context context) {
        this.context = context;
    }

    @Override
    public Boolean doInBackground(String... strings) {
        // Callers must pass at least one string. Only the first is used, and this read sits
        // outside the try block.
        String imageUrl = strings[0];
        InputStream inputStream = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            inputStream = connection.getInputStream();
            // A stream that does not decode as an image gives null, and the method returns false
            // before anything is added to MediaStore.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            if (bitmap == null) return false;

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, context.getString(R.string.image_downloader_default_title));
            values.put(MediaStore.Images.Media.DESCRIPTION, context.getString(R.string.image_downloader_default_description));
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            String folderName = context.getString(R.string.image_downloader_folder_name);

            // RELATIVE_PATH puts the file in a named folder inside Pictures; this MediaStore
            // column exists from API level 29.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + folderName);

            // The row is created before any bytes are written, which is why every later failure
            // has to delete it. A null Uri means the insert was refused.
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) return false;

            OutputStream outputStream = null;
            boolean saved = false;
            try {
                outputStream = context.getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    // JPEG matches the image/jpeg MIME type set above, and 100 is the top of
                    // compress's 0 to 100 quality range.
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                        outputStream.flush();
                        outputStream.close();
                        // Nulling the stream after a successful close keeps the finally block from
                        // closing it a second time.
                        outputStream = null;
                        saved = true;
                    }
                }
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {}
                }
                // Any failure after the insert removes the row, whether compress returned false,
                // no stream was opened, or an exception was thrown. This keeps an empty image out
                // of the gallery.
                if (!saved) context.getContentResolver().delete(uri, null, null);
            }
            if (!saved) return false;
            // Asks the media scanner to pick up the new image once it is fully written.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return true;
        } catch (Exception e) {
            // Network, decode and provider errors all end up as false, so the toast reports
            // failure.
            return false;
        } finally {
            try {
                // Runs on every path to release the HTTP input stream, including the early
                // returns.
                if (inputStream != null) inputStream.close();
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onPostExecute(Boolean success) {
        // Receives doInBackground's result, which picks one of the two toast strings.
        Toast.makeText(context, success ? R.string.image_downloader_success_toast
                : R.string.image_downloader_failure_toast, Toast.LENGTH_SHORT).show();
    }
}
