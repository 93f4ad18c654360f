// Stand-in for the host runtime (br.com.webinside.runtime): XML file writing (JDOM 1).
package br.com.webinside.runtime.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes JDOM documents to files (UTF-8, indented).
 */
public class Outputter {

	private boolean fileTag = false;

	/** Whether the XML declaration is written. */
	public void putFileTag(boolean fileTag) {
		this.fileTag = fileTag;
	}

	/** Writes the document, creating the parent folders; errors go to stderr. */
	public void output(Document doc, File file) {
		Format format = Format.getPrettyFormat();
		format.setOmitDeclaration(!fileTag);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			new XMLOutputter(format).output(doc, out);
		} catch (IOException e) {
			System.err.println("Outputter: " + file + ": " + e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
