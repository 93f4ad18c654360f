// Stand-in for the host runtime (br.com.webinside.runtime): a request to run a report.
package br.com.webinside.runtime.component;

import br.com.webinside.runtime.util.WIMap;

/**
 * What CoreReport runs: the report id, the output format (PDF, HTML or
 * CSV) and the values of the report's parameters.
 */
public class ReportRef {

	private String condition = "true";
	private String outputFormat = "PDF";
	private String id = "";
	private WIMap parameters;

	/** The condition to run the report; not evaluated (the caller passes "true"). */
	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** @param parameters the parameter values (may be null) */
	public void setParameters(WIMap parameters) {
		this.parameters = parameters;
	}

	/** @return the parameter values, null when none were given */
	public WIMap getParameters() {
		return parameters;
	}
}
