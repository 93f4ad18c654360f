/*
 * Prepares a bare JasperReports design for a subreport in tabular form. It uses the same 490-wide
 * single column, zero margins and "all sections, no detail" behaviour as SubColTemplate. It
 * registers four fonts, with "Nomes" in place of "Cabecalho", and sets an empty 16-high detail
 * band. Unlike SubColTemplate, it adds no group, rectangle or separator line.
 */
package br.com.prisara.modules.report.templates;

import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Template tabular.
 * < -- Esse template deve ser utilizado 
 * quando o relatório terá sub-relatórios, e estas
 * serão formatadas em Tabular -- >
 */
public class SubTabTemplate extends TabularTemplate{

    public SubTabTemplate(JasperDesign design) {
    	this.design = design;
	}
    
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
        design.setWhenNoDataType(JasperDesign.WHEN_NO_DATA_TYPE_ALL_SECTIONS_NO_DETAIL);
        JRDesignReportFont font = new JRDesignReportFont();
        font.setBold(false);
        font.setFontName("Arial");
        font.setPdfFontName("Helvetica");
        font.setSize(10);
        font.setName("Padrão");
        font.setDefault(true);
        // A failed addFont, such as a duplicate name on a second call, is ignored and the
        // remaining fonts are still added.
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
        font.setName("Nomes");
        // Overrides the false set above, so "Nomes" is bold like its PDF font.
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

        JRDesignBand detail = new JRDesignBand();
        // The band starts with no elements; only its 16-unit row height is fixed here.
        detail.setHeight(16);
        design.setDetail(detail);
    }
}
