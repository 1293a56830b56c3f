package com.meldavo.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.ListTopicsResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.Topic;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to retrieve Amazon SNS Token / Arn for push notifications.
 */
public class AmazonPushNotificationService extends Service {

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private AmazonSNSClient amazonSNSClient;
    private AWSCredentials awsCredentials;

    GoogleCloudMessaging gcm;

    @Override
    public void onCreate() {
        super.onCreate();
        registerWithSNS(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This will retrieve Amazon TOKEN from GCM server and check for SNS arn in shared preferences.
     * If Arn is not found new Arn will be assigned.
     * If Amazon Token has changed then update Token at SNS arn server.
     */
    private void registerWithSNS(Context context) {
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                Log.i("SNS:", "Retrieve endpoint arn");
                String endpointArn = retrieveEndpointArn(context);

                boolean updateNeeded = false;
                boolean createNeeded = (null == endpointArn);

                Log.i("SNS:", "Get registration token");
                String registrationId = getAmazonRegistrationToken(context);
                if (!TextUtils.isEmpty(registrationId)) {
                    if (createNeeded) {
                        Log.i("SNS:", "Create endpoint");
                        endpointArn = createEndpoint(context, registrationId);
                        createNeeded = false;
                    }

                    Log.i("SNS:", " Retrieving endpoint data...");
                    // Look up the endpoint and make sure the data in it is current, even if
                    // it was just created.
                    try {
                        GetEndpointAttributesRequest geaReq = new GetEndpointAttributesRequest().withEndpointArn(endpointArn);
                        GetEndpointAttributesResult geaRes = getAmazonSnsClient().getEndpointAttributes(geaReq);

                        updateNeeded = !geaRes.getAttributes().get("Token").equals(registrationId)
                                || !geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true");

                    } catch (Exception e) {
                        // We didn't find an existing endpoint, so we need to create one.
                        createNeeded = true;
                    }
                    if (createNeeded) {
                        Log.i("SNS:", "Re Create endpoint");
                        endpointArn = createEndpoint(context, registrationId);
                    }
                    Log.i("SNS:", "UpdateNeeded = " + updateNeeded);

                    if (updateNeeded) {
                        // The platform endpoint was found, but the token doesn't match, so update the endpoint with the current Token.
                        Log.i("SNS:", "Updating endpoint " + endpointArn);
                        Map<String, String> attribs = new HashMap<String, String>();
                        attribs.put("Token", registrationId);
                        attribs.put("Enabled", "true");
                        SetEndpointAttributesRequest saeReq = new SetEndpointAttributesRequest().withEndpointArn(endpointArn).withAttributes(attribs);
                        getAmazonSnsClient().setEndpointAttributes(saeReq);

                    }
                }

                return true;
            }
        }.execute(null, null, null);
    }

    /**
     * This will create a platform endpoint ARN.
     */
    private String createEndpoint(Context context, String token) {

        String endpointArn = null;
        try {
            Log.i("SNS:", "Creating endpoint with token");

            // Create the platform endpoint for this device.
            String applicationArn = ApplicationManager.getInstance(getBaseContext()).getAmazonSnsArn();
            CreatePlatformEndpointRequest cpeReq = new CreatePlatformEndpointRequest();
            cpeReq.withToken(token);
            cpeReq.withPlatformApplicationArn(applicationArn);
            cpeReq.withCustomUserData(getCustomData());
            CreatePlatformEndpointResult cpeRes = getAmazonSnsClient().createPlatformEndpoint(cpeReq);
            endpointArn = cpeRes.getEndpointArn();

            // We need to create the default topic, and then subscribe the device to it.
            createDefaultTopicForSnsClient();

            subscribeToDefaultTopic(cpeRes);

        } catch (InvalidParameterException e) {
            String token_regex = ".*Endpoint (arn:aws:sns[^ ]+) already exists with the same Token.*";
            Pattern p = Pattern.compile(token_regex);
            String message2 = e.getErrorMessage();
            Log.e("SNS:", "Create endpoint exception message: " + message2);
            Matcher m = p.matcher(message2);

            // An endpoint with the same token already exists; reuse its ARN.
            if (m.matches()) {
                endpointArn = m.group(1);
            } else {
                Log.e("SNS:", "Amazon Exception Error" + e.getMessage());
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (endpointArn != null) {
            storeEndpointArn(context, endpointArn);
        }
        return endpointArn;
    }

    /**
     * This will retrieve Token from GCM server.
     */
    protected String getAmazonRegistrationToken(Context context) {
        String regid = "";

        // First check if our pushId was saved since last app update in SharedPreferences
        gcm = GoogleCloudMessaging.getInstance(getBaseContext());
        regid = getRegistrationId(getBaseContext());

        if (regid.isEmpty()) {
            regid = registerInGCMAndGetToken(context);
        }
        Log.i("SNS: ", "Registration Id received: " + !TextUtils.isEmpty(regid));

        return regid;
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = ApplicationManager.getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("SNS: ", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = MultiEventsApplication.getInstance().currentVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.i("SNS: ", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * This will register with GCM server to retrieve Token.
     */
    private String registerInGCMAndGetToken(Context context) {
        String registrationId = null;
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }

            registrationId = gcm.register(PushNotificationConstants.readProjectNumber(context));
        } catch (Exception e) {
        }
        return registrationId;
    }

    /**
     * @return AmazonSNSClient.
     */
    protected AmazonSNSClient getAmazonSnsClient() {
        if (amazonSNSClient == null) {
            amazonSNSClient = new AmazonSNSClient(getAwsCredentials());
            amazonSNSClient.setRegion(getRegion());
        }
        return amazonSNSClient;
    }

    /**
     * @return AWSCredentials.
     */
    private AWSCredentials getAwsCredentials() {
        if (awsCredentials == null) {
            awsCredentials = new BasicAWSCredentials(PushNotificationConstants.readAccessKey(this), PushNotificationConstants.readSecretKey(this));
        }
        return awsCredentials;
    }

    private String retrieveEndpointArn(Context context) {
        return ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREFERENCES_AMAZON_PUSH_NOTIFICATION_ARN", null);
    }

    /**
     * This will store Amazon ARN in shared preferences.
     */
    private void storeEndpointArn(Context context, String endpointArn) {
        ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCES_AMAZON_PUSH_NOTIFICATION_ARN", endpointArn).apply();
    }

    /**
     * @return Last part of topic ARN.
     */
    private String getTopicIdentifier() {
        String tempTopicIdentifier = ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn();
        int index = tempTopicIdentifier.lastIndexOf(":");
        return tempTopicIdentifier.substring(index + 1, tempTopicIdentifier.length());
    }


    private com.amazonaws.regions.Region getRegion() {
        String region = ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn();
        region = region.replace("arn:aws:sns:", "");
        region = region.substring(0, region.indexOf(":", 0));
        return RegionUtils.getRegion(region);
    }

    private String getCustomData() {
        return getTopicIdentifier();
    }

    /**
     * Create default topic for this application.
     */
    protected void createDefaultTopicForSnsClient() {
        CreateTopicRequest createTopicRequest = createDefaultTopicRequest();
        getAmazonSnsClient().createTopic(createTopicRequest);
    }

    /**
     * @return CreateTopicRequest for default app topic.
     */
    private CreateTopicRequest createDefaultTopicRequest() {
        CreateTopicRequest createTopicRequest = new CreateTopicRequest();
        createTopicRequest.setName(getTopicIdentifier());
        createTopicRequest.setRequestCredentials(getAwsCredentials());
        return createTopicRequest;
    }

    /**
     * Subscribe to default topic. After this user will receive notification.
     */
    protected void subscribeToDefaultTopic(CreatePlatformEndpointResult createPlatformEndpointResult) {
        SubscribeRequest defaultTopicSubscribeRequest = createSubscribeRequest(createPlatformEndpointResult);
        getAmazonSnsClient().subscribe(defaultTopicSubscribeRequest);
    }

    /**
     * @return SubscribeRequest for default app topic.
     */
    protected SubscribeRequest createSubscribeRequest(CreatePlatformEndpointResult createPlatformEndpointResult) {
        SubscribeRequest defaultTopicSubscribeRequest = new SubscribeRequest();
        defaultTopicSubscribeRequest.setTopicArn(ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn());
        defaultTopicSubscribeRequest.setEndpoint(createPlatformEndpointResult.getEndpointArn());
        defaultTopicSubscribeRequest.setProtocol("application");
        return defaultTopicSubscribeRequest;
    }

    /**
     * Subscribes to the default topic only if it is among the listed topics.
     */
    protected void subscribeToDefaultTopicGivenTheListofAllTopis(CreatePlatformEndpointResult createPlatformEndpointResult) {

        ListTopicsResult lstTopicsResult = getAmazonSnsClient().listTopics();

        List<Topic> topics = lstTopicsResult.getTopics();

        for (int i = 0; i < topics.size(); i++) {
            if (topics.get(i).getTopicArn().equalsIgnoreCase(ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn())) {
                SubscribeRequest defaultTopicSubscribeRequest = new SubscribeRequest();
                defaultTopicSubscribeRequest.setTopicArn(ApplicationManager.getInstance(getBaseContext()).getAmazonSnsTopicArn());
                defaultTopicSubscribeRequest.setEndpoint(createPlatformEndpointResult.getEndpointArn());
                defaultTopicSubscribeRequest.setProtocol("application");
                getAmazonSnsClient().subscribe(defaultTopicSubscribeRequest);
            }
        }
    }
}
