/*
 * Request failure that wraps the Volley error behind it, returned unchanged by getVolleyError.
 */
package com.valrelia.client.app.network;

import com.android.volley.VolleyError;

public class EDJNetworkError extends EDJError {

    private VolleyError mVolleyError;

    public EDJNetworkError(final VolleyError volleyError) {
        this.mVolleyError = volleyError;
    }

    public VolleyError getVolleyError() {
        return mVolleyError;
    }
}
