// Stand-in for the host runtime (br.com.webinside.runtime): constants offered to the pages.
package br.com.webinside.runtime.core;

import br.com.webinside.runtime.util.WIMap;
import br.com.webinside.runtime.util.WIVersion;

import javax.servlet.ServletContext;

/**
 * Host constants put into the WIMap of a request.
 */
public final class Constants {

	private Constants() {
	}

	/**
	 * Puts the host constants into the map: wi.version.
	 * @param sc the project's servlet context (may be null; not needed here)
	 */
	public static void populate(ServletContext sc, WIMap wiMap) {
		wiMap.put("wi.version", WIVersion.VERSION);
	}
}
