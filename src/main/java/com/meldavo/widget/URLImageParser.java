/*
 * Supplies images for HTML rendered into a TextView. Inline base64 data URIs are decoded at once,
 * while any other source gets an empty placeholder drawable that a background task fills after
 * downloading the image over HTTP. When the download finishes, the task scales the image to 200 px
 * wide, hands it to the placeholder, and makes the TextView redraw and grow by the image's height.
 */
package com.meldavo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Base64;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class URLImageParser implements Html.ImageGetter {
    Context c;
    TextView container;
    URLDrawable urlDrawable;

    public URLImageParser(Context context, TextView textView) {
        this.c = context;
        this.container = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        urlDrawable = new URLDrawable();

        // A source that starts with "data" and contains "base64" takes this path. replaceAll
        // strips everything up to the last "base64", the remainder is decoded synchronously, and
        // the result's bounds are set to the bitmap's intrinsic size.
        if (source.matches("data:*.*base64.*")) {
            // CONVERT BASE 64 TO IMAGE
            byte[] imageByte = Base64.decode(
                    source.replaceAll("data:*.*base64", ""), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0,
                    imageByte.length);
            Drawable drawable = new BitmapDrawable(c.getResources(), bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            return drawable;

        } else {

            // The placeholder starts with no inner drawable and empty bounds, so it draws nothing
            // until the task fills it.
            URLDrawable urlDrawable = new URLDrawable();

            ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask(
                    urlDrawable);

            asyncTask.execute(source);

            // return reference to URLDrawable which will asynchronously load
            // the image specified in the src tag
            return urlDrawable;
        }
    }

    public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
        URLDrawable urlDrawable;
        DefaultHttpClient httpClient;

        public ImageGetterAsyncTask(URLDrawable d) {
            this.urlDrawable = d;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            String source = params[0];
            return fetchDrawable(source);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if(result != null) {
                float maxWidth = 200.0f;
                // Each downloaded image is scaled to 200 px wide, enlarging small ones. For
                // example, 400×300 gives factor 0.5 and 200×150, while 100×50 gives factor 2 and
                // 200×100.
                float scaleFactor = maxWidth/ result.getIntrinsicWidth();
                int intrinsicWidth = (int) (result.getIntrinsicWidth() * scaleFactor);
                int intrinsicHeight = (int) (result.getIntrinsicHeight() * scaleFactor);

                // The placeholder and the real drawable get the same bounds, since the
                // placeholder's draw just delegates to the inner one.
                urlDrawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                result.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                urlDrawable.drawable = result;

                URLImageParser.this.container.invalidate();
                // The container grows by the scaled height set above.
                URLImageParser.this.container.setHeight((URLImageParser.this.container.getHeight()
                        + intrinsicHeight));
            }
        }

        public Drawable fetchDrawable(String urlString) {
            InputStream is = null;
            try {
                is = fetch(urlString);
                // A null from createFromStream throws at setBounds and is caught, so it also ends
                // as null.
                Drawable drawable = Drawable.createFromStream(is, "src");
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                return drawable;
            } catch (Exception e) {
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                // fetch sets httpClient, so it is non-null here once a request was attempted, and
                // shutting down its connection manager releases the connection.
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }

        private InputStream fetch(String urlString) throws IOException {
            httpClient = new DefaultHttpClient();
            HttpGet request = new HttpGet(urlString);
            HttpResponse response = httpClient.execute(request);
            return response.getEntity().getContent();
        }
    }

    public class URLDrawable extends BitmapDrawable {
        // the drawable that you need to set, you could set the initial drawing
        // with the loading image if you need to
        protected Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
