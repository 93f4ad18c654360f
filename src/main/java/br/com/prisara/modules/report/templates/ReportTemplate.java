package br.com.prisara.modules.report.templates;

import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignTextField;

/**
 * The interface for any report template
 *
 */
public interface ReportTemplate {

    /**
     * Class name of the default template
     */
    static String DEFAULT_TEMPLATE = "br.com.prisara.modules.report.templates.DefaultTemplate";
    
    /**
     * Define some initial values for the report like width, number of columns and fonts
     */
    public void reportInit();
    
    /**
     * Add a new field in the detail band. (Columns of tables)
     * @param fieldName
     */
    public void addNewField(String fieldName);

    /**
     * Add all fields, if necessary.
     */
    public void addAllFields();
    
    /**
     * Add a new group (for some templates this method does nothing).
     */
    public void addNewGroup(String groupName);

    /**
     * Returns a simple description of this template
     * @return
     */
    public String getDescription();
    
    /**
     * Add a new agregated value to group header or footer.
     */
	public void addAgregate(JRDesignBand band, JRDesignTextField newField, String varName, String varText);
}
