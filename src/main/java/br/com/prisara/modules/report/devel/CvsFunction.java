package br.com.prisara.modules.report.devel;

import java.io.File;

/**
 * Operacoes de CVS sobre a copia de trabalho de um projeto (/WI-CVS/).
 */
public class CvsFunction {

	/**
	 * Executa "cvs add" do arquivo na sua pasta. Falhas sao apenas
	 * registradas em System.err.
	 * @param path caminho do arquivo novo
	 */
	public void add(String path) {
		File file = new File(path);
		try {
			Process proc = new ProcessBuilder("cvs", "add", file.getName())
					.directory(file.getAbsoluteFile().getParentFile()).inheritIO().start();
			int rc = proc.waitFor();
			if (rc != 0) {
				System.err.println("WIReport: cvs add " + path + " (" + rc + ")");
			}
		} catch (Exception e) {
			System.err.println("WIReport: cvs add " + path + ": " + e);
		}
	}
}
