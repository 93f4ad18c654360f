// Stand-in for the host runtime (br.com.webinside.runtime): a project (web application).
package br.com.webinside.runtime.component;

import org.jdom.Element;

/**
 * A project: its id ("" for the principal project), its definition
 * (root of WEB-INF/definitions/project.xml, may be null) and the cvs user
 * whose working copy is used ("" for none).
 */
public class Project {

	private final String id;
	private final Element root;
	private String cvsUser = "";

	public Project(String id) {
		this(id, null);
	}

	public Project(String id, Element root) {
		this.id = (id == null) ? "" : id;
		this.root = root;
	}

	public String getId() {
		return id;
	}

	/** @return the root of project.xml, null when not read */
	public Element getRoot() {
		return root;
	}

	public void setCvsUser(String cvsUser) {
		this.cvsUser = (cvsUser == null) ? "" : cvsUser;
	}

	/** @return the cvs user, "" for none */
	public String getCvsUser() {
		return cvsUser;
	}
}
