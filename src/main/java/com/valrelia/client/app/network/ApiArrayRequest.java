/*
 * Turns a JSON array response into a list of objects of the given class, using Gson on each
 * element's text.
 */
package com.valrelia.client.app.network;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiArrayRequest<T> extends ApiRequest<ArrayList<T>> {

    private Class<T> mTargetClass;

    public ApiArrayRequest(Class<T> targetClass, Method method) {
        super(method);
        this.mTargetClass = targetClass;
    }

    @Override
    protected ArrayList<T> processJsonResponse(Object response) {
        ArrayList<T> result = new ArrayList<T>();
        // A null response yields an empty list, not null. Each element must be a JSON object,
        // since optJSONObject gives null for other values.
        if (response != null) {
            Gson gson = new Gson();
            JSONArray jsonArray = (JSONArray) response;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                result.add(gson.fromJson(item.toString(), mTargetClass));
            }
        }
        return result;
    }

}
