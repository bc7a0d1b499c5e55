/*
 * A subclass supplies processJsonResponse, and a factory sets the url, params and listener.
 * getRequest then wraps them in a Volley JsonObjectRequest whose callbacks check the cancel flag,
 * then the token-expired listener, and then pass code and msg to the listener's three-argument
 * onRequestSuccess. The default of that method splits success from EDJApiError by code 2000, so
 * most callers only override the one-argument form and onRequestError.
 */
package com.valrelia.client.app.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * One API call. The factory sets the url (GET: with the query) and, for POST, the form
 * parameters; the network manager sends the Volley request that getRequest() builds. The reply is
 * a JSON object whose "code" and "msg" go to the listener with the processed reply, whatever the
 * code; only a transport failure reaches onRequestError. A listener that takes the reply alone
 * gets only a 2000 reply, any other code as an EDJApiError. With a token-expired listener set, a
 * reply that names an unknown or expired token goes there instead.
 */
public abstract class ApiRequest<T> {

	public enum Method {
		GET, POST
	}

	/** The server's code for an unknown or expired token. */
	public static final int CODE_TOKEN_EXPIRED = 4001;

	public interface ApiRequestListener<T> {
		/**
		 * Example: a reply with code 3000 reaches onRequestError as EDJApiError(3000, msg), while
		 * code 2000 calls the one-argument form with the processed reply.
		 */
		public default void onRequestSuccess(T response, int errno, String error) {
			if (errno == 2000) {
				onRequestSuccess(response);
			} else {
				onRequestError(new EDJApiError(errno, error));
			}
		}

		/**
		 * Empty by default, so a listener that only cares about errors can leave it out.
		 */
		public default void onRequestSuccess(T response) {
		}

		public void onRequestError(EDJError error);
	}

	public interface ApiRequestTokenExpiredListener {
		public void onRequestTokenExpired();
	}

	private Method mMethod;
	private String mUrl;
	private Hashtable<String, String> mParams;
	private ApiRequestListener<T> mListener;
	private ApiRequestTokenExpiredListener mTokenExpiredListener;
	/**
	 * Rebuilt by each getRequest call, so cancel reaches only the last one built.
	 */
	private JsonObjectRequest mRequest;
	/**
	 * Checked in both callbacks as well as Volley's own cancel, so the listener stays silent even
	 * when cancel comes before getRequest has built anything.
	 */
	private boolean mCanceled = false;

	protected ApiRequest(Method method) {
		mMethod = method;
	}

	/**
	 * Turns the reply object into the listener's response type.
	 */
	protected abstract T processJsonResponse(Object response);

	public Method getMethod() {
		return mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * The form body of a POST request.
	 */
	public void setParams(Hashtable<String, String> params) {
		mParams = params;
	}

	public void setListener(ApiRequestListener<T> listener) {
		mListener = listener;
	}

	public void setApiRequestTokenExpiredListener(ApiRequestTokenExpiredListener listener) {
		mTokenExpiredListener = listener;
	}

	public JsonObjectRequest getRequest() {
		// Only POST sends a body; for GET the url must already carry the query.
		int method = mMethod == Method.POST ? Request.Method.POST : Request.Method.GET;
		mRequest = new JsonObjectRequest(method, mUrl, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				if (mCanceled) {
					return;
				}
				// optInt gives 0 for a missing code, so such a reply never counts as an expired
				// token and reaches the listener with errno 0, which the default split treats as
				// an error.
				if (mTokenExpiredListener != null
						&& json.optInt("code") == CODE_TOKEN_EXPIRED) {
					mTokenExpiredListener.onRequestTokenExpired();
					return;
				}
				if (mListener == null) {
					return;
				}
				// processJsonResponse runs whatever the code is, so it must cope with error
				// replies too.
				mListener.onRequestSuccess(processJsonResponse(json), json.optInt("code"),
						json.optString("msg"));
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				if (mCanceled || mListener == null) {
					return;
				}
				// Every Volley failure, such as no connection, a timeout, an HTTP error status or
				// an unparseable body, arrives here wrapped as EDJNetworkError.
				mListener.onRequestError(new EDJNetworkError(volleyError));
			}
		}) {
			// JsonRequest sends a JSON body of its own; the API takes a form body instead.
			@Override
			protected Map<String, String> getParams() {
				return mParams;
			}

			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
			}

			@Override
			public byte[] getBody() {
				// No parameters means no body at all, not an empty one.
				if (mParams == null || mParams.isEmpty()) {
					return null;
				}
				StringBuilder sb = new StringBuilder();
				try {
					// Hashtable order is unspecified, so field order in the body is not fixed;
					// example: {a=1, b=x y} encodes as a=1&b=x+y, in either order.
					for (Map.Entry<String, String> entry : mParams.entrySet()) {
						if (sb.length() > 0) {
							sb.append('&');
						}
						sb.append(URLEncoder.encode(entry.getKey(), getParamsEncoding()));
						sb.append('=');
						sb.append(URLEncoder.encode(entry.getValue(), getParamsEncoding()));
					}
					return sb.toString().getBytes(getParamsEncoding());
				} catch (UnsupportedEncodingException e) {
					// getBody cannot throw this checked exception, so it is rethrown unchecked;
					// with Volley's default UTF-8 encoding it does not occur.
					throw new RuntimeException(e);
				}
			}
		};
		return mRequest;
	}

	/**
	 * After this the listener hears nothing more from the request.
	 */
	public void cancel() {
		mCanceled = true;
		if (mRequest != null) {
			mRequest.cancel();
		}
	}
}
