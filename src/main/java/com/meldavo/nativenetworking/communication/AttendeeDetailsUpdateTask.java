/*
 * Sends the logged attendee's edited profile to the server as a JSON PUT authorized by the session
 * token and maps the HTTP status to an update result. getRequestJSON builds the body from the
 * Attendee. It turns the two free-text fields into HTML and, when the image is flagged as
 * modified, embeds the picture as Base64 JPEG data or an explicit null. The request runs on a
 * worker thread. onPostExecute runs on the main thread: it asks the manager to fetch the logged
 * attendee from the server again, then broadcasts the result.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.AttendeeDetailsUpdateResult;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.service.HttpsNetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeDetailsUpdateTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context>      context;
    private HttpResponse                response        = null;
    private String                      urlString;
    private Attendee                    modifiedAttendee;
    /**
     * Read only when attendeeImageModified is true; in that case a null file sends "image": null.
     */
    private File                        file;
    private boolean                     attendeeImageModified;
    private AttendeeDetailsUpdateResult result          = AttendeeDetailsUpdateResult.Undefined;


    public AttendeeDetailsUpdateTask(Context context, Attendee attendeeToUpdate, File file, boolean attendeeImageModified){
        this.context            = new WeakReference<Context>(context);
        this.modifiedAttendee   = attendeeToUpdate;
        this.file               = file;
        this.attendeeImageModified = attendeeImageModified;
        this.urlString          = String.format("%s/v1/networks/%s/attendees/%s",
                                                NativeNetworkingManager.getInstance(context).getApiHost(),
                                                NativeNetworkingManager.getInstance(context).getApiKey(),
                                                EventsManager.getInstance().getLoggedAttendee().getUuid());
    }

    @Override
    protected Void doInBackground(Void... voids) {
        performAttendeeDetailsUpdate();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(this.context.get() != null){
            // The server fetch is requested whatever the result, before the broadcast; if the
            // Context is gone, neither happens.
            NativeNetworkingManager.getInstance(context.get()).fetchLoggedAttendeeDetailsFromServer(true);
            
            Intent i = new Intent("BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED");
            i.putExtra("BROADCAST_PARAM_RESULT", result);
            this.context.get().sendBroadcast(i);
        }
    }

    private void performAttendeeDetailsUpdate(){
        // When execute threw, RequestFailed is already set and the response is not read.
        if(performRequest()) {
            handleResponse();
        }
    }

    private boolean performRequest() {

        // A null body, from an undecodable image or a JSONException, makes toString inside the try
        // throw, and the request ends as RequestFailed.
        JSONObject updateAttendeeJSON = getRequestJSON();
        HttpClient httpclient = HttpsNetworkManager.getDefaultHttpClient();

        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        try {
            HttpPut request = new HttpPut(urlString);
            // The session token is read from the manager at send time and is the only credential
            // on this PUT.
            request.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());

            StringEntity postEntity = new StringEntity(updateAttendeeJSON.toString(), HTTP.UTF_8);
            postEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            request.setEntity(postEntity);
            response = httpclient.execute(request);
        } catch (Exception e)
        {
            result = AttendeeDetailsUpdateResult.RequestFailed;
            return false;
        }

        return true;
    }

    private void handleResponse(){
        try {
            if(response != null){
                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    // Only 200 counts as success. A 401 maps to Invalid, while a 404 and every
                    // other status map to RequestFailed.
                    case HttpStatus.SC_OK : {
                        result = AttendeeDetailsUpdateResult.Succeeded;
                    } break;

                    case HttpStatus.SC_NOT_FOUND : {
                        result = AttendeeDetailsUpdateResult.RequestFailed;
                    } break;

                    case HttpStatus.SC_UNAUTHORIZED : {
                        result = AttendeeDetailsUpdateResult.Invalid;
                    } break;

                    default : {
                        result = AttendeeDetailsUpdateResult.RequestFailed;
                    }
                }
            } else {	// Request failed
                result = AttendeeDetailsUpdateResult.RequestFailed;
            }
        } catch (Exception e) {
            // Exceptions while reading the reply end as RequestFailed, not as a crash.
            result = AttendeeDetailsUpdateResult.RequestFailed;
        }
    }

    private JSONObject getRequestJSON()
    {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null attendee fields are left
            // out of the body rather than sent as null.
            json.put("title", modifiedAttendee.getTitle());
            json.put("first_name", modifiedAttendee.getFirstName());
            json.put("last_name", modifiedAttendee.getLastName());
            json.put("company", modifiedAttendee.getCompany());
            json.put("position", modifiedAttendee.getPosition());
            json.put("tags", modifiedAttendee.getTags());

            String aboutMe = modifiedAttendee.getAboutMe();
            // Non-empty text goes out as HTML. Html.toHtml wraps it in a paragraph element and
            // escapes characters, so "a<b" appears as "a&lt;b" inside <p>. Null or empty text is
            // sent as "".
            aboutMe = (!TextUtils.isEmpty(aboutMe)) ? Html.toHtml(new SpannableString(aboutMe)) : "";
            json.put("about_me", aboutMe);

            String aboutCompany = modifiedAttendee.getAboutMyCompany();
            // Same conversion as about_me: non-empty text becomes paragraph-wrapped escaped HTML,
            // and null or empty text becomes "".
            aboutCompany = (!TextUtils.isEmpty(aboutCompany)) ? Html.toHtml(new SpannableString(aboutCompany)) : "";
            json.put("about_my_company", aboutCompany);

            json.put("phone", modifiedAttendee.getPhone());
            json.put("email", modifiedAttendee.getEmail());
            json.put("twitter", modifiedAttendee.getTwitter());
            json.put("xing", modifiedAttendee.getXing());
            json.put("linkedin", modifiedAttendee.getLinkedInd());

            // Each website becomes one string element in list order; an empty list sends
            // "websites": [].
            List<String> webSitesToAdd =  modifiedAttendee.getWebSites();
            JSONArray webSitesJsonArray = new JSONArray();
            for(String webSite:webSitesToAdd){
                webSitesJsonArray.put(webSite);
            }
            json.put("websites", webSitesJsonArray);

            // When this is false, no "image" key is written, so the picture is not part of the
            // update.
            if(attendeeImageModified){
                JSONObject attandeeImage = new JSONObject();
                if(file != null){
                    attandeeImage.put("filename", file.getName());
                    // The type comes from the path's extension, lowercased. For example,
                    // ".../Photo.JPG" gives "image/jpg".
                    String extention = "image/" + MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath()).toLowerCase();
                    attandeeImage.put("content_type", extention);
                    String base64EncodedImage = getBase64EncodedImage(file.getAbsolutePath());
                    // An image that cannot be decoded drops the whole body: getRequestJSON returns
                    // null, and performRequest then reports RequestFailed.
                    if(base64EncodedImage == null){
                        return null;
                    }
                    attandeeImage.put("base64_encoded_data", base64EncodedImage);
                    json.put("image", attandeeImage);
                } else {
                    // JSONObject.NULL writes a literal JSON null, which put(null) would not do
                    // because it removes the key.
                    json.put("image", JSONObject.NULL);
                }
            }

            return json;
        } catch (JSONException e) {
        }
        // Reached only after a JSONException.
        return null;
    }

    /**
     * Returns null when the file is not a decodable image, since BitmapFactory.decodeFile returns null then.
     * The bitmap is re-encoded as JPEG at quality 100, and Base64.DEFAULT inserts line breaks into
     * the output.
     */
    private String getBase64EncodedImage(String imagePath) {
        // decodeFile loads the whole image at full size into memory before it is re-encoded.
        Bitmap bm = BitmapFactory.decodeFile(imagePath);
        if(bm == null){
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        return encodedImage;
    }

}
