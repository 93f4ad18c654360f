package br.com.prisara.modules.report.html;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * An HTML element kept as a JDOM element and written as HTML markup.<br>
 * Attributes hold their values, an attribute valued <code>***EMPTY_ATTRIBUTE***</code> is
 * written bare (e.g. CHECKED) and an attribute valued "" is left out. The text is written
 * as it is (it may hold markup or |placeholders|); the text <code>***EMPTY_TEXT***</code>
 * stands for an empty body that still gets its close tag.
 */
public class HtmlElement {

    /**
     * The element underneath.
     */
    protected Element element;

    // raw text written inside the start tag
    private String complement = "";

    /**
     * Creates a generic element (named ELEMENT, used for the titles of the property pages).
     */
    public HtmlElement() {
        this("ELEMENT");
    }

    /**
     * Creates an element with the given tag.
     * @param tag the tag name
     */
    public HtmlElement(String tag) {
        element = new Element(tag);
    }

    public Element getElement() {
        return element;
    }

    public String getName() {
        return getAttributeValue("NAME");
    }

    /**
     * Sets NAME and ID (scripts look the element up by its name).
     * @param name the name
     */
    public void setName(String name) {
        setAtrribute("NAME", name);
        setAtrribute("ID", name);
    }

    public String getText() {
        return element.getText();
    }

    public void setText(String text) {
        element.setText(text);
    }

    public String getComplement() {
        return complement;
    }

    /**
     * Raw attribute text written inside the start tag.
     * @param complement the text
     */
    public void setComplement(String complement) {
        this.complement = (complement == null ? "" : complement);
    }

    /**
     * @param name the attribute name
     * @return the value, "" when absent
     */
    public String getAttributeValue(String name) {
        String value = element.getAttributeValue(name);
        return (value == null ? "" : value);
    }

    /**
     * Sets an attribute without value (written bare, like CHECKED).
     * @param name the attribute name
     */
    public void setAtrribute(String name) {
        element.setAttribute(name, "***EMPTY_ATTRIBUTE***");
    }

    /**
     * Sets an attribute; a null or "" value keeps it out of the markup.
     * @param name the attribute name
     * @param value the value
     */
    public void setAtrribute(String name, String value) {
        element.setAttribute(name, (value == null ? "" : value));
    }

    public String toString() {
        return toHtml(element, complement);
    }

    // writes a JDOM element (and its children) as HTML
    private static String toHtml(Element elem, String complement) {
        StringBuffer html = new StringBuffer("<").append(elem.getName());
        Iterator it = elem.getAttributes().iterator();
        while (it.hasNext()) {
            Attribute att = (Attribute) it.next();
            String value = att.getValue();
            if (value.equals("***EMPTY_ATTRIBUTE***")) {
                html.append(" ").append(att.getName());
            } else if (!value.equals("")) {
                html.append(" ").append(att.getName()).append("=\"");
                html.append(escapeAttribute(value)).append("\"");
            }
        }
        if (complement != null && !complement.equals("")) {
            html.append(" ").append(complement);
        }
        html.append(">");
        String text = elem.getText();
        List children = elem.getChildren();
        if (!text.equals("") || children.size() > 0) {
            if (!text.equals("***EMPTY_TEXT***")) {
                html.append(text);
            }
            for (int i = 0; i < children.size(); i++) {
                html.append(toHtml((Element) children.get(i), null));
            }
            html.append("</").append(elem.getName()).append(">");
        }
        return html.toString();
    }

    // attribute values are data: quote the characters that would end or break them
    private static String escapeAttribute(String value) {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': ret.append("&amp;"); break;
                case '"': ret.append("&quot;"); break;
                case '<': ret.append("&lt;"); break;
                case '>': ret.append("&gt;"); break;
                default: ret.append(c);
            }
        }
        return ret.toString();
    }
}
