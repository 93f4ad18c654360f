package br.com.prisara.modules.report.devel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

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
			ProcessBuilder pb = new ProcessBuilder("cvs", "add", file.getName());
			pb.directory(file.getAbsoluteFile().getParentFile());
			pb.redirectErrorStream(true);
			Process proc = pb.start();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			InputStream in = proc.getInputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				output.write(buf, 0, n);
			}
			in.close();
			int rc = proc.waitFor();
			if (rc != 0) {
				System.err.println("WIReport: cvs add " + path + " (" + rc + "): " + output);
			}
		} catch (Exception e) {
			System.err.println("WIReport: cvs add " + path + ": " + e);
		}
	}
}
