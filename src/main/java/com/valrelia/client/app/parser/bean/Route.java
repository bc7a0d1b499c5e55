/*
 * Bean that wraps one MsgRoute under the route property with plain get and set accessors.
 */
package com.valrelia.client.app.parser.bean;

public class Route extends IBasic {
    private static final long serialVersionUID = 1L;
    private MsgRoute route;
    public MsgRoute getRoute() {
        return route;
    }
    public void setRoute(MsgRoute route) {
        this.route = route;
    }


}
