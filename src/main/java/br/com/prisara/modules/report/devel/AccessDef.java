package br.com.prisara.modules.report.devel;

import br.com.webinside.runtime.util.Crypto;
import br.com.webinside.runtime.util.I18N;
import br.com.webinside.runtime.xml.Inputter;
import br.com.webinside.runtime.xml.Outputter;
import br.com.webinside.runtime.xml.XMLFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Classe para gerenciamento do arquivo de definicao de acesso do WIReport
 */
public class AccessDef {

	/**
	 * Permite setar um elemento a manipular
	 */
	protected Element accessDef;
	
	private static AccessDef accDefinition;
	private static long fileDate;
	
	/**
	 * Constutor da classe
	 */
	public AccessDef() {
		accessDef = new Element("ACCESS");
	}

	/**
	 * Construtor da classe
	 * @param elem
	 */
	public AccessDef(Element elem) {
		if (elem == null || !elem.getName().equals("ACCESS")) {
			elem = new Element("ACCESS");
		}
		accessDef = elem;
	}

	//Inicializa o accessDef com os grupos de usuarios padrao (admin, user e guest)
	private void defineGroups(AccessDef auxAccDefinition) {
		
		Element grps = auxAccDefinition.accessDef.getChild("GROUPS");
		
		if (grps == null) {
			grps = new Element("GROUPS");
			auxAccDefinition.accessDef.addContent(grps);
		}else{
			grps.removeContent(); //remove os grupos existentes antes de recria-los
		}
		
		String[] list = {"admin", "user", "guest"};
		for (int i = 0; i < list.length; i++) {
			String group = list[i];
			grps.addContent(new Element("GROUP").setAttribute("NAME", group));
		}
		
	}

	/**
	 * Retorna um List de Strings com os grupos disponiveis
	 * @return <code>List</code>
	 */
	public List getGroups() {
		
		List ret = new ArrayList();
		Element grp;
		
		Element grps = accessDef.getChild("GROUPS");
		if (grps == null) {
			return ret;
		}
		
		List list = grps.getChildren();
		for (int i = 0; i < list.size(); i++) {
			grp = (Element) list.get(i);
			if (grp != null && !grp.getAttribute("NAME").getValue().equalsIgnoreCase("master")) {
				ret.add(grp.getAttribute("NAME").getValue());
			}
		}
		
		return ret;
		
	}
	
	/**
	 * Adiciona um usuario ao arquivo de definicao de acesso ao WI-REPORT
	 * @param id
	 * @return int
	 */
	public int addUser(String id) {
		
		if (id == null) {
			return -1;
		} else if (id.equals("")) {
			return -2;
		}

		Element users = accessDef.getChild("USERS");
		
		if (users == null) { //users inexistente, entao cria...
			accessDef.addContent(new Element("USERS"));
			users = accessDef.getChild("USERS");
		}

		Element test = XMLFunction.getChildByAttribute(users, "USER", "ID", id); //testa se o usuario ja existe
		
		if (test != null) {
			return -5; // usuario ja existe
		}

		users.addContent(new Element("USER").setAttribute("ID", id));

		return 1;
		
	}	
	
	/**
	 *
	 * Retorna um List de Strings com os usuarios disponiveis.
	 * porem esta funcao nao retorna o usuario admin
	 *
	 * @return <code>List de Strings</code>
	 */
	public List getUsers() {
		
		List ret = new ArrayList();
		Element usr;
		
		Element usrs = accessDef.getChild("USERS");
		if (usrs == null) {
			return ret;
		}
		
		List list = usrs.getChildren();
		for (int i = 0; i < list.size(); i++) {
			usr = (Element) list.get(i);
			if (usr != null && !usr.getAttribute("ID").getValue().equalsIgnoreCase("admin")) {
				ret.add(usr.getAttribute("ID").getValue());
			}
		}
		
		return ret;
		
	}

	/**
	 * Remove um usuario do arquivo de definicao de acesso ao WI-REPORT
	 * @param id
	 * @return int
	 */
	public int removeUser(String id) {
		
		if (id == null) {
			return -1;
		} else if (id.equals("")) {
			return -2;
		}

		Element users = accessDef.getChild("USERS");

		if (users == null) {
			// caso nao haja usuarios
			return -6;
		}

		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", id);
		
		if (usr == null) {
			// caso nao haja o usuario especificado
			return -6;
		}

		users.removeContent(usr);

		if (users.getChildren().size() == 0) {
			accessDef.removeContent(users);
		}

		return 1;
		
	}

	/**
	 * Seta a senha do usuario
	 * @param userId
	 * @param pass
	 * @return int
	 */
	public int setPass(String userId, String pass) {
		
		Element users = accessDef.getChild("USERS");

		if (users == null) {
			// caso nao haja usuarios
			return -6;
		}
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		
		if (usr == null) {
			// caso nao haja o usuario especificado
			return -6;
		}
		usr.removeAttribute("PASS");
		usr.setAttribute("PASS",pass);

		return 1;
		
	}

	/**
	 * Retorna a senha do usuario
	 * @param userId
	 * @return String
	 */
	public String getPass(String userId) {
		
		Element users = accessDef.getChild("USERS");
		
		if (users == null) {
			return "";
		}
		
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		
		if (usr != null && usr.getAttribute("PASS") != null) {
			return usr.getAttribute("PASS").getValue();
		}
		
		return "";
		
	}
	
	/**
	 * Seta a descricao do usuario
	 * @param userId
	 * @param description
	 * @return int
	 */
	public int setUserDescription(String userId, String description){
		
		if(userId == null || description == null)
			return -1;

		Element users = accessDef.getChild("USERS");
		if(users == null)
			return -6; // caso nao haja usuarios
		
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		if(usr == null)
			return -6; // caso nao haja o usuario especificado
		
		if(!description.equals(""))
			XMLFunction.setElemValue(usr, "DESCRIPTION", description);
		else
			usr.removeChild("DESCRIPTION");
		
		return 1;
	}
	
	/**
	 * Retorna a descrição do usuario
	 * @param userId
	 * @return String
	 */
	public String getUserDescription(String userId){
		
		if(userId == null)
			return "";
		
		Element users = accessDef.getChild("USERS");
		
		if(users == null)
			return "";
		
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		
		if(usr == null)
			return "";

		return XMLFunction.getElemValue(usr, "DESCRIPTION");
	}
	

	/**
	 * Adiciona o usuario a um grupo.
	 * @param userId
	 * @param project
	 * @param group
	 * @return int
	 */
	public int addUserToGroup(String userId, String project, String group) {
		
		if(userId == null || project == null || group == null)
			return -1;
		
		if (userId.equals("") || project.equals("") || group.equals("")) {
			return -2;
		}
		
		Element grp = XMLFunction.getChildByAttribute(accessDef.getChild("GROUPS"), "GROUP", "NAME", group);
		
		if (grp == null) {
			return -6; // nao existe o grupo no arquivo accesdef
		}
		
		Element usr = XMLFunction.getChildByAttribute(accessDef.getChild("USERS"), "USER", "ID", userId);
		
		if (usr == null) {
			return -6; // nao existe o usuario no arquivo accesdef
		}
		
		Element prjs = usr.getChild("PROJECTS");
		
		if (prjs == null) { //projects inexistente, entao cria...
			usr.addContent(new Element("PROJECTS"));
			prjs = usr.getChild("PROJECTS");
		}
		
		Element prj = XMLFunction.getChildByAttribute(prjs, "PROJECT", "ID", project);
		
		if (prj == null) { //caso nao exista o projeto adiciona ele primeiro
			
			if (addUserToProject(userId, project) != 1) {
				return -6; // nao existe o projeto
			}
			
			prj = XMLFunction.getChildByAttribute(prjs, "PROJECT", "ID", project);
			
		}
		
		Element usrGroups = prj.getChild("GROUPS");
		
		if (usrGroups == null) { //groups inexistente, entao cria...
			prj.addContent(new Element("GROUPS"));
			usrGroups = prj.getChild("GROUPS");
		}
		
		Element test = XMLFunction.getChildByAttribute(usrGroups, "GROUP", "NAME", group); //testa se o usuario ja pertence ao grupo
		
		if (test == null) { //se nao eh null ja pertence...
			
			usrGroups.addContent(new Element("GROUP").setAttribute("NAME", group)); //se nao tem adiciona
			
		}
		
		return 1;
		
	}

	/**
	 * Adiciona o usuario a um projeto.
	 * @param userId
	 * @return int
	 */
	public int addUserToProject(String userId, String project) {
		
		if(userId == null || project == null)
			return -1;
		
		if (userId.equals("") || project.equals("")) {
			return -2;
		}
		
		if (!DevelFunction.isProject(project)) {
			return -6; // nao existe o projeto
		}
		
		Element usr = XMLFunction.getChildByAttribute(accessDef.getChild("USERS"), "USER", "ID", userId);
		
		if (usr == null) {
			return -6; // nao existe o usuario no arquivo accessdef
		}
		
		Element usrPrjs = usr.getChild("PROJECTS");
		
		if (usrPrjs == null) { //nao tem nenhum projeto para o usuario entao cria o elemento
			usr.addContent(new Element("PROJECTS"));
			usrPrjs = usr.getChild("PROJECTS");
		}
		
		Element test = XMLFunction.getChildByAttribute(usrPrjs, "PROJECT", "ID", project); //testa se o usuario ja tem o projeto
		
		if (test == null) {
			
			usrPrjs.addContent(new Element("PROJECT").setAttribute("ID", project)); //se nao tem adiciona
			
		}
		
		return 1;
		
	}

	/**
	 * Remove o usuario de um projeto.
	 * @param userId
	 * @param project
	 * @return int
	 */
	public int removeUserFromProject(String userId, String project) {
		
		if(userId == null || project == null)
			return -1;
		
		if (userId.equals("") || project.equals("")) {
			return -2;
		}
		
		Element usr = XMLFunction.getChildByAttribute(accessDef.getChild("USERS"), "USER", "ID", userId);
		
		if (usr == null) {
			return -6; // nao existe o usuario no arquivo accessdef
		}
		
		Element usrPrjs = usr.getChild("PROJECTS");
		
		if (usrPrjs == null) { //nao tem nenhum projeto para o usuario
			return -6;
		}
		
		Element test = XMLFunction.getChildByAttribute(usrPrjs, "PROJECT", "ID", project); //testa se o usuario tem o projeto
		
		if (test == null) {
			return -6;
		}
		
		usrPrjs.removeContent(test);
		
		if (usrPrjs.getChildren().size() == 0) {
			usr.removeChildren("PROJECTS");
		}
		
		return 1;
		
	}

	/**
	 * Verifica se certo usuario tem permissao em determinado projeto
	 * @param userId
	 * @param project
	 * @return boolean
	 */
	public boolean hasPermission(String userId, String project) {
		
		if(userId == null || project == null)
			return false;
		
		if (userId.equals("") || project.equals("")) {
			return false;
		}
		
		Element usr = XMLFunction.getChildByAttribute(accessDef.getChild("USERS"), "USER", "ID", userId);
		
		if (usr == null) {
			return false; // nao existe o usuario no arquivo accessdef
		}
		
		if (isMaster(userId)) {
			return true;
		}

		Element usrPrjs = usr.getChild("PROJECTS");
		
		if (usrPrjs == null) { //nao tem nenhum projeto para o usuario
			return false;
		}

		Element test = XMLFunction.getChildByAttribute(usrPrjs, "PROJECT", "ID", project); //testa se o usuario tem o projeto
		
		if (test == null) {
			return false;
		}
		
		return true;
		
	}

	/**
	 * retorna o grupo do usuario.
	 * @param userId
	 * @param project
	 * @return String
	 */
	public String getUserGroup(String userId, String project) {
		
		String ret = "";
		
		if(userId == null || project == null)
			return ret;
		
		if (userId.equals("") || project.equals("")) {
			return ret;
		}
		
		Element usr = XMLFunction.getChildByAttribute(accessDef.getChild("USERS"), "USER", "ID", userId);
		
		if (usr == null) {
			return ret; // nao existe o usuario no arquivo accessdef
		}

		Element usrPrjs = usr.getChild("PROJECTS");
		
		if (usrPrjs == null) { //nao tem nenhum projeto para o usuario
			return ret;
		}

		Element prj = XMLFunction.getChildByAttribute(usrPrjs, "PROJECT", "ID", project); //busca o projeto do usuario
		
		if (prj != null) {
			
			Element grps = prj.getChild("GROUPS");
			
			if (grps != null) {
				
				Element grp = grps.getChild("GROUP");
				
				if (grp != null) {
					
					Attribute att = grp.getAttribute("NAME");
					
					if (att != null) {
						ret = att.getValue();
					}
				}
			}
		}

		return ret;
		
	}

	// Retira os projetos que nao existem mais
	private void clean() {
		
		Element prjs, test;
		
		Element users = accessDef.getChild("USERS");
		if (users == null) {
			return; // caso nao haja usuarios
		}
		
		List list = users.getChildren();
		for (int i = 0; i < list.size(); i++) {
			Element usr = (Element) list.get(i);
			if (usr.getAttribute("ID").getValue().equalsIgnoreCase("admin")) {
				usr.removeChildren("PROJECTS");
			} else {
				prjs = usr.getChild("PROJECTS");
				if (prjs != null) {
					List lst = prjs.getChildren();
					for (int j = 0; j < lst.size(); j++) {
						Element prj = (Element) lst.get(j);
						if (!DevelFunction.isProject(prj.getAttribute("ID").getValue())) {
							prjs.removeContent(prj);
							j--; // a lista eh viva, o proximo elemento ocupa esta posicao
						}
					}
					if (lst.size() == 0) {
						usr.removeContent(prjs);
					}
				}
			}
		}
		
	}
	
	/**
	 * Grava o arquivo 'xml'.
	 */
	public void write() {
		
		this.clean();
		
		AccessDef.accDefinition = null;
		AccessDef.fileDate = 0;
		
		if (!Directory.bldConf("access.def").equals("")) {
			File fl = getFileDef();
			Document doc = accessDef.getDocument();
			if (doc == null) {
				doc = new Document(accessDef);
			}
			Outputter outxml = new Outputter();
			outxml.putFileTag(true);
			outxml.output(doc, fl);
		}
		
	}

	/**
	 * Le o arquivo de definicao de acesso, criando-o se nao existir.
	 * @return AccessDef
	 */
	public AccessDef read() {
		
		File fl = getFileDef();
		
		if ((AccessDef.accDefinition != null) && (fl.lastModified() == AccessDef.fileDate)) {
			
			return AccessDef.accDefinition;
			
		}
		
		Document doc = new Inputter().input(fl);
		Element root = (doc != null ? doc.getRootElement() : null);
		AccessDef auxAccDefinition = new AccessDef(root);
		
		this.defineGroups(auxAccDefinition);
		
		if (doc != null) {
			
			AccessDef.fileDate = fl.lastModified();
			AccessDef.accDefinition = auxAccDefinition;
			
			if (AccessDef.accDefinition.getPass("admin").equals("")) {
				AccessDef.accDefinition.setPass("admin", Crypto.encodeMD5("admin"));
			}
			
		} else {
			
			auxAccDefinition.addUser("admin");
			auxAccDefinition.setUserDescription("admin", new I18N().get("Administrador do WI"));
			auxAccDefinition.setMaster("admin", true);
			auxAccDefinition.setPass("admin", Crypto.encodeMD5("admin"));
			auxAccDefinition.write();
			
			if (fl.exists()) {
				AccessDef.fileDate = fl.lastModified();
				AccessDef.accDefinition = auxAccDefinition;
			}
			
		}
		
		return AccessDef.accDefinition;
		
	}
	
	// retorna o "File" a trabalhar
	File getFileDef() {
		
		File fl = new File(Directory.bldConf("access.def"));
		if (!fl.getParentFile().isDirectory()) {
			fl = new File(Directory.reportConf("access.def"));
		}
		return fl;
		
	}

	/**
	 * Seta o usuario como adminitrador (master).
	 * @param userId
	 * @param master
	 * @return int
	 */
	public int setMaster(String userId, boolean master) {

		Element users = accessDef.getChild("USERS");
		if (users == null) {
			return -6; // caso nao haja usuarios
		}
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		if (usr == null) {
			return -6; // caso nao haja o usuario especificado
		}
		usr.removeAttribute("MASTER");
		if (master) {
			usr.setAttribute("MASTER","ON");
		}
		return 1;
		
	}

	/**
	 * testa se o usuario eh o adminitrador (master).
	 * @param userId
	 * @return boolean
	 */
	public boolean isMaster(String userId) {
		
		Element users = accessDef.getChild("USERS");
		
		if (users == null) {
			return false;
		}
		
		Element usr = XMLFunction.getChildByAttribute(users, "USER", "ID", userId);
		
		if (usr == null) {
			return false; // nao existe o usuario no arquivo accessdef
		}

		Attribute att = usr.getAttribute("MASTER");
		
		if (att == null) {
			return false;
		}

		return att.getValue().equals("ON");
		
	}

}
