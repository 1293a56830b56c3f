/*
 * Recomputes the survey matching score of every stored attendee against the logged-in attendee's
 * survey answers, and saves only the scores that changed. onPreExecute sets the shared-preference
 * flag "SHARED_PREFERENCE_RECALCULATE_MATCHING_SCORES_IN_PROGRESS", and onPostExecute clears it.
 * onPostExecute then broadcasts "BROADCAST_RECALCULATE_FINISHED" with whether any score was
 * written. The recalculation runs only when a logged attendee exists and the context is alive.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.utils.SurveyUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/********************************************************************************************************************
 * Background task responsible with updating the matching score of each attendee currently in the cache.
 ********************************************************************************************************************/
public class UpdateMatchingScoreForAllTask extends AsyncTask<Void, Void, Void> {
    private WeakReference<Context> context;
    /**
     * Boxed flag: it is set to false in onPreExecute and turned true once any score is saved. It
     * stays null only if the context was already gone before the task started.
     */
    private Boolean updated;

    public UpdateMatchingScoreForAllTask(Context context) {
        super();
        this.context = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        if(context.get() != null) {
            ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_RECALCULATE_MATCHING_SCORES_IN_PROGRESS", true).apply();
            updated = false;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // we operate with logged in user only
        if(EventsManager.getInstance().getLoggedAttendee() != null && context.get() != null) {
            List<Attendee> allAttendees = AttendeeQueries.getInstance(context.get()).getAllAttendees();

            // retrieve logged in user survey answers list
            String loggedUserSurveyAnswersList = EventsManager.getInstance().getLoggedAttendee().getSurveyAnswerJsonPayload();
            // If the in-memory logged attendee has no answers, the stored attendee with the same
            // UUID is read and its answers are used instead.
            if(TextUtils.isEmpty(loggedUserSurveyAnswersList)) {
                Attendee loggedAttendee = AttendeeQueries.getInstance(context.get()).getAttendee(EventsManager.getInstance().getLoggedAttendee().getUuid());
                if(loggedAttendee != null) {
                    loggedUserSurveyAnswersList = loggedAttendee.getSurveyAnswerJsonPayload();
                }
            }


            // When no answers exist for the logged user, no score is touched and updated stays
            // false.
            if(loggedUserSurveyAnswersList != null) {
                // update each attendee score based on logged in user survey answer
                for (Attendee anAttendee : allAttendees) {

                    // Attendees without survey answers are skipped and keep their existing score.
                    if (anAttendee.getSurveyAnswerJsonPayload() != null) {
                        Integer currentScore = anAttendee.getMatchingScore();
                        int newScore = SurveyUtils.calculateMatchingSurveyScore(loggedUserSurveyAnswersList, anAttendee.getSurveyAnswerJsonPayload());
                        // Since newScore is an int, currentScore is unboxed and compared by value.
                        // A stored 40 against a computed 40 skips the write, while a null stored
                        // score is always written.
                        if(currentScore == null || currentScore != newScore) {
                            anAttendee.setMatchingScore(newScore);
                            // persist the attendee score based on the other attendee survey score
                            AttendeeQueries.getInstance(context.get()).insertOrReplaceFullAttendee(anAttendee, null, true);
                            updated = true;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(context.get() != null) {
            // The progress flag is cleared before the broadcast is sent, so a receiver that reads
            // it already sees false.
            ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_RECALCULATE_MATCHING_SCORES_IN_PROGRESS", false).apply();
            Intent intent = new Intent("BROADCAST_RECALCULATE_FINISHED");
            intent.putExtra("BROADCAST_PARAM_RESULT", updated);
            context.get().sendBroadcast(intent);
        }
    }
}
