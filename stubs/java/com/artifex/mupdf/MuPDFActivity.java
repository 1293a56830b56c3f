/*
 * Stand-in for com.artifex.mupdf.MuPDFActivity of the app's MuPDF map module (not served; the PDF
 * renderer is not rebuilt). Despite its name it is a controller, not an Activity: getView(path)
 * gives a ReaderView for a PDF file that exists (a map URL stands for its downloaded copy), loads
 * the first page in the background (its size from the platform's PdfRenderer, or else from the
 * file's MediaBox, or else US Letter; its image from PdfRenderer where that works), then sends the
 * "pdf_loaded" broadcast the map waits for. It keeps the map's hotspots and reports the ones under a
 * tap, and puts the map's layers over the page.
 */
package com.artifex.mupdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.meldavo.MultiEventsApplication;
import com.meldavo.map.HotSpot;
import com.meldavo.map.MapViewFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFActivity {

    public static final String ACTION_PDF_LOADED = "pdf_loaded";

    private static final int RENDER_MAX_SIDE = 2048;
    private static final int MEDIA_BOX_SCAN_BYTES = 4 * 1024 * 1024;
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    private final Context context;
    private final MapViewFragment.OnReaderViewOnTouchFinished touchFinishedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vector<HotSpot> hotSpots = new Vector<>();
    private final Adapter adapter = new Adapter();
    private OnClickHotspots hotspotClickListener;
    private ReaderView readerView;
    private String path;
    private boolean pdfLoaded;

    public MuPDFActivity(Context context, MapViewFragment.OnReaderViewOnTouchFinished touchFinishedListener) {
        this.context = context;
        this.touchFinishedListener = touchFinishedListener;
    }

    /**
     * The reader showing the PDF at filePath, or null when there is no such file. A new path starts
     * loading it; "pdf_loaded" is broadcast when it is shown.
     */
    public ViewGroup getView(String filePath) {
        if (filePath != null && !new File(filePath).isFile()) {
            filePath = localCopyOf(filePath);
        }
        if (filePath == null || new File(filePath).length() == 0) {
            return null;
        }
        if (readerView == null) {
            readerView = new ReaderView(context);
            readerView.setListener(new ReaderView.Listener() {
                @Override
                public void onTap(float x, float y, boolean longPress) {
                    if (hotspotClickListener == null) {
                        return;
                    }
                    Vector<HotSpot> hits = new Vector<>();
                    for (HotSpot hotSpot : hotSpots) {
                        if (hotSpot.contains(x, y)) {
                            hits.add(hotSpot);
                        }
                    }
                    if (longPress) {
                        hotspotClickListener.onLongPressHotSpots(hits);
                    } else {
                        hotspotClickListener.onClickHotSpots(hits);
                    }
                }

                @Override
                public void onTouchFinished() {
                    if (touchFinishedListener != null) {
                        touchFinishedListener.readerViewOnTouchFinished();
                    }
                }
            });
        }
        if (!filePath.equals(path)) {
            path = filePath;
            pdfLoaded = false;
            load(filePath);
        }
        return readerView;
    }

    private void load(final String filePath) {
        new Thread(() -> {
            final Object[] page = readFirstPage(filePath);
            mainHandler.post(() -> {
                // A later getView with another file, or onDestroyPdfViewer, makes this load stale.
                if (!filePath.equals(path) || readerView == null) {
                    if (page[0] != null) {
                        ((Bitmap) page[0]).recycle();
                    }
                    return;
                }
                readerView.setPage((Bitmap) page[0], (Float) page[1], (Float) page[2]);
                pdfLoaded = true;
                context.sendBroadcast(new Intent(ACTION_PDF_LOADED).setPackage(context.getPackageName()));
            });
        }, "pdf-page-loader").start();
    }

    /**
     * Where DocumentDownloadProgressFragment.downloadMap keeps a map given by URL: the event assets
     * folder, the URL without '?', ':' and '%', plus "." and its extension.
     */
    private static String localCopyOf(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
        return MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath() + "/"
                + url.replace("?", "").replace(":", "").replace("%", "") + "." + extension;
    }

    /** {bitmap or null, width, height} of the first page, sizes in points. */
    private static Object[] readFirstPage(String filePath) {
        Bitmap bitmap = null;
        float width = 0;
        float height = 0;
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            if (renderer.getPageCount() > 0) {
                try (PdfRenderer.Page page = renderer.openPage(0)) {
                    width = page.getWidth();
                    height = page.getHeight();
                    if (width > 0 && height > 0) {
                        float scale = Math.min(RENDER_MAX_SIDE / width, RENDER_MAX_SIDE / height);
                        bitmap = Bitmap.createBitmap(Math.round(width * scale), Math.round(height * scale), Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                }
            }
        } catch (Exception | LinkageError e) {
            // The platform renderer could not read it (or is not there): only the size is read below.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        if (width <= 0 || height <= 0) {
            float[] box = readMediaBox(filePath);
            width = box[0];
            height = box[1];
        }
        return new Object[]{bitmap, width, height};
    }

    /** Width and height of the first MediaBox in the file, US Letter (612 x 792) when none is readable. */
    static float[] readMediaBox(String filePath) {
        byte[] buffer = new byte[MEDIA_BOX_SCAN_BYTES];
        int length = 0;
        try (InputStream in = new FileInputStream(filePath)) {
            for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) != -1; ) {
                length += n;
            }
        } catch (IOException e) {
            length = 0;
        }
        Matcher matcher = MEDIA_BOX.matcher(new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
        if (matcher.find()) {
            try {
                float width = Math.abs(Float.parseFloat(matcher.group(3)) - Float.parseFloat(matcher.group(1)));
                float height = Math.abs(Float.parseFloat(matcher.group(4)) - Float.parseFloat(matcher.group(2)));
                if (width > 0 && height > 0) {
                    return new float[]{width, height};
                }
            } catch (NumberFormatException ignored) {
                // Falls through to the default size.
            }
        }
        return new float[]{612f, 792f};
    }

    public ReaderView getPdfReaderView() {
        return readerView;
    }

    public boolean isPDFLoaded() {
        return pdfLoaded;
    }

    public void setPDFLoaded(boolean pdfLoaded) {
        this.pdfLoaded = pdfLoaded;
    }

    public void setHotspotClickListener(OnClickHotspots listener) {
        this.hotspotClickListener = listener;
    }

    public void addHotSpot(HotSpot hotSpot) {
        hotSpots.add(hotSpot);
    }

    public void clearAllHotSpots() {
        hotSpots.clear();
    }

    /** Zooms the page so that the normalized rectangle fills the reader, centred. */
    public void setCenterAndScale(RectF rect) {
        if (readerView != null && rect != null) {
            readerView.setCenterAndScale(rect);
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Stops any load, frees the page and detaches the reader. */
    public void onDestroyPdfViewer() {
        path = null;
        pdfLoaded = false;
        hotSpots.clear();
        if (readerView != null) {
            readerView.setPage(null, 612f, 792f);
            if (readerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) readerView.getParent()).removeView(readerView);
            }
            readerView = null;
        }
    }

    /** Puts the map's layers over the page, in the order they are added (the last on top). */
    public class Adapter {
        private View navigationView;

        /** The route layer; replaces a previous one. */
        public void setNavigationView(View view) {
            if (readerView == null) {
                return;
            }
            if (navigationView != view) {
                readerView.removeOverlay(navigationView);
            }
            navigationView = view;
            readerView.addOverlay(view);
        }

        public void addBoothLogosToGroupView(View view) {
            addLayer(view);
        }

        public void addBoothTitlesToGroupView(View view) {
            addLayer(view);
        }

        public void addFavoriteBoothsToGroupView(View view) {
            addLayer(view);
        }

        public void addVenueBoothsToGroupView(View view) {
            addLayer(view);
        }

        public void addMarkerLayerToGroupView(View view) {
            addLayer(view);
        }

        private void addLayer(View view) {
            if (readerView != null) {
                readerView.addOverlay(view);
            }
        }
    }
}
