/*
 * Bean with no fields of its own, whose toString wraps IBasic's string between two banner lines
 * naming the runtime class.
 */
package com.valrelia.client.app.parser.bean;

public class Common extends IBasic {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("--------- " + this.getClass().getName() + "---------").append("\n");
        buffer.append(super.toString());
        buffer.append("--------- " + this.getClass().getName() + "---------").append("\n");
        return buffer.toString();
    }
}
