package br.com.prisara.modules.report.html;

/**
 * Renders an HTML A (anchor) element.
 */
public class Anchor extends HtmlElement {
    public Anchor() {
        super("A");
    }
}
