package com.meldavo.imagesmanager;

import android.os.Bundle;

import com.meldavo.utils.MemoryCache;

/**
 * A component that follows the lifecycle of the fragment or activity holding it.
 */
public abstract class ActivityComponent {
    public abstract void onCreate(Bundle savedInstance);

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onResume();

    public abstract MemoryCache getMemoryCache();
}
