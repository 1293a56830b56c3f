/*
 * Binds an Android image service for the lifetime of an activity and routes each downloaded bitmap
 * back to whoever asked for it. Pending requests live in a map keyed by URL, and a later request
 * for a URL already in the map is chained onto the first, so one download reaches every listener.
 * The activity lifecycle drives it: onCreate binds and creates the map, onPause cancels the
 * pending URLs at the service, onResume and a new service connection resubmit them, and onDestroy
 * unbinds. Until the service connects, requests are only stored and are sent when
 * onServiceConnected runs.
 */
package com.meldavo.imagesmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;

import com.meldavo.utils.ImageService;
import com.meldavo.utils.MemoryCache;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;

public class ImageServiceActivityComponent extends ActivityComponent implements ImageServiceListener {
    /**
     * Keys are the URLs still awaited, because an entry is removed as soon as its download
     * arrives. The map is created in onCreate, so requests must not be added before that call.
     */
    private HashMap<String, ManagedImageRequest> managedImageRequests;
    private MemoryCache memoryCache;
    /**
     * Held weakly so this component does not keep the activity alive; code checks get() for null
     * before using it.
     */
    private WeakReference<Context> context;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, which is why every
     * submit is guarded by a null test.
     */
    private ImageService imageService;
    /**
     * Records whether bindService succeeded, so onDestroy only unbinds a binding that was actually
     * made.
     */
    private boolean bound;

    public ImageServiceActivityComponent(Context context, MemoryCache memoryCache){
        this.context = new WeakReference<Context>(context);
        this.memoryCache = memoryCache;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // The assignment to bound sits inside the condition, so it only runs when the context
        // still exists; a missing context or a failed bind leaves bound false.
        if(context.get() == null || !(bound = context.get().bindService(new Intent(context.get(), ImageService.class), imageServiceConnection, Context.BIND_AUTO_CREATE))){
            System.out.println("failed connection");
        } else {
            System.out.println("Connecting");
        }
        // Created whether or not the bind worked, so requests can still queue and will be sent if
        // a connection arrives.
        managedImageRequests = new HashMap<String, ManagedImageRequest>();
    }

    @Override
    public void onDestroy() {
        // Unbinds whenever the bind succeeded.
        if(bound && context.get() != null){
            context.get().unbindService(imageServiceConnection);
            bound = false;
            context = null;
        }
    }

    @Override
    public void onPause() {
        // The map entries are kept while their service requests are cancelled, so onResume can
        // resubmit the same URLs.
        cancelPendingRequests();
    }

    @Override
    public void onResume() {
        restartPendingRequests();
    }

    @Override
    public MemoryCache getMemoryCache() {
        return memoryCache;
    }

    @Override
    public void onImageDownloaded(String url, Bitmap bitmap) {
        // A URL not in the map, already delivered or never requested, is ignored; removing the
        // entry first makes a repeated callback for the same URL do nothing.
        if(url != null && managedImageRequests.containsKey(url)){
            ManagedImageRequest imageRequest = managedImageRequests.remove(url);
            imageRequest.processImageResponse(bitmap);
        }
    }

    public void addManagedImageRequest(String url, ImageServiceListener listener){
        addManagedImageRequest(new ManagedImageRequest(url, listener));
    }

    /**
     * The map keys on URL; a request for a URL already present is chained to the existing entry.
     */
    private void addManagedImageRequest(ManagedImageRequest managedImageRequest){
        // Example: two rows request the same URL; the second becomes a similar request of the
        // first, the service request is cancelled and added again, and the single response later
        // reaches both listeners.
        if(managedImageRequests.containsKey(managedImageRequest.url)){
            //add the managed request to the already added one
            ManagedImageRequest managedImageRequest1 = managedImageRequests.get(managedImageRequest.url);
            managedImageRequest1.addSimilarRequest(managedImageRequest);
            if(imageService != null){
                imageService.cancelImageRequest(managedImageRequest1.url);
                imageService.addImageRequest(managedImageRequest1.url, this);
            }
            return;
        }
        managedImageRequests.put(managedImageRequest.url, managedImageRequest);
        if(imageService != null){
            imageService.addImageRequest(managedImageRequest.url, this);
        }
    }

    /**
     * Sends every URL still in the map; does nothing while the service is unbound.
     */
    private void restartPendingRequests(){
        if(imageService != null){
            for(String url : managedImageRequests.keySet()){
                imageService.addImageRequest(url, this);
            }
        }
    }

    /**
     * An exception during the loop stops the remaining cancels and is printed instead of thrown.
     */
    private void cancelPendingRequests(){
        if(managedImageRequests != null){
            try{
                for(String url : managedImageRequests.keySet()){
                    imageService.cancelImageRequest(url);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    private ServiceConnection imageServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            ImageServiceActivityComponent.this.imageService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the binder to be the ImageService.ServiceBinder type; anything
            // else throws ClassCastException.
            ImageService.ServiceBinder serviceBinder = (ImageService.ServiceBinder) binder;
            ImageServiceActivityComponent.this.imageService = serviceBinder.getService();
            //default behaviour after connection
            restartPendingRequests();
        }
    };

    /**
     * One requester of a URL, plus any later requesters of the same URL chained to it.
     */
    private static class ManagedImageRequest {

        void addSimilarRequest(ManagedImageRequest similarRequest) {
            if(this.similarRequest == null){
                this.similarRequest = new LinkedList<ManagedImageRequest>();
            }
            this.similarRequest.add(similarRequest);
        }

        private String url;
        private ImageServiceListener listener;
        private LinkedList<ManagedImageRequest> similarRequest;
        /**
         * Set only by the constructor, always to LISTENER, so processImageResponse always calls
         * the listener.
         */
        private Type type;

        public enum Type{
            LISTENER, IMAGE_VIEW;
        }

        ManagedImageRequest(String url, ImageServiceListener listener){
            this.url = url;
            this.listener = listener;
            type = Type.LISTENER;
        }

        /**
         * Calls this request's listener first, then each chained request in the order it was
         * added; chained requests never gain chains of their own, because addSimilarRequest is
         * only called on the map entry.
         */
        void processImageResponse(Bitmap imageResponse){
            if(type == Type.LISTENER){
                listener.onImageDownloaded(url, imageResponse);
            }
            if(this.similarRequest != null){
                for(ManagedImageRequest imageRequest : this.similarRequest){
                    imageRequest.processImageResponse(imageResponse);
                }
            }
        }
    }
}
