// Stand-in for the host runtime (br.com.webinside.runtime): text file writing.
package br.com.webinside.runtime.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A text file opened for writing ('W'). The text is written in ISO-8859-1,
 * the encoding the report definitions declare.
 */
public class FileIO {

	private Writer writer;

	public FileIO(String path, char mode) throws IOException {
		if (mode != 'W' && mode != 'w') {
			throw new IOException("FileIO: unsupported mode " + mode);
		}
		writer = new OutputStreamWriter(new FileOutputStream(path), "ISO-8859-1");
	}

	public void writeText(String text) throws IOException {
		writer.write((text == null) ? "" : text);
	}

	public void close() throws IOException {
		writer.close();
	}
}
