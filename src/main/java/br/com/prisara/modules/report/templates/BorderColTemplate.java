/*
 * Lays out a portrait page report in a JasperDesign, then adds one bordered column per report
 * field on demand. reportInit must run first: it registers the named fonts, the title, page header
 * and footer, the detail band and a group called Detalhe whose header band holds the column
 * labels. Each addNewField call puts a gray label in that group header and a matching value field
 * in the detail band. Both carry keys built from the field name, so a later call for the same
 * field finds them and rebuilds them at their old x. New columns go right of the right-most
 * existing label or value.
 */
package br.com.prisara.modules.report.templates;

import br.com.prisara.modules.report.Util;

import java.awt.Color;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRBox;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRExpressionChunk;
import net.sf.jasperreports.engine.JRGraphicElement;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JRReportFont;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignExpressionChunk;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFont;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

public class BorderColTemplate extends DefaultTemplate {
    public BorderColTemplate(JasperDesign design) {
        this.design = design;
    }

    public void reportInit() {
        //Informações sobre a página do relatório
        this.design.setPageWidth(594);
        this.design.setPageHeight(842);
        this.design.setColumnWidth(534);
        this.design.setLeftMargin(30);
        this.design.setRightMargin(30);
        this.design.setTopMargin(30);
        this.design.setBottomMargin(30);
        // With no data rows, every section except the detail band is still printed.
        this.design.setWhenNoDataType(JRReport.WHEN_NO_DATA_TYPE_ALL_SECTIONS_NO_DETAIL);

        //Fontes

        JRDesignReportFont rfont = new JRDesignReportFont();
        rfont.setBold(false);
        rfont.setFontName("Arial");
        rfont.setPdfFontName("Helvetica");
        rfont.setSize(10);
        rfont.setName("Padrão");
        // Padrão is the default font; the other three are looked up by name later, Titulo in the
        // title and Cabecalho and Valores in addNewField.
        rfont.setDefault(true);

        // Any exception from addFont is swallowed, so a font that cannot be added is skipped
        // without notice.
        try {
            this.design.addFont(rfont);
        } catch (Exception erro) {
        }

        rfont = new JRDesignReportFont();
        rfont.setBold(false);
        rfont.setFontName("Arial");
        rfont.setPdfFontName("Helvetica");
        rfont.setSize(10);
        rfont.setName("Valores");

        try {
            this.design.addFont(rfont);
        } catch (Exception erro) {
        }

        rfont = new JRDesignReportFont();
        rfont.setBold(false);
        rfont.setFontName("Arial");
        rfont.setPdfFontName("Helvetica-Bold");
        rfont.setSize(10);
        rfont.setName("Cabecalho");
        // The later call wins, so this font is bold, as is its PDF font Helvetica-Bold.
        rfont.setBold(true);

        try {
            this.design.addFont(rfont);
        } catch (Exception erro) {
        }

        rfont = new JRDesignReportFont();
        rfont.setBold(true);
        rfont.setFontName("Arial");
        rfont.setPdfFontName("Helvetica-Bold");
        rfont.setSize(12);
        rfont.setName("Titulo");

        try {
            this.design.addFont(rfont);
        } catch (Exception erro) {
        }

        //Band title
        JRDesignBand band = new JRDesignBand();
        band.setHeight(25);

        JRDesignStaticText staticText = new JRDesignStaticText();
        staticText.setX(0);
        staticText.setY(0);
        // The title spans the full column width and the band height, right-aligned, with a
        // one-point line under it.
        staticText.setWidth(this.design.getColumnWidth());
        staticText.setHeight(band.getHeight());
        staticText.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);
        staticText.setVerticalAlignment(JRAlignment.VERTICAL_ALIGN_MIDDLE);

        JRDesignFont jfont = new JRDesignFont();
        jfont.setReportFont((JRReportFont) this.design.getFontsMap().get("Titulo"));
        staticText.setFont(jfont);

        staticText.setText("Título do relatório");

        JRBox box = Util.getBox(staticText);
        box.setBottomBorder(JRGraphicElement.PEN_1_POINT);

        band.addElement(staticText);
        this.design.setTitle(band);

        //Band pageHeader
        band = new JRDesignBand();
        band.setHeight(10);
        this.design.setPageHeader(band);

        //Criando grupo para os cabeçalhos das colunas e para o detalhe...
        band = new JRDesignBand();
        band.setHeight(16);

        // This group's header band serves as the column header: addNewField looks the group up by
        // the name Detalhe and puts the labels here.
        JRDesignGroup group = new JRDesignGroup();
        group.setGroupHeader(band);
        group.setName("Detalhe");

        try {
            this.design.addGroup(group);
        } catch (JRException erro) {
        }

        // The header and detail bands are both 16 points high, which sets the heights of the
        // labels and values that addNewField creates.
        band = new JRDesignBand();
        band.setHeight(16);
        this.design.setDetail(band);

        //Band pageFooter
        band = new JRDesignBand();
        band.setHeight(16);

        // Printing date at the left edge, 70 points wide, shown as day/month/year.
        JRDesignTextField textField = new JRDesignTextField();
        textField.setHeight(16);
        textField.setWidth(70);
        textField.setX(0);
        textField.setY(0);

        JRDesignExpression expression = new JRDesignExpression();
        expression.setText("new Date()");
        expression.setValueClass(Date.class);
        textField.setExpression(expression);
        textField.setPattern("dd/MM/yyyy");

        band.addElement(textField);

        textField = new JRDesignTextField();

        expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        expression.setText("\"Página \" + $V{PAGE_NUMBER} + \" de \"");
        textField.setExpression(expression);

        // Spans x 354 to 514 (534 − 160 − 20), leaving the last 20 points for the total; it is
        // evaluated as each page is filled, e.g. "Página 3 de ".
        textField.setX(this.design.getColumnWidth() - 160 - 20);
        textField.setY(0);
        textField.setHeight(16);
        textField.setWidth(160);
        textField.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);

        band.addElement(textField);

        textField = new JRDesignTextField();

        expression = new JRDesignExpression();
        expression.setValueClass(String.class);
        expression.setText("\" \" + $V{PAGE_NUMBER}");
        textField.setExpression(expression);
        // Total de páginas só é conhecido ao final do relatório
        textField.setEvaluationTime(JRExpression.EVALUATION_TIME_REPORT);

        // Spans x 514 to 534, right after the previous field, so the two read together as "Página
        // 3 de 7".
        textField.setX(this.design.getColumnWidth() - 20);
        textField.setY(0);
        textField.setHeight(16);
        textField.setWidth(20);
        textField.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);

        band.addElement(textField);

        this.design.setPageFooter(band);
    }

    /**
     * Adds, or rebuilds in place, the label and value column for a field already declared in the
     * design. Nothing happens when the field is unknown or when a group named after the field with
     * the suffix _Group exists.
     */
    public void addNewField(String fieldName) {
        JRDesignField field = (JRDesignField) this.design.getFieldsMap()
                                                         .get(fieldName);

        if (field == null) {
            return;
        }

        JRGroup group = (JRGroup) this.design.getGroupsMap()
                                             .get(fieldName + "_Group");

        if (group != null) {
            return;
        }

        String labelName = "element_label_" + fieldName;
        String valueName = "element_field_" + fieldName;

        // Labels go into the Detalhe group header when that group exists, otherwise into the
        // design's column header band.
        group = (JRGroup) this.design.getGroupsMap().get("Detalhe");

        //Obtenção do cabeçalho...
        JRDesignBand band = (JRDesignBand) this.design.getColumnHeader();

        if (group != null) {
            band = (JRDesignBand) group.getGroupHeader();
        }

        //Descobrindo novo x...
        Set posX = new TreeSet();
        posX.add(new Integer(0));

        //Removendo element antigo, caso exista...
        int xLabel = Integer.MIN_VALUE;
        int xValue = Integer.MIN_VALUE;
        Object obj;
        JRDesignElement element;

        // Elements without a key are skipped.
        for (int i = 0; i < band.getChildren().size(); i++) {
            obj = band.getChildren().get(i);

            if (obj instanceof JRDesignElement && ((JRDesignElement) obj).getKey() != null) {
                element = (JRDesignElement) obj;

                // Scanning stops at the match, because its x is reused below and it is removed
                // before the new label is added.
                if (element.getKey().equals(labelName)) {
                    xLabel = element.getX();
                    band.removeElement(element);

                    break;
                }

                if (element.getKey().startsWith("element_label_")) {
                    // A label at x 178 with width 178 adds the edge 356.
                    int tmpX = element.getX();
                    tmpX += element.getWidth();
                    posX.add(new Integer(tmpX));
                }
            }
        }

        JRDesignBand detail = (JRDesignBand) this.design.getDetail();

        for (int i = 0; i < detail.getChildren().size(); i++) {
            obj = detail.getChildren().get(i);

            if (obj instanceof JRDesignElement && ((JRDesignElement) obj).getKey() != null) {
                element = (JRDesignElement) obj;

                if (element.getKey().equals(valueName)) {
                    xValue = element.getX();
                    detail.removeElement(element);

                    break;
                }

                if (element.getKey().startsWith("element_field_")) {
                    int tmpX = element.getX();
                    tmpX += element.getWidth();
                    posX.add(new Integer(tmpX));
                }
            }
        }

        //Calculando posições...
        int tmpX = ((Integer) Collections.max(posX)).intValue();

        if (xLabel == Integer.MIN_VALUE) {
            xLabel = tmpX;
        }

        if (xValue == Integer.MIN_VALUE) {
            xValue = tmpX;
        }

        // Each column gets an equal share of the column width by the number of declared fields,
        // not only those added so far; zero fields is treated as one to avoid dividing by zero.
        // Integer division leaves a remainder unused, e.g. 534 / 4 = 133 with 2 points spare.
        int w = this.design.getFields().length;

        if (w == 0) {
            w = 1;
        }

        w = this.design.getColumnWidth() / w;

        // Opaque light-gray header cell with 1-point top and bottom lines and 2-point side
        // padding, showing the field description in the bold Cabecalho font.
        JRDesignStaticText label = new JRDesignStaticText();

        JRBox box = new JRBaseBox();
        box.setLeftPadding(2);
        box.setRightPadding(2);
        box.setBottomBorder(JRGraphicElement.PEN_1_POINT);
        box.setTopBorder(JRGraphicElement.PEN_1_POINT);
        label.setBox(box);

        label.setBackcolor(Color.lightGray);
        label.setMode(JRElement.MODE_OPAQUE);
        label.setText(field.getDescription());
        label.setWidth(w);
        label.setHeight(band.getHeight());
        label.setX(xLabel);
        label.setKey(labelName);
        label.setVerticalAlignment(JRAlignment.VERTICAL_ALIGN_MIDDLE);

        JRReportFont reportFont = (JRReportFont) this.design.getFontsMap()
                                                            .get("Cabecalho");
        JRDesignFont jfont = new JRDesignFont();
        jfont.setReportFont(reportFont);
        label.setFont(jfont);

        band.addElement(label);

        JRDesignTextField textField = new JRDesignTextField();

        // Value cells draw only a thin bottom line and no top line.
        box = new JRBaseBox();
        box.setLeftPadding(2);
        box.setRightPadding(2);
        box.setBottomBorder(JRGraphicElement.PEN_THIN);
        box.setTopBorder(JRGraphicElement.PEN_NONE);
        textField.setBox(box);

        JRDesignExpression expression = new JRDesignExpression();
        // A single chunk of field type makes the expression equivalent to $F{name}, typed with the
        // field's own value class.
        JRDesignExpressionChunk chunk = new JRDesignExpressionChunk();
        chunk.setText(field.getName());
        chunk.setType(JRExpressionChunk.TYPE_FIELD);
        expression.addChunk(chunk);
        expression.setValueClass(field.getValueClass());
        textField.setExpression(expression);
        textField.setWidth(w);
        textField.setHeight(detail.getHeight());
        textField.setX(xValue);
        textField.setKey(valueName);
        // Long values make the cell grow downward instead of being cut off, and a null value
        // prints nothing.
        textField.setStretchWithOverflow(true);

        textField.setBlankWhenNull(true);

        reportFont = (JRReportFont) this.design.getFontsMap().get("Valores");
        jfont = new JRDesignFont();
        jfont.setReportFont(reportFont);
        textField.setFont(jfont);

        // Numeric fields right-align both label and value. Every Number gets digit grouping, e.g.
        // 1234567 as 1,234,567; only Double, Float and BigDecimal add two decimals, e.g. 1234.5 as
        // 1,234.50, while Integer or Long show none.
        boolean isNumber = Number.class.isAssignableFrom(field.getValueClass());

        if (isNumber) {
            label.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);
            textField.setHorizontalAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);

            String pattern = "#,##0";

            if (field.getValueClass().getName().equals("java.lang.Double") ||
                    field.getValueClass().getName().equals("java.lang.Float") ||
                    field.getValueClass().getName().equals("java.math.BigDecimal")) {
                pattern += ".00";
            }

            textField.setPattern(pattern);
        }

        detail.addElement(textField);
    }
}
