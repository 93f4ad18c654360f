// Stand-in for the host runtime (br.com.webinside.runtime): message translation.
package br.com.webinside.runtime.util;

/**
 * Translation of messages; the stand-in has no dictionaries, so a message
 * is its own translation.
 */
public class I18N {

	public I18N() {
	}

	/** @return the key itself */
	public String get(String key) {
		return key;
	}
}
