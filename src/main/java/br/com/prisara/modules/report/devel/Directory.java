package br.com.prisara.modules.report.devel;

import br.com.webinside.runtime.component.Project;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Localiza as pastas do WIReport: o diretorio do builder, os projetos
 * (webapps irmas desta) e os arquivos de configuracao.
 */
public class Directory {

	private static String builderDir = "";
	private static ClassLoader bldClassLoader;

	/**
	 * Retorna o diretorio do builder ("" enquanto nao definido)
	 * @return String
	 */
	public static String getBuilderDir() {
		return builderDir;
	}

	/**
	 * Define o diretorio do builder
	 * @param dir
	 */
	public static void setBuilderDir(String dir) {
		builderDir = dir;
	}

	/**
	 * Define o class loader usado quando nenhum outro e informado
	 * @param loader
	 */
	public static void setBldClassLoader(ClassLoader loader) {
		bldClassLoader = loader;
	}

	/**
	 * Pasta que contem os projetos: a pasta-pai do builder, com '/' no final
	 * @return String
	 */
	public static String prjsDir() {
		String parent = new File(builderDir).getParent();
		return (parent == null ? "" : parent.replace('\\', '/') + "/");
	}

	/**
	 * Caminho de um projeto (mais o complemento sub, que pode ser "")
	 * @param project
	 * @param sub
	 * @return String
	 */
	public static String prjPath(Project project, String sub) {
		return prjsDir() + project.getId() + sub;
	}

	/**
	 * Arquivo de configuracao do builder: builder/WEB-INF/conf/name
	 * @param name
	 * @return String
	 */
	public static String bldConf(String name) {
		return builderDir + "/WEB-INF/conf/" + name;
	}

	/**
	 * Arquivo de configuracao do proprio WIReport: WEB-INF/conf/name desta
	 * webapp (fora de uma webapp: a pasta-pai das classes + /conf/).
	 * @param name
	 * @return String
	 */
	public static String reportConf(String name) {
		File webInf = webInf();
		File conf;
		if (webInf != null) {
			conf = new File(webInf, "conf");
		} else {
			conf = new File(codeSource().getParentFile(), "conf");
		}
		return conf.getAbsolutePath().replace('\\', '/') + "/" + name;
	}

	/**
	 * Retorna o texto (UTF-8) do arquivo dir/name; se nao existir, o do
	 * recurso name do class loader; senao "".
	 * @param name
	 * @param loader
	 * @param dir pasta (pode ser null)
	 * @return String nunca null
	 */
	public static String getContent(String name, ClassLoader loader, String dir) {
		try {
			InputStream in = null;
			if (dir != null) {
				File file = new File(dir, name);
				if (file.isFile()) {
					in = new FileInputStream(file);
				}
			}
			if (in == null) {
				if (loader == null) {
					loader = (bldClassLoader != null ? bldClassLoader : Directory.class.getClassLoader());
				}
				in = loader.getResourceAsStream(name);
			}
			if (in == null) {
				return "";
			}
			try {
				return IOUtils.toString(in, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			System.err.println("WIReport: " + name + ": " + e);
			return "";
		}
	}

	// pasta WEB-INF desta webapp (subindo a partir do codigo), ou null
	static File webInf() {
		File f = codeSource();
		while (f != null && !f.getName().equals("WEB-INF")) {
			f = f.getParentFile();
		}
		return f;
	}

	// pasta (ou jar) de onde vem esta classe
	private static File codeSource() {
		try {
			return new File(Directory.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI()).getAbsoluteFile();
		} catch (Exception e) {
			return new File(".").getAbsoluteFile();
		}
	}
}
