// Stand-in for the host runtime (br.com.webinside.runtime): the user's HTTP session.
package br.com.webinside.runtime.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Access to the request's HTTP session; it is never created implicitly
 * except by makeSession() and setAttribute().
 */
public class WISession {

	private final HttpServletRequest request;

	public WISession(HttpServletRequest request) {
		this.request = request;
	}

	private HttpSession session() {
		return request.getSession(false);
	}

	/** @return true when the request has a live session */
	public boolean isValid() {
		return session() != null;
	}

	/** Creates the session when there is none. */
	public void makeSession() {
		request.getSession(true);
	}

	/** @return the attribute, null when absent or without a session */
	public Object getAttribute(String name) {
		HttpSession s = session();
		return (s == null) ? null : s.getAttribute(name);
	}

	/** Sets the attribute, creating the session when needed. */
	public void setAttribute(String name, Object value) {
		request.getSession(true).setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		HttpSession s = session();
		if (s != null) {
			s.removeAttribute(name);
		}
	}

	/** @return the session id, "" without a session */
	public String getId() {
		HttpSession s = session();
		return (s == null) ? "" : s.getId();
	}
}
