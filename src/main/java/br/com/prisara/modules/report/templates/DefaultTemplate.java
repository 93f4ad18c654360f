/*
 * Builds a JasperReports page layout in a JasperDesign and then adds report columns and groupings
 * to it on request. reportInit must run first. It sets up the A4 page and the named fonts, and
 * creates the title, page header, detail, page footer and a group called "Detalhe" whose header
 * band holds the column labels. addNewField places one field as a label in that header and a value
 * in the detail band, and addAllFields does this for each declared field. addNewGroup turns a
 * field into a grouping, moves it ahead of "Detalhe" and takes its column out of the table,
 * widening the rest to fill the gap. addAgregate lines up a summary value under its column. The
 * shared state is the design, found through element keys of the form "element_label_<field>" and
 * "element_field_<field>".
 */
package br.com.prisara.modules.report.templates;

import java.awt.Color;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRGraphicElement;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRReportFont;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignExpressionChunk;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFont;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

public class DefaultTemplate implements ReportTemplate {
	protected static final String FONTE_VALORES = "Valores";

	protected static final String FONTE_PADRAO = "Padrão";

	protected static final String FONTE_TITULO = "Titulo";

	protected static final String FONTE_CABECALHO = "Cabecalho";

	/**
	 * Shared by every method. The no-argument constructor leaves it null, so each method needs a
	 * design given through the other constructor.
	 */
	protected JasperDesign design;

	public DefaultTemplate() {
		super();
	}

	public DefaultTemplate(JasperDesign design) {
		super();
		this.design = design;
	}

     public String getDescription() {
         return "Template padrão";
     }

	/**
	 * Sets an A4 page (595x842 points) with 30-point margins, giving a 535-point column
	 * (595-30-30). It registers the fonts that later methods look up by name and builds the fixed
	 * bands. addNewField and addNewGroup rely on the "Detalhe" group and the detail band created
	 * here.
	 */
	public void reportInit() {
		design.setPageWidth(595);
		design.setPageHeight(842);
		design.setColumnWidth(535);
		design.setLeftMargin(30);
		design.setRightMargin(30);
		design.setTopMargin(30);
		design.setBottomMargin(30);
		// With no data, every section except the detail prints, so the title and footer still
		// appear.
		design.setWhenNoDataType(JasperDesign.WHEN_NO_DATA_TYPE_ALL_SECTIONS_NO_DETAIL);
		JRDesignReportFont f = new JRDesignReportFont();
		f.setBold(false);
		f.setFontName("Arial");
		f.setPdfFontName("Helvetica");
		f.setSize(10);
		f.setName(FONTE_PADRAO);
		f.setDefault(true);
		// Any exception from addFont is ignored so that setup goes on. A font that fails to
		// register is then missing from getFontsMap.
		try {
			design.addFont(f);
		} catch (Exception e) {
		}

		f = new JRDesignReportFont();
		f.setBold(false);
		f.setFontName("Arial");
		f.setPdfFontName("Helvetica");
		f.setSize(10);
		f.setName(FONTE_VALORES);
		try {
			design.addFont(f);
		} catch (Exception e) {
		}

		f = new JRDesignReportFont();
		f.setBold(false);
		f.setFontName("Arial");
		f.setPdfFontName("Helvetica-Bold");
		f.setSize(10);
		f.setName(FONTE_CABECALHO);
		f.setBold(true);
		try {
			design.addFont(f);
		} catch (Exception e) {
		}

		f = new JRDesignReportFont();
		f.setBold(true);
		f.setFontName("Arial");
		f.setPdfFontName("Helvetica-Bold");
		f.setSize(12);
		f.setName(FONTE_TITULO);
		try {
			design.addFont(f);
		} catch (Exception e) {
		}

		// The title is right-aligned text 24 points high, with a thin rule at y=29 along the
		// bottom of the 30-point band.
		JRDesignBand title = new JRDesignBand();
		title.setHeight(30);
		JRDesignStaticText text = new JRDesignStaticText();
		text.setX(0);
		text.setY(5);
		text.setWidth(design.getColumnWidth());
		text.setHeight(25);
		text.setHorizontalAlignment(JRDesignTextField.HORIZONTAL_ALIGN_RIGHT);
		text.setVerticalAlignment(JRDesignTextField.VERTICAL_ALIGN_MIDDLE);
		JRDesignFont font = new JRDesignFont();
		// Looked up by name after it was registered above, so the title text uses the 12-point
		// bold report font.
		font.setReportFont((JRReportFont) design.getFontsMap().get(FONTE_TITULO));
		text.setFont(font);
		text.setText("Título do relatório");
		text.setHeight(24);
		title.addElement(text);
		JRDesignLine line = new JRDesignLine();
		line.setX(0);
		line.setY(29);
		line.setWidth(535);
		line.setHeight(1);
		line.setPen(JRGraphicElement.PEN_THIN);
		title.addElement(line);
		design.setTitle(title);

		JRDesignBand pageHeader = new JRDesignBand();
		pageHeader.setHeight(9);
		design.setPageHeader(pageHeader);

		// Header band of the "Detalhe" group: a light grey rectangle as tall as the band (17).
		// addNewField later places the column labels over it.
		JRDesignBand detailHeader = new JRDesignBand();
		detailHeader.setHeight(17);
		JRDesignRectangle re = new JRDesignRectangle();
		re.setWidth(design.getColumnWidth());
		re.setBackcolor(new Color(0xEE, 0xEE, 0xEE));
		re.setX(0);
		re.setY(0);
		re.setPen(JRGraphicElement.PEN_THIN);
		re.setHeight(detailHeader.getHeight());
		detailHeader.addElement(re);

		JRDesignGroup detailGroup = new JRDesignGroup();
		detailGroup.setGroupHeader(detailHeader);
		detailGroup.setName("Detalhe");
		try {
			// Added before any call to addNewGroup; that method removes this group and adds it
			// again so that it stays last in the list.
			design.addGroup(detailGroup);
		} catch (JRException e) {
		}

		// Each 16-point detail row ends with a thin rule at y=15. addNewField puts the field
		// values into this band.
		JRDesignBand detail = new JRDesignBand();
		detail.setHeight(16);
		line = new JRDesignLine();
		line.setX(0);
		line.setY(15);
		line.setWidth(535);
		line.setHeight(1);
		line.setPen(JRGraphicElement.PEN_THIN);
		detail.addElement(line);
		design.setDetail(detail);

		JRDesignBand pageFooter = new JRDesignBand();
		pageFooter.setHeight(27);
		line = new JRDesignLine();
		line.setX(0);
		line.setY(1);
		line.setWidth(535);
		line.setHeight(1);
		line.setPen(JRGraphicElement.PEN_1_POINT);
		pageFooter.addElement(line);
		// Shows the day the report is filled, formatted as dd/MM/yyyy, at the left of the footer.
		JRDesignTextField date = new JRDesignTextField();
		date.setHeight(16);
		date.setWidth(70);
		date.setX(0);
		date.setY(3);
		JRDesignExpression dateExp = new JRDesignExpression();
		dateExp.setText("new Date()");
		dateExp.setValueClass(Date.class);
		date.setExpression(dateExp);
		date.setPattern("dd/MM/yyyy");
		pageFooter.addElement(date);

		JRDesignTextField page = new JRDesignTextField();
		JRDesignExpression pageExp = new JRDesignExpression();
		pageExp.setValueClass(String.class);
		// Evaluated on each page, so it prints the current page number followed by "de".
		pageExp.setText("\"Página \" + $V{PAGE_NUMBER} + \" de \"");
		page.setExpression(pageExp);
		page.setX(360);
		page.setY(3);
		page.setHeight(16);
		page.setWidth(160);
		page.setHorizontalAlignment(JRDesignTextField.HORIZONTAL_ALIGN_RIGHT);
		pageFooter.addElement(page);

		page = new JRDesignTextField();
		pageExp = new JRDesignExpression();
		pageExp.setValueClass(String.class);
		pageExp.setText("\" \" + $V{PAGE_NUMBER}");
		page.setExpression(pageExp);
		// Evaluated only when the report ends, so PAGE_NUMBER holds the last page number. This
		// 20-point field just right of the previous one completes "Página 2 de 5".
		page.setEvaluationTime(JRExpression.EVALUATION_TIME_REPORT);
		page.setX(515);
		page.setY(3);
		page.setHeight(16);
		page.setWidth(20);
		page.setHorizontalAlignment(JRDesignTextField.HORIZONTAL_ALIGN_RIGHT);
		pageFooter.addElement(page);

		design.setPageFooter(pageFooter);
	}

	/**
	 * Adds one column for a declared field, as a bold label in the detail-group header and a value
	 * in the detail band. It does nothing for an undeclared field or for a field that already has
	 * a group. If the label or value already exists (same key), it is removed and rebuilt at its
	 * old x. Otherwise the new column goes to the right of every existing label and value.
	 */
	public void addNewField(String fieldName) {
		JRDesignField field = (JRDesignField) design.getFieldsMap().get(fieldName);
		if (field == null)
			return;
		JRGroup group = (JRGroup) design.getGroupsMap().get(fieldName + "_Group");
		if (group != null)
			return;
		String labelName = "element_label_" + fieldName;
		String valueName = "element_field_" + fieldName;

		// Labels go in the "Detalhe" group header when that group exists, and in the column header
		// otherwise.
		JRGroup detailGroup = (JRGroup) design.getGroupsMap().get("Detalhe");
		JRDesignBand header = (JRDesignBand) design.getColumnHeader();
		if (detailGroup != null) {
			header = (JRDesignBand) detailGroup.getGroupHeader();
		}

		// Collects the right edges (x + width) of the existing labels and values, with a floor of
		// 3. For example, one label at x=3 with width 132 adds 135, so the next column starts at
		// 135.
		Set posX = new TreeSet();
		posX.add(new Integer(3));
		int labelX = Integer.MIN_VALUE;
		int valueX = Integer.MIN_VALUE;
		//procura redicionar componentes no cabeçalho
		for (int i = 0; i < header.getChildren().size(); i++) {
			Object el = header.getChildren().get(i);
			if (el instanceof JRDesignElement && ((JRDesignElement) el).getKey() != null) {
				JRDesignElement element = (JRDesignElement) el;
				// When the label is found, its x is kept and the scan stops. Right edges of any
				// labels after it are then not counted, which does not matter because the kept x
				// is used.
				if (element.getKey().equals(labelName)) {
					labelX = element.getX();
					header.removeElement(element);
					break;
				} else {
					if (element.getKey().startsWith("element_label_")) {
						int x = element.getX();
						x += element.getWidth();
						posX.add(new Integer(x));
					}
				}
			}
		}

		JRDesignBand detail = (JRDesignBand) design.getDetail();
		//procura redicionar componentes no detalhe
		for (int i = 0; i < detail.getChildren().size(); i++) {
			Object el = detail.getChildren().get(i);
			if (el instanceof JRDesignElement && ((JRDesignElement) el).getKey() != null) {
				JRDesignElement element = (JRDesignElement) el;
				if (element.getKey().equals(valueName)) {
					valueX = element.getX();
					detail.removeElement(element);
					break;
				} else {
					if (element.getKey().startsWith("element_field_")) {
						int x = element.getX();
						x += element.getWidth();
						posX.add(new Integer(x));
					}
				}
			}
		}
		// Used only for the label or value whose old key was not found.
		int x = ((Integer) Collections.max(posX)).intValue();
		if (labelX == Integer.MIN_VALUE) {
			labelX = x;
		}
		if (valueX == Integer.MIN_VALUE) {
			valueX = x;
		}
		// The width splits the column evenly over all declared fields, not just the ones already
		// placed. For example, 4 fields give (535-5)/4 = 132. The floor of 1 avoids a division by
		// zero when there are no fields.
		int w = design.getFields().length;
		if (w == 0) {
			w = 1;
		}
		w = (design.getColumnWidth() - 5) / w;
		JRDesignStaticText label = new JRDesignStaticText();
		label.setText(field.getDescription());
		label.setWidth(w);
		label.setHeight(15);
		label.setX(labelX);
		label.setKey(labelName);
		label.setVerticalAlignment(JRDesignTextField.VERTICAL_ALIGN_MIDDLE);
		JRReportFont reportFont = (JRReportFont) design.getFontsMap().get(FONTE_CABECALHO);
		JRDesignFont font = new JRDesignFont();
		font.setReportFont(reportFont);
		label.setFont(font);
		header.addElement(label);

		JRDesignTextField textField = new JRDesignTextField();
		JRDesignExpression textExp = new JRDesignExpression();
		JRDesignExpressionChunk chunk = new JRDesignExpressionChunk();
		chunk.setText(field.getName());
		chunk.setType(JRDesignExpressionChunk.TYPE_FIELD);
		textExp.addChunk(chunk);
		textExp.setValueClass(field.getValueClass());
		textField.setExpression(textExp);
		textField.setWidth(w);
		textField.setHeight(15);
		textField.setX(valueX);
		textField.setKey(valueName);
		textField.setStretchWithOverflow(true);
		// Null values print as blanks, and long values grow the row instead of being cut off.
		textField.setBlankWhenNull(true);
		reportFont = (JRReportFont) design.getFontsMap().get(FONTE_VALORES);
		font = new JRDesignFont();
		font.setReportFont(reportFont);
		textField.setFont(font);

		// Numbers are right-aligned. Double, Float and BigDecimal get two decimals ("#,##0.00"),
		// and other Number types such as Integer or Long get "#,##0".
		boolean isNumber = Number.class.isAssignableFrom(field.getValueClass());
		if (isNumber) {
			label.setHorizontalAlignment(JRDesignTextField.HORIZONTAL_ALIGN_RIGHT);
			textField.setHorizontalAlignment(JRDesignTextField.HORIZONTAL_ALIGN_RIGHT);
			String pattern = "#,##0";
			if (field.getValueClass().getName().equals("java.lang.Double")
					|| field.getValueClass().getName().equals("java.lang.Float")
					|| field.getValueClass().getName().equals("java.math.BigDecimal")) {
				pattern += ".00";
			}				
			textField.setPattern(pattern);
		}
		detail.addElement(textField);
	}

	/**
	 * Makes a field a grouping: a new group, named after the field plus "_Group", breaks on the
	 * field's value. Its header shows a darker grey bar with "<description>:" and the value. The
	 * field's column is then removed from the table. It returns early if the field is undeclared
	 * or the group exists.
	 */
	public void addNewGroup(String groupName) {
		JRDesignField field = (JRDesignField) design.getFieldsMap().get(groupName);
		if (field == null)
			return;
		JRDesignGroup group = (JRDesignGroup) design.getGroupsMap().get(groupName + "_Group");
		if (group != null)
			return;
		group = new JRDesignGroup();
		group.setName(groupName + "_Group");
		// The group starts on a new page when less than 60 points of the page are left.
		group.setMinHeightToStartNewPage(60);
		JRDesignExpression groupExp = new JRDesignExpression();
		JRDesignExpressionChunk chunk = new JRDesignExpressionChunk();
		chunk.setText(groupName);
		chunk.setType(JRDesignExpressionChunk.TYPE_FIELD);
		groupExp.addChunk(chunk);
		groupExp.setValueClass(field.getValueClass());
		group.setExpression(groupExp);
		JRDesignBand header = new JRDesignBand();
		header.setHeight(25);
		JRDesignRectangle re = new JRDesignRectangle();
		re.setWidth(design.getColumnWidth());
		re.setHeight(17);
		re.setBackcolor(new Color(0xCC, 0xCC, 0xCC));
		re.setX(0);
		re.setY(8);
		re.setPen(JRGraphicElement.PEN_THIN);
		header.addElement(re);
		if (field.getDescription() != null) {
			JRDesignStaticText label = new JRDesignStaticText();
			label.setText(field.getDescription() + ":");
			label.setWidth(100);
			label.setHeight(15);
			label.setX(5);
			label.setY(10);
			label.setKey("element_label_" + field.getName());
			header.addElement(label);
		}
		JRDesignTextField text = new JRDesignTextField();
		JRDesignExpression textExp = new JRDesignExpression();
		chunk = new JRDesignExpressionChunk();
		chunk.setText(groupName);
		chunk.setType(JRDesignExpressionChunk.TYPE_FIELD);
		textExp.addChunk(chunk);
		textExp.setValueClass(field.getValueClass());
		text.setExpression(textExp);
		text.setWidth(300);
		text.setHeight(15);
		text.setX(105);
		text.setY(10);
		text.setKey("element_value_" + field.getName());
		header.addElement(text);
		group.setGroupHeader(header);
		try {
			// "Detalhe" is taken out and added back after the new group so that it stays last and
			// therefore nested innermost. If any step throws, the method returns without moving
			// the column.
			JRDesignGroup detailGroup = (JRDesignGroup) design.removeGroup("Detalhe");
			design.addGroup(group);
			design.addGroup(detailGroup);
		} catch (Exception e) {
			return;
		}
		JRGroup detailGroup = (JRGroup) design.getGroupsMap().get("Detalhe");
		header  = (JRDesignBand) design.getColumnHeader();
		if (detailGroup != null) {
			header = (JRDesignBand) detailGroup.getGroupHeader();
		}
		// The grouped field's column is removed from the "Detalhe" header and the detail band, and
		// the remaining columns are packed left and widened.
		JRDesignElement element = (JRDesignElement) header.getElementByKey("element_label_" + groupName);
		removeReposition(header, element, "element_label_");
		element = (JRDesignElement) design.getDetail().getElementByKey("element_field_" + groupName);
		removeReposition((JRDesignBand) design.getDetail(), element, "element_field");
	}

	/**
	 * Removes the element, then scales the width of every sibling whose key starts with prefix by
	 * columnWidth/(columnWidth - removedWidth). It lays them out edge to edge, in child order,
	 * from the removed element's x, or from the first match's x if that is further left. For
	 * example, removing a 132-wide column from 535 gives a factor of about 1.327, so a 132-wide
	 * column becomes 175. Nothing happens when the element is null.
	 */
	private void removeReposition(JRDesignBand band, JRDesignElement element, String prefix) {
		boolean first = true;
		if (element != null) {
			// The cast to float keeps the division from rounding down to 1.
			float deltaW = (float) design.getColumnWidth() / (design.getColumnWidth() - element.getWidth());
			int x = element.getX();
			band.removeElement(element);
			for (Iterator i = band.getChildren().iterator(); i.hasNext();) {
				JRDesignElement el = (JRDesignElement) i.next();
				if (el.getKey() != null && el.getKey().startsWith(prefix)) {
					if (x > el.getX() && first) {
						x = el.getX();
					}
					if (el.getX() != x) {
						el.setX(x);
					}
					el.setWidth((int) (deltaW * el.getWidth()));
					x = el.getX() + el.getWidth();
					first = false;
				}
			}
		}
	}

        /**
         * Places newField, for example a total, in the given band, aligned to the detail value of
         * the field varName. It returns quietly if that detail value is missing.
         */
        public void addAgregate(JRDesignBand band, JRDesignTextField newField,
                String varName, String label) {
            JRDesignTextField field = null;
            try {
                field = (JRDesignTextField) design.getDetail().getElementByKey("element_field_" + varName);
            } catch (Exception e) {
            }
            if (field == null) {
                return;
            }
            if (label == null || label.equals("")) {
                // With no label, the new value is stacked under the lowest element in the band
                // whose key starts with "element_"+varName, and copies that column's x, width,
                // pattern and alignment. For example, an element at y=0 with height 15 puts
                // newField at y=15, and the band grows to at least 30.
                int y = Integer.MIN_VALUE;
                for (int i = 0; i < band.getChildren().size(); i++) {
                    JRDesignElement ele = (JRDesignElement) band.getChildren().get(i);
                    if (ele.getKey() != null && ele.getKey().startsWith("element_" + varName)) {
                        if (y < ele.getY()) {
                            y = ele.getY();
                        }
                    }
                }
                if (y != Integer.MIN_VALUE) {
                    y += field.getHeight();
                    if (band.getHeight() < y + field.getHeight()) {
                        band.setHeight(y + field.getHeight());
                    }
                    newField.setY(y);
                }
                if (band.getHeight() < field.getHeight()) {
                    band.setHeight(field.getHeight());
                }
                newField.setX(field.getX());
                newField.setWidth(field.getWidth());
                newField.setHeight(field.getHeight());
                newField.setPattern(field.getPattern());
                newField.setHorizontalAlignment(field.getHorizontalAlignment());
            } else {
                // With a label, the value is added at the bottom of the band, which grows by one
                // field height. Its width is the column width plus 100.
                newField.setY(band.getHeight());
                band.setHeight(band.getHeight() + field.getHeight());
                newField.setWidth(field.getWidth() + 100);
                newField.setHeight(field.getHeight());
            }
            band.addElement(newField);
        }
	
	/**
	 * Adds a column for each declared field, in declaration order, through addNewField.
	 */
	public void addAllFields(){
		JRField[] fields = design.getFields();
		for (int i = 0; i < fields.length; i++) {
			addNewField(fields[i].getName());
		}
	}
}
