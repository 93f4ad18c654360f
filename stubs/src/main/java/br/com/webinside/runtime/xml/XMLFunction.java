// Stand-in for the host runtime (br.com.webinside.runtime): JDOM 1 element helpers.
package br.com.webinside.runtime.xml;

import java.util.Iterator;

import org.jdom.Element;

/**
 * Static helpers over JDOM elements.
 */
public final class XMLFunction {

	private XMLFunction() {
	}

	/** @return the first child named child whose attr equals value, null for a null parent or no match */
	public static Element getChildByAttribute(Element parent, String child,
			String attr, String value) {
		if (parent == null) {
			return null;
		}
		for (Iterator it = parent.getChildren(child).iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String v = e.getAttributeValue(attr);
			if (v != null && v.equals(value)) {
				return e;
			}
		}
		return null;
	}

	/** Sets the text of the child element, creating it when absent. */
	public static void setElemValue(Element parent, String child, String value) {
		if (parent == null) {
			return;
		}
		Element e = parent.getChild(child);
		if (e == null) {
			e = new Element(child);
			parent.addContent(e);
		}
		e.setText((value == null) ? "" : value);
	}

	/** @return the text of the child element, "" when absent */
	public static String getElemValue(Element parent, String child) {
		if (parent == null) {
			return "";
		}
		Element e = parent.getChild(child);
		return (e == null) ? "" : e.getText();
	}
}
