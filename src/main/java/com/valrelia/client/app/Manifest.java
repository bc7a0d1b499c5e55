/*
 * Holds permission name strings as constants, grouped under a nested permission class for code to
 * reference.
 */
package com.valrelia.client.app;

public final class Manifest {
	  public static final class permission {
	    /**
	     * 个推服务权限
	     */
	    public static final String GetuiService = "getui.permission.GetuiService";
	    /**
	     * 百度定位权限
	     */
	    public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
	  }
}
