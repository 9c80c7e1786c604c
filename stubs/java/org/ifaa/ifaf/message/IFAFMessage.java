/*
 * Stand-in for the IFAA framework's message class org.ifaa.ifaf.message.IFAFMessage (not served by a
 * registry): the Gson shape the client core reads, with the members it calls.
 */
package org.ifaa.ifaf.message;

import com.google.gson.JsonElement;

public class IFAFMessage {
    private JsonElement header;
    private SignedData signedData;

    public JsonElement getHeader() {
        return header;
    }

    public SignedData getSignedData() {
        return signedData;
    }

    public static class SignedData {
        private String identifyData;

        public String getIdentifyData() {
            return identifyData;
        }
    }
}
