// Stand-in for the host runtime (br.com.webinside.runtime): actions of the property pages.
package br.com.webinside.runtime.report;

/**
 * Numbers of the actions the property pages send in "do".
 */
public final class Constants {

	private Constants() {
	}

	/**
	 * @return save 0, add 1, remove 2, moveUp 3, moveDown 4, putFields 5,
	 *         expressionWizard 6, evalExpression 7, newField 8, newGroup 9,
	 *         setBorders 12; -1 for any other name
	 */
	public static int parseAction(String action) {
		if ("save".equals(action)) return 0;
		if ("add".equals(action)) return 1;
		if ("remove".equals(action)) return 2;
		if ("moveUp".equals(action)) return 3;
		if ("moveDown".equals(action)) return 4;
		if ("putFields".equals(action)) return 5;
		if ("expressionWizard".equals(action)) return 6;
		if ("evalExpression".equals(action)) return 7;
		if ("newField".equals(action)) return 8;
		if ("newGroup".equals(action)) return 9;
		if ("setBorders".equals(action)) return 12;
		return -1;
	}
}
