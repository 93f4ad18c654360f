// Stand-in for the host runtime (br.com.webinside.runtime): a project's init parameters.
package br.com.webinside.runtime.integration;

import br.com.webinside.runtime.component.Project;
import br.com.webinside.runtime.util.WIMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Puts a project's settings into the WIMap of a request.
 */
public final class IntFunction {

	private IntFunction() {
	}

	/**
	 * Puts the project's database aliases into wi.databasealiases, as a Map
	 * alias -> JNDI name, when its project.xml lists any:
	 * <pre>
	 * &lt;DATABASES&gt;
	 *   &lt;DATABASE ID="alias" JNDI="java:comp/env/jdbc/name"/&gt;
	 * &lt;/DATABASES&gt;
	 * </pre>
	 * (DATABASES a child of the root). Nothing is put otherwise.
	 */
	public static void loadInitParams(WIMap wiMap, Project project) {
		Element root = (project == null) ? null : project.getRoot();
		Element dbs = (root == null) ? null : root.getChild("DATABASES");
		if (dbs == null) {
			return;
		}
		Map aliases = new HashMap();
		for (Iterator it = dbs.getChildren("DATABASE").iterator(); it.hasNext();) {
			Element db = (Element) it.next();
			String id = db.getAttributeValue("ID");
			String jndi = db.getAttributeValue("JNDI");
			if (id != null && !id.equals("") && jndi != null) {
				aliases.put(id, jndi);
			}
		}
		if (!aliases.isEmpty()) {
			wiMap.putObj("wi.databasealiases", aliases);
		}
	}
}
