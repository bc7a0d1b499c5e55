/*
 * Bean that holds one Positon, reached through the getPositon and setPositon accessors.
 */
package com.valrelia.client.app.parser.bean;

public class DriverPosition  extends IBasic {
    private static final long serialVersionUID = 1L;


    private Positon position;

    public Positon getPositon() {
        return position;
    }

    public void setPositon(Positon positon) {
        this.position = positon;
    }
}
