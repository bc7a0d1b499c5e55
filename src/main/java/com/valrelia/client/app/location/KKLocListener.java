/*
 * Callback contract for receiving a location fix or a failure error code.
 */
package com.valrelia.client.app.location;

import com.baidu.location.BDLocation;

public interface KKLocListener {

	public void onGetBDLocation(BDLocation bd_loc);

	public void onBDLocationFailed(int errCode);
}
