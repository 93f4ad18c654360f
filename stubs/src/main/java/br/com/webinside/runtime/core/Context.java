// Stand-in for the host runtime (br.com.webinside.runtime): the project variables of a request.
package br.com.webinside.runtime.core;

import br.com.prisara.modules.report.devel.Directory;
import br.com.webinside.runtime.component.Project;
import br.com.webinside.runtime.util.WIMap;

/**
 * Fills the wi.* variables of the request's project (ExecuteParams 10).
 */
public class Context {

	private final ExecuteParams params;

	public Context(ExecuteParams params) {
		this.params = params;
	}

	/**
	 * Puts wi.proj.id (the project id, "" for the principal project) and
	 * wi.proj.path: Directory.prjsDir() + id, or prjsDir() + "WI-CVS/" +
	 * cvsUser + "/" + id when the project has a cvs user; "" for the
	 * principal project.
	 */
	public void populateWI(WIMap wiMap) {
		Project project = (Project) params.getParameter(10);
		String id = (project == null) ? "" : project.getId();
		wiMap.put("wi.proj.id", id);
		String path = "";
		if (!id.equals("")) {
			String cvsUser = project.getCvsUser();
			if (cvsUser.equals("")) {
				path = Directory.prjsDir() + id;
			} else {
				path = Directory.prjsDir() + "WI-CVS/" + cvsUser + "/" + id;
			}
		}
		wiMap.put("wi.proj.path", path);
	}
}
