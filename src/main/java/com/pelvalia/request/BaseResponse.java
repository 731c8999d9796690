/*
 * Holds the common result of a server call: an error code where 0 means success, an error message,
 * a notification count and an optional message parsed by MessageBus. A response is built either
 * from a JSON reply or directly from a local error code.
 */
package com.pelvalia.request;

import com.pelvalia.data.message.Message;
import com.pelvalia.data.message.MessageBus;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse {
    protected int errorCode;
    protected String errorString;
    protected Message message;
    
    public int notificationsCount;
    
    public BaseResponse(JSONObject json) {
        try {
            parseResponse(json);
        } catch (JSONException ex) {
            // Malformed JSON, such as a reply with neither errorCode nor responseCode, gives -3;
            // any fields parsed before the failure keep their values.
            errorCode = -3;
        }
    }
    
    public final void parseResponse(JSONObject json) throws JSONException {
        if (json == null) {
            // -1 marks a missing JSON body.
            errorCode = -1;
        } else {
            // errorCode is read in preference to responseCode; getInt throws when neither key is
            // present.
            errorCode = 
                json.has("errorCode") ? 
                        json.getInt("errorCode") :
                        json.getInt("responseCode");

            errorString = 
                json.has("errorString") ?
                        json.getString("errorString") :
                        json.optString("responseMessage");
                    
            this.notificationsCount = json.optInt("notifications_available", 0);
            this.message = MessageBus.parse(json.optJSONObject("message"));
        }
    }
    
    public static String buildErrorJson(int errorCode) {
        try {
            // Produces for example {"responseCode":-2}, using the key that parseResponse falls
            // back to; returns null only if building the JSON throws.
            JSONObject json = new JSONObject("{}");
            json.put("responseCode", errorCode);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }
            
    /**
     * Nothing is parsed here: errorString and message stay null and notificationsCount stays 0.
     */
    public BaseResponse(int error) {
        this.errorCode = error;
    }

    public boolean isSuccess() {
        // Calls getErrorCode rather than reading the field, so an override of either method
        // changes what counts as success.
        return getErrorCode() == 0;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorString() {
        return this.errorString;
    }
    
    public Message getMessage() {
        return message;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(" responsecode " + this.errorCode + "\n");
        b.append(" notificationsCount " + this.notificationsCount + "\n");
        b.append(" responsecode " + this.errorCode + "\n");
        b.append(" responseMessage " + this.errorString + "\n");
        return b.toString();
    }
}
