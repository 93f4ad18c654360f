// Stand-in for the host runtime (br.com.webinside.runtime): the map of request variables.
package br.com.webinside.runtime.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map of variables (case-sensitive keys) holding strings and objects.
 */
public class WIMap {

	private final Map map = new HashMap();

	/**
	 * Creates an empty map.
	 * @param clear kept for the host's signature; every new map starts empty
	 */
	public WIMap(boolean clear) {
	}

	/**
	 * @return the string stored under the key, "" when absent, null or not a string
	 */
	public String get(String key) {
		Object value = map.get(key);
		return (value instanceof String) ? (String) value : "";
	}

	/** Stores a string (null is kept as a present key with an empty value). */
	public void put(String key, String value) {
		map.put(key, value);
	}

	/**
	 * For a key ending in "." a new WIMap with the current keys that start
	 * with it (prefix removed), or null when there is none; else the stored object.
	 */
	public Object getObj(String key) {
		if (key != null && key.endsWith(".")) {
			WIMap sub = null;
			for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				String k = (String) e.getKey();
				if (k.startsWith(key)) {
					if (sub == null) {
						sub = new WIMap(true);
					}
					sub.map.put(k.substring(key.length()), e.getValue());
				}
			}
			return sub;
		}
		return map.get(key);
	}

	/** Stores an object. */
	public void putObj(String key, Object value) {
		map.put(key, value);
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	/** Copies every entry of the map (keys as strings, values as they are). */
	public void putAll(Map m) {
		if (m == null) {
			return;
		}
		for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (e.getKey() != null) {
				map.put(e.getKey().toString(), e.getValue());
			}
		}
	}

	public void remove(String key) {
		map.remove(key);
	}

	/** @return a copy of the keys (CoreReport matches report parameters ignoring case) */
	public Set keySet() {
		return new HashSet(map.keySet());
	}
}
