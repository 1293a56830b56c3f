/*
 * Shows one image, loaded from a URL, in an InteractiveMapView, with a loading panel and a retry
 * panel. newInstance stores the URL and writes the title and action-bar flag into static fields.
 * onCreateView inflates the layout once and builds a main-thread Handler, and onActivityCreated
 * finds the map view. Each onResume shows the loading panel and starts a worker thread that calls
 * LoadImageManager; a bitmap it returns at once, or one later sent to the handler, goes through
 * setImageBitmap. The paused flag, shared by the lifecycle callbacks and the handler, makes
 * bitmaps that arrive while paused get recycled instead of shown.
 */
package com.meldavo.detailview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.service.LoadImageManager;
import com.meldavo.widget.InteractiveMapView;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegTextView;

/**
 * The anonymous Handler is an inner class that holds the fragment; the annotation silences the
 * lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class DetailImageViewFragment extends BaseFragment implements View.OnClickListener{

    private String url;
    private InteractiveMapView mapView;
    Handler mHandler;
    /*package*/ static String titleString;
    /**
     * Set in onPause and cleared in onResume and onCreate; read by the handler on the main thread.
     */
    private boolean paused;
    /*package*/ static boolean displayBar;

    /**
     * Inflated once and reused whenever the view is recreated; onDestroy drops it.
     */
    private View view;

    // Required public constructor
    public DetailImageViewFragment(){
    }

    public void setImageUrl(String url) {
        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null){
            view = View.inflate(getActivity(), R.layout.detail_image_view_fragment, null);
            view.findViewById(R.id.retryButton).setOnClickListener(this);
            ((MegTextView)view.findViewById(R.id.txtVwDetailImageLoadingText)).setText(LocalizationManager.getString("loading_image"));
            ((MegButton)view.findViewById(R.id.retryButton)).setText(LocalizationManager.getString("retry"));
            ((MegTextView)view.findViewById(R.id.txtVwDetailImageErrorText)).setText(LocalizationManager.getString("error_downloading_image"));
            // Created without a Looper, so it binds to the thread running onCreateView, the main
            // thread; the worker thread posts UI work through it.
            mHandler = new Handler(){

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Failure path: switch to the retry panel, with a toast only while the
                        // fragment is visible.
                        case 101:
                            errorLoadingImage();
                            if (isVisible()){
                                Toast.makeText(DetailImageViewFragment.this.getContext(), LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 102:
                            if (msg.what != 102){
                                break;
                            }
                            // While paused the bitmap is recycled instead of shown; the next
                            // onResume starts a fresh load anyway.
                            if (paused){
                                if (msg.obj != null){
                                    ((Bitmap) msg.obj).recycle();
                                }
                                break;
                            }
                            // Falls through to default, which only breaks.
                            setImageBitmap((Bitmap)msg.obj);
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
        } else{
            // A view can have only one parent, so the reused tree is detached from the old
            // container before it is returned.
            if (view.getParent() != null){
                ((ViewGroup)view.getParent()).removeView(view);
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the URL only when newInstance did not set one, as when the system recreates the
        // fragment through the public constructor.
        if (url == null && savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            setImageUrl(url);
        }
        // Runs after onCreateView, so getView() is non-null for initViews.
        onCreate();
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);
        if (url != null) {
            outState.putString("url", url);
        }
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
        }
    }

    @Override
    public void onResume() {
        if (isTitleUpdateAllowed() && titleString != null){
            getActivity( ).setTitle(titleString);
        }
        paused = false;
        // Reloads on every resume, since onPause cleared the map view.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        loadValuesInBackground();
        super.onResume();
    }

    @Override
    public boolean shouldDisplayActionBar(){
        return DetailImageViewFragment.displayBar;
    }

    @Override
    public void onPause() {
        this.paused = true;
        // With null, setImageBitmap takes its else branch and clears the map view.
        setImageBitmap(null);
        super.onPause();
    }

    @Override
    public void onStop() {
        setImageBitmap(null);
        super.onStop();
    }

    protected void onCreate() {
        paused = false;
        initViews();
    }

    /*package*/ void errorLoadingImage() {
        // findViewById throws if the view is gone; the exception is printed rather than
        // propagated.
        try {
            if (isVisible()){
                findViewById(R.id.loading).setVisibility(View.GONE);
                findViewById(R.id.retry).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        mapView = (InteractiveMapView)findViewById(R.id.mapView);
    }

    /**
     * Throws NullPointerException before onCreateView or after the view is destroyed.
     */
    private View findViewById(int id) {
        return getView().findViewById(id);
    }

    public void setImageBitmap(Bitmap bitmap) {

        // Shows the bitmap only when the fragment has an activity and a view.
        if (bitmap != null && getActivity() != null && getView() != null) {
            if (mapView != null) {
                findViewById(R.id.loading).setVisibility(View.GONE);
                findViewById(R.id.retry).setVisibility(View.GONE);
                mapView.setBitmap(bitmap, null, null, true);

                // Posted, so the resize runs on a later turn of the main loop, after setBitmap
                // returns.
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mapView != null){
                            mapView.resizeAndReposition();
                        }
                    }
                });
            }
        }
        else {
            // A bitmap that cannot be shown is recycled here.
            if (bitmap != null) {
                bitmap.recycle();
            }

            if (mapView != null){
                mapView.clear();
            }
        }
    }

    @Override
    public Context getContext() {
        // Returns the view's context, which is the activity passed to View.inflate.
        return view.getContext();
    }

    /**
     * Runs on the worker thread and returns early when no URL is set.
     */
    private void setValues() {
        if (url == null){
           return;
        }
        String imageURL = url;

        // Strip the query part of the URL before loading
        if (imageURL.contains("?")){
            // Example: "img/a.png?w=2" becomes "img/a.png".
            imageURL = imageURL.substring(0, imageURL.indexOf("?"));
        }

        // The handler is passed along; handleMessage reacts to what 101 and 102 messages on it
        // carry.
        final Bitmap bitmap = LoadImageManager.loadImage(getContext(),imageURL, mHandler, 0, true);


        if (bitmap != null) {
            // Views may only be touched on the main thread, hence the post.
            mHandler.post(new Runnable() {

                public void run() {
                    setImageBitmap(bitmap);
                }

            });
        }
        else {
            // With no bitmap yet, the retry panel is hidden; getView is checked and exceptions are
            // swallowed because the fragment may be gone by then.
            mHandler.post(new Runnable() {

                public void run() {
                    try {
                        if (getView() != null){
                            findViewById(R.id.retry).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {}
                }
            });
        }
    }

    private void loadValuesInBackground() {
        // Starts a new thread on each call, so a resume and a retry tap can run two loads at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception from setValues is printed and ends the thread.
                try {
                    setValues();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.retryButton:
                // Retrying reruns the same background load.
                loadValuesInBackground();
                break;

        }
    }

    @Override
    public void onDestroy() {
        // Drops the handler, URL and cached view so they are not kept after destruction.
        mHandler = null;
        url = null;
        view = null;
        super.onDestroy();
    }

    public static DetailImageViewFragment newInstance(Context context, String url, DatabaseEntityHelper.DatabaseEntityAliases dbAlias, String entityId, boolean displayBar, String titleString){
        DetailImageViewFragment detailImageViewFragment = new DetailImageViewFragment();
        // Logs the alias and entity id before the instance is configured.
        LoggingUtils.logInAnalytics(  "show_image" + "|" +  "meglink://" + dbAlias + "/" + entityId);
        LoggingUtils.logEventInGA("Detail view", "Detail image", "(" + dbAlias + "):" + entityId);
        detailImageViewFragment.setImageUrl(url);
        DetailImageViewFragment.titleString = titleString;
        DetailImageViewFragment.displayBar = displayBar;
        return detailImageViewFragment;
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The home item is added only when EventsManager reports the home button as visible.
        if (EventsManager.getInstance().isHomeButtonVisibleInApp()){
            addHomeMenuItem(menu);
        }
    }
}
