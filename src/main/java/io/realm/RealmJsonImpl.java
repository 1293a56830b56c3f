/*
 * Fills a RealmAction or RealmScan object from JSON by handing it to the matching proxy's static
 * populate method. The JSON can be a parsed JSONObject or a streaming JsonReader. Both methods
 * resolve the model class the same way and throw a RealmException for any other class.
 */
package io.realm;

import android.util.JsonReader;

import com.dalronor.sdk.model.realm.RealmAction;
import com.dalronor.sdk.model.realm.RealmScan;

import io.realm.exceptions.RealmException;
import io.realm.internal.RealmJson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class RealmJsonImpl implements RealmJson {

    @Override
    public <E extends RealmObject> void populateUsingJsonObject(E object, JSONObject json) throws JSONException {
        // When realm is set, the runtime class is a subclass, so its superclass names the model
        // class; an object with no realm is used as is.
        Class<?> clazz = object.realm != null ? object.getClass().getSuperclass() : object.getClass();
        String className = clazz.getName();
        if (className.equals(RealmAction.class.getName())) {
            RealmActionRealmProxy.populateUsingJsonObject((RealmAction) object, json);
        }else if (className.equals(RealmScan.class.getName())) {
            RealmScanRealmProxy.populateUsingJsonObject((RealmScan) object, json);
        }else {
            throw new RealmException("Could not find the generated proxy class for " + className);

        }
    }

    @Override
    public <E extends RealmObject> void populateUsingJsonStream(E object, JsonReader reader) throws IOException {
        // Uses the same lookup as populateUsingJsonObject, so both paths accept the same two
        // classes.
        Class<?> clazz = object.realm != null ? object.getClass().getSuperclass() : object.getClass();
        String className = clazz.getName();
        if (className.equals(RealmAction.class.getName())) {
            RealmActionRealmProxy.populateUsingJsonStream((RealmAction) object, reader);
        }else if (className.equals(RealmScan.class.getName())) {
            RealmScanRealmProxy.populateUsingJsonStream((RealmScan) object, reader);
        }else {
            throw new RealmException("Could not find the generated proxy class for " + className);

        }
    }
}
