/*
 * Runs as an AsyncTask started with one URL string. doInBackground downloads and decodes the image
 * on a worker thread, and onPostExecute hands the bitmap to the listener on the main thread. The
 * listener must be registered before the task finishes; without one the result is dropped. Only
 * the first parameter is read.
 */
package com.evdenor.manager.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.evdenor.manager.PIOLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one image off the main thread and hands the decoded bitmap, or null on any failure,
 * to the registered listener on the main thread.
 */
public class EvdeNorGetImageTask extends AsyncTask<String, Void, Bitmap>
{
    /** Receives the result of the download. */
    public interface EvdeNorImageDownloadListener
    {
        void downloadComplete(Bitmap result);
    }

    /**
     * There is a single listener slot; registering again replaces the previous listener.
     */
    private EvdeNorImageDownloadListener mListener;

    public void registerEvdeNorImageDownloadListener(EvdeNorImageDownloadListener listener)
    {
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params)
    {
        // Null or empty params, or a null first URL, give a null bitmap without any network call.
        if (params == null || params.length == 0 || params[0] == null)
        {
            PIOLogger.v("PIOGIT dIB No image url");
            return null;
        }

        URLConnection connection = null;
        try
        {
            connection = new URL(params[0]).openConnection();
            // Both connect and read are limited to 15 seconds; a timeout lands in the catch block
            // and yields null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream())
            {
                // decodeStream returns null for data it cannot decode as an image, and that null
                // is passed on.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null)
                {
                    PIOLogger.v("PIOGIT dIB Unable to decode image from " + params[0]);
                }
                return bitmap;
            }
        }
        catch (Exception e)
        {
            // Any exception, including a malformed URL, is logged and turned into null, so a
            // registered listener is still called.
            PIOLogger.v("PIOGIT dIB Error fetching image: " + e.getMessage());
            return null;
        }
        finally
        {
            // Only HTTP connections are disconnected. The instanceof test also skips a null
            // connection when building the URL failed.
            if (connection instanceof HttpURLConnection)
            {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        if (mListener != null)
        {
            mListener.downloadComplete(result);
        }
    }
}
