/*
 * Holds one Location and notifies Observers on each setLocation call; setChanged comes first
 * because notifyObservers skips otherwise.
 */
package com.valrelia.client.app.location;

import android.location.Location;

import java.util.Observable;

public class KKLocation extends Observable {

	private Location location;

	public KKLocation() {};

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location loc) {
		this.location = loc;
		locationChanged();
	}

	private void locationChanged() {
		this.setChanged();
		this.notifyObservers();
	}

	
}
