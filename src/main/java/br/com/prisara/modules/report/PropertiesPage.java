package br.com.prisara.modules.report;

import br.com.prisara.modules.report.devel.Directory;
import br.com.prisara.modules.report.html.HtmlElement;
import br.com.prisara.modules.report.html.Input;
import br.com.prisara.modules.report.html.Select;
import br.com.prisara.modules.report.html.TextArea;
import br.com.webinside.runtime.util.StringA;

import java.util.ArrayList;
import java.util.List;

/**
 * Elaborates the page requested by a properties() call
 */
public class PropertiesPage {

  /**
   * Template to be used in the page construction
   */
  private String templateDir = "";

  /**
   * ClassLoader related to the builder webapp
   */
  private ClassLoader cLoader;

  /**
   * Target action of the form <code>propsForm</code>
   */
  private String action = "";

  /**
   * Header of the page defined at the call
   */
  private String header;
  
  /**
   * SCRIPT to be added at the end of the INIT function
   */
  private String bodyInit;

  /**
   * Complete INIT function, to replace the standard
   */
  private String init;

  /**
   * Footer of the page defined at the call
   */
  private String footer;

  /**
   * Attributes definition and values (PropertyElement's)
   */
  private List properties = new ArrayList();

  /**
   * Messages (alert(...)) to show on loading time
   */
  private List messages = new ArrayList();

  /**
   * The general width, if specified
   */
  private int width = -1;

  /**
   * The general height, if specified
   */
  private int height = -1;

  /**
   * The width of the labels (td's)
   * <br>Default is 25%
   */
  private String labelWidth = "25%";

  /**
   * Creates a new, empty page
   *
   * @param templateDir main directory to get html's and javascript's
   * @param loader level one classloader, to load the html's and js's
   */
  public PropertiesPage(String templateDir, ClassLoader loader) {
    this.templateDir = templateDir;
    this.cLoader = loader;
  }

  /**
   * Defines a new height for the page.<br>
   * Note that a width must also be specified to have effect.
   *
   * @param height the new height for the page
   */
  public void setHeight(int height) {
    this.height = height;
  }

  /**
   * Defines the width of the labels (td's)
   *
   * @param width the new width to to them
   */
  public void setLabelWidth(String width) {
    this.labelWidth = width;
  }

  /**
   * Defines a new width for the page.<br>
   * Note that a height must also be specified to have effect.
   *
   * @param width the new width for the page
   */
  public void setWidth(int width) {
    this.width = width;
  }

  /**
   * Defines the upper part of the page.<br>
   * If specified, this will be used instead of the default template
   *
   * @param header the custom header
   */
  public void setHeader(String header) {
    this.header = header;
  }

  /**
   * Defines the final part of the page.<br>
   * If specified, this will be used instead of the default footer
   *
   * @param footer the custom footer
   */
  public void setFooter(String footer) {
    this.footer = footer;
  }

  /**
   * Defines the code to be added to the end of the INIT
   * JavaScript function, for element's initialization for example.
   * 
   * @param code the code
   * 
   * @see #setInit(String)
   */
  public void setBodyInit(String code) {
    this.bodyInit = code;
  }
  
  public String getBodyInit() {
  	return this.bodyInit;
  }
  
  /**
   * Adds a "break" in the table of properties<br>
   * This is useful to show elements separated in individual tables<br><br>
<pre>
 Table 1 ----------------              Table 2 -------------------
 |             line1_a  |  => break => |             line1     |
 |             line2_a  |              |             line2     |
 |                      |              |                       |
 ------------------------              -------------------------
</pre>
   */
  public void addBreakTable() {
    PropertyElement prop = new PropertyElement();
    addProperty(prop);
  }

  /**
   * Builds and returns the HTML containing the page
   *
   * @return String the HTML
   */
  public String getHtml() {
    StringBuffer html = new StringBuffer();

    if (header == null) {
      String head = Directory.getContent("prophead.def", cLoader, templateDir);
      head = StringA.change(head, "|*action*|", action);
      String resize = "";
      if (width != -1 && height != -1) {
        resize = "resizeTo(" + width + "," + height + ");";
      }
      head = StringA.change(head, "|*resize*|", resize);

      head = StringA.change(head, "|*init*|",
          init == null ? "" : init);
      
      head = StringA.change(head, "|*bodyInit*|",
          bodyInit == null ? "" : bodyInit);
      
      html.append(head);
    }
    else {
      html.append(header);
    }

    String table =
        "<table cellpadding=\"0\" cellspacing=\"0\" width=\"98%\" " +
        "border=\"1\" style=\"border:0px\">\n";

    boolean begin = true;
    boolean beforeTable = true;
    for ( int i = 0 ; i < properties.size() ; i++ ) {
      PropertyElement prop = (PropertyElement) properties.get(i);
      HtmlElement wiElement = prop.getWiElement();

      if (beforeTable) {
        if (wiElement instanceof Input &&
            ((Input) wiElement).getType().equalsIgnoreCase("Hidden")) {
          html.append(wiElement.toString());
          continue;
        }
        else {
          beforeTable = false;
          html.append(table);
        }
      }

      if (wiElement != null && wiElement.getElement().getName().equals("ELEMENT")) {
        if (begin) {
          begin = false;
        }
        else {
          html.append("</table></div>\n");
          html.append(table);
        }
        html.append(prop.getHtml(labelWidth)).append("\n");
        String name = wiElement.getText();
        name = StringA.piece(name, "&nbsp;", 1);
        html.append("</table><div id='divProp_").append(name);
        html.append("' style='display:none");
        html.append("'>\n").append(table);
      }
      else {
        html.append(prop.getHtml(labelWidth)).append("\n");
      }
    }

    html.append("</table>");

    if (messages.size() > 0) {
      html.append("\n<script type='text/javascript'>");
      html.append("\ndocument.body.onload = function() { init();");
      for ( int i = 0 ; i < messages.size() ; i++ ) {
        html.append("\nalert('").append(messages.get(i)).append("');");
      }
      html.append("}\n</script>");
    }

    if (footer == null) {
      html.append("\n</form>\n</body>\n</html>");
    }
    else {
      html.append(footer);
    }

    return html.toString();
  }

  /**
   * Defines the target action of the page
   *
   * @param action target action
   */
  public void setAction(String action) {
    this.action = action;
  }

  /**
   * Adds a complete element, with all the information related (label, title, html)
   *
   * @param property the property to be added
   */
  public void addProperty(PropertyElement property) {
    if (property != null) {
      properties.add(property);
    }
  }

  /**
   * Adds a simple input (text) element to the page (see <code>addProperty</code>)
   *
   * @param name the name attribute of the element
   * @param value the value attribute of the element
   * @param label the (visual) label attribute of the element
   * @param hint the hint (title) of the element
   */
  public void addInputElement(String name, String value, String label, String hint) {
    addInputElement(name, value, label, hint, false);
  }

  /**
   * Adds a simple input (text) element to the page (see <code>addProperty</code>)
   *
   * @param name the name attribute of the element
   * @param value the value attribute of the element
   * @param label the (visual) label attribute of the element
   * @param hint the hint (title) of the element
   * @param required true means the field is required
   */
  public void addInputElement(String name, String value, String label, String hint, boolean required) {
    if (name == null) {
      name = "";
    }
    if (value == null) {
      value = "";
    }
    if (label == null) {
      label = "";
    }
    
    PropertyElement pe = new PropertyElement();
    Input element = new Input();
    element.setName(name);
    element.setValue(value);
    if (required) {
      element.setAtrribute("required", "true");
      element.setAtrribute("label", label);
    }
    pe.setLabel(label);
    pe.setHint(hint);
    pe.setWiElement(element);
    this.properties.add(pe);
  }

  /**
   * Adds a title to the elements of the page (see <code>addProperty</code>)
   *
   * @param title the title
   */
  public void addTitle(String title) {
    PropertyElement pe = new PropertyElement();
    HtmlElement elTitle = new HtmlElement();
    elTitle.setText(title);
    pe.setWiElement(elTitle);
    addProperty(pe);
  }

  /**
   * Adds a checkbox element to the page (see <code>addProperty</code>)
   *
   * @param name the name of the element
   * @param label the label associated with the element
   * @param hint the hint with some explanation about the element
   * @param checked initial state of the element (true means checked)
   */
  public void addCheckbox(String name, String label, String hint,
      boolean checked) {
    PropertyElement pe = new PropertyElement();
    Input elCheck = new Input();
    elCheck.setType("Checkbox");
    elCheck.setName(name);
    elCheck.setValue("");
    elCheck.setStyle("background-color:transparent");
    elCheck.setDefaultChecked(checked);

    pe.setLabel(label);
    pe.setHint(hint);
    pe.setWiElement(elCheck);

    addProperty(pe);
  }

  /**
   * Adds a select element to the page (see <code>addProperty</code>)
   *
   * @param label the label associated with the element
   * @param hint the hint with some explanation about the element
   * @param elSelect the SELECT element itself
   */
  public void addSelect(String label, String hint, Select elSelect) {
    PropertyElement pe = new PropertyElement();

    pe.setHint(hint);
    pe.setLabel(label);
    pe.setWiElement(elSelect);

    addProperty(pe);
  }

  /**
   * Adds a textarea element to the page (see <code>addProperty</code>)
   *
   * @param label the label associated with the element
   * @param hint the hint with some explanation about the element
   * @param elText the TEXTAREA element itself
   */
  public void addTextArea(String label, String hint, TextArea elText) {
    PropertyElement pe = new PropertyElement();

    pe.setHint(hint);
    pe.setLabel(label);
    pe.setWiElement(elText);

    addProperty(pe);
  }

  /**
   * Adds a hidden field to the page.<br>
   * The hidden field added this way will be the first field to be rendered
   *
   * @param name the name of the hidden field
   * @param value the value of the hidden field
   */
  public void addHidden(String name, String value) {
    Input hidden = new Input();
    hidden.setType("Hidden");
    hidden.setName(name);
    hidden.setValue(value);
    PropertyElement pe = new PropertyElement();
    pe.setWiElement(hidden);

    properties.add(0, pe);
  }

  /**
   * Adds a message (alert(...)) to the page, to be shown in the loading time
   *
   * @param message the message to be shown
   */
  public void addMessage(String message) {
    messages.add(message);
  }

  /**
   * Defines a new INIT function for the page.<br>
   * The complete code of the function (the declaration is not necessary)
   * is to be passed to this call, and it will replace the default init.
   *
   * @param code new INIT function
   */
  public void setInit(String code) {
    this.init = code;
  }
}
