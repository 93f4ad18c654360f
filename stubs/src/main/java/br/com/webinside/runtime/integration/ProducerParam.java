// Stand-in for the host runtime (br.com.webinside.runtime): what the Producer works on.
package br.com.webinside.runtime.integration;

import br.com.webinside.runtime.util.WIMap;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Input text, output writer, variables and protected pipes of a Producer.
 */
public class ProducerParam {

	private String input = "";
	private Writer output;
	private WIMap wiMap;
	private final List protectedPipes = new ArrayList();

	public void setInput(String input) {
		this.input = (input == null) ? "" : input;
	}

	public String getInput() {
		return input;
	}

	public void setOutput(Writer output) {
		this.output = output;
	}

	public Writer getOutput() {
		return output;
	}

	public void setWIMap(WIMap wiMap) {
		this.wiMap = wiMap;
	}

	public WIMap getWIMap() {
		return wiMap;
	}

	/** Marks |name| as a literal pipe: the Producer writes it as "|". */
	public void addProtectedPipe(String name) {
		protectedPipes.add(name);
	}

	public List getProtectedPipes() {
		return protectedPipes;
	}
}
