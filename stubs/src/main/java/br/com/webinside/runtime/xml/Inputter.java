// Stand-in for the host runtime (br.com.webinside.runtime): XML file reading (JDOM 1).
package br.com.webinside.runtime.xml;

import java.io.File;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Reads XML files into JDOM documents.
 */
public class Inputter {

	/** @return the document, null when the file is missing or unreadable */
	public Document input(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return new SAXBuilder().build(file);
		} catch (Exception e) {
			System.err.println("Inputter: " + file + ": " + e.getMessage());
			return null;
		}
	}
}
