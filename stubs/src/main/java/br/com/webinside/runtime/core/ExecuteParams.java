// Stand-in for the host runtime (br.com.webinside.runtime): the objects of a request.
package br.com.webinside.runtime.core;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The objects of a request, by number: 1 the HttpServletRequest,
 * 2 the HttpServletResponse, 7 the WISession, 10 the Project, 14 the WIMap.
 */
public class ExecuteParams {

	private final Map params = new HashMap();
	private ServletContext servletContext;

	public ExecuteParams() {
	}

	public ExecuteParams(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) {
		setParameter(1, request);
		setParameter(2, response);
		this.servletContext = servletContext;
	}

	public void setParameter(int index, Object value) {
		params.put(Integer.valueOf(index), value);
	}

	/** @return the object set under the number, null when none */
	public Object getParameter(int index) {
		return params.get(Integer.valueOf(index));
	}

	/** @return the servlet context, null when not given */
	public ServletContext getServletContext() {
		return servletContext;
	}
}
