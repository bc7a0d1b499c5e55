/*
 * Maps a response onto one instance of the target class by feeding its string form to Gson; a null
 * response throws on toString.
 */
package com.valrelia.client.app.network;

import com.google.gson.Gson;

public class ApiObjectRequest<T> extends ApiRequest<T> {

    private Class<T> mTargetClass;

    public ApiObjectRequest(Class<T> targetClass, Method method) {
        super(method);
        this.mTargetClass = targetClass;
    }

    @Override
    protected T processJsonResponse(Object response) {
        Gson gson = new Gson();
        return gson.fromJson(response.toString(), mTargetClass);
    }

}
