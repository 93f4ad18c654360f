package br.com.prisara.modules.report.devel;

import br.com.webinside.runtime.component.Project;

import java.io.File;

/**
 * Parada e reinicio da webapp de um projeto.<br>
 * O container (Jetty) nao deixa uma servlet parar outro contexto, entao:
 * stop apenas confirma que a pasta do projeto existe (nada mais a parar) e
 * start toca o WEB-INF/web.xml do projeto, para que um container que
 * observa a pasta (scan) recarregue a aplicacao.
 */
public class WebAppFunction {

	private static WebAppFunction instance = new WebAppFunction();

	private WebAppFunction() {
	}

	/**
	 * @return a instancia unica
	 */
	public static WebAppFunction getInstance() {
		return instance;
	}

	/**
	 * "Para" a aplicacao do projeto.
	 * @param projId
	 * @param wait (sem efeito aqui)
	 * @return "" quando a pasta do projeto existe, senao a mensagem de erro
	 */
	public String stop(String projId, boolean wait) {
		if (new File(Directory.prjPath(new Project(projId), "")).isDirectory()) {
			return "";
		}
		return "Projeto nao encontrado: " + projId;
	}

	/**
	 * "Inicia" a aplicacao do projeto: toca o WEB-INF/web.xml (data de
	 * modificacao = agora).
	 * @param projId
	 * @param wait (sem efeito aqui)
	 */
	public void start(String projId, boolean wait) {
		File webXml = new File(Directory.prjPath(new Project(projId), "/WEB-INF/web.xml"));
		if (webXml.isFile() && !webXml.setLastModified(System.currentTimeMillis())) {
			System.err.println("WIReport: could not touch " + webXml);
		}
	}
}
