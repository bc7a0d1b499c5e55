/*
 * Wraps the stations in one public field, null until it is filled.
 */
package com.valrelia.client.app.beans.array;

import com.valrelia.client.app.parser.bean.Station;

import java.util.List;

/**
 * A route's stations in order.
 */
public class StationList {
	public List<Station> stationList;
}
