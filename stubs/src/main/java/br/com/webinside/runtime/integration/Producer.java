// Stand-in for the host runtime (br.com.webinside.runtime): fills |name| placeholders.
package br.com.webinside.runtime.integration;

import br.com.webinside.runtime.util.WIMap;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes the input with each |name| (name: ASCII letters, digits, '.', '_')
 * replaced by the map's value of name ("" when absent) and each protected
 * pipe (|-| when "-" was added) written as "|". Any other pipe, "||"
 * included, is written as it is; inserted values are not scanned again.
 * The output is flushed at the end.
 */
public class Producer {

	private final ProducerParam param;

	public Producer(ProducerParam param) {
		this.param = param;
	}

	public void execute() {
		String in = param.getInput();
		WIMap wiMap = param.getWIMap();
		List protectedPipes = param.getProtectedPipes();
		StringBuffer out = new StringBuffer(in.length());
		int i = 0;
		while (i < in.length()) {
			char c = in.charAt(i);
			int end = (c == '|') ? in.indexOf('|', i + 1) : -1;
			if (end == -1) {
				out.append(c);
				i++;
				continue;
			}
			String name = in.substring(i + 1, end);
			if (protectedPipes.contains(name)) {
				out.append('|');
				i = end + 1;
			} else if (isName(name)) {
				if (wiMap != null) {
					out.append(wiMap.get(name));
				}
				i = end + 1;
			} else {
				out.append(c);
				i++;
			}
		}
		try {
			Writer w = param.getOutput();
			w.write(out.toString());
			w.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean isName(String s) {
		if (s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
					|| (c >= '0' && c <= '9') || c == '.' || c == '_';
			if (!ok) {
				return false;
			}
		}
		return true;
	}
}
