/*
 * Rebuilds a JasperReports design's field list from the columns that a SQL query returns.
 * putFields reads the database name from the default expression of the design's reportDB
 * parameter, opens a connection and runs the query. For each column it reuses or creates a field,
 * typed from the metadata class name or, failing that, from getClassFromType. It then replaces all
 * fields in the design and has the report template add them. Failures are stored under the warning
 * key of the WIMap instead of being thrown.
 */
package br.com.prisara.modules.report;

import br.com.prisara.modules.report.devel.DevelFunction;
import br.com.prisara.modules.report.templates.ReportTemplate;
import br.com.webinside.runtime.database.impl.ConnectionSql;
import br.com.webinside.runtime.report.ReportFunction;
import br.com.webinside.runtime.util.StringA;
import br.com.webinside.runtime.util.WIMap;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JasperDesign;

public final class ReportWizard {

	private ReportWizard(){
	}
	
	/**
	 * Configura a lista de campos conforme a qrySql passada
	 * @param qrySql
	 * @param design
	 * @param wiMap
	 */
	protected static void putFields(String qrySql, JasperDesign design, WIMap wiMap) {
		
		qrySql = DevelFunction.stripQuery(qrySql);
		
		Object conn = null;
		Statement stmt = null;
		
		try{
			
			// Without a reportDB parameter nothing is queried, and the design is left unchanged.
			JRParameter p = (JRParameter) design.getParametersMap().get("reportDB");

			if(p == null)
				return;
			
			String database = p.getDefaultValueExpression().getText();
			// The default expression is a string literal, so its quotes are removed to get the
			// bare name; for example "sales" becomes sales.
			database = StringA.change(database, "\"", "");
	
			wiMap.put("database", database);
			// The name is put in the map before the lookup, which receives that map; when the
			// lookup yields null, a connection is opened directly by name.
			conn = ReportFunction.getWIConnection(wiMap);
			
			if(conn == null)
				conn = ReportFunction.getConnection(database);
			
			// Either connection type is turned into a JDBC statement; any other type leaves stmt
			// null, and the query below then fails into the catch.
			if(conn instanceof ConnectionSql)
				stmt = ((ConnectionSql) conn).getConnection().createStatement();
			else if(conn instanceof Connection)
				stmt = ((Connection) conn).createStatement();
			
			ResultSet rset = stmt.executeQuery(qrySql);
			ResultSetMetaData md = rset.getMetaData();
			
			List newFields = new ArrayList();
			
			//Parsea de acordo com a qry informada pelo usuario
			for(int i = 1; i <= md.getColumnCount(); i++){
				String fieldName = md.getColumnName(i);
				Class c = null;
				try{
					String clName = md.getColumnClassName(i);
					// java.sql.Date columns are typed as java.util.Date; when the class name
					// cannot be read or loaded, the JDBC type code decides instead.
					if(clName.equals("java.sql.Date"))
						c = Date.class;
					else
						c = Class.forName(clName);
				}catch(Exception e){
					c = getClassFromType(md.getColumnType(i));
				}
				
				// Removing the field by column name lets a matching field keep its other settings.
				JRDesignField oldField = (JRDesignField) design.getFieldsMap().remove(md.getColumnName(i));
				
				if(oldField == null)
					oldField = new JRDesignField();
				
				oldField.setName(fieldName);
				// The description is the name with its first letter upper-cased and underscores
				// turned into spaces: total_value becomes Total value.
				fieldName = fieldName.substring(0,1).toUpperCase() + fieldName.substring(1);       
				fieldName = fieldName.replace('_', ' ');
				oldField.setDescription(fieldName);
				oldField.setValueClass(c);
				newFields.add(oldField);
			}
	
			//Limpo todos os campos do design e adiciono os novos
			List oldFields = design.getFieldsList();
			
			// Both the list and the map are cleared, so only the fields built above remain when
			// they are added back.
			oldFields.clear();
			design.getFieldsMap().clear();
			
			Iterator i = newFields.iterator();
			
			while(i.hasNext())
				design.addField((JRDesignField) i.next());

			ReportTemplate reportTemplate = Util.getTemplate(design);
			// Runs after the fields are added, so the template works from the new list.
			reportTemplate.addAllFields();
		}catch(Exception e){
			
			wiMap.put("warning", e.getMessage());
			
		}finally{
			// Close errors on the statement are swallowed, so the connection below is still
			// closed.
			if(stmt != null)
				try{
					stmt.close();
				}catch(Exception e){
				}
			if(conn != null)
				if(conn instanceof ConnectionSql)
					((ConnectionSql) conn).close();
				else if(conn instanceof Connection)
					try{
						((Connection) conn).close();
					}catch(Exception e){
					}
		}
		
	}

	/**
	 * Retorna a classe correspondente ao tipo
	 * @param type
	 * @return Class
	 */
	private static Class getClassFromType(int type) {
		
		Class ret = String.class;
		
		// Fallback from java.sql.Types codes; unlisted codes such as CHAR stay String, and NUMERIC
		// gives Double while DECIMAL gives BigDecimal.
		switch(type){
			case Types.BIGINT:
				ret = Long.class;
				break;
			case Types.BIT:
				ret = Boolean.class;
				break;
			case Types.DATE:
				ret = Date.class;
				break;
			case Types.DECIMAL:
				ret = BigDecimal.class;
				break;
			case Types.DOUBLE:
				ret = Double.class;
				break;
			case Types.FLOAT:
				ret = Float.class;
				break;
			case Types.INTEGER:
				ret = Integer.class;
				break;
			case Types.NUMERIC:
				ret = Double.class;
				break;
			case Types.JAVA_OBJECT:
				ret = Object.class;
				break;
			case Types.SMALLINT:
				ret = Short.class;
				break;
			case Types.TIME:
				ret = Time.class;
				break;
			case Types.TIMESTAMP:
				ret = Timestamp.class;
				break;
			case Types.TINYINT:
				ret = Byte.class;
				break;
			case Types.VARCHAR:
				ret = String.class;
				break;
			default:
				break;
		}
		
		return ret;
		
	}
	
}
