// Stands in for the Baidu search SDK's route waypoint node.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKWpNode {
	public GeoPoint pt;
}
