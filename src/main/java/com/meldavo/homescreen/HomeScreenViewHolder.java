/*
 * Base class for home screen card holders. The constructor stores the context weakly, keeps the
 * managers and network queue, creates a Handler and then calls the subclass's initView, so
 * initView runs before any subclass field initializer or constructor body. Subclasses bind data in
 * configureHolder and can use shared helpers to do three things: fill an ad ViewFlipper from the
 * event configuration, draw pager indicator dots, and auto-advance either a flipper or a ViewPager
 * by reposting a Runnable on mFlipHandler. Both auto-advance paths share the single isFlipRunning
 * flag, and only configureAdsViewFlipper resets it.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class HomeScreenViewHolder extends RecyclerView.ViewHolder {

    static final int MESSAGES_LOADER_ID = 12;
    static final int AGENDA_LOADER_ID = 123;
    static final int MEETINGS_LOADER_ID = 1234;
    static final int RATE_LOADER_ID = 12345;
    /**
     * Delay in milliseconds between ViewPager auto-advances, so 5000 gives five seconds per page.
     */
    static int viewPagerFlipInterval = 5000;
    static int MAX_NUMBER_OF_DISPLAYED_SLICES = 5;
    ViewFlipper mViewFlipper;
    /**
     * Held weakly so the holder does not keep the context alive. Code that builds views checks
     * get() for null before using it.
     */
    WeakReference<Context> mContext;
    FragmentManager mFragmentManager;
    TextView mTitleText;
    CardView mCardView;
    ImageView[] imageViewsDotsArray;
    Handler mFlipHandler;
    ViewPager viewPager;
    LinearLayout pagerDotsParent;
    LinearLayout unreadMsgLayout;
    TextView containerValue;
    TextView containerLabel;
    LoaderManager mLoaderManager;
    VolleyNetworkQueue mVolleyNetworkQueue;
    /**
     * Set when a flip loop is scheduled. A running Runnable reposts itself only while this is
     * still true.
     */
    private boolean isFlipRunning = false;
    /**
     * View tag keys for each ad's link and its display time in seconds. The time is multiplied by
     * 1000 before being posted.
     */
    int TITLEBAR_LINK = R.id.titlebar_link;
    int TITLEBAR_DURATION = R.id.titlebar_duration;


    public HomeScreenViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager, VolleyNetworkQueue volleyNetworkQueue, CardView parent) {
        super(parent);
        mCardView = parent;
        mContext = new WeakReference<>(context);
        mFragmentManager = fragmentManager;
        mLoaderManager = loaderManager;
        mVolleyNetworkQueue = volleyNetworkQueue;
        mFlipHandler = new Handler();
        // Called last so the fields above are already set when the subclass looks up its views.
        initView(context);
    }

    abstract void initView(final Context context);

    abstract void configureHolder(CardDataModel cardDataModel);

    /**
     * Null check lets layouts without a value view share this helper.
     */
    void setContainerValue(int value) {
        if (containerValue != null) {
            containerValue.setText(String.valueOf(value));
        }
    }

    /**
     * Shows or hides the label, value and pager dots together, skipping any that the layout does
     * not have.
     */
    void setUnreadVisibility(boolean isVisible) {

        if (containerLabel != null) {
            containerLabel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (containerValue != null) {
            containerValue.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (pagerDotsParent != null) {
            pagerDotsParent.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Children follow the configured display order. For each id in that order, every ad item with
     * a matching id becomes a full-size ImageView tagged with its link and duration, so ids with
     * no match are skipped and an id listed twice shows twice. Example: order [b, a] with items a
     * and b yields children b, then a.
     */
    void configureAdsViewFlipper(ViewFlipper viewFlipper, Handler handler) {

        List<String> contentOrderArray = Arrays.asList(CurrentEventConfigurationProvider.getTitleBarAdsDisplayOrder());
        // Dropping every pending callback on the handler before clearing the flag stops any
        // earlier loop, so a rebind never runs two loops at once.
        viewFlipper.removeAllViews();
        handler.removeCallbacksAndMessages(null);
        isFlipRunning = false;


        if (contentOrderArray.size() > 0) {

            final ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> list = CurrentEventConfigurationProvider.getTitleBarAdsList();

            // Rotation starts only when ads exist and the context is still alive. Otherwise the
            // flipper is left empty.
            if (list != null && list.size() > 0 && mContext.get() != null) {

                for (final String orderItem : contentOrderArray) {
                    for (final TitlebarAdsConfiguration.TitlebarAdItem current : list) {
                        if (current.getId().equals(orderItem)) {
                            ImageView imageView = new ImageView(mContext.get());
                            imageView.setTag(TITLEBAR_LINK, current.getLink());
                            imageView.setTag(TITLEBAR_DURATION, current.getDuration());
                            imageView.setImageBitmap(current.getAdFile());
                            viewFlipper.addView(imageView, new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                    }
                }
                startFlipperIfNeeded(viewFlipper, handler);
            }
        }
    }

    /**
     * The array is sized to numberOfItems before the checks below. When the pager, the dot parent
     * and the context are all present, each dot moves the pager to its own index when tapped, and
     * the first dot starts out selected.
     */
    void configurePagerIndicatorDots(int numberOfItems) {
        imageViewsDotsArray = new ImageView[numberOfItems];
        if (viewPager != null && pagerDotsParent != null & (mContext.get() != null)) {
            pagerDotsParent.removeAllViews();
            for (int i = 0; i < imageViewsDotsArray.length; i++) {
                imageViewsDotsArray[i] = new ImageView(mContext.get());

                Utils.setNotVisitedDot(imageViewsDotsArray[i]);

                // A final copy of the loop index is needed so the anonymous listener can capture
                // it.
                final int finalI = i;
                imageViewsDotsArray[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(finalI);
                    }
                });

                pagerDotsParent.addView(imageViewsDotsArray[i]);
                pagerDotsParent.bringToFront();

            }
            // With zero items, no dot gets marked as selected.
            if (imageViewsDotsArray.length > 0) {
                Utils.setSelectedDot(imageViewsDotsArray[0]);
            }
        }
    }

    /**
     * Runs only when at least two ads exist and no loop is running. The first delay is the shown
     * ad's duration tag times 1000, so a duration of 4 waits 4000 ms. The tag must hold an Integer
     * for the unboxing cast to work.
     */
    private void startFlipperIfNeeded(final ViewFlipper viewFlipper, Handler handler) {
        if (isFlipRunning || viewFlipper == null) {
            return;
        } else {
            if (viewFlipper.getChildCount() > 1) {
                isFlipRunning = true;
                int time = (int) viewFlipper.getCurrentView().getTag(TITLEBAR_DURATION) * 1000;
                handler.postDelayed(getRunnable(viewFlipper, handler), time);
            }
        }
    }

    /**
     * Each run moves to the next child and wraps from the last child to index 0, so three children
     * go 0, 1, 2, 0. It then reposts itself using the newly shown ad's duration while
     * isFlipRunning is still true. Any exception is printed, and because the repost is then
     * skipped, the loop stops.
     */
    private Runnable getRunnable(final ViewFlipper viewFlipper, final Handler handler) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    int displayedChild = viewFlipper.getDisplayedChild();
                    if (displayedChild == viewFlipper.getChildCount() - 1) {
                        displayedChild = 0;
                    } else {
                        displayedChild++;
                    }
                    viewFlipper.setDisplayedChild(displayedChild);
                    if (isFlipRunning) {
                        int time = (int) viewFlipper.getCurrentView().getTag(TITLEBAR_DURATION) * 1000;
                        handler.postDelayed(this, time);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * Shares isFlipRunning with the ad flipper, so it does nothing while an ad loop is running. It
     * also requires an adapter with more than one page.
     */
    void startFlippingViewPagerIfNeeded(Handler flipHandler) {
        if (isFlipRunning || viewPager == null || viewPager.getAdapter() == null) {
            return;
        } else {
            if (viewPager.getAdapter().getCount() > 1) {
                isFlipRunning = true;
                flipHandler.postDelayed(getFlipRunnable(flipHandler), viewPagerFlipInterval);
            }
        }
    }

    /**
     * Moves one page forward with smooth scrolling, or jumps back to page 0 from the last page, so
     * three pages go 0, 1, 2, 0. It reposts every viewPagerFlipInterval ms while the flag stays
     * true, and an exception ends the loop.
     */
    private Runnable getFlipRunnable(final Handler handler) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (viewPager.getAdapter().getCount() - 1 == viewPager.getCurrentItem()) {
                        viewPager.setCurrentItem(0);
                    } else {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }
                    if (isFlipRunning) {
                        handler.postDelayed(this, viewPagerFlipInterval);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Uses the current event's primary color and ignores a null view.
     */
    void setEventPrimaryColorAsBackgroundColor(View view) {
        if (view != null) {
            view.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }


}
