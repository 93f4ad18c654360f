/*
 * Builds a TEXTAREA element on HtmlElement, exposing its attributes through typed getters and
 * setters and normalizing its body text. Boolean flags are read back by comparing the stored
 * attribute value with a marker string, and toString makes sure the tag is closed.
 */
package br.com.prisara.modules.report.html;

import br.com.webinside.runtime.util.StringA;

public class TextArea extends HtmlElement {
    public TextArea() {
        super("TEXTAREA");
    }

    public void setName(String name) {
        super.setName(name);

        // The body defaults to the name between pipes, so "obs" gives "|obs|".
        this.setText("|" + name + "|");
    }

    public boolean getDisabled() {
        // True only when the stored value equals the marker; after setDisabled(false) the value is
        // the empty string, so this gives false.
        return this.getAttributeValue("DISABLED").equals("***EMPTY_ATTRIBUTE***");
    }

    public void setDisabled(boolean disabled) {
        if (disabled) {
            this.setAtrribute("DISABLED");
        } else {
            this.setAtrribute("DISABLED", "");
        }
    }

    public boolean getReadOnly() {
        return this.getAttributeValue("READONLY").equals("***EMPTY_ATTRIBUTE***");
    }

    public void setReadOnly(boolean readOnly) {
        if (readOnly) {
            this.setAtrribute("READONLY");
        } else {
            this.setAtrribute("READONLY", "");
        }
    }

    public String getTabIndex() {
        return this.getAttributeValue("TABINDEX");
    }

    public void setTabIndex(String tabIndex) {
        this.setAtrribute("TABINDEX", tabIndex);
    }

    public String getCols() {
        return this.getAttributeValue("COLS");
    }

    public void setCols(String cols) {
        this.setAtrribute("COLS", cols);
    }

    public String getRows() {
        return this.getAttributeValue("ROWS");
    }

    public void setRows(String rows) {
        this.setAtrribute("ROWS", rows);
    }

    public void setText(String text) {
        // An empty body becomes a marker string, and every carriage return is dropped, so "a\r\nb"
        // is stored as "a\nb".
        if (text.equals("")) {
            text = "***EMPTY_TEXT***";
        }

        this.element.setText(StringA.change(text, "\r", ""));
    }

    public String toString() {
        String elem = super.toString();

        // The search ignores case, so an existing closing tag in any case is not appended twice.
        if (elem.toLowerCase().indexOf("</textarea>") == -1) {
            elem += "</TEXTAREA>";
        }

        return elem;
    }
}
