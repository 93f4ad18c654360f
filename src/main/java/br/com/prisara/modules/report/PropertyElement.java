package br.com.prisara.modules.report;

import br.com.prisara.modules.report.html.Anchor;
import br.com.prisara.modules.report.html.HtmlElement;
import br.com.prisara.modules.report.html.Input;
import br.com.prisara.modules.report.html.Select;
import br.com.prisara.modules.report.html.TextArea;
import br.com.webinside.runtime.util.StringA;

/**
 * <b>Définition of a property element</b><br>
 * This element may be only a label in the page,
 * or a combination of label and wi element<br>
 * This class is used by the PropertiesPage class
 */
public class PropertyElement implements Cloneable {

  /**
   * The label associated with the element
   */
  private String label;

  /**
   * The title (useful as a hint) of the element
   */
  private String hint;

  /**
   * The element itself
   */
  private HtmlElement wiElement;

  /**
   * Returns the hint data element
   *
   * @return hint data element
   */
  public String getHint () {
    return hint;
  }

  /**
   * Sets a new one hint data (as title attribute)
   *
   * @param string the new hint data
   */
  public void setHint (String string) {
    hint = string;
  }

  /**
   * Returns the html element wrapped by this class
   *
   * @return the html element
   */
  public HtmlElement getWiElement () {
    return wiElement;
  }

  /**
   * Sets a new one html element
   *
   * @param element the new element
   */
  public void setWiElement (HtmlElement element) {
    wiElement = element;
  }

  /**
   * Returns the label data of the element
   *
   * @return the label data
   */
  public String getLabel () {
    return label;
  }

  /**
   * Sets a new label data of the element
   *
   * @param label the new label data
   */
  public void setLabel (String label) {
    this.label = label;
  }

  /**
   * Generates and returns the HTML representation of the element
   *
   * @param labelWidth the width of the label cell
   *
   * @return the HTML of the element.
   */
  public String getHtml(String labelWidth) {
    StringBuffer html = new StringBuffer("  <tr");

    if (hint != null) {
      html.append(" title=\"").append(hint).append("\"");
    }

    html.append(">");

    if (wiElement != null) {
      String complement = wiElement.getComplement();
      if (! complement.equals("")) {
        complement = complement + " ";
      }

      wiElement.setComplement(complement + "altWidth=\"100%\"");
    }

    StringBuffer thisLabel = new StringBuffer("<td class=\"label\"");
    if (wiElement == null) {
      thisLabel.append(" colspan='2'>");
    }
    else {
      thisLabel.append(" width=\"").append(labelWidth).append("\">");
    }
    thisLabel.append(label == null ? "&nbsp;" : label);
    thisLabel.append("</td>");

    StringBuffer input = new StringBuffer();

    if (wiElement instanceof Input) {
      Input wiInput = (Input) wiElement;
      input.append("<td>");
      if (wiInput.getType().equalsIgnoreCase("checkbox")) {
        wiInput.setComplement("");
        wiInput.setClassName("chk");
      }
      input.append(wiInput.toString().trim()).append("</td>");
    }
    else if (wiElement instanceof Select) {
      Select wiSelect = (Select) wiElement;
      input.append("<td>");
      input.append(wiSelect.toString().trim()).append("</td>");
    }
    else if (wiElement instanceof TextArea) {
      TextArea wiTextArea = (TextArea) wiElement;
      input.append("</tr><tr><td colspan=\"2\">");
      input.append(wiTextArea.toString().trim());
      input.append("</td>");

      String lbl = label;
      if (lbl == null) {
        lbl = "&nbsp;";
      }
      thisLabel = new StringBuffer("<td class=\"label\" colspan=\"2\">");
      if (! lbl.toLowerCase().startsWith("<a ")) {
        thisLabel.append("<a href=\"javascript:textEdit(document.forms[0]['");
        thisLabel.append(wiTextArea.getName());
        thisLabel.append("'])\">");
        thisLabel.append(lbl);
        thisLabel.append("</a>");
      }
      else {
        thisLabel.append(lbl);
      }
      thisLabel.append("</td>");
    }
    else if (wiElement instanceof Anchor) {
      Anchor wiAnchor = (Anchor) wiElement;
      thisLabel = new StringBuffer("<td class=\"label\" colspan=\"2\">");
      thisLabel.append(wiAnchor.toString());
      thisLabel.append("</td>");
      input.setLength(0);
    }
    else if (wiElement != null) {
      String name = wiElement.getText();
      name = StringA.piece(name, "&nbsp;", 1);

      input.append("<td class=\"title\" colspan=\"2\"");
      input.append(" style='cursor:hand; cursor:pointer'>");
      input.append("<table cellspacing='0' cellpadding='0'>");
      input.append("<tr><td width='16' class='noBorder'");
      input.append(" onclick='pinSection(\"").append(name);
      input.append("\", true)'>");
      input.append("<img src='images/pinoff.gif' id='img_");
      input.append(name).append("'");
      input.append(" style='cursor:hand; cursor:pointer;'></td>");
      input.append("<td class='noBorder' style='text-align:center;");
      input.append(" color:black'");
      input.append(" onclick='showProps(\"").append(name);
      input.append("\", true)'><b>");

      input.append(wiElement.getText());

      input.append("</b></td></tr></table>");

      thisLabel.setLength(0);
    }

    if (wiElement == null && label == null) {
      html.setLength(0);
      html.append("</table><table cellpadding=\"0\" cellspacing=\"0\"");
      html.append(" width=\"98%\" border=\"1\" style=\"border:0px\">");
    }
    else {
      html.append(thisLabel).append(input.toString());
      html.append("</tr>");
    }

    return html.toString();
  }
}
