package com.valrelia.client.app.beans.shuttlebus;

/**
 * A driver as the map's nearby callback names it.
 */
public class Driver {
}
