/*
 * Bean that carries a single MsgCheckVersonBean under the version property, on top of IBasic.
 */
package com.valrelia.client.app.parser.bean;


public class CheckVersionBean  extends IBasic {
	private static final long serialVersionUID = 1L;
	
	private MsgCheckVersonBean version;
	public MsgCheckVersonBean getVersion() {
		return version;
	}
	public void setVersion(MsgCheckVersonBean version) {
		this.version = version;
	}

	

}
