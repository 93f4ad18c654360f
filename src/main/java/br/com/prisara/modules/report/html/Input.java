/*
 * Wraps an INPUT element whose setters store TYPE, VALUE, CHECKED, STYLE and CLASS as attributes,
 * which HtmlElement writes out.
 */
package br.com.prisara.modules.report.html;

/**
 * Renders an HTML INPUT element.
 */
public class Input extends HtmlElement {
    public Input() {
        super("INPUT");
    }

    public String getType() {
        return this.getAttributeValue("TYPE");
    }

    public void setType(String type) {
        this.setAtrribute("TYPE", type);
    }

    public void setValue(String value) {
        this.setAtrribute("VALUE", (value == null ? "" : value));
    }

    public void setDefaultChecked(boolean checked) {
        if (checked) {
            this.setAtrribute("CHECKED");
        } else {
            // An empty value keeps CHECKED out of the markup, so unchecking clears a bare CHECKED
            // set earlier.
            this.setAtrribute("CHECKED", "");
        }
    }

    public void setStyle(String style) {
        this.setAtrribute("STYLE", style);
    }

    public void setClassName(String className) {
        this.setAtrribute("CLASS", className);
    }
}
