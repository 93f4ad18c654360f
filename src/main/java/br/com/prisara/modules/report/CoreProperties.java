package br.com.prisara.modules.report;

import br.com.prisara.modules.report.devel.DevelFunction;
import br.com.prisara.modules.report.html.Select;
import br.com.prisara.modules.report.html.TextArea;
import br.com.prisara.modules.report.templates.ReportTemplate;
import br.com.webinside.runtime.report.ReportFunction;
import br.com.webinside.runtime.util.Function;
import br.com.webinside.runtime.util.StringA;
import br.com.webinside.runtime.util.WIMap;

import bsh.Interpreter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRBox;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRExpressionChunk;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRReportFont;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignEllipse;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFont;
import net.sf.jasperreports.engine.design.JRDesignGraphicElement;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignSubreportParameter;
import net.sf.jasperreports.engine.design.JRDesignTextElement;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * <p>
 * Classe controller que processa as propriedades dos elementos.
 * </p>
*/
public class CoreProperties {

	/** Mapa principal de parâmetros. */
	protected WIMap wiMap;
	/** Mapa auxiliar de parâmetros (é o mesmo que wiMap["rpt."]). */
	protected WIMap properties;
	/** Elemento sendo editado. */
	protected JRDesignElement element;
	/** Todo o Jasper com a configuração do relatório. */
	protected JasperDesign design;

	/** Local para escrever o HTML gerado. */
	protected PrintWriter out;
	/** Página que está sendo montada. */
	protected PropertiesPage propPage;

	/** Diretório base da aplicação que roda o gerador. */
	protected String baseDir;

	/** ClassLoader que está sendo usado pela plicação. */
	protected ClassLoader classLoader;
	
	/**
	 * <p>Clone do elemento antes de ser salvo.</p>
	 */
	private JRDesignElement before;
	/**
	 * <p>Elemento clonado após alterações feitas.</p>
	 */
	private JRDesignElement after;
	/**
	 * <p>Indica se ocorreu mudança de banda no componente</p>
	 */
	private boolean bandChanged = false;

	/**
	 * <p>Fonte antes das alterações</p>
	 */
	private JRFont beforeFont;

	/**
	 * <p>Fonte após as alterações</p>
	 */
	private JRFont afterFont;
	
	/**
	 * Contrutor.
	 * @param design JasperDesign principal
	 * @param wiMap Mapa wi
	 * @param out Destino para escrever o HTML
	 * @param baseDir Diretório base da aplicação
	 * @param cLoader ClassLoader da aplicação
	 */
	protected CoreProperties(JasperDesign design, WIMap wiMap, PrintWriter out
				, String baseDir, ClassLoader cLoader) {
		this.design = design;
		this.wiMap = wiMap;
		this.out = out;
		this.baseDir = baseDir;
		this.classLoader = cLoader;
		
		this.propPage = new PropertiesPage(baseDir, cLoader);
		this.propPage.setAction("ReportProperties");
		this.propPage.setLabelWidth("130");
	}

	/**
	 * Gera um textarea com a expressão fornecida.
	 * @param expression Expressão fornecida
	 * @param name Nome do textarea (e do input tb)
	 * @param rows Linhas
	 * @return TextArea configurado
	 */
	protected TextArea getExpressionTextarea(JRExpression expression
			, String name, int rows) {
		TextArea ta = new TextArea();
		ta.setName(name);
		ta.setText(Util.getExpressionText(expression));
		ta.setRows(rows + "");
		ta.setAtrribute("wrap", "off");
		return(ta);
	}

	/**
	 * Salva as propriedades definidas pelo usuário na base JasperDesign.
	 * @throws JRException Algum problema na gravação (nome vazio, por exemplo)
	 */
	protected void saveProperties() throws JRException {

		properties = (WIMap) wiMap.getObj("rpt.");
		if (properties == null) {
			return;
		}

		/* ENTRADA NAS FONTES DO RELATÓRIO. */
		String type = wiMap.get("popType");

		if (type.equals("reportFonts")) {
			saveFontProperties();
		} else if (type.equals("reportParameters")) {
			saveParameterProperties();
		} else if (type.equals("subReportParameters")) {
			saveSubParameterProperties();
		} else if (type.equals("reportFields")) {
			saveFieldsProperties();
		} else if (type.equals("reportVars")) {
			saveVarsProperties();
		}

		/* SE FOR PROPRIEDADES DE UM ELEMENTO. */
		Map elements = Util.getElementsMap(design);
		String sElement = wiMap.get("element");
		if (sElement.startsWith("element_")) {
			element = (JRDesignElement) elements.get(sElement);

			if (element == null) {
				return;
			}

			before = (JRDesignElement) Util.clone(element);
			saveElementProperties();
			after = (JRDesignElement) Util.clone(element);
			
			String align = properties.get("elementsAlign");

			List zOrder = new ArrayList();
			zOrder.add(before);
			// aqui, pois vai dar erro no getElementGroup se não houver elementos
			if (!properties.get("elementsList").equals("")) {
				JRDesignElement thisElement = element;

				// guarda a posição do elemento editado e coloca os demais em zOrder
				int eleX = element.getX(), eleY = element.getY()
				,eleW = element.getWidth(), eleH = element.getHeight();
				List elIds = StringA.pieceAsList(properties.get("elementsList")
						, ",", 0, 0, false);
				for (int i = 0; i < elIds.size(); i++) {
					zOrder.add(elements.get(elIds.get(i)));
				}

				// coloca esses elementos em ordem de índice no grupo
				Collections.sort(zOrder, new Comparator() {
					public int compare(Object o1, Object o2) {
						int ret = 0;
						boolean compare = true;
						compare = compare && o1 instanceof JRDesignElement;
						compare = compare && o2 instanceof JRDesignElement;
						if (compare) {
							JRDesignElement el1, el2;
							el1 = (JRDesignElement) o1;
							el2 = (JRDesignElement) o2;
							int p1 = el1.getElementGroup().getChildren()
									.indexOf(el1);
							int p2 = el2.getElementGroup().getChildren()
									.indexOf(el2);
							ret = p1 - p2;
						}
						return(ret);
					}
				});

				// para o alinhamento dos elementos corretamente
				int spacing = getIntProperty("spacing");
				int nextX = element.getX() + element.getWidth() + spacing;
				int nextY = element.getY() + element.getHeight() + spacing;

				for (int i = 0; i < elIds.size(); i++) {
					JRDesignElement el;
					el = (JRDesignElement) elements.get(elIds.get(i));
					if (el != null) {
						int x, y;
						x = el.getX();
						y = el.getY();
						element = el;
						saveElementProperties();
						int dx = getIntProperty("dx");
						int dy = getIntProperty("dy");

						if (align.equals("") && (dx != 0 || dy != 0)) {
							el.setX(x + dx);
							el.setY(y + dy);
						} else if (align.equals("T")) {
							el.setY(eleY);
						} else if (align.equals("M")) {
							el.setY(eleY + eleH / 2 - el.getHeight() / 2);
						} else if (align.equals("B")) {
							el.setY(eleY + eleH - el.getHeight());
						} else if (align.equals("L")) {
							el.setX(eleX);
						} else if (align.equals("C")) {
							el.setX(eleX + eleW / 2 - el.getWidth() / 2);
						} else if (align.equals("R")) {
							el.setX(eleX + eleW - el.getWidth());
						} else if (align.equals("W")) {
							el.setWidth(eleW);
						} else if (align.equals("H")) {
							el.setHeight(eleH);
						} else if (align.equals("SH")) {
							el.setX(nextX);
							el.setY(eleY);
							nextX += el.getWidth() + spacing;
						} else if (align.equals("SV")) {
							el.setY(nextY);
							el.setX(eleX);
							nextY += el.getHeight() + spacing;
						} else if (align.equals("CP")) {
							// se tiver de copiar, é tratado meio diferente...
							String newKey = cloneElement(el);

							// ok, se copiou, devolve a coisa pra remover,
							// depois se adiciona de novo
							if (newKey != null) {
								List l = el.getElementGroup().getChildren();
								Object newEl = l.get(l.size() - 1);
								int z = zOrder.indexOf(el);
								zOrder.set(z, newEl);
								// para que o grupo não dê erro de coerência ao
								// mover...
								String newList = wiMap.
									get("rpt.elementsList");
								newList = StringA.change(newList
										, el.getKey(), newKey);
								wiMap.put("rpt.elementsList", newList);
							}
						}
					}
				}

				element = thisElement;
			}

			if (align.equals("CP")) {
				String newKey = cloneElement(element);

				// ok, se copiou, devolve a coisa pra remover,
				// depois se adiciona de novo
				if (newKey != null) {
					if (!zOrder.isEmpty()) {
						List l = element.getElementGroup().getChildren();
						Object newEl = l.get(l.size() - 1);
						int z = zOrder.indexOf(before);
						zOrder.set(z, newEl);
					}

					// ajeita o id do elemento se foi somente ele que mudou
					wiMap.put("element", newKey);
				}
			}

			if (bandChanged || align.equals("CP")) {
				// nesse caso, tem de mudar os índices dos elementos
				// e remove-los da banda onde estão e recoloca-los
				for (int i = 0; i < zOrder.size(); i++) {
					JRDesignElement el2 = (JRDesignElement) zOrder.get(i);
					// se esse elemento for o que mudou (o before e after
					// serão objetos distintos), pega o atual.
					if (el2.equals(before)) {
						el2 = element;
					}
					el2.getElementGroup().
						getChildren().remove(el2);
					el2.getElementGroup().getChildren().add(el2);
				}
			}

			if (align.equals("SendBack")) {
				List l = new ArrayList(zOrder);
				Collections.reverse(l);

				for (int i = 0; i < l.size(); i++) {
					JRDesignElement el2 = (JRDesignElement) l.get(i);
					if (el2.equals(before)) {
						el2 = element;
					}
					el2.getElementGroup().getChildren().remove(el2);
					el2.getElementGroup().getChildren().add(0, el2);
				}
			}

			if (align.equals("Send1Back")) {
				List l = new ArrayList(zOrder);

				for (int i = 0; i < l.size(); i++) {
					JRDesignElement el2 = (JRDesignElement) l.get(i);
					if (el2.equals(before)) {
						el2 = element;
					}
					List children = el2.getElementGroup().getChildren();
					int z = children.indexOf(el2);
					if (z <= 0) {
						break;
					}
					children.remove(el2);
					children.add(z - 1, el2);
				}
			}

			if (align.equals("SendFront")) {
				for (int i = 0; i < zOrder.size(); i++) {
					JRDesignElement el2 = (JRDesignElement) zOrder.get(i);
					if (el2.equals(before)) {
						el2 = element;
					}
					el2.getElementGroup().getChildren().remove(el2);
					el2.getElementGroup().getChildren().add(el2);
				}
			}

			if (align.equals("Send1Front")) {
				List l = new ArrayList(zOrder);
				Collections.reverse(l);
				for (int i = 0; i < l.size(); i++) {
					JRDesignElement el2 = (JRDesignElement) l.get(i);
					if (el2.equals(before)) {
						el2 = element;
					}
					List children = el2.getElementGroup().getChildren();
					int z = children.indexOf(el2);
					if (z >= children.size() - 1) {
						return;
					}
					children.remove(el2);
					children.add(z + 1, el2);
				}
			}
		} else if (sElement.equalsIgnoreCase("report")) {
			saveReportProperties();
		} else if (!sElement.equals("")) {
			JRBand band = Util.getBand(design, sElement);
			if (band != null) {
				/*
				 * SE FOR PAI NELA MESMA, E SOMENTE REALIZAR PROPRIEDADES
				 * BÁSICAS ELA ASSUME O NOME DA BANDA AO MEXER NO HTML
				 */
				saveBandProperties(band);
				if (band.getHeight() == 0 && band.getChildren().size() == 0) {
					Util.setBand(design, sElement, null);
				}
			}

			if (sElement.endsWith("_GroupHeader")) {
				String groupName = StringA.mid(sElement, 0
						, sElement.lastIndexOf("_") - 1);
				JRGroup group = (JRGroup) design.getGroupsMap().get(groupName);
				if (group != null) {
					saveGroupProperties(group);
				}
			}

			reloadPage(sElement);
		}
	}

	/**
	 * Copia um elemento.
	 * @param toClone Elemento a ser clonado
	 * @return Chave do novo elemento
	 */
	private String cloneElement(JRDesignElement toClone) {
		String newKey = null;
		if (toClone.getElementGroup() instanceof JRDesignBand) {
			JRDesignBand band = (JRDesignBand) toClone.getElementGroup();
			JRDesignElement newElement = (JRDesignElement) 
						Util.clone(toClone);
			newKey = "element_" + Util.random.nextInt(Integer.MAX_VALUE);
			newElement.setKey(newKey);
			band.addElement(newElement);
		}

		return(newKey);
	}

	/**
	 * Salva as propriedades do sub parâmetro.
	 */
	private void saveSubParameterProperties() {
		String key = wiMap.get("key"), subReport = StringA.piece(key, ":", 1);
		key = StringA.piece(key, ":", 2);

		Map elements = Util.getElementsMap(design);
		JRDesignSubreport sub =
				(JRDesignSubreport) elements.get(subReport);

		Map paramsMap = sub.getParametersMap();
		JRDesignSubreportParameter param =
			(JRDesignSubreportParameter) paramsMap.get(key);

		if (param == null) {
			param = new JRDesignSubreportParameter();
			param.setName(properties.get("name"));

			try {
				sub.addParameter(param);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

		String paramName = properties.get("name");

		/* SE O NOME FOI ALTERADO... */
		if (!paramsMap.containsKey(paramName)) {
			paramsMap.remove(key);
			paramsMap.put(paramName, param);
		}

		param.setName(paramName);
		JRDesignExpression exp = new JRDesignExpression();
		exp.setText(properties.get("expression"));
		exp.setValueClass(String.class);
		param.setExpression(exp);

		wiMap.put("key", subReport + ":" + paramName);
	}

	/**
	 * Altera as propriedades do relatório.
	 */
	private void saveReportProperties() {

		if (getProperty("name") == null) {
			return;
		}

		/* ALGUMAS CONFIGURAÇÕES DE PÁGINA... */
		design.setName(getProperty("name"));
		int columnCount = getIntProperty("columnCount");
		int columnSpacing = getIntProperty("columnSpacing");
		int columnWidth = getIntProperty("columnWidth");
		int pageWidth = getIntProperty("pageWidth");
		int pageHeight = getIntProperty("pageHeight");
		int leftMargin = getIntProperty("leftMargin");
		int rightMargin = getIntProperty("rightMargin");

		byte orientation = getByteProperty("orientation");
		if (orientation != design.getOrientation()) {
			/*
			 * ARRUMA A ORIENTAÇÃO DO RELATÓRIO, MAS SÓ SE A
			 * ORIENTAÇÃO FOR DIFERENTE, POIS O DEFINIR ISSO EXIGE
			 * QUE SE RECALCULE A LARGURA DA COLUNA
			 */
			columnWidth = getIntProperty("columnWidth");
			pageWidth = getIntProperty("pageWidth");
			pageHeight = getIntProperty("pageHeight");
			design.setOrientation(orientation);
		}

		/* COLUNAS PODEM SER MAIORES QUE A PÁGINA, ASSIM:  */
		if (columnCount * columnWidth + (columnCount - 1) * columnSpacing >
				(pageWidth - leftMargin - rightMargin)) {
			propPage.addMessage(
					"A lagura da coluna mais as margens é maior que a " +
					"lagura da página." +
					"\\nA largura da coluna foi recalculada."
			);
			columnWidth = (pageWidth - leftMargin -
					rightMargin - (columnCount - 1) * columnSpacing) / columnCount;
		}

		design.setColumnCount(columnCount);
		design.setColumnSpacing(columnSpacing);
		design.setColumnWidth(columnWidth);
		design.setPageWidth(pageWidth);
		design.setLeftMargin(leftMargin);
		design.setRightMargin(rightMargin);
		design.setPageHeight(pageHeight);
		design.setBottomMargin(getIntProperty("bottomMargin"));
		design.setTopMargin(getIntProperty("topMargin"));

		design.setPrintOrder(getByteProperty("printOrder"));

		if (getProperty("query") != null) {
			JRDesignQuery q = (JRDesignQuery) design.getQuery();
			if (q == null) {
				q = new JRDesignQuery();
			}

			String query = getProperty("query");
			query = wiToJasperParameters(query, true);

			q.setText(query);
			design.setQuery(q);
		} else {
			design.setQuery(null);
		}

		design.setScriptletClass(getProperty("scriptletClass"));
		design.setWhenNoDataType(getByteProperty("whenNoData"));
		design.setSummaryNewPage(getBooleanProperty("isSummaryNewPage"));
		design.setFloatColumnFooter(getBooleanProperty("isFloatColumnFooter"));
		design.setTitleNewPage(getBooleanProperty("isTitleNewPage"));

		JRReportFont font = (JRReportFont) design.getFontsMap().get(
				properties.get("defaultFont"));
		JRReportFont[] fonts = design.getFonts();
		for (int i = 0; i < fonts.length; i++) {
			((JRDesignReportFont) fonts[i]).setDefault(fonts[i] == font);
		}
		design.setDefaultFont(font);

		design.setResourceBundle(getProperty("resourceBundle"));
	}

	/**
	 * Salva as propriedades do grupo.
	 * @param group Grupo da acção
	 */
	private void saveGroupProperties(JRGroup group) {

		JRDesignGroup dGroup = (JRDesignGroup) group;
		String groupName = properties.get("groupName");

		if (!dGroup.getName().equals(groupName)) {
			/* NOME JÁ USADO: O GRUPO FICA COMO ESTÁ, COM O AVISO */
			if (design.getGroupsMap().containsKey(groupName)) {
				String warning = wiMap.get("warning");
				wiMap.put("warning", warning + (warning.equals("") ? "" : "\\n\\n")
						+ "Já existe um grupo com o nome " + groupName + ".");
				return;
			}
			List groups = design.getGroupsList();
			int i = groups.indexOf(group);
			dGroup = (JRDesignGroup) design.removeGroup(group);
			dGroup.setName(groupName);
			try {
				design.addGroup(dGroup);
			} catch (JRException e) {
				return;
			}
			
			// para que apareca na posição certa...
			groups.add(i, groups.remove(groups.size() - 1));
			wiMap.put("element", groupName + "_GroupHeader");
		}

		dGroup.setReprintHeaderOnEachPage(
				getBooleanProperty("groupReprintHeader"));
		dGroup.setResetPageNumber(getBooleanProperty("groupResetPageNumber"));
		dGroup.setStartNewColumn(getBooleanProperty("groupInNewColumn"));
		dGroup.setStartNewPage(getBooleanProperty("groupInNewPage"));
		dGroup.setMinHeightToStartNewPage(getIntProperty("groupMinHeight"));

		dGroup.setExpression(getExpressionProperty("groupExpression", null));
	}

	/**
	 * Salva as propriedades do elemento genérico (X, Y, Cores, etc).
	 */
	private void saveElementProperties() {

		/* MEXENDO NA SEQÜÊNCIA... */
		int oldPos = this.element.getElementGroup()
			.getChildren().indexOf(this.element) + 1;
		int pos = getIntProperty("seq");

		if (pos != oldPos && after == null) {
			List children = this.element.getElementGroup().getChildren();
			if (pos < 1) {
				pos = 1;
			}
			if (pos > children.size()) {
				pos = children.size();
			}

			if (oldPos > pos) {
				Collections.rotate(children.subList(pos - 1, oldPos), 1);
			} else {
				Collections.rotate(children.subList(oldPos - 1, pos), -1);
			}
		}

		save(element, "Backcolor"
				, Util.decodeColor(properties.get("Backcolor")), Color.class);
		save(element, "Forecolor"
				, Util.decodeColor(properties.get("Forecolor")), Color.class);
		if (after == null || (getIntProperty("dx") == 0
				&& getIntProperty("dy") == 0)) {
			save(element, "X", new Integer(getIntProperty("x")), int.class);
			save(element, "Y", new Integer(getIntProperty("y")), int.class);
		}

		save(element, "PositionType"
				, new Byte(getByteProperty("positionType")), byte.class);
		save(element, "PrintRepeatedValues"
				, new Boolean(getBooleanProperty("repeateadValues")
					), boolean.class);

		save(element, "Mode", new Byte(
				getBooleanProperty("mode") ? JRElement.MODE_TRANSPARENT : JRElement.MODE_OPAQUE), byte.class);

		save(element, "Height", new Integer(getIntProperty("height"))
			, int.class);
		save(element, "Width", new Integer(getIntProperty("width")), int.class);
		save(element, "RemoveLineWhenBlank"
				, new Boolean(getBooleanProperty("removeBlank")), boolean.class);
		save(element, "PrintWhenDetailOverflows"
				, new Boolean(getBooleanProperty("detailOverflows")
				), boolean.class);

		/* GRUPO */
		String groupName = properties.get("groupChanges");
		JRGroup group = (JRGroup) design.getGroupsMap().get(groupName);
		save(element, "PrintWhenGroupChanges", group, JRGroup.class);
		/* CONDIÇÃO */
		JRDesignExpression exp = null;
		if (!properties.get("condition").equals("")) {
			exp = getExpressionProperty("condition", Boolean.class);
		}
		save(element, "PrintWhenExpression", exp, JRExpression.class);

		save(element, "StretchType"
				, new Byte(getByteProperty("stretch")), byte.class);

		/* JRGRAPHICELEMENT */
		if ((element instanceof JRDesignGraphicElement)
				&& (before instanceof JRDesignGraphicElement)) {
			save(element, "Pen", new Byte(getByteProperty("pen")), byte.class);
		}

		/* JRLINE */
		if (element instanceof JRDesignLine
				&& before instanceof JRDesignLine) {
			save(element, "Direction"
					, new Byte(getByteProperty("direction")), byte.class);
		}

		/* JRRECTANGLE */
		if (element instanceof JRDesignRectangle
				&& before instanceof JRDesignRectangle) {
			save(element, "Radius", new Integer(getIntProperty("radius"))
					, int.class);
		}

		if (
				((element instanceof JRDesignTextElement)
				&& (before instanceof JRDesignTextElement))
		) {
			/* JRDESIGNTEXTELEMENT */
			saveTextProperties();
		}

		if (
				((element instanceof JRDesignImage)
				&& (before instanceof JRDesignImage))
		) {
			/* IMAGE */
			saveImageProperties();
		}

		if (
				((element instanceof JRDesignSubreport)
				&& (before instanceof JRDesignSubreport))
		) {
			/* SUBREPORT */
			saveSubreportProperties();
		}

		if ((after == null && !getBandName().equals(properties.get("bands")))
				|| bandChanged) {
			/* SE MOVEU DE ELEMENTO, A BANDA TEM DE MUDAR: */
			JRDesignBand band = (JRDesignBand) Util.getBand(design,
					getBandName());
			band.removeElement(element);
			band = (JRDesignBand) Util.getBand(design, properties.get("bands"));
			band.addElement(element);
			if (element.getY() + element.getHeight() > band.getHeight()) {
				band.setHeight(element.getY() + element.getHeight());
			}
			Util.getElementsMap(design);
			bandChanged = true;
		}
	}

	/**
	 * Salva as propriedades da banda.
	 * @param band Banda a ser alterada
	 */
	private void saveBandProperties(JRBand band) {
		JRDesignBand dBand = (JRDesignBand) band;
		dBand.setHeight(getIntProperty("bandHeight"));
		dBand.setSplitAllowed(getBooleanProperty("isSplitAllowed"));

		dBand.setPrintWhenExpression(
				getExpressionProperty("printWhenExpression", Boolean.class));
	}

	/**
	 * processa as propriedades do elemento gérico JRDesignTextElement.
	 */
	private void saveTextProperties() {
		/* JRDESIGNTEXTELEMENT */
		save(element, "LineSpacing", new Byte(getByteProperty("lineSpacing"))
			, byte.class);
		save(element, "TextAlignment", new Byte(getByteProperty("textHorAlign"))
			, byte.class);
		save(element, "VerticalAlignment"
				, new Byte(getByteProperty("textVerAlign")), byte.class);
		save(element, "Rotation", new Byte(getByteProperty("rotation"))
			, byte.class);
		save(element, "StyledText"
			, new Boolean(getBooleanProperty("isStyledText")), boolean.class);

		if ((element instanceof JRDesignStaticText) && 
						(before instanceof JRDesignStaticText)) {
			save(
				element, "Text", properties.get("text"), String.class);
		}

		if ((element instanceof JRDesignTextField) && 
						(before instanceof JRDesignTextField)) {
			byte et = getByteProperty("evaluationTime");
			save(element, "EvaluationTime", new Byte(et), byte.class);
			if (et == JRExpression.EVALUATION_TIME_GROUP
					&& properties.get("evaluationGroup").equals("")) {
				properties.put("evaluationGroup", "Detalhe");
			}
			save(element, "EvaluationGroup"
					, getGroupProperty("evaluationGroup"), JRGroup.class);
			/**
			 * SÓ ÁLTERA A EXPRESSÃO SE FOI O USUÁRIO QUE A MUDOU
			 * OU FOI MUDADA A POSIÇÃO DO ELEMENTO
			 */
			if (after == null) {
				save(element, "Expression",
						getExpressionProperty("textExpression"
						, getClassProperty("textExpressionClass")), 
						JRExpression.class);
			}

			save(element, "AnchorNameExpression",
					getExpressionProperty("anchorNameExp", null), 
					JRExpression.class);
			save(element, "HyperlinkAnchorExpression",
					getExpressionProperty("linkAnchorExp", null), 
					JRExpression.class);
			save(element, "HyperlinkPageExpression",
					getExpressionProperty("linkPageExp", Integer.class), 
					JRExpression.class);
			save(element, "HyperlinkReferenceExpression",
					getExpressionProperty("linkRefExp", null), 
					JRExpression.class);
			save(element, "HyperlinkType", new Byte(getByteProperty("linkType")
					), byte.class);
			save(element, "HyperlinkTarget", new Byte(
					getByteProperty("linkTarget")), byte.class);
			save(element, "BlankWhenNull", new Boolean(
					getBooleanProperty("isBlankWhenNull")), boolean.class);
			save(element, "StretchWithOverflow", new Boolean(
					getBooleanProperty("isStretchWithOverflow")), 
					boolean.class);

			save(element, "Pattern", getProperty("textPattern"), String.class);
		}
		
		/* QUANDO ALTERA ALGUMA DAS CARACTERISTICAS INTERNAS DA FONTE */
		JRDesignTextElement text = (JRDesignTextElement) element;
		if (text.getFont() == null) {
			JRDesignFont newFont = new JRDesignReportFont();
			newFont.setReportFont(design.getDefaultFont());
			text.setFont(newFont);
		}

		text.setFont(saveFontProperties(text.getFont()));
	}

	/**
	 * Salva as propriedades da Fonte JRDesignFont.
	 * @param font Objeto JRFont
	 * @return JRFont alterado
	 */
	private JRFont saveFontProperties(JRFont font) {
		
		if (font == null) {
			font = new JRDesignFont();
		}

		/**
		 * CLONA A FONTE V1 ANTES DA UTILIZAÇÃO PARA DEPOIS
		 * SABER SE ALGUMA PROPRIEDADE MUDOU APÓS ALTERAÇÕES
		 * NO PROPRIEDADES.
		 */
		if (after == null) {
			beforeFont = (JRFont) Util.clone(font);
		}

		/* se não for uma fonte do relatório... */
		if (!(font instanceof JRDesignReportFont)) {
			boolean changeFont = true;
			if (afterFont != null) {
				JRDesignReportFont beforeRepFont
					= (JRDesignReportFont) beforeFont.getReportFont();

				if (beforeRepFont != null) {
					String beforeRepFontName = beforeRepFont.getName();
					JRDesignReportFont afterRepFont =
							(JRDesignReportFont) afterFont.getReportFont();

					if (afterRepFont != null) {
						changeFont = !beforeRepFontName.equals(
								afterRepFont.getName());
					}
				}
			}

			if (changeFont) {
				JRDesignReportFont reportFont
					= (JRDesignReportFont) font.getReportFont();
				String reportFontName = properties.get("reportFont");
				boolean useReportFont = !reportFontName.equals("");

				if (useReportFont && reportFont != null) {
					reportFont = (JRDesignReportFont)
						design.getFontsMap().get(reportFontName);
					font = new JRDesignFont();
					((JRDesignFont) font).setReportFont(reportFont);

					return(font);
				}

				if ((useReportFont &&
						reportFont == null) ||
						(!useReportFont &&
						reportFont != null)) {

					/* É PRA UTILIZAR FONTE DO JRXML... */
					if (reportFont == null) {
						/* ... MAS É UMA FONTE NORMAL... */
						reportFont = (JRDesignReportFont) design.getFontsMap()
								.get(reportFontName);
					}

					if (useReportFont) { /* USE FONTE DO JRXML ... */
						font = new JRDesignFont();
						((JRDesignFont) font).setReportFont(reportFont);
					} else {
						/* FONTE NORMAL */
						((JRDesignFont) font).setReportFont(null);
						/* NESSE CASO, CLONA TODAS CARACTERISTICAS DA REPORT */
						font.setBold(reportFont.isBold());
						font.setItalic(reportFont.isItalic());
						font.setStrikeThrough(reportFont.isStrikeThrough());
						font.setUnderline(reportFont.isUnderline());
						font.setPdfEmbedded(reportFont.isPdfEmbedded());
						font.setFontName(reportFont.getFontName());
						font.setSize(reportFont.getSize());
						font.setPdfEncoding(reportFont.getPdfEncoding());
						font.setPdfFontName(reportFont.getPdfFontName());
					}

					/* JÁ MANDA RECARREGAR AS PROP. DO PAI */
					out.println("<script>");

					out.print("top.frames['WIReportProps'].location=");
					out.print("'ReportProperties?element=");
					out.print(jsString(wiMap.get("element")));
					out.println("';");
					out.println("</script>");

					return(font);
				}
			}
		}

		/* TUDO OK? ENTÃO AGORA PEGA O RESTO: */

		saveFontProp(font, "Bold"
				, new Boolean(getBooleanProperty("fontIsBold")), boolean.class);
		saveFontProp(font, "Italic"
				, new Boolean(getBooleanProperty("fontIsItalic")), boolean.class);
		saveFontProp(font, "StrikeThrough"
				, new Boolean(getBooleanProperty("fontIsStrike")), boolean.class);
		saveFontProp(font, "Underline"
				, new Boolean(getBooleanProperty("fontIsUnderline")
						), boolean.class);
		saveFontProp(font, "PdfEmbedded"
				, new Boolean(getBooleanProperty("fontIsPdfEmbedded")), boolean.class);
		saveFontProp(font, "FontName", properties.get("fontName"), String.class);
		saveFontProp(font, "Size", new Integer(getIntProperty("fontSize")), int.class);
		saveFontProp(font, "PdfEncoding", properties.get("fontPdfEncoding"), String.class);
		saveFontProp(font, "PdfFontName", properties.get("fontPdfFontName"), String.class);

		if (after == null) {
			afterFont = (JRFont) Util.clone(font);
		}

		return(font);
	}

	/**
	 * SETA UMA PROPRIEDADE SOMENTE SE A PROPRIEDADE
	 * FOI ALTERADA.
	 *
	 * @param thisFont Objeto a fonte que se deseja alterar
	 * @param property Nome da propriedade cujo set se deseja usar
	 * @param value Valor usado na propriedade
	 * @param c Classe da propriedade
	 */
	private void saveFontProp(Object thisFont
			, String property, Object value, Class c) {
		/**
		 * PARA EVITAR OS SAVES DESNCESSÁRIOS, VERIFICA AS CARACTERISTICAS
		 * DA FONTE
		 */
		Class[] p = new Class[1];
		p[0] = c;
		Object[] o = new Object[1];
		o[0] = value;
		String prefix = "get";
		if (c.equals(boolean.class)) {
			prefix = "is";
		}

		Object beforeProp = getProperty(beforeFont, property, prefix);
		Object afterProp = getProperty(afterFont, property, prefix);
		if (beforeProp == null || !beforeProp.equals(afterProp)) {
			try {
				executeMethod(thisFont, "set" + property, p, o);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Salva as propriedades da image JRDesignImage.
	 */
	private void saveImageProperties() {

		save(element, "AnchorNameExpression"
				, getExpressionProperty("anchorNameExp", null)
				, JRExpression.class);
		save(element, "HyperlinkPageExpression"
				, getExpressionProperty("linkPageExp", Integer.class)
				, JRExpression.class);
		save(
				element, "HyperlinkAnchorExpression"
				, getExpressionProperty("linkAnchorExp", null)
				, JRExpression.class);
		save(
				element, "HyperlinkReferenceExpression"
				, getExpressionProperty("linkRefExp", null)
				, JRExpression.class);
		save(element, "HyperlinkType"
				, new Byte(getByteProperty("linkType")), byte.class);
		save(element, "HyperlinkTarget"
				, new Byte(getByteProperty("linkTarget")), byte.class);

		save(element, "EvaluationTime"
				, new Byte(getByteProperty("evaluationTime")), byte.class);

		save(element, "EvaluationGroup"
				, getGroupProperty("evaluationGroup"), JRGroup.class);

		/**
		 * SÓ ÁLTERA A EXPRESSÃO SE FOI O USUÁRIO QUE A MUDOU OU
		 * FOI MUDADA A POSIÇÃO DO ELEMENTO
		 */
		if (after == null) {
			save(element, "Expression"
				, getExpressionProperty("imageExpression"
				, getClassProperty("imageExpClass")), JRExpression.class);
		}

		save(element, "HorizontalAlignment"
				, new Byte(getByteProperty("imageHorAlign")), byte.class);
		save(element, "VerticalAlignment"
				, new Byte(getByteProperty("imageVerAlign")), byte.class);

		save(element, "ScaleImage"
				, new Byte(getByteProperty("scaleImage")), byte.class);

		save(element, "UsingCache"
				, new Boolean(getBooleanProperty("imageCache")), boolean.class);
	}

	/**
	 * Salva as propriedades da Subreport JRDesignSubReport.
	 */
	private void saveSubreportProperties() {

		JRDesignExpression exp =
			getExpressionProperty("subreportConnectionExpression"
					, Connection.class);
		if (exp != null && !exp.getText().equals("")) {
			save(element, "ConnectionExpression", exp, JRExpression.class);
			save(element, "DataSourceExpression", null, JRExpression.class);
		} else {
			save(element, "ConnectionExpression", null, JRExpression.class);
			save(element, "DataSourceExpression",
					getExpressionProperty("subreportDataSource"
							, JRDataSource.class), JRExpression.class);
		}

		save(element, "Expression", getExpressionProperty("subreportExpression"
				, getClassProperty("subreportExpClass")), JRExpression.class);

		save(element, "ParametersMapExpression"
				, getExpressionProperty("paramMapExpression", Map.class), 
				JRExpression.class);

		save(element, "UsingCache"
				, new Boolean(getBooleanProperty("subreportCache")), boolean.class);
	}

	/**
	 * PROCESSA UM DETERMINADO atributo DE
	 * UMA PROPRIEDADE, E RETORNA UM OBJETO JRExpression
	 *
	 * @param textProp Propriedade a ser usada
	 *
	 * @param valueClass (null==java.lang.String)
	 * @return Objeto JRExpression alterado
	 */
	private JRDesignExpression getExpressionProperty(
					String textProp, Class valueClass
					) {

		if (properties.get(textProp).equals("")) {
			return(null);
		}

		JRDesignExpression exp = new JRDesignExpression();

		if (valueClass == null) {
			exp.setValueClass(String.class);
		} else {
			exp.setValueClass(valueClass);
		}

		exp.setText(properties.get(textProp));
		wiToJasperParameters(exp);
		evalExpression(exp);
		return(exp);
	}

	/**
	 * PROCESSA UM DETERMINADO atributo DE
	 * UMA PROPRIEDADE, E RETORNA UM DETERMINADO byte
	 *
	 * @param name Nome da propriedade
	 *
	 * @return Byte alterado
	 */
	private byte getByteProperty(String name) {
		return((byte) Function.parseInt(properties.get(name)));
	}

	/**
	 * PROCESSA UM DETERMINADO atributo DE UMA
	 * PROPRIEDADE, E RETORNA UM DETERMINADO INT
	 *
	 * @param name Nome da propriedade
	 *
	 * @return Inteiro alterado
	 */
	private int getIntProperty(String name) {
		return(Function.parseInt(properties.get(name)));
	}

	/**
	 * Processa a propriedade e retorna o objeto Grupo relacionado.
	 *
	 * @param name nome da propriedade
	 *
	 * @return Objeto JRGroup
	 */
	private JRGroup getGroupProperty(String name) {
		name = properties.get(name);

		JRGroup ret = null;

		Map groupsMap = this.design.getGroupsMap();
		if (groupsMap == null) {
			return(ret);
		}

		ret = (JRGroup) groupsMap.get(name);

		return(ret);
	}

	/**
	 * PROCESSA O ATRIBUTO DE UMA PROPRIEDADE E TESTA O VALOR dele COM ON
	 * RETORNANDO SE TRUE OU NÃO.
	 *
	 * @param name nome da propriedade
	 *
	 * @return valor
	 */
	private boolean getBooleanProperty(String name) {
		return(properties.get(name).equalsIgnoreCase("on"));
	}

	/**
	 * Processa o valor de uma propriedade, retorna null no caso da mesma estar
	 * vazia.
	 *
	 * @param name propriedade
	 *
	 * @return valor
	 */
	private String getProperty(String name) {
		if (properties.get(name).equals("")) {
			return(null);
		}

		return(properties.get(name));
	}

	/**
	 * Processa uma ID de propriedade e retorna o Objeto Class correspondente.
	 *
	 * @param name Nome da propriedade cujo valor se deseja retornar
	 *
	 * @return Classe da propriedade
	 */
	private Class getClassProperty(String name) {
		name = properties.get(name);
		Class ret = String.class;
		try {
			ret = Class.forName(name);
		} catch (Exception e) {
			ret = String.class;
		}

		return(ret);
	}

	/**
	 * Salva as propriedades da Fonte do relatório em JRDesignReportFont.
	 *
	 * @throws JRException
	 */
	private void saveFontProperties() throws JRException {
		if (properties.get("reportFontName").equals("")) {
			throw new JRException("Nome não pode ser vazio");
		}

		Map fonts = design.getFontsMap();

		JRDesignReportFont font =
			(JRDesignReportFont) fonts.get(wiMap.get("key"));

		if (font == null) {
			font = new JRDesignReportFont();
			font.setName(properties.get("reportFontName"));

			try {
				design.addFont(font);
			} catch (Exception e) {
			}
		}

		String fontName = properties.get("reportFontName");

		/* NOME JÁ USADO POR OUTRA FONTE: NADA MUDA, COM O AVISO */
		if (fonts.containsKey(fontName) && fonts.get(fontName) != font) {
			wiMap.put("warning", "Já existe uma fonte com o nome " + fontName + ".");
			return;
		}
		/* SE O NOME FOI ALTERADO... */
		if (!fonts.containsKey(fontName)) {
			fonts.remove(wiMap.get("key"));
			fonts.put(fontName, font);
		}
		wiMap.put("key", fontName);
		font.setName(fontName);

		saveFontProperties(font);

		/* NOS ELEMENTOS DE TEXTO SEM FONTE DO RELATÓRIO, RECRIA A FONTE: */
		Map elements = Util.getElementsMap(design);
		Collection values = elements.values();
		Iterator i = values.iterator();
		while (i.hasNext()) {
			Object o = i.next();

			if (o instanceof JRDesignTextElement) {
				JRDesignTextElement txt = (JRDesignTextElement) o;

				if (txt.getFont() != null &&
						txt.getFont().getReportFont() == null) {
					/* só pra disparar o refresh da fonte */
					txt.getFont().setSize(txt.getFont().getSize());
				}
			}
		}
		reloadPage(wiMap.get("element"));
	}

	/**
	 * Processa o parâmetro do relatório.
	 */
	private void saveParameterProperties() {

		Map paramsMap = design.getParametersMap();
		JRDesignParameter param =
				(JRDesignParameter) paramsMap.get(wiMap.get("key"));

		if (param == null) {
			param = new JRDesignParameter();
			param.setName(properties.get("name"));

			try {
				design.addParameter(param);
			} catch (Exception e) {
			}
		}

		String paramName = properties.get("name");

		/* NOME JÁ USADO POR OUTRO PARÂMETRO: NADA MUDA, COM O AVISO */
		if (paramsMap.containsKey(paramName) && paramsMap.get(paramName) != param) {
			wiMap.put("warning", "Já existe um parâmetro com o nome " + paramName + ".");
			return;
		}
		/* SE O NOME FOI ALTERADO... */
		if (!paramsMap.containsKey(paramName)) {
			paramsMap.remove(wiMap.get("key"));
			paramsMap.put(paramName, param);
		}

		wiMap.put("key", paramName);

		param.setName(paramName);

		param.setDefaultValueExpression(getExpressionProperty("default"
				, getClassProperty("valueClass")));
		evalExpression((JRDesignExpression) param.getDefaultValueExpression());

		param.setDescription(properties.get("description"));
		param.setForPrompting(getBooleanProperty("isForPrompt"));
		param.setValueClass(getClassProperty("valueClass"));
	}

	/**
	 * Rotina que processa os campos retornados pela consulta ao banco.
	 */
	private void saveFieldsProperties() {

		Map fieldsMap = design.getFieldsMap();
		JRDesignField field = (JRDesignField)
					fieldsMap.get(wiMap.get("key"));

		if (field == null) {
			field = new JRDesignField();
			field.setName(properties.get("name"));
			try {
				design.addField(field);
			} catch (Exception e) {
			}
		}

		String fieldName = properties.get("name");
		/* SE O NOME FOI ALTERADO... */
		if (!fieldsMap.containsKey(fieldName)) {
			fieldsMap.remove(wiMap.get("key"));
			fieldsMap.put(fieldName, field);
		}

		String oldKey = wiMap.get("key");
		wiMap.put("key", fieldName);
		 field.setName(fieldName);
		 field.setDescription(getProperty("description"));
		 field.setValueClass(getClassProperty("valueClass"));
	
		 if (getBooleanProperty("makeNow")) {
			String varName = properties.get("name");

			/* o sufixo do nome da variável indica o tipo de cálculo */
			byte calc = getByteProperty("calculation");
			String sufix = "";
			if (calc == JRVariable.CALCULATION_AVERAGE) {
				sufix = "_AVG";
			} else if (calc == JRVariable.CALCULATION_COUNT) {
				sufix = "_CNT";
			} else if (calc == JRVariable.CALCULATION_HIGHEST) {
				sufix = "_MAX";
			} else if (calc == JRVariable.CALCULATION_LOWEST) {
				sufix = "_MIN";
			} else if (calc == JRVariable.CALCULATION_NOTHING) {
				sufix = "_NOT";
			} else if (calc == JRVariable.CALCULATION_STANDARD_DEVIATION) {
				sufix = "_DEV";
			} else if (calc == JRVariable.CALCULATION_SUM) {
				sufix = "_SUM";
			} else if (calc == JRVariable.CALCULATION_SYSTEM) {
				sufix = "_SYS";
			} else if (calc == JRVariable.CALCULATION_VARIANCE) {
				sufix = "_VAR";
			}

			String resetType = properties.get("bands");

			String oldName, refVar;
			refVar = varName;
			varName = varName + "_" + resetType + sufix;
			oldName = properties.get("name");
			properties.put("name", varName);
			properties.put("expression", "$F{" + fieldName + "}");

			String group = null;
			if (resetType.endsWith("_GroupHeader")
				|| resetType.endsWith("_GroupFooter")) {
					properties.put("resetType", "4");
					group = resetType.substring(0, resetType.lastIndexOf("_"));
					properties.put("resetGroup", group);
					properties.put("evaluationTime", "5");
					properties.put("evaluationGroup", group);
			} else if (
						resetType.equals("pageHeader")
						||
						(resetType.equals("pageFooter"))
					) {
						properties.put("resetType", "2");
			} else if (
						resetType.equals("columnHeader")
						||
						resetType.equals("columnFooter")
					) {
					properties.put("resetType", "3");
			} else {
				properties.put("resetType", "1");
			}

			properties.put("class", field.getValueClass().getName());
			saveVarsProperties();

			/* agora a label/texto do campo */
			JRDesignBand band = (JRDesignBand)
				Util.getBand(design, properties.get("bands"));
			JRDesignTextField newField = new JRDesignTextField();
			JRDesignExpression fieldExp = new JRDesignExpression();
			String text = properties.get("label")
				, varText = "$V{" + varName + "}";

			if (text.equals("")) {
				text = varText;
				fieldExp.setValueClass(field.getValueClass());
			} else {
				text = "\"" + text + "\" + " + varText;
				fieldExp.setValueClass(String.class);
			}

			if (null != group) {
				newField.setEvaluationTime(JRExpression.EVALUATION_TIME_GROUP);
				newField.setEvaluationGroup(getGroupProperty("evaluationGroup"));
			}

			fieldExp.setText(text);
			newField.setExpression(fieldExp);
			newField.setKey("element_" + varName);
			/* se já tiver um elemento... */
			if (band.getElementByKey("element_" + varName) != null) {
				band.removeElement((JRDesignElement) band
						.getElementByKey("element_" + varName));
			}

			ReportTemplate template = Util.getTemplate(design);
			template.addAgregate(band, newField, refVar, getProperty("label"));

			wiMap.put("key", oldKey);
			properties.put("name", oldName);

			reloadPage("");
		}
	}
	
	/**
	 * Rotina que processa as variáveis do relatório.
	 */
	private void saveVarsProperties() {
		Map varsMap = design.getVariablesMap();
		JRDesignVariable var = (JRDesignVariable)
					varsMap.get(wiMap.get("key"));

		if (var == null) {
			var = new JRDesignVariable();
			var.setName(properties.get("name"));
			try {
				design.addVariable(var);
			} catch (Exception e) {
			}
		}

		String varName = properties.get("name");

		/* SE O NOME FOI ALTERADO... */
		if (!varsMap.containsKey(varName)) {
			varsMap.remove(wiMap.get("key"));
			varsMap.put(varName, var);
		}

		wiMap.put("key", varName);
		var.setName(varName);
		var.setCalculation(getByteProperty("calculation"));

		var.setExpression(getExpressionProperty("expression"
			, getClassProperty("class")));
		var.setInitialValueExpression(getExpressionProperty("initialExpression"
			, getClassProperty("class")));

		var.setResetGroup(getGroupProperty("resetGroup"));
		var.setResetType(getByteProperty("resetType"));
		var.setValueClass(getClassProperty("class"));
	}

	/**
	 * Apaga um componente da classe.
	 */
	protected void remove() {
		String ids = wiMap.get("elementsList");
		if (ids.equals("")) {
			removeSingle();
		} else {
			Map elements = Util.getElementsMap(design);
			List list = StringA.pieceAsList(ids, ",", 0, 0, false);
			for (int i = 0; i < list.size(); i++) {
				String id = (String) list.get(i);
				if (id.startsWith("element_")) {
					JRDesignElement el =
						(JRDesignElement) elements.get(id);
					JRDesignBand band =
							(JRDesignBand) el.getElementGroup();
					band.removeElement(el);
				}
			}
		}
	}

	/**
	 * Rotina que apaga um elemento da página.
	 */
	private void removeSingle() {

		boolean reload = false;

		String elementId = wiMap.get("element");
		if (elementId.equals("report")) {
			String fileName = wiMap.get("bld-reportFileName");
			fileName = StringA.change(fileName, "\\", "/");

			File reportFile = new File(fileName);
			if (isInsideBaseDir(reportFile)) {
				reportFile.delete();
			}

			fileName = ReportFunction.getJasperFilePath(fileName);
			File jasperFile = new File(fileName);
			if (isInsideBaseDir(jasperFile)) {
				jasperFile.delete();
			}

			out.println("<script>top.opener.location.reload(); top.close()</script>");
		}

		if (wiMap.get("popType").equals("reportFonts")) {
			design.removeFont(wiMap.get("key"));
		}

		if (wiMap.get("popType").equals("reportParameters")) {
			design.removeParameter(wiMap.get("key"));
		}

		if (wiMap.get("popType").equals("subReportParameters")) {
			String key = wiMap.get("key"), subReport = StringA.piece(key, ":", 1);
			key = StringA.piece(key, ":", 2);
	
			Map elements = Util.getElementsMap(design);
			JRDesignSubreport sub =
					(JRDesignSubreport) elements.get(subReport);
			sub.removeParameter(key);
		}

		if (wiMap.get("popType").equals("reportFields")) {
			design.removeField(wiMap.get("key"));
		}

		if (wiMap.get("popType").equals("reportVars")) {
			design.removeVariable(wiMap.get("key"));
		}

		/* LISTA COM OS ELEMENTOS REMOVIDOS PARA SOLICITAR
		 * A REMOÇÃO EM grid
		 */
		List els = new ArrayList();

		if (!wiMap.get("rpt.bands").equals("")) {
			reload = true;
			JRDesignBand band = (JRDesignBand)
				Util.getBand(design, wiMap.get("rpt.bands"));
			JRDesignElement toKill =
				(JRDesignElement) band.getElementByKey(wiMap.get("element"));
			if (toKill != null) {
				band.removeElement(toKill);
			}

			wiMap.put("element", wiMap.get("rpt.bands"));

			/* ESSE É O CASO QUE GROUP ELEMENTS FOI CLICADO */
			els = StringA.pieceAsList(wiMap.get("rpt.elementsList")
					, ",", 0, 0, false);
			els.add(elementId);

			Map elements = Util.getElementsMap(design);
			for (int i = 0; i < els.size(); i++) {
				String id = (String) els.get(i);
				this.element = (JRDesignElement) elements.get(id);
				if (this.element != null) {
					String bandId = getBandName();
					band = (JRDesignBand) Util.getBand(design, bandId);
					band.removeElement(this.element);
				}
			}
		}

		boolean isBand = false;
		if (Util.getBand(design, elementId) != null) {
			isBand = true;
			if (elementId.equalsIgnoreCase("title")) {
				design.setTitle(null);
			} else if (elementId.equalsIgnoreCase("background")) {
				design.setBackground(null);
			} else if (elementId.equalsIgnoreCase("detail")) {
				design.setDetail(null);
			} else if (elementId.equalsIgnoreCase("summary")) {
				design.setSummary(null);
			} else if (elementId.equalsIgnoreCase("pageHeader")) {
				design.setPageHeader(null);
			} else if (elementId.equalsIgnoreCase("pageFooter")) {
				design.setPageFooter(null);
			} else if (elementId.equalsIgnoreCase("lastPageFooter")) {
				design.setLastPageFooter(null);
			} else if (elementId.equalsIgnoreCase("columnHeader")) {
				design.setColumnHeader(null);
			} else if (elementId.equalsIgnoreCase("columnFooter")) {
				design.setColumnFooter(null);
			} else if (elementId.endsWith("_GroupHeader")) {
				/* SE FOR CABEÇALHO REMOVE O GRUPO */
				String groupName = StringA.mid(elementId, 0
						, elementId.lastIndexOf("_") - 1);
				design.removeGroup(groupName);
				wiMap.put("element", "report");
			} else if (elementId.endsWith("_GroupFooter")) {
				/* SE FOR RODAPÉ REMOVE SÓ O RODAPÉ DO GRUPO */
				String groupName = StringA.mid(elementId, 0
						, elementId.lastIndexOf("_") - 1);
				((JRDesignGroup)
						design.getGroupsMap().get(groupName)).setGroupFooter(null);
			}
			reload = true;
		}

		if (reload) {
			out.println("<script>");
			if (isBand) {
				out.println("top.frames['WIReportViewer'].location.reload();");
				out.println("top.frames['WIReportProps'].location = "
						+ "'ReportProperties?element=report';");
			} else {
				Iterator it = els.iterator();
				while (it.hasNext()) {
					String elId = (String) it.next();
					out.println("parent.removeElement('" + jsString(elId) + "');");
				}
				out.println("parent.unselectAll();");
				out.println("parent.toolBar.hide();");
				
				if (!wiMap.get("rpt.bands").equals("")) {
					out.print("top.frames['WIReportProps'].location="
							+ "'ReportProperties?element=");
					out.print(jsString(wiMap.get("rpt.bands")));
					out.print("'");
				}
			}
			out.println("</script>");
		} else {
			out.println("<script>self.close()</script>");
		}
	}

	/**
	 * Verifica se o arquivo está dentro do diretório base da aplicação.
	 * @param file Arquivo a ser verificado
	 * @return Se o arquivo está dentro do diretório base
	 */
	private boolean isInsideBaseDir(File file) {
		if (baseDir == null || baseDir.equals("")) {
			return(true);
		}
		try {
			String base = new File(baseDir).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return(file.getCanonicalPath().startsWith(base));
		} catch (IOException e) {
			return(false);
		}
	}

	/**
	 * Cria um novo componente.
	 */
	protected void add() {

		String elementType = wiMap.get("rpt.newElement");

		if (elementType.equals("")) {
			return;
		}

		if (elementType.equals("group")) {
			addGroup();
			return;
		}

		String bandName = wiMap.get("element");
		JRDesignBand band = (JRDesignBand) Util.getBand(design, bandName);

		Object o = null;

		int height = band.getHeight() / 4;
		int y = band.getHeight() / 2;

		if (height < 2) {
			height = 2;
		}

		if (elementType.equals("line")) {
			o = new JRDesignLine();
			height = 1;
		} else if (elementType.equals("rectangle")) {
			o = new JRDesignRectangle();
		} else if (elementType.equals("ellipse")) {
			o = new JRDesignEllipse();
		} else if (elementType.equals("image")) {
			o = new JRDesignImage();
			y = 0;
			height = band.getHeight();
		} else if (elementType.equals("subreport")) {
			JRDesignSubreport sub = new JRDesignSubreport();
			JRDesignExpression exp = new JRDesignExpression();
			exp.setValueClass(Connection.class);
			exp.setText("$P{REPORT_CONNECTION}");
			sub.setConnectionExpression(exp);
			exp = new JRDesignExpression();
			exp.setValueClass(Map.class);
			exp.setText("$P{REPORT_PARAMETERS_MAP}");
			sub.setParametersMapExpression(exp);
			o = sub;
			y = 0;
			height = band.getHeight();
		} else if (elementType.equals("text")) {
			height = 15;
			y = 0;
			o = new JRDesignStaticText();
			((JRDesignStaticText) o).setText("Texto");
		} else if (elementType.equals("field")) {
			height = 15;
			y = 0;
			o = new JRDesignTextField();
			JRDesignExpression exp = new JRDesignExpression();
			exp.setText("\"Texto\"");
			exp.setValueClass(String.class);
			((JRDesignTextField) o).setExpression(exp);
			((JRDesignTextField) o).setBlankWhenNull(true);
		}

		((JRDesignElement) o).setHeight(height);
		((JRDesignElement) o).setForecolor(Color.BLACK);
		((JRDesignElement) o).setWidth(design.getPageWidth() / 2);
		((JRDesignElement) o).setX(design.getPageWidth() / 4);
		((JRDesignElement) o).setY(y);

		band.addElement((JRDesignElement) o);
		Util.getElementsMap(design);

		wiMap.put("element", ((JRDesignElement) o).getKey());

		out.print("<script>top.frames['WIReportProps'].location="
				+ "'ReportProperties?element=");
		out.print(((JRDesignElement) o).getKey());
		out.println("'</script>");

		reloadPage(((JRDesignElement) o).getKey());
	}

    /**
     * Encodes a value to be placed inside a javascript string literal.
     * @param value The value.
     * @return The encoded value.
     */
    protected static String jsString(String value) {
    	if (value == null) return "";
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '.'
    				|| c == '-' || c == ':' || c == '*') {
    			sb.append(c);
    		} else {
    			String hex = Integer.toHexString(c);
    			sb.append("\\u").append("0000".substring(hex.length())).append(hex);
    		}
    	}
    	return sb.toString();
    }

	/**
	 * Recarrega a página dizendo.
	 *
	 * @param key que ela deve selecionar
	 */
	protected void reloadPage(String key) {
		out.print("<html>"
				+ "<script>"
				+ "top.frames['WIReportViewer'].location='ReportViewer?element=");
		out.print(jsString(key));
		out.println("'</script>"
				+ "</html>");
	}

	/**
	 * Adiciona um grupo aos já existentes.
	 */
	private void addGroup() {
		String key = wiMap.get("element");
		String groupName = StringA.mid(key, 0, key.lastIndexOf("_") - 1);

		JRDesignGroup parentGroup =
			(JRDesignGroup) design.getGroupsMap().get(groupName);

		JRDesignGroup group = new JRDesignGroup();
		String newName = "NovoGrupo";
		String name = newName;
		int i = 1;
		while (design.getGroupsMap().containsKey(newName)) {
			newName = name + i;
			i++;
		}
		group.setName(newName);

		JRDesignBand header = new JRDesignBand();
		header.setHeight(20);
		group.setGroupHeader(header);

		JRDesignBand footer = new JRDesignBand();
		footer.setHeight(20);
		group.setGroupFooter(footer);

		try {
			design.addGroup(group);

			/*
			 * SE FOR ADICIONAR A VIZINHO DE OUTRO GRUPO, TIRA
			 * DO FIM E COLOCA JUNTO DO GRUPO ATUAL
			 */
			List groups = design.getGroupsList();
			int parentIndex = groups.indexOf(parentGroup);
			if (parentIndex != -1) {
				groups.add(parentIndex, groups.remove(groups.size() - 1));
			}

			key = newName + "_GroupHeader";
		} catch (Exception e) { }

		wiMap.put("element", key);
		reloadPage(key);
	}

	/**
	 * Retorna o nome da banda que corresponde ao elemento.
	 *
	 * @return nome da banda
	 */
	protected String getBandName() {
		String key = element.getKey();

		String[] bandNames = { "background", "columnFooter", "columnHeader"
			, "detail", "pageFooter", "pageHeader", "lastPageFooter"
			, "summary", "title" };
		// as bandas do design, sem criar as ausentes (Util.getBand as cria)
		JRBand[] bands = { design.getBackground(), design.getColumnFooter()
			, design.getColumnHeader(), design.getDetail(), design.getPageFooter()
			, design.getPageHeader(), design.getLastPageFooter()
			, design.getSummary(), design.getTitle() };

		for (int i = 0; i < bandNames.length; i++) {
			if (bands[i] != null && bands[i].getElementByKey(key) != null) {
				return(bandNames[i]);
			}
		}

		JRGroup[] groups = design.getGroups();
		for (int i = 0; i < groups.length; i++) {
			String name = groups[i].getName();

			if (groups[i].getGroupHeader() != null) {
				if (groups[i].getGroupHeader().
						getElementByKey(key) != null) {
					return(name + "_GroupHeader");
				}
			}

			if (groups[i].getGroupFooter() != null) {
				if (groups[i].getGroupFooter().
						getElementByKey(key) != null) {
					return(name + "_GroupFooter");
				}
			}
		}

		return("");
	}

	/**
	 * Move uma determinada lista de coisas de posição no elemento.
	 * @param direction Direção
	 */
	protected void move(String direction) {
		JRDesignBand band = (JRDesignBand) Util.getBand(
				design, wiMap.get("element"));
		List elements = band.getChildren();
		JRDesignElement ele = (JRDesignElement)
						band.getElementByKey(wiMap.get("key"));
		int i = elements.indexOf(ele);

		if ("down".equals(direction) && i + 1 < elements.size()) {
			Collections.rotate(elements.subList(i, i + 2), 1);
		}

		if ("up".equals(direction) && i > 0) {
			Collections.rotate(elements.subList(i - 1, i + 1), 1);
		}

		new ShowProperties(design, wiMap, out, baseDir, classLoader).
								showProperties(true);
	}

	/**
	 * Tenta instanciar uma experssão para saber se ela está correta.
	 * @param myExp Expressão a ser avaliada
	 */
	private void evalExpression(JRDesignExpression myExp) {
		if (myExp == null) {
			return;
		}

		JRDesignExpression exp = new JRDesignExpression();
		String text = StringA.change(myExp.getText(), "$P!{", "$P{");

		exp.setText(text);
		exp.setId(myExp.getId());
		exp.setValueClass(myExp.getValueClass());

		StringBuffer fullExp = new StringBuffer();
		StringBuffer nullExp = new StringBuffer();

		String fullClassExp = null;

		boolean chunkIsOnlyText = true, onlyNullTest = false;

		wiToJasperParameters(exp);
		for (int i = 0; i < exp.getChunks().length; i++) {
			String chunk = exp.getChunks()[i].getText();
			byte b = exp.getChunks()[i].getType();
			Class clazz = null;

			if (b == JRExpressionChunk.TYPE_TEXT) {
				fullExp.append(chunk);
				nullExp.append(chunk);
			} else {
				chunkIsOnlyText = false;

				try {
					if (b == JRExpressionChunk.TYPE_FIELD) {
						/* É UM CAMPO */
						JRDesignField field = (JRDesignField)
								design.getFieldsMap().get(chunk);
						clazz = field.getValueClass();
					} else if (b == JRExpressionChunk.TYPE_PARAMETER) {
						/* É UM PARAMETRO */
						JRDesignParameter param = (JRDesignParameter) 
								design.getParametersMap().get(chunk);
						clazz = param.getValueClass();
					} else if (b == JRExpressionChunk.TYPE_VARIABLE) {
						/* É UMA VARIÁVEL */
						JRDesignVariable var = (JRDesignVariable) 
								design.getVariablesMap().get(chunk);
						clazz = var.getValueClass();
					}
				} catch (Exception e) { }

				String className = getFakeConstructor(clazz);

				if (className == null) {
					onlyNullTest = true;
				} else {
					fullExp.append(className);
				}

				nullExp.append("null");
			}

			/* É O ÚNICO CHUNK */
			if (exp.getChunks().length == 1) {
				fullClassExp = clazz == null ? 
						"java.lang.String" : clazz.getName();
				chunkIsOnlyText = (clazz != null);
			}
		}

		if (chunkIsOnlyText) {
			if (fullClassExp == null) {
				fullClassExp = "java.lang.String";
			}
		} else {
			if (onlyNullTest) {
				fullClassExp = "[Não avaliada]";
			} else {
				fullClassExp = "[Não encontrada]";
			}

			Interpreter inter = new Interpreter();
			boolean evalOk = false;

			try {
				if (!onlyNullTest) {
				String script = "import java.util.*; import java.math.*;"
						+ "import java.text.*;import java.io.*;"
						+ "import java.net.*;" + fullExp.toString();
				Object resp = inter.eval(script);
				fullClassExp = resp.getClass().getName();
				evalOk = true;

				/* INICIALIZA PARA VER SE É UM PRIMITIVO... */
				try {
					if (!Class.forName(fullClassExp).
									getDeclaredField("TYPE").equals("")) {
						String shortName = StringA.mid(fullClassExp, fullClassExp.
								lastIndexOf(".") + 1, fullClassExp.length());

						/*
						 * SE FOR UM BOOLEAN, NÃO ATRAPALHA, MAS
						 * É MELHOR DEIXAR O USUÁRIO SABER ISSO.
						 */
						if  (!shortName.equals("Boolean")) {
							String newExp = exp.getText();
							
							/* se a consta não o contiver, não contem o problema
							 * de string vazia...
							 */
							if (newExp.indexOf("new " + fullClassExp) 
									== -1  &&
									fullExp.indexOf("new " + shortName) 
									== -1) {
								newExp =
								"new " + (fullClassExp.startsWith("java.lang.")
									? shortName : fullClassExp) + "(" + newExp +
									")";
							}
							wiMap.put("rpt.expression", newExp);
						}
					}
				} catch (Exception e) { }
				}

				evalOk = false;
				inter.eval(nullExp.toString());
			} catch (Exception e) {
				/**
				 * SE JÁ TESTOU A CLASSE E NÃO TIVER DADO ERRO. NÃO
				 * INTERESSA SE DER ERROS NORMAIS
				 */
				if (!evalOk) {
					StringBuffer warning = new StringBuffer(wiMap.get("warning"));
					if (warning.length() > 0) {
						warning.append("\\n\\n");
					}
	
					if (fullClassExp.equals("[Não encontrada]")) {
						warning.append("Erro de sintaxe na expressão.\\n");
						if (e.getMessage() != null) {
							warning.append(exp.getText());
						}
					} else {
						warning.append("AVISO: Essa expressão pode gerar erro");
						warning.append(" com valor nulo.\\n");
						warning.append(exp.getText());
					}
					wiMap.put("warning", warning.toString());
				}
			}
		}

		/* verifica se a classe encontrada é compatível com a esperada */
		Class toTest = null;
		try {
			toTest = Class.forName(fullClassExp);
		} catch (Exception e) { }

		if (toTest == null || !exp.getValueClass().isAssignableFrom(toTest)) {
			StringBuffer warning = new StringBuffer(wiMap.get("warning"));
			if (warning.length() > 0) {
				warning.append("\\n\\n");
			}

			warning.append("Classe incompatível na expressão: ");
			warning.append(exp.getText());
			warning.append("\\nEsperada: \\t");
			warning.append(exp.getValueClass().getName());
			warning.append("\\nEncontrada: \\t");
			warning.append(fullClassExp);

			wiMap.put("warning", warning.toString());
		}
	}

	/**
	 * Mostra o assistente de expressão.
	 * @param isSaving Se é para salvar ou retornar os dados para adicionar
	 * a expressão
	 */
	protected void showExpressionWizard(boolean isSaving) {
		propPage.addTitle("Editor de Expressões");
		String id = wiMap.get("key");
		propPage.addHidden("key", id);
		String className = wiMap.get("rpt.className");
		propPage.addHidden("rpt.className", className);

		Select wiSel = new Select();
		wiSel.setName("rpt.reportParameters");
		wiSel.addOption("[Selecione o parâmetro]","",false);
		wiSel.setComplement(
				"altWidth='100%' onchange='addToExpression(this.value)'");

		Map parametersMap = design.getParametersMap();
		String key, text;
		Object obj;
		Set keys = new TreeSet(parametersMap.keySet());
		Iterator paramIt = keys.iterator();
		while (paramIt.hasNext()) {
			key = (String) paramIt.next();
			obj = parametersMap.get(key);
			text = getText(((JRDesignParameter) obj).getValueClass(),
					obj, key, "$P{");
			wiSel.addOption(key, text, false);
		}
		propPage.addSelect("Parâmetro", null, wiSel);

		wiSel = new Select();
		wiSel.setName("rpt.reportVars");
		wiSel.addOption("[Selecione a variável]","",false);
		wiSel.setComplement(
				"altWidth='100%' onchange='addToExpression(this.value)'");

		Map varsMap = design.getVariablesMap();
		keys = new TreeSet(varsMap.keySet());
		Iterator varIt = keys.iterator();
		while (varIt.hasNext()) {
			key = (String) varIt.next();
			obj = varsMap.get(key);
			text = getText(((JRDesignVariable) obj).getValueClass(),
					obj, key, "$V{");
			wiSel.addOption(key, text, false);
		}
		propPage.addSelect("Variável", null, wiSel);

		wiSel = new Select();
		wiSel.setName("rpt.reportFields");
		wiSel.addOption("[Selecione o campo]","",false);
		wiSel.setComplement(
				"altWidth='100%' onchange='addToExpression(this.value)'");

		Map fieldsMap = design.getFieldsMap();
		keys = new TreeSet(fieldsMap.keySet());
		Iterator fieldIt = keys.iterator();
		while (fieldIt.hasNext()) {
			key = (String) fieldIt.next();
			obj = fieldsMap.get(key);
			text = getText(((JRDesignField) obj).getValueClass(),
					obj, key, "$F{");
			wiSel.addOption(key, text, false);
		}
		propPage.addSelect("Campo", null, wiSel);

		TextArea ta = new TextArea();
		ta.setName("rpt.expression");
		ta.setText(wiMap.get("rpt.expression"));
		ta.setRows("4");
		ta.setAtrribute("wrap", "off");
		propPage.addTextArea("<a>Expressão</a>", null, ta);

		StringBuffer bodyInit = new StringBuffer("<script type='text/javascript'>\n");
		bodyInit.append("function save() {\n");
		bodyInit.append("  frm = document.forms[0];\n");
		bodyInit.append("  frm.target='_self';\n");
		bodyInit.append("  frm['do'].value = 'evalExpression';\n");
		bodyInit.append("  frm.submit();\n");
		bodyInit.append("}\n");
		bodyInit.append("function addToExpression(text) {\n");
		bodyInit.append("document.getElementById('rpt.expression').value ");
		bodyInit.append("+= text;}\n");
		bodyInit.append("</script>\n");
		propPage.setBodyInit(bodyInit.toString());

		if (isSaving) {
			showErrors();
			String init = wiMap.get("beforeBegin")
				+ "if (opener && (ele = opener.document.getElementById('"
				+ jsString(id) + "'))) {"
				+ "ele.value = document.getElementById('rpt.expression').value;"
				+ " opener.save()}";
			wiMap.put("beforeInit", init);
		} else {
			wiMap.put("beforeInit", wiMap.get("beforeInit")
				+ "if (opener && (ele = opener.document.getElementById('"
				+ jsString(id) + "'))) { document.getElementById('rpt.expression').value = "
				+ "ele.value;}");
		}

		DevelFunction
			.makeHTML(wiMap, out, new StringReader(propPage.getHtml()));
	}

	/**
	 * Retorna o formato wi para fazer referência a tipos de
	 * parâmetros, variáveis e colunas.
	 *
	 * @param clazz Classe do objeto
	 * @param obj Objeto
	 * @param key SQL/nome id desse item
	 * @param prefix Prefixo como $P{, $V{ ou $F{
	 * @return o texto no formato wi
	 */
	private String getText(Class clazz, Object obj, String key
					, String prefix) {
		String text = prefix + key + "}";
		try {
			Class cl = (Class) clazz.getField("TYPE").get(obj);
			if (cl != null) {
				text = text + "." + cl.getName() + "Value()";
			}
		} catch (Exception e) { }
		return (text);
	}

	/**
	 * Processa uma classe 'c' e devolve um construtor válido para ela
	 * como 'new java.lang.String()'.
	 *
	 * @param c Classe para montar o construtor
	 *
	 * @return Texto de construtor
	 */
	private String getFakeConstructor(Class c) {
		String ret = null;

		if (c == null) {
			return(ret);
		}

		java.util.Properties props = new java.util.Properties();
		try {
			ClassLoader cLoader = this.getClass().getClassLoader();
			InputStream in = cLoader.getResourceAsStream(
					"pages/expression.properties");
			props.load(in);
			in.close();
		} catch (Exception e1) { }

		ret = (String) props.get(c.getName());

		if (ret != null) {
			return(ret);
		}

		try {
			ret = c.getConstructor().toString();
		} catch (Exception e) { }

		/* troca o "public" do construtor por "new" */
		if (ret != null) {
			return("new" + ret.substring(6));
		}

		return(ret);
	}

	/**
	 * Avalia a expressão informada e mostra o assistente de expressão.
	 */
	protected void evalExpression() {
		properties = (WIMap) wiMap.getObj("rpt.");
		getExpressionProperty("expression", getClassProperty("className"));
		showExpressionWizard(true);
	}
	
	/**
	 * Troca os parâmetros wi por parâmetros jasper ($P{}).
	 * @param exp Expressão a ser alterada
	 */
	private void wiToJasperParameters(JRDesignExpression exp) {
		String text = wiToJasperParameters(exp.getText(), false);
		exp.setText(text);
		wiMap.put("rpt.expression", text);
	}

	/**
	 * Troca os parâmetros wi por parâmetros jasper ($P{}).
	 * @param original Texto a ser alterado
	 * @param isQuery SE É UMA QUERY OU UMA EXPRESSÃO
	 * @return Texto processado
	 */
	private String wiToJasperParameters(String original, boolean isQuery) {
		/*
		 * TROCA || POR UM CARACTER QUALQUER PARA
		 * REPRESENTAR O |, ASSIM NÃO DÁ CONFLITO
		 */
		String text = StringA.change(original, "||", "¦¦");

		int end = text.length();

		StringBuffer ret = new StringBuffer(text);
		int i = 0;
		while ((i = ret.indexOf("|", i)) != -1) {
			end = ret.indexOf("|", i + 1);
			if (end == -1) {
				break;
			}

			String wiParam = ret.substring(i + 1, end).trim();

			if (!wiParam.equals("")) {
				String param = StringA.change(wiParam, "|", "");
				param = StringA.change(param, ".", "_");
				param = StringA.change(param, " ", "_");
				param = StringA.changeChars(param, "\"'<>", "");

				String prefix = "$P{";
				if (isQuery) {
					prefix = "$P!{";
				}

				if (i > 0 && ret.charAt(i - 1) == '?') {
					ret.deleteCharAt(i - 1);
					prefix = "$P{";
					end--;
					i--;
				}

				ret.replace(i, end + 1, prefix + param.toLowerCase() + "}");

				JRDesignParameter p = (JRDesignParameter)
				design.getParametersMap().get(param.toLowerCase());

				if (p == null) {
					JRDesignExpression defExp = new JRDesignExpression();
					defExp.setText("\"\"");
					defExp.setValueClass(String.class);

					p = new JRDesignParameter();
					p.setDefaultValueExpression(defExp);
					p.setDescription(StringA.change(wiParam, "|", ""));
					p.setName(param.toLowerCase());
					p.setValueClass(String.class);

					try {
						design.addParameter(p);
					} catch (JRException e1) {
					}
				}
			}

			i = end;
		}

		return(StringA.change(ret.toString(), "¦¦", "||"));
	}

	/**
	 * Monta os alertas de erros e avisos a serem mostrados na página.
	 */
	protected void showErrors() {
		StringBuffer init = new StringBuffer();

		String errors = wiMap.get("errors");
		if (!errors.equals("")) {
			init.append("alert('");
			init.append(errors).append("'); ");
		}

		String warning = wiMap.get("warning");
		if (!warning.equals("")) {
			warning = StringA.change(warning.trim(), "'", "´");
			warning = StringA.change(warning.trim(), "\r", "");
			warning = StringA.change(warning.trim(), "\n", "\\n");
			init.append("alert('").append(warning).append("'); ");
		}

		wiMap.remove("warning");
		wiMap.put("afterInit", init.toString());
	}
	
	/**
	 * SETA UMA PROPRIEDADE SOMENTE SE A PROPRIEDADE
	 * FOI ALTERADA.
	 *
	 * @param thisElement Objeto que dono do método
	 * @param property Nome da propriedade cujo set se deseja usar
	 * @param value Valor usado na propriedade
	 * @param c Classe da propriedade
	 */
	private void save(Object thisElement, String property, Object value, Class c) {
		Class[] p = new Class[1];
		p[0] = c;
		Object[] o = new Object[1];
		o[0] = value;
		String prefix = "get";
		if (c.equals(boolean.class)) {
			prefix = "is";
		}

		property = property.substring(0, 1).toUpperCase()
			+ property.substring(1);
		Object beforeProp = getProperty(before, property, prefix);
		Object afterProp = getProperty(after, property, prefix);
		boolean execute = (beforeProp == null);
		
		/* SE FOR UMA EXPRESSÃO, COMPARA O TEXTO E EVITA PROBLEMAS DE ID */
		if (beforeProp instanceof JRDesignExpression) {
			String txtBefore = Util.getExpressionText((JRExpression) beforeProp);
			String txtAfter = Util.getExpressionText((JRExpression) afterProp); 
			execute = execute || !txtBefore.equals(txtAfter);
		} else {
			execute = execute || !beforeProp.equals(afterProp);
		}
		
		if (execute) {
			try {
				executeMethod(thisElement, "set" + property, p, o);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Executa o método com tal assinatura de classes e
	 * parâmetros no objeto informado.
	 * @param thisElement Objeto a terum método executado
	 * @param name Nome do método
	 * @param p Assinatura dos parâmetros
	 * @param o Parâmetros do método
	 * @return Se conseguiu extrair o método
	 */
	private boolean executeMethod(Object thisElement, 
			String name, Class[] p, Object[] o) {
		boolean ret = false;
		try {
			thisElement.getClass().getMethod(name, p).invoke(thisElement, o);
			ret = true;
		} catch (Exception e) {
			if (p[0] != null) {
				Class[] ints = p[0].getInterfaces();
				if (ints.length > 0) {
					for (int i = 0; i < ints.length; i++) {
						Class[] c = new Class[1];
						c[0] = ints[i];
						if (executeMethod(thisElement, name, c, o)) {
							ret = true;
							break;
						}
					}
				} else {	
					Class[] c = new Class[1];
					c[0] = p[0].getSuperclass();
					ret = executeMethod(thisElement, name, c, o);
				}
			}
		}
		
		return(ret);
	}

	/**
	 * Pega uma propriedade do objeto.
	 * @param obj Objeto
	 * @param property Nome da propriedade
	 * @param prefix Prefixo get ou is
	 * @return Objeto a ser encontrado
	 */
	private Object getProperty(Object obj, String property, String prefix) {
		Object ret = null;
		if (obj != null) {
			try {
				ret = obj.getClass().getMethod(prefix + property).invoke(obj);
			} catch (Exception e) { }
		}
		return(ret);
	}

	/**
	 * Muda as bordas (cor, tipo e espaçamento) dos componentes.
	 */
	public void setBorders() {
		properties = wiMap;
		Map elements = Util.getElementsMap(design);
		String sElement = "";

		String elementsList = wiMap.get("rpt.elementsList");

		if ("".equals(elementsList)) {
			elementsList = wiMap.get("element");
		}

		List l = StringA.pieceAsList(elementsList, ",", 0, 0, false);
		out.println("<html><body><script type='text/javascript'>");
		for (Iterator it = l.iterator(); it.hasNext();) {
			sElement = (String) it.next();
			element = (JRDesignElement) elements.get(sElement);

			JRBox box = Util.getBox(element);

			String[] bors = { "top", "left", "bottom", "right" };
			for (int i = 0; i < bors.length; i++) {
				save(box, bors[i] + "BorderColor", Util.decodeColor(
						wiMap.get(bors[i] + "BorderColor")), Color.class);
				save(box, bors[i] + "Border", new Byte(
						getByteProperty(bors[i] + "Border")), byte.class);
				save(box, bors[i] + "Padding", new Integer(
						getIntProperty(bors[i] + "Padding")), int.class);
			}

			out.println("i = opener.top.frames['WIReportViewer'].dd.elements['"
					+ jsString(sElement) + "']; "
					+ "i.div.src='ReportViewer?cache=false&action=getImage&key="
					+ jsString(sElement) + "&hash=" + new Date().getTime() + "';");
		}

		sElement = wiMap.get("element");
		out.println("self.close();</script></body></html>");
	}
}
