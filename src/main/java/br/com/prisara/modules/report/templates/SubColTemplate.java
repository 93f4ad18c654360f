/*
 * Sets up a JasperReports design for a report meant to be embedded as a subreport. The page is one
 * 490-wide column with no margins, and it still prints its other sections when there is no data.
 * reportInit registers four named fonts and adds a group called "Detalhe" whose header is a gray
 * rectangle across the full width. The detail band is a 16-high row with a line at its bottom
 * edge, giving each record a separator. Errors from addFont and addGroup are swallowed, so a
 * failed step leaves the design without that font or group and setup carries on.
 */
package br.com.prisara.modules.report.templates;

import java.awt.Color;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRGraphicElement;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Template de coluna.
 * < -- Esse template deve ser utilizado quando o relatório terá sub-relatórios -- >
 */
public class SubColTemplate extends DefaultTemplate {

    public SubColTemplate(JasperDesign design) {
    	this.design = design;
	}
    
    /**
     * Shares this text with SubTabTemplate, so the description alone does not tell the two
     * templates apart.
     */
    @Override
	public String getDescription() {
		return "Template para sub-relatórios";
	}
    
    @Override
    public void reportInit() {
        design.setPageWidth(490);
        design.setPageHeight(842);
        design.setColumnWidth(490);
        design.setLeftMargin(0);
        design.setRightMargin(0);
        design.setTopMargin(0);
        design.setBottomMargin(0);
        // With an empty data source, the group header and the other sections still print and only
        // detail rows are left out.
        design.setWhenNoDataType(JasperDesign.WHEN_NO_DATA_TYPE_ALL_SECTIONS_NO_DETAIL);
        JRDesignReportFont font = new JRDesignReportFont();
        font.setBold(false);
        font.setFontName("Arial");
        font.setPdfFontName("Helvetica");
        font.setSize(10);
        font.setName("Padrão");
        font.setDefault(true);
        try {design.addFont(font);}
        catch (Exception e) {}
        
        font = new JRDesignReportFont();
        font.setBold(false);
        font.setFontName("Arial");
        font.setPdfFontName("Helvetica");
        font.setSize(10);
        font.setName("Valores");
        try {design.addFont(font);}
        catch (Exception e) {}

        font = new JRDesignReportFont();
        font.setBold(false);
        font.setFontName("Arial");
        font.setPdfFontName("Helvetica-Bold");
        font.setSize(10);
        font.setName("Cabecalho");
        // This later call wins, so "Cabecalho" ends up bold, which matches its bold PDF font.
        font.setBold(true);
        try {design.addFont(font);}
        catch (Exception e) {}

        font = new JRDesignReportFont();
        font.setBold(true);
        font.setFontName("Arial");
        font.setPdfFontName("Helvetica-Bold");
        font.setSize(12);
        font.setName("Titulo");
        try {design.addFont(font);}
        catch (Exception e) {}

        JRDesignBand detailHeader = new JRDesignBand();
        detailHeader.setHeight(17);
        JRDesignRectangle re = new JRDesignRectangle();
        re.setWidth(design.getColumnWidth());
        re.setBackcolor(new Color(238,238,238));
        re.setX(0);
        // Starting at y -1 with height 17 + 1 = 18 makes the rectangle reach one unit above the
        // band, so its thin border overlaps the edge above it.
        re.setY(-1);
        re.setPen(JRGraphicElement.PEN_THIN);
        re.setHeight(detailHeader.getHeight()+1);
        detailHeader.addElement(re);
        
        /*
         * Criando o Grupo Principal
         */
		JRDesignGroup detailGroup = new JRDesignGroup();
		detailGroup.setGroupHeader(detailHeader);
		detailGroup.setName("Detalhe");
		try {
			// If adding the group fails, for example because the design already has a group with
			// this name, the exception is ignored and the header band is not used.
			design.addGroup(detailGroup);
		} catch (JRException e) {}
		
        JRDesignBand detail = new JRDesignBand();
        detail.setHeight(16);
        JRDesignLine line = new JRDesignLine();
        line.setX(0);
        // At y 15 with height 1, the line fills the last unit of the 16-high band, drawing a rule
        // under every record.
        line.setY(15);
        line.setWidth(design.getColumnWidth());
        line.setHeight(1);
        line.setPen(JRGraphicElement.PEN_THIN);
        detail.addElement(line);
        design.setDetail(detail);
    }
}
