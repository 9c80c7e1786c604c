/*
 * Wraps a DeviceIdResult's data as unpadded base64url identifyData inside signedData and
 * serializes the message with Gson. The request header is added before it and the token after it,
 * each only when non-null.
 */
package com.zenletra.sdk.core.ta.message;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenletra.sdk.core.ta.result.DeviceIdResult;

/** The response IFAF message: the request's header and the TA's TLV as base64url identifyData. */
public class ResponseBuilder {

    public static String build(String token, JsonElement header, DeviceIdResult result) {
        JsonObject signedData = new JsonObject();
        // The result must carry data, because it is passed straight to Base64.encodeToString.
        signedData.addProperty("identifyData",
                Base64.encodeToString(result.getData(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        JsonObject message = new JsonObject();
        if (header != null) {
            message.add("header", header);
        }
        message.add("signedData", signedData);
        if (token != null) {
            message.addProperty("token", token);
        }
        return new Gson().toJson(message);
    }
}
