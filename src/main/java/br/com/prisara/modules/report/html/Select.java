package br.com.prisara.modules.report.html;

import org.jdom.Element;

/**
 * Renders an HTML SELECT element with its OPTION children.
 */
public class Select extends HtmlElement {
    // marks a VALUE="" that must still be written (an option without VALUE sends its text)
    private static final String EMPTY_VALUE = "***EMPTY_VALUE***";

    public Select() {
        super("SELECT");
    }

    /**
     * Adds an option whose value is its text.
     * @param text the text (and value) of the option
     * @param selected true for the selected option
     */
    public void addOption(String text, boolean selected) {
        this.addOption(text, text, selected);
    }

    /**
     * Adds an option.
     * @param text the text shown
     * @param value the value sent
     * @param selected true for the selected option
     */
    public void addOption(String text, String value, boolean selected) {
        Element option = new Element("OPTION");
        option.setAttribute("VALUE", (value == null || value.equals("")) ? EMPTY_VALUE : value);
        if (selected) {
            option.setAttribute("SELECTED", "***EMPTY_ATTRIBUTE***");
        }
        option.setText((text == null || text.equals("")) ? "***EMPTY_TEXT***" : text);
        this.element.addContent(option);
    }

    public void setSize(String size) {
        this.setAtrribute("SIZE", size);
    }

    public String toString() {
        String elem = super.toString();
        elem = elem.replace(" VALUE=\"" + EMPTY_VALUE + "\"", " VALUE=\"\"");
        // A SELECT without options still needs its closing tag.
        if (elem.toLowerCase().indexOf("</select>") == -1) {
            elem += "</SELECT>";
        }
        return elem;
    }
}
