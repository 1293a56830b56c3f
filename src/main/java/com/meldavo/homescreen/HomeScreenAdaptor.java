/*
 * Supplies the home screen RecyclerView with one card per CardDataModel in the list it is given.
 * getItemViewType turns each model's card type into an int, onCreateViewHolder turns that int back
 * into a card layout and a matching holder subclass, and onBindViewHolder hands the model to the
 * holder's configureHolder. Every holder is built with the same activity, loader manager, fragment
 * manager and network queue passed to the constructor, so cards that start loaders or pagers share
 * those objects.
 */
package com.meldavo.homescreen;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;

import java.util.List;

public class HomeScreenAdaptor extends RecyclerView.Adapter<HomeScreenViewHolder> {
    private List<CardDataModel> mCardDataModelList;
    private FragmentActivity    mFragmentActivity;
    private LoaderManager       mLoaderManager;
    private FragmentManager     mFragmentManager;
    private VolleyNetworkQueue  mVolleyNetworkQueue;

    /**
     * The list reference is kept as passed, so later changes to that list show only after the
     * adapter is notified of them.
     */
    HomeScreenAdaptor(FragmentActivity fragmentActivity, LoaderManager loaderManager, FragmentManager fragmentManager, VolleyNetworkQueue volleyNetworkQueue, List<CardDataModel> cardDataModels) {
        mFragmentActivity = fragmentActivity;
        mLoaderManager = loaderManager;
        mCardDataModelList = cardDataModels;
        mFragmentManager = fragmentManager;
        mVolleyNetworkQueue = volleyNetworkQueue;
    }

    @NonNull
    @Override
    public HomeScreenViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType is the card type value returned by getItemViewType; the checks run in
        // order, and each match inflates its own layout without attaching it to the parent, as
        // RecyclerView requires.
        if(CardType.MESSAGE.getValue() == viewType) {
            CardView cardView = (CardView) LayoutInflater.from(mFragmentActivity).inflate(R.layout.home_screen_card_type1, parent, false);
            return new HomeScreenMessageViewHolder(mFragmentActivity, mLoaderManager, mFragmentManager, mVolleyNetworkQueue, cardView);
        }
        if(CardType.AGENDA.getValue() == viewType) {
            CardView cardView = (CardView) LayoutInflater.from(mFragmentActivity).inflate(R.layout.home_screen_card_type2, parent, false);
            return new HomeScreenAgendaViewHolder(mFragmentActivity, mLoaderManager, mFragmentManager, mVolleyNetworkQueue, cardView);
        }
        if(CardType.MEETINGS.getValue() == viewType) {
            CardView cardView = (CardView) LayoutInflater.from(mFragmentActivity).inflate(R.layout.home_screen_card_type3, parent, false);
            return new HomeScreenMeetingsViewHolder(mFragmentActivity, mLoaderManager, mFragmentManager, mVolleyNetworkQueue, cardView);
        }
        // The rating card uses the layout numbered 5, while the fallback below uses the layout
        // numbered 4.
        if(CardType.RATE.getValue() == viewType) {
            CardView cardView = (CardView) LayoutInflater.from(mFragmentActivity).inflate(R.layout.home_screen_card_type5, parent, false);
            return new HomeScreenRatingViewHolder(mFragmentActivity, mLoaderManager, mFragmentManager, mVolleyNetworkQueue, cardView);
        }
        //CardType.Sponsors
        CardView cardView = (CardView) LayoutInflater.from(mFragmentActivity).inflate(R.layout.home_screen_card_type4, parent, false);
        // Any view type not matched above ends up as a sponsors card.
        return new HomeScreenSponsorsViewHolder(mFragmentActivity, mLoaderManager, mFragmentManager, mVolleyNetworkQueue, cardView);
    }

    @Override
    public void onBindViewHolder(@NonNull HomeScreenViewHolder holder, int position) {
        holder.configureHolder(mCardDataModelList.get(position));
    }

    @Override
    public int getItemCount() {
        return mCardDataModelList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the type from the same list that onBindViewHolder and getItemCount use, so
        // position must be within that list's size.
        return mCardDataModelList.get(position).getCardType().getValue();
    }
}
