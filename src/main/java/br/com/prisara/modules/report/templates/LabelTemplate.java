/*
 * Builds a JasperReports design for address labels printed two per row. reportInit splits the page
 * into two 265-unit columns, registers six String fields and stacks matching text fields in a
 * 108-high detail band. addNewField then edits that same detail band: it either replaces the text
 * field whose key matches the field name, at the same height, or appends a new one below the
 * lowest existing field. Both methods change the JasperDesign given to the constructor, and
 * addNewField needs reportInit to have run first so that the detail band and default font exist.
 * The group, aggregate and bulk-field methods do nothing.
 */
package br.com.prisara.modules.report.templates;

import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignExpressionChunk;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Template de etiqueta de endereço com duas colunas.
 */
public class LabelTemplate implements ReportTemplate {

    /**
     * The design being built; every method reads or changes it in place rather than building a new
     * one.
     */
    private JasperDesign design;
    
    public LabelTemplate(JasperDesign design) {
        super();
        this.design = design;
    }

    /**
     * Calling this twice on the same design makes the duplicate font name fail in addFont, so the
     * later steps are skipped and only the stack trace is printed.
     */
    public void reportInit() {
        try {
            // The widths add up exactly: 40 left plus 25 right margin leaves 595 - 65 = 530, which
            // is two columns of 265 with no spacing.
            design.setPageWidth(595);
            design.setPageHeight(864);
            design.setColumnCount(2);
            // Horizontal order fills the left label and then the right one before moving down, so
            // consecutive records sit side by side.
            design.setPrintOrder(JasperDesign.PRINT_ORDER_HORIZONTAL);
            design.setColumnWidth(265);
            design.setColumnSpacing(0);
            design.setLeftMargin(40);
            design.setRightMargin(25);
            design.setTopMargin(0);
            design.setBottomMargin(0);

            // Marked as the default so addNewField can pick it up again through getDefaultFont.
            JRDesignReportFont font = new JRDesignReportFont();
            font.setName("Normal_Font");
            font.setDefault(true);
            font.setSize(13);
            design.addFont(font);
            
            // Field names must match the keys the data source supplies, and the expressions below
            // refer to them as $F{...}.
            JRDesignField field = new JRDesignField();
            field.setName("nome");
            field.setValueClass(String.class);
            design.addField(field);
            field = new JRDesignField();
            field.setName("endereco");
            field.setValueClass(String.class);
            design.addField(field);
            field = new JRDesignField();
            field.setName("bairro");
            field.setValueClass(String.class);
            design.addField(field);
            field = new JRDesignField();
            field.setName("cidade");
            field.setValueClass(String.class);
            design.addField(field);
            field = new JRDesignField();
            field.setName("uf");
            field.setValueClass(String.class);
            design.addField(field);
            field = new JRDesignField();
            field.setName("cep");
            field.setValueClass(String.class);
            design.addField(field);
            
            //Detail
            JRDesignBand band = new JRDesignBand();
            // The five 17-high rows start at y 10, 27, 44, 61 and 78, so the last one ends at 95
            // and leaves margin inside the 108 label height.
            band.setHeight(108);
            
            // With fieldX 10, a width of 265 - 10 = 255 makes each field end exactly at the column
            // edge (10 + 255 = 265).
            int fieldWidth = design.getColumnWidth() - 10;
            int fieldX = 10;
            
            JRDesignTextField textField = new JRDesignTextField();
            textField.setX(fieldX);
            textField.setY(10);
            textField.setWidth(fieldWidth);
            textField.setHeight(17);
            textField.setFont(font);
            textField.setKey("element_field_nome");

            JRDesignExpression expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            expression.setText("$F{nome}");
            textField.setExpression(expression);
            
            band.addElement(textField);

            //Rua
            textField = new JRDesignTextField();
            textField.setBlankWhenNull(true);
            textField.setX(fieldX);
            textField.setY(27);
            textField.setWidth(fieldWidth);
            textField.setHeight(17);
            textField.setFont(font);
            textField.setKey("element_field_endereco");

            expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            expression.setText("$F{endereco}");
            textField.setExpression(expression);
            
            band.addElement(textField);
            
            //Bairro
            textField = new JRDesignTextField();
            textField.setBlankWhenNull(true);
            textField.setX(fieldX);
            textField.setY(44);
            textField.setWidth(fieldWidth);
            textField.setHeight(17);
            textField.setFont(font);
            textField.setKey("element_field_bairro");

            expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            expression.setText("$F{bairro}");
            textField.setExpression(expression);
            
            band.addElement(textField);
            
            //Cidade
            textField = new JRDesignTextField();
            textField.setBlankWhenNull(true);
            textField.setX(fieldX);
            textField.setY(61);
            // City and state share the row at y 61: city covers 10..205 (width 255 - 60 = 195),
            // leaving room for the state box.
            textField.setWidth(fieldWidth-60);
            textField.setHeight(17);
            textField.setFont(font);
            textField.setKey("element_field_cidade");

            expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            expression.setText("$F{cidade}");
            textField.setExpression(expression);
            
            band.addElement(textField);

            //Estado
            textField = new JRDesignTextField();
            textField.setBlankWhenNull(true);
            // Placed at 255 - 50 = 205, right where the city field ends, and 60 wide, so it
            // reaches 265, the column edge.
            textField.setX(fieldWidth-50);
            textField.setY(61);
            textField.setWidth(60);
            textField.setHeight(17);
            textField.setFont(font);
            textField.setKey("element_field_uf");

            expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            expression.setText("$F{uf}");
            textField.setExpression(expression);
            
            band.addElement(textField);
            
            //CEP
            textField = new JRDesignTextField();
            textField.setBlankWhenNull(true);
            textField.setX(fieldX);
            textField.setY(78);
            textField.setWidth(fieldWidth);
            textField.setHeight(17);
            textField.setFont(font);
            textField.setKey("element_field_cep");

            expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            expression.setText("$F{cep}");
            textField.setExpression(expression);
            
            band.addElement(textField);
            
            // The remaining sections are replaced with new, empty bands, so they print nothing.
            design.setDetail(band);
            
            band = new JRDesignBand();
            design.setColumnFooter(band);
            band = new JRDesignBand();
            design.setPageFooter(band);
            band = new JRDesignBand();
            design.setSummary(band);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a field for the report 
     */
    public void addNewField(String fieldName) {
        // Keys use the same prefix as the fields created in reportInit, so a name already laid out
        // there is found and replaced.
        String valueName = "element_field_"+fieldName;
        // 10 is the top offset used when the band has no prefixed fields yet.
        int maxY = 10;
        JRDesignBand detail = (JRDesignBand) design.getDetail();
        // The loop breaks right after removing an element, so the removal never shifts the index
        // of a later child that still has to be read.
        for (int i = 0; i < detail.getChildren().size(); i++) {
            Object el = detail.getChildren().get(i);
            if (el instanceof JRDesignElement && ((JRDesignElement) el).getKey() != null) {
                JRDesignElement element = (JRDesignElement) el;
                // When the key matches, the old element's Y is kept and the element removed, so
                // the new field takes its slot. For example, "cep" is re-created at y 78.
                if(element.getKey().equals(valueName)){
                    maxY = element.getY();
                    detail.removeElement(element);
                    break;
                }
                // Otherwise the lowest bottom edge is tracked. After reportInit, the bottoms are
                // 27, 44, 61, 78, 78 and 95, so a new "telefone" field lands at y 95.
                if(element.getKey().startsWith("element_field_")){
                    int y = element.getY();
                    y += element.getHeight();
                    if(y>maxY){
                        maxY = y;
                    }
                }
            }
        }
        JRDesignTextField textField = new JRDesignTextField();
        JRDesignExpression textExp = new JRDesignExpression();
        // A single TYPE_FIELD chunk evaluates the same way as the text "$F{fieldName}" used in
        // reportInit.
        JRDesignExpressionChunk chunk = new JRDesignExpressionChunk();
        chunk.setText(fieldName);
        chunk.setType(JRDesignExpressionChunk.TYPE_FIELD);
        textExp.addChunk(chunk);
        textExp.setValueClass(String.class);
        textField.setExpression(textExp);
        textField.setWidth(design.getColumnWidth() - 10);
        textField.setHeight(17);
        textField.setX(10);
        textField.setY(maxY);
        textField.setKey(valueName);
        // The band only grows. With a new field at 95, the height becomes 95 + 17 = 112;
        // re-creating "cep" at 78 needs only 95, so the band stays at 108.
        if (detail.getHeight() < maxY + textField.getHeight()) {
            detail.setHeight(maxY + textField.getHeight());
        }
        // After reportInit this returns "Normal_Font", the font flagged as default.
        textField.setFont(design.getDefaultFont());
        detail.addElement(textField);
    }

    /**
     * Labels need no extra layout, because reportInit already places all six fields.
     */
    public void addAllFields() {
    }

    public void addNewGroup(String groupName) {
    }
	
	public void addAgregate(JRDesignBand band, JRDesignTextField newField, String varName, String label) {
	}

	/**
	 * Returns no description, unlike the subreport templates, which return a text.
	 */
	public String getDescription() {
		return null;
	}

}
