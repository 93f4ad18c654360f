// Stand-in for the host runtime (br.com.webinside.runtime): version of the module.
package br.com.webinside.runtime.util;

/**
 * Version shown on the main page.
 */
public final class WIVersion {

	public static final String VERSION = "1.0";

	private WIVersion() {
	}
}
