package com.valrelia.client.app.view;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * A map marker that carries what it stands for (a Driver or a Customer) and whether it is a
 * rider's pop (bubble) rather than the rider's marker.
 */
public class KKOverlayItem extends OverlayItem {

	private Object tag;
	private boolean isCustomerPop;

	public KKOverlayItem(GeoPoint point, String title, String snippet, Object tag) {
		this(point, title, snippet, tag, false);
	}

	public KKOverlayItem(GeoPoint point, String title, String snippet, Object tag, boolean isCustomerPop) {
		super(point, title, snippet);
		this.tag = tag;
		this.isCustomerPop = isCustomerPop;
	}

	public Object getTag() {
		return tag;
	}

	public boolean getIsCustomerPop() {
		return isCustomerPop;
	}
}
