// Stand-in for the host runtime (br.com.webinside.runtime): a multipart/form-data request.
package br.com.webinside.runtime.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * The fields of a multipart request (commons-fileupload underneath).
 * Call parse(request) first; then getParameter(name) gives a form field's
 * value and getInputStream(name) an uploaded file's content, each null when
 * absent. For a name sent more than once, the first one counts.
 */
public class FileUpload {

	private final Map items = new HashMap();
	private String encoding = "UTF-8";

	public FileUpload() {
	}

	/** Reads the fields of the multipart request. */
	public void parse(HttpServletRequest request) throws FileUploadException {
		if (request.getCharacterEncoding() != null) {
			encoding = request.getCharacterEncoding();
		}
		List list = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
		for (Iterator it = list.iterator(); it.hasNext();) {
			FileItem item = (FileItem) it.next();
			if (!items.containsKey(item.getFieldName())) {
				items.put(item.getFieldName(), item);
			}
		}
	}

	/** @return the value of the form field (not a file), null when absent */
	public String getParameter(String name) {
		FileItem item = (FileItem) items.get(name);
		if (item == null || !item.isFormField()) {
			return null;
		}
		try {
			return item.getString(encoding);
		} catch (UnsupportedEncodingException e) {
			return item.getString();
		}
	}

	/** @return the content of the uploaded file, null when no file was sent under the name */
	public InputStream getInputStream(String name) {
		FileItem item = (FileItem) items.get(name);
		if (item == null || item.isFormField() || item.getName() == null
				|| item.getName().equals("")) {
			return null;
		}
		return new ByteArrayInputStream(item.get());
	}
}
