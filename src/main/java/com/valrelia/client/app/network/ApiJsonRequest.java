/*
 * Passes the response through as a JSONObject with no conversion; the cast requires an object
 * response.
 */
package com.valrelia.client.app.network;

import org.json.JSONObject;

public class ApiJsonRequest extends ApiRequest<JSONObject> {
    public ApiJsonRequest(Method method) {
        super(method);
    }

    @Override
    protected JSONObject processJsonResponse(Object response) {
        return (JSONObject) response;
    }

}
