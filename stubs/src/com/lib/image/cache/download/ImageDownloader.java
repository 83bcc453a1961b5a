package com.lib.image.cache.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the image download and cache library that the SDK was built with, which is not
 * published: it downloads an image over HTTP(S) into the app's cache folder.
 */
public class ImageDownloader {

    private final Context context;
    private boolean cacheEnabled = false;

    public ImageDownloader(Context context) {
        this.context = context;
    }

    /**
     * When enabled, an image downloaded before is taken from the cache folder.
     */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    public static File download(Context context, String url) throws IOException {
        return new ImageDownloader(context).fetch(url);
    }

    private File fetch(String url) throws IOException {
        File file = new File(context.getCacheDir(), "image_" + Integer.toHexString(url.hashCode()));
        if (cacheEnabled && file.exists()) {
            return file;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } finally {
            connection.disconnect();
        }
        return file;
    }
}
