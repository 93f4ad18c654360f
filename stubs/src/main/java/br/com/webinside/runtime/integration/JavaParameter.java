// Stand-in for the host runtime (br.com.webinside.runtime): a parameter shown on a form.
package br.com.webinside.runtime.integration;

/**
 * A named parameter with a label and a value (never null).
 */
public class JavaParameter {

	private final String id;
	private final String label;
	private String value = "";

	public JavaParameter(String id, String label) {
		this.id = id;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void setValue(String value) {
		this.value = (value == null) ? "" : value;
	}

	public String getValue() {
		return value;
	}
}
