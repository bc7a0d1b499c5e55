/*
 * Wraps server parameters, with a boxed total that may be null.
 */
package com.valrelia.client.app.beans.array;

import com.valrelia.client.app.beans.system.Parameter;

import java.util.List;

public class ParameterList {
	public Integer total;
	public List<Parameter> parameterList;
}
