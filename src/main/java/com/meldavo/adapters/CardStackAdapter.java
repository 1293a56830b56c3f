/*
 * Turns a list of attendees into ProfileMatchCard objects once, at construction, skipping the
 * attendee that NativeNetworkingManager reports as logged in. The cards are then served to a card
 * stack as list items. The ArrayAdapter superclass is given no data: getCount and getItem read the
 * private card list instead. getView inflates a fresh layout for each position and lets the card
 * bind itself into it.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.profilematching.ProfileMatchCard;
import com.meldavo.nativenetworking.survey.SurveyQuestionPlaceholder;
import com.meldavo.utils.CardStack;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter for the CardStack.
 * 
 */
public class CardStackAdapter extends ArrayAdapter<ProfileMatchCard> {
  private FragmentActivity fragmentActivity;
  private CardStack cardStack;
  private VolleyNetworkQueue volleyNetworkQueue;
  private int resource;

  private List<ProfileMatchCard> profileMatchCards;

  private List<SurveyQuestionPlaceholder> myDisplayableQuestionList;

  /**
   * Constructor.
   * 
   * @param fragmentActivity
   *          activity.
   * @param cardStack
   *          card stack.
   * @param volleyNetworkQueue
   *          volley network queue.
   * @param p_resource
   *          resource id
   * @param attendees
   *          the attendee list.
   * @param displayableQuestionList
   *          the list of displayable question.
   */
  public CardStackAdapter(FragmentActivity fragmentActivity, CardStack cardStack,
      VolleyNetworkQueue volleyNetworkQueue, int p_resource, List<Attendee> attendees,
      List<SurveyQuestionPlaceholder> displayableQuestionList) {
    // Only the context and layout id reach ArrayAdapter; its own item list stays empty, which is
    // why getCount and getItem are overridden.
    super(fragmentActivity, p_resource);

    this.fragmentActivity = fragmentActivity;
    this.cardStack = cardStack;
    this.volleyNetworkQueue = volleyNetworkQueue;
    this.resource = p_resource;

    // Must be assigned before the card list is built, since every card is constructed with this
    // list and the activity, stack and queue set above.
    this.myDisplayableQuestionList = displayableQuestionList;

    createProfileMatchingFromAttendeeList(attendees);
  }

  private void createProfileMatchingFromAttendeeList(List<Attendee> attendees) {
    profileMatchCards = new ArrayList<>();

    for (Attendee attendee : attendees) {
      // Example: attendees [A, self, B] produce cards [A, B], so getCount is 2 and position 1 is
      // B.
      if (NativeNetworkingManager.getInstance(fragmentActivity).isLoggedAttendee(attendee)) {
        continue;
      }
      profileMatchCards.add(new ProfileMatchCard(fragmentActivity, attendee, cardStack,
          volleyNetworkQueue, myDisplayableQuestionList));
    }
  }

  @Override
  public int getCount() {
    return profileMatchCards == null ? 0 : profileMatchCards.size();
  }

  @Override
  public ProfileMatchCard getItem(int i) {
    return profileMatchCards == null ? null : profileMatchCards.get(i);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater layoutInflater = (LayoutInflater) fragmentActivity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // convertView is ignored, so each call inflates a new view and the card binds into it from
    // scratch.
    View view = layoutInflater.inflate(resource, parent, false);

    ProfileMatchCard profileMatchCard = getItem(position);

    if (profileMatchCard != null) {
      profileMatchCard.initCardWithView((ViewGroup) view);
    }

    return view;
  }
}
