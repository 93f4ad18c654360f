/*
 * Sets up a bare JasperReports page layout and adds fields and groups to it with fixed sizes.
 * reportInit creates an A4 page with empty 16-point title, page header, column header and footer
 * bands. The detail band carries a pale yellow background on alternate rows. addNewField appends a
 * 50-point label in the column header and a value in the detail band to the right of what is
 * already there, and never replaces an existing pair. addNewGroup adds a grouping header for a
 * field. addAllFields and addAgregate do nothing.
 */
package br.com.prisara.modules.report.templates;

import br.com.webinside.runtime.util.Function;
import br.com.webinside.runtime.util.StringA;

import java.awt.Color;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRGraphicElement;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignExpressionChunk;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

public class EmptyTemplate implements ReportTemplate {
	private JasperDesign design;

	public EmptyTemplate(JasperDesign design) {
		this.design = design;
	}

	public String getDescription() {
		return "Template vazio";
	}

	public void reportInit() {
		design.setPageWidth(595);
		design.setPageHeight(842);
		design.setColumnWidth(535);
		design.setLeftMargin(30);
		design.setRightMargin(30);
		design.setTopMargin(30);
		design.setBottomMargin(30);

		JRDesignBand title = new JRDesignBand();
		title.setHeight(16);
		design.setTitle(title);

		JRDesignBand pageHeader = new JRDesignBand();
		pageHeader.setHeight(16);
		design.setPageHeader(pageHeader);

		JRDesignBand columnHeader = new JRDesignBand();
		columnHeader.setHeight(16);
		design.setColumnHeader(columnHeader);

		JRDesignBand detail = new JRDesignBand();
		detail.setHeight(16);
		JRDesignRectangle re = new JRDesignRectangle();
		re.setWidth(design.getColumnWidth());
		re.setBackcolor(new Color(0xFF, 0xFF, 0xCC));
		re.setX(0);
		re.setY(0);
		re.setPen(JRGraphicElement.PEN_NONE);
		re.setHeight(detail.getHeight());
		// The background prints only when REPORT_COUNT is odd, so rows 1, 3, 5... are shaded and
		// the rows in between are not.
		JRDesignExpression exp = new JRDesignExpression();
		exp.setText("($V{REPORT_COUNT}%2)==1");
		exp.setValueClass(Boolean.class);
		re.setPrintWhenExpression(exp);
		detail.addElement(re);
		design.setDetail(detail);

		JRDesignBand pageFooter = new JRDesignBand();
		pageFooter.setHeight(16);
		design.setPageFooter(pageFooter);
	}

	/**
	 * Each call appends a new label and value pair for the field, even when the field is already
	 * shown. Key collisions are avoided with a numeric suffix. The new pair goes at the largest
	 * right edge among existing labels and values, with a minimum of 3.
	 */
	public void addNewField(String fieldName) {
		JRDesignField field = (JRDesignField) design.getFieldsMap().get(fieldName);
		if (field == null)
			return;
		String labelName = "element_label_" + fieldName;
		int labelSufix = 0;
		String valueName = "element_field_" + fieldName;
		int valueSufix = 0;

		JRDesignBand header = (JRDesignBand) design.getColumnHeader();
		Set posX = new TreeSet();
		posX.add(new Integer(3));
		for (int i = 0; i < header.getChildren().size(); i++) {
			Object el = header.getChildren().get(i);
			if (el instanceof JRDesignElement && ((JRDesignElement) el).getKey() != null) {
				JRDesignElement element = (JRDesignElement) el;
				if (element.getKey().startsWith("element_label_")) {
					int x = element.getX();
					x += element.getWidth();
					posX.add(new Integer(x));
					// For keys that begin with this field's key, the text after the last "_" is
					// parsed and incremented, and the highest result becomes the suffix. For
					// example, an existing "element_label_total_1" makes the new key
					// "element_label_total_2".
					if (element.getKey().startsWith(labelName)) {
						String sufix = element.getKey();
						sufix = StringA.mid(sufix, sufix.lastIndexOf("_") + 1, sufix.length());
						int s = Function.parseInt(sufix) + 1;
						labelSufix = s > labelSufix ? s : labelSufix;
					}
				}
			}
		}

		JRDesignBand detail = (JRDesignBand) design.getDetail();
		for (int i = 0; i < detail.getChildren().size(); i++) {
			Object el = detail.getChildren().get(i);
			if (el instanceof JRDesignElement && ((JRDesignElement) el).getKey() != null) {
				JRDesignElement element = (JRDesignElement) el;
				if (element.getKey().startsWith("element_field_")) {
					int x = element.getX();
					x += element.getWidth();
					posX.add(new Integer(x));
				}
				if (element.getKey().startsWith(valueName)) {
					String sufix = element.getKey();
					sufix = StringA.mid(sufix, sufix.lastIndexOf("_") + 1, sufix.length());
					int s = Function.parseInt(sufix) + 1;
					valueSufix = s > valueSufix ? s : valueSufix;
				}
			}
		}
		int x = ((Integer) Collections.max(posX)).intValue();
		if (labelSufix > 0) {
			labelName += "_" + labelSufix;
		}
		if (valueSufix > 0) {
			valueName += "_" + valueSufix;
		}
		JRDesignStaticText label = new JRDesignStaticText();
		label.setText(field.getDescription());
		label.setWidth(50);
		label.setHeight(15);
		label.setX(x);
		label.setKey(labelName);
        // The font comes from the design's font map by name. This template registers no fonts
        // itself.
        label.setFont((JRFont) design.getFontsMap().get("Arial_Bold"));
		header.addElement(label);

		JRDesignTextField textField = new JRDesignTextField();
		JRDesignExpression textExp = new JRDesignExpression();
		JRDesignExpressionChunk chunk = new JRDesignExpressionChunk();
		chunk.setText(field.getName());
		chunk.setType(JRDesignExpressionChunk.TYPE_FIELD);
		textExp.addChunk(chunk);
		textExp.setValueClass(field.getValueClass());
		textField.setExpression(textExp);
		textField.setWidth(50);
		textField.setHeight(15);
		textField.setX(x);
		textField.setKey(valueName);
		detail.addElement(textField);		
	}
	
	public void addAllFields(){		
	}

	/**
	 * Adds a group, named after the field plus "Group", that breaks on the field's value. Its
	 * 25-point header holds an optional "<description>:" label at x=5 and the value at x=105. It
	 * returns early for an undeclared field or an existing group.
	 */
	public void addNewGroup(String groupName) {
		JRDesignField field = (JRDesignField) design.getFieldsMap().get(groupName);
		if (field == null)
			return;
		JRDesignGroup group = (JRDesignGroup) design.getGroupsMap().get(groupName + "Group");
		if (group != null)
			return;
		group = new JRDesignGroup();
		group.setName(groupName + "Group");
		JRDesignExpression groupExp = new JRDesignExpression();
		JRDesignExpressionChunk chunk = new JRDesignExpressionChunk();
		chunk.setText(groupName);
		chunk.setType(JRDesignExpressionChunk.TYPE_FIELD);
		groupExp.addChunk(chunk);
		groupExp.setValueClass(field.getValueClass());
		group.setExpression(groupExp);
		JRDesignBand header = new JRDesignBand();
		header.setHeight(25);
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
			// The group is added after any existing groups, so it nests inside them. An exception
			// from addGroup is ignored and the group is not added.
			design.addGroup(group);
		} catch (Exception e) {
		}
	}

	public void addAgregate(JRDesignBand band, JRDesignTextField newField, String varName, String label) {
	}
}
