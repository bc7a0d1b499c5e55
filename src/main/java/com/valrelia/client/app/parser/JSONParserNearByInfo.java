/*
 * Parses nearby info with Gson into NearByInfo.
 */
package com.valrelia.client.app.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrelia.client.app.parser.bean.NearByInfo;

public class JSONParserNearByInfo {
 static NearByInfo nearByInfo;

    public static NearByInfo getParserEntity(String jsonContert) {

        // The local shadows the static field, so the static is set through the class name. A parse
        // exception returns null and leaves the static unchanged.
        NearByInfo nearByInfo = null;
        try {
            Gson gson = new Gson();
            JSONParserNearByInfo.nearByInfo = gson.fromJson(jsonContert,
                    new TypeToken<NearByInfo>() {
                    }.getType());
            nearByInfo = JSONParserNearByInfo.nearByInfo;
        } catch (Exception e) {

        }

        return nearByInfo;

    }
}
