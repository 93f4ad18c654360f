/*
 * Builds and edits a JasperReports design in a fixed tabular layout. reportInit sets a 595 by 842
 * page, registers four named fonts and creates the title, page header, detail and page footer
 * bands. addNewField stacks one label/value pair per field down the detail band, keyed with the
 * "element_label_" and "element_field_" prefixes so later calls can find, move or remove them.
 * addNewGroup adds a group named after a field plus "_Group" and takes that field's pair out of
 * the detail band, and addAgregate places a caller-built text field in a band, lined up with a
 * detail value field. reportInit is meant to run first, since the other methods look up the fonts
 * and detail band it creates.
 */
package br.com.prisara.modules.report.templates;

import java.awt.Color;
import java.util.Date;
import java.util.Iterator;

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

public class TabularTemplate implements ReportTemplate {
	/**
	 * Names under which reportInit registers its fonts; the other methods look fonts up by these
	 * names in the design's font map, so before reportInit those lookups return null.
	 */
	protected static final String FONTE_VALORES = "Valores";
	protected static final String FONTE_PADRAO = "Padr\u00e3o";
	protected static final String FONTE_TITULO = "Titulo";
	protected static final String FONTE_CABECALHO = "Nomes";

	/**
	 * Every method except getDescription dereferences this, and the no-argument constructor leaves
	 * it null.
	 */
	protected JasperDesign design;

	public TabularTemplate() {
	}

	public TabularTemplate(final JasperDesign design) {
		this.design = design;
	}

	@Override
	public String getDescription() {
		return "Template padr\u00e3o";
	}

	@Override
	public void reportInit() {
		int pageWidth = 595;
		int leftMargin = 70;
		int rightMargin = 35;
		design.setPageWidth(pageWidth);
		design.setPageHeight(842);
		design.setLeftMargin(leftMargin);
		design.setRightMargin(rightMargin);
		design.setTopMargin(30);
		design.setBottomMargin(30);
		// 595 - 70 - 35 gives a column width of 490, which every full-width element below uses.
		design.setColumnWidth(pageWidth - leftMargin - rightMargin);
		// With no data, every section still prints except the detail band.
		design.setWhenNoDataType(JasperDesign.WHEN_NO_DATA_TYPE_ALL_SECTIONS_NO_DETAIL);
		JRDesignReportFont font = new JRDesignReportFont();
		font.setBold(false);
		font.setFontName("Arial");
		font.setPdfFontName("Helvetica");
		font.setSize(10);
		font.setName(FONTE_PADRAO);
		font.setDefault(true);
		//Determine la fuente por default para todo el reporte
		try {
			// Any exception from addFont is ignored and initialization goes on with the next font,
			// here and for the other three fonts.
			design.addFont(font);
		} catch (Exception e) {
		}
		//Determina la fuente para todos lo valores del reporte
		font = new JRDesignReportFont();
		font.setBold(false);
		font.setFontName("Arial");
		font.setPdfFontName("Helvetica");
		font.setSize(10);
		font.setName(FONTE_VALORES);
		try {
			design.addFont(font);
		} catch (Exception e) {
		}
		//Determina la fuente para los nombres de las columnas
		font = new JRDesignReportFont();
		// The header font still ends up bold, because setBold(true) further down overrides this.
		font.setBold(false);
		font.setFontName("Arial");
		font.setPdfFontName("Helvetica-Bold");
		font.setSize(10);
		font.setName(FONTE_CABECALHO);
		font.setBold(true);
		try {
			design.addFont(font);
		} catch (Exception e) {
		}
		//Determina la fuente para el titulo
		font = new JRDesignReportFont();
		font.setBold(true);
		font.setFontName("Arial");
		font.setPdfFontName("Helvetica-Bold");
		font.setSize(12);
		font.setName(FONTE_TITULO);
		try {
			design.addFont(font);
		} catch (Exception e) {
		}

		//Inicializa el titulo del objeto
		JRDesignBand title = new JRDesignBand();
		title.setHeight(30);
		JRDesignStaticText text = new JRDesignStaticText();
		text.setX(0);
		text.setY(5);
		text.setWidth(design.getColumnWidth());
		text.setHeight(25);
		text.setHorizontalAlignment(JRDesignTextField.HORIZONTAL_ALIGN_RIGHT);
		text.setVerticalAlignment(JRDesignTextField.VERTICAL_ALIGN_MIDDLE);
		JRDesignFont titleFont = new JRDesignFont();
		// This lookup depends on the title font having been added just above.
		titleFont.setReportFont((JRReportFont) design.getFontsMap().get(FONTE_TITULO));
		text.setFont(titleFont);
		text.setText("T\u00edtulo do relat\u00f3rio");
		text.setHeight(24);
		title.addElement(text);
		JRDesignLine line = new JRDesignLine();
		line.setX(0);
		// The one-point line at y 29 sits on the last row of the 30-high title band.
		line.setY(29);
		line.setWidth(design.getColumnWidth());
		line.setHeight(1);
		line.setPen(JRGraphicElement.PEN_THIN);
		title.addElement(line);
		design.setTitle(title);

		//Inicializa el encabezado de página
		JRDesignBand pageHeader = new JRDesignBand();
		pageHeader.setHeight(9);
		design.setPageHeader(pageHeader);

		//Inicializa el detalle del objeto
		JRDesignBand detail = new JRDesignBand();
		detail.setHeight(16);
		line = new JRDesignLine();
		// This key lets addNewField find this line and push it below the lowest field.
		line.setKey("element_detail_line");
		line.setX(0);
		// A 16-high band with the line at y 15 leaves one row for a single 15-high field.
		line.setY(15);
		line.setWidth(design.getColumnWidth());
		line.setHeight(1);
		line.setPen(JRGraphicElement.PEN_THIN);
		detail.addElement(line);
		design.setDetail(detail);

		//Inicializa el pie de pagina
		JRDesignBand pageFooter = new JRDesignBand();
		pageFooter.setHeight(27);
		line = new JRDesignLine();
		line.setX(0);
		line.setY(1);
		line.setWidth(design.getColumnWidth());
		line.setHeight(1);
		line.setPen(JRGraphicElement.PEN_1_POINT);
		pageFooter.addElement(line);
		JRDesignTextField date = new JRDesignTextField();
		date.setHeight(16);
		date.setWidth(70);
		date.setX(0);
		date.setY(3);
		JRDesignExpression dateExp = new JRDesignExpression();
		// The expression is evaluated at fill time, so each page shows the fill date in
		// dd/MM/yyyy.
		dateExp.setText("new Date()");
		dateExp.setValueClass(Date.class);
		date.setExpression(dateExp);
		date.setPattern("dd/MM/yyyy");
		pageFooter.addElement(date);
		JRDesignTextField page = new JRDesignTextField();
		JRDesignExpression pageExp = new JRDesignExpression();
		pageExp.setValueClass(String.class);
		pageExp.setText("\"P\u00e1gina \" + $V{PAGE_NUMBER} + \" de \"");
		page.setExpression(pageExp);
		page.setY(3);
		page.setHeight(16);
		page.setWidth(160);
		// x = 490 - 160 - 20 = 310, so this right-aligned box ends at 470, exactly where the
		// 20-wide total box starts.
		page.setX(design.getColumnWidth() - page.getWidth() - 20);
		page.setHorizontalAlignment(JRDesignTextField.HORIZONTAL_ALIGN_RIGHT);
		pageFooter.addElement(page);
		page = new JRDesignTextField();
		pageExp = new JRDesignExpression();
		pageExp.setValueClass(String.class);
		// Since this value is read at report time, PAGE_NUMBER holds its final value, so next to
		// the left box the footer reads, for example, "Página 2 de 7" on page 2 of 7.
		pageExp.setText("\" \" + $V{PAGE_NUMBER}");
		page.setExpression(pageExp);
		// El total de páginas se evalúa al final del reporte
		page.setEvaluationTime(JRExpression.EVALUATION_TIME_REPORT);
		page.setY(3);
		page.setHeight(16);
		page.setWidth(20);
		page.setX(design.getColumnWidth() - page.getWidth());
		page.setHorizontalAlignment(JRDesignTextField.HORIZONTAL_ALIGN_RIGHT);
		pageFooter.addElement(page);
		design.setPageFooter(pageFooter);
	}

	@Override
	public void addNewField(String fieldName) {
		// Fields not declared in the design are ignored.
		JRDesignField field = (JRDesignField) design.getFieldsMap().get(fieldName);
		if (field == null) {
			return;
		}
		
		// A field that already drives a group keeps its place in the group header and gets no
		// detail row.
		JRGroup group = (JRGroup) design.getGroupsMap().get(fieldName+"_Group");
		if (group != null){
			//No permite agregar un campo si un grupo con su mismo nombre ya existe
			return;
		}
		
		
		String labelName = "element_label_" + fieldName;
		String valueName = "element_field_" + fieldName;
		int maxY = 0;
		JRDesignBand detail = (JRDesignBand) design.getDetail();
		if (detail == null) {
			detail = new JRDesignBand();
			design.setDetail(detail);
		}
		// Dropping any earlier label first keeps a repeated call from leaving two labels for the
		// same field.
		detail.getChildren().remove(detail.getElementByKey(labelName));
		//Se verifica si el elemento ya existe
		for (int i = 0; i < detail.getChildren().size(); i++) {
			Object el = detail.getChildren().get(i);
			if (el instanceof JRDesignElement && ((JRDesignElement) el).getKey() != null) {
				JRDesignElement element = (JRDesignElement) el;
				if (element.getKey().equals(valueName)) {
					maxY = element.getY();
					detail.removeElement(element);
					break;
				} else if (element.getKey().startsWith("element_field_")) {
					int y = element.getY();
					y += element.getHeight();
					if (y > maxY) {
						maxY = y;
					}
				}
			}
		}
		//Se configura el texto que identifica el campo
		JRDesignStaticText label = new JRDesignStaticText();
		label.setText(field.getDescription());
		label.setWidth(95);
		label.setHeight(15);
		label.setY(maxY);
		label.setX(5);
		label.setKey(labelName);
		label.setVerticalAlignment(JRDesignTextField.VERTICAL_ALIGN_MIDDLE);
		JRReportFont reportFont = (JRReportFont) design.getFontsMap().get(FONTE_CABECALHO);
		JRDesignFont font = new JRDesignFont();
		font.setReportFont(reportFont);
		label.setFont(font);
		detail.addElement(label);
		//Se configura la visualización del campo
		int w = design.getColumnWidth() - 100;
		JRDesignTextField textField = new JRDesignTextField();

		reportFont = (JRReportFont) design.getFontsMap().get(FONTE_VALORES);
		font = new JRDesignFont();
		font.setReportFont(reportFont);
		textField.setFont(font);

		JRDesignExpression textExp = new JRDesignExpression();
		JRDesignExpressionChunk chunk = new JRDesignExpressionChunk();
		// A field-type chunk makes the expression read the current record's value of this field.
		chunk.setText(field.getName());
		chunk.setType(JRDesignExpressionChunk.TYPE_FIELD);
		textExp.addChunk(chunk);
		textExp.setValueClass(field.getValueClass());
		textField.setExpression(textExp);
		textField.setWidth(w);
		textField.setHeight(15);
		textField.setX(100);
		textField.setY(maxY);
		textField.setKey(valueName);
		textField.setBlankWhenNull(true);
		// Numbers are right-aligned and narrowed to 100 wide, and the pattern adds thousands
		// separators.
		boolean isNumber = Number.class.isAssignableFrom(field.getValueClass());
		if (isNumber) {
			textField.setHorizontalAlignment(JRDesignTextField.HORIZONTAL_ALIGN_RIGHT);
			textField.setWidth(100);
			String pattern = "#,##0";
			// Double, Float and BigDecimal values get two decimals, e.g. 1234.5 is shown as 1,234.50;
			// integer types show as 1,235.
			if (field.getValueClass().getName().equals("java.lang.Double")
					|| field.getValueClass().getName().equals("java.lang.Float")
					|| field.getValueClass().getName().equals("java.math.BigDecimal")) {
				pattern += ".00";
			}
			textField.setPattern(pattern);
		}
		detail.addElement(textField);
		// maxY now marks the bottom of the new value row.
		maxY += textField.getHeight();

		//Se reposiciona la línea del detalle
		if (detail.getElementByKey("element_detail_line") == null) {
			JRDesignLine line = new JRDesignLine();
			line.setKey("element_detail_line");
			line.setX(0);
			line.setY(15);
			line.setWidth(design.getColumnWidth());
			line.setHeight(1);
			line.setPen(JRGraphicElement.PEN_THIN);
			detail.addElement(line);
		}
		// The line only moves down, to sit under the lowest value row, and is never pulled up.
		if (detail.getElementByKey("element_detail_line").getY() < maxY) {
			((JRDesignElement) detail.getElementByKey("element_detail_line")).setY(maxY);
		}

		//Se configura la altura del detalle según la máxima altura que ha tomado
		maxY += textField.getHeight();
		if (detail.getHeight() < maxY) {
			detail.setHeight(maxY);
		}
	}

	@Override
	public void addNewGroup(String groupName) {
		// Nothing happens for an undeclared field or when its group already exists.
		JRDesignField field = (JRDesignField) design.getFieldsMap().get(groupName);
		if (field == null) {
			return;
		}
		JRDesignGroup group = (JRDesignGroup) design.getGroupsMap().get(groupName+"_Group");
	
		if (group != null){
			return;
		}
		group = new JRDesignGroup();
		group.setName(groupName+"_Group");
		
		// When less than 60 remains on the page, a new group starts on the next page.
		group.setMinHeightToStartNewPage(60);
		JRDesignExpression groupExp = new JRDesignExpression();
		JRDesignExpressionChunk chunk = new JRDesignExpressionChunk();
		chunk.setText(groupName);
		chunk.setType(JRDesignExpressionChunk.TYPE_FIELD);
		groupExp.addChunk(chunk);
		// The group breaks each time this field's value changes from one record to the next.
		groupExp.setValueClass(field.getValueClass());
		group.setExpression(groupExp);
		JRDesignBand header = new JRDesignBand();
		header.setHeight(25);
		JRDesignRectangle re = new JRDesignRectangle();
		re.setWidth(design.getColumnWidth());
		re.setHeight(17);
		// The gray rectangle fills y 8 to 25 of the 25-high header, behind the label and value at
		// y 10.
		re.setBackcolor(new Color(0xCC, 0xCC, 0xCC));
		re.setX(0);
		re.setY(8);
		re.setPen(JRGraphicElement.PEN_THIN);
		header.addElement(re);
		// A field without a description gets only its value in the header.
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
		// A failure here is printed and the method still goes on to change the detail band.
		try {
			design.addGroup(group);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The field's label and value come out of the detail band because the group header now
		// shows the value.
		JRDesignBand detail = (JRDesignBand) design.getDetail();
		JRDesignElement element = (JRDesignElement) detail.getElementByKey("element_label_" + groupName);
		removeReposition(detail, element, "element_label_");
		element = (JRDesignElement) detail.getElementByKey("element_field_" + groupName);
		removeReposition(detail, element, "element_field");

	}

	/**
	 * Elimina un elemento de la banda especificada cambiando de posición el resto de los elementos para que no dejen espacios vacíos
	 * @param band debe ser instancia de JRDesignBand
	 * @param element elemento a eliminar
	 * @param prefix prefijo del que deben de iniciar las llaves de los elementos a reposicionar
	 */
	private void removeReposition(JRDesignBand band, JRDesignElement element, String prefix) {
		// Walks the children in list order; each element whose key starts with prefix is moved up
		// to the running y if it lies lower, and the running y becomes its bottom. E.g. removing a
		// row at y 15 moves the next 15-high rows at 30 and 45 to 15 and 30. Every child must be a
		// JRDesignElement for the cast to hold.
		if (element != null) {
			int y = element.getY();
			band.removeElement(element);
			Iterator i = band.getChildren().iterator();
			while (i.hasNext()) {
				JRDesignElement el = (JRDesignElement) i.next();
				if (el.getKey() != null && el.getKey().startsWith(prefix)) {
					if (el.getY() > y) {
						el.setY(y);
					}
					y = el.getY() + el.getHeight();
				}
			}
		}
	}

	@Override
	public void addAgregate(JRDesignBand band, JRDesignTextField newField, String varName, String label) {
		// The new field is placed only when the detail band has a value element for varName; if
		// the lookup fails or finds nothing, the method returns without changes.
		JRDesignTextField field = null;
		try {
			field = (JRDesignTextField) design.getDetail().getElementByKey("element_field_" + varName);
		} catch (Exception e) {
		}
		
		if (field == null) {
			return;
		}
		// With a label, the new field goes under everything already in the band, and the band
		// grows by one row; it is 100 wider than the value field, e.g. 390 + 100 = 490 for text.
		if ((label != null) && !label.equals("")) {
			//Si es necesario agregar un título se aplica de la siguiente forma
			//Se ubica el nuevo campo debajo de lo que ya haya en la banda
			newField.setY(band.getHeight());
			band.setHeight(band.getHeight() + field.getHeight());
			newField.setWidth(field.getWidth() + 100);
			newField.setHeight(field.getHeight());
		} else {
			//Si no se especifica el título se busca un espacio disponible
			//Se busca una posición vacía en la banda en donde se pueda agregar el nuevo campo
			int y = Integer.MIN_VALUE;
			for (int i = 0; i < band.getChildren().size(); i++) {
				JRDesignElement ele = (JRDesignElement) band.getChildren().get(i);
				if (ele.getKey() != null && ele.getKey().startsWith("element_" + varName) && y < ele.getY()) {
					y = ele.getY();
				}
			}
			if (y != Integer.MIN_VALUE) {
				y += field.getHeight();
				//Ajusta la altura de la banda
				if (band.getHeight() < y + field.getHeight()) {
					band.setHeight(y + field.getHeight());
				}
				newField.setY(y);
			}
			// The band is made at least one value row high.
			if (band.getHeight() < field.getHeight()) {
				band.setHeight(field.getHeight());
			}
			// Copying position, width, pattern and alignment lines the new field up under its
			// column and formats it the same way.
			newField.setX(field.getX());
			newField.setWidth(field.getWidth());
			newField.setHeight(field.getHeight());
			newField.setPattern(field.getPattern());
			newField.setHorizontalAlignment(field.getHorizontalAlignment());
		}
		band.addElement(newField);
	}

	@Override
	public void addAllFields() {
		// Calls addNewField once per declared field, in declaration order, so the rows stack in
		// that order and fields with a group are skipped.
		JRField[] fields = design.getFields();
		for (int i = 0; i < fields.length; i++) {
			addNewField(fields[i].getName());
		}
	}
}
