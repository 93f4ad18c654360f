/*
 * Renders a JasperReports design into one RGB image at a chosen zoom, and records each drawn
 * element's scaled pixel area and cropped sub-image. printDesignToImage sizes the canvas from the
 * page width and the summed band heights. It then walks the bands top to bottom and passes each
 * band's children to drawElements. drawElements recurses into groups, clips and translates to each
 * element, and calls drawElement, which dispatches by element type to drawText, drawBox and
 * setPen. Each render replaces the recorded list, so getElements reflects only the latest call.
 */
package br.com.prisara.modules.report;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRBox;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRElementGroup;
import net.sf.jasperreports.engine.JREllipse;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRGraphicElement;
import net.sf.jasperreports.engine.JRImage;
import net.sf.jasperreports.engine.JRLine;
import net.sf.jasperreports.engine.JRRectangle;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JRStaticText;
import net.sf.jasperreports.engine.JRSubreport;
import net.sf.jasperreports.engine.JRTextElement;
import net.sf.jasperreports.engine.JRTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Draws a report design with Java2D: the bands stacked in print order,
 * each element by its type, and keeps the area and image of each element.
 */
public class DesignViewer {

	/**
	 * Supplies the page width, margins and bands; every element is drawn shifted right by its left
	 * margin.
	 */
	private JRReport design;

	/**
	 * Scale applied to the whole drawing and to the recorded areas.
	 */
	private float zoom = 1f;

	/** ReportElement's of the last printed image */
	private List elements = new ArrayList();

	public DesignViewer(JRReport design) {
		this.design = design;
	}

	public void setZoom(float zoom) {
		// Zero, negative and NaN (NaN > 0 is false) all fall back to 1, so the image can neither
		// collapse nor mirror.
		this.zoom = (zoom > 0) ? zoom : 1f;
	}

	/**
	 * Draws the design: page width x the sum of the band heights, at the zoom.
	 * @return a BufferedImage
	 */
	public Image printDesignToImage() {
		// every element gets a key (element_n) before it is recorded
		Util.getElementsMap(design);

		// The list may hold null bands; this loop and the drawing loop both skip them.
		List bands = Util.getBands(design);
		int height = 0;
		for (int i = 0; i < bands.size(); i++) {
			JRBand band = (JRBand) bands.get(i);
			if (band != null) height += band.getHeight();
		}
		int width = design.getPageWidth();
		// Scaled size is rounded and clamped to at least 1 pixel, because BufferedImage rejects
		// zero sizes; for example, width 595 at zoom 0.5 gives 297.5, rounded to 298.
		BufferedImage img = new BufferedImage(Math.max(1, Math.round(width * zoom)),
				Math.max(1, Math.round(height * zoom)), BufferedImage.TYPE_INT_RGB);

		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		// The fill happens before scaling, so it covers every pixel of the image whatever the
		// zoom.
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		// From here on, coordinates are in design units and the transform turns them into pixels.
		g.scale(zoom, zoom);

		// margins
		g.setStroke(new BasicStroke(0.5f));
		g.setColor(new Color(220, 220, 220));
		g.drawLine(design.getLeftMargin(), 0, design.getLeftMargin(), height);
		g.drawLine(width - design.getRightMargin(), 0, width - design.getRightMargin(), height);

		List found = new ArrayList();
		int top = 0;
		for (int i = 0; i < bands.size(); i++) {
			JRBand band = (JRBand) bands.get(i);
			// Zero-height bands get no label, elements or separator, and do not advance top.
			if (band == null || band.getHeight() == 0) continue;

			// band name and separator
			g.setFont(new Font("SansSerif", Font.PLAIN, 8));
			g.setColor(new Color(190, 190, 190));
			// Band names need a JasperDesign, so other JRReport types get no label; the name is
			// right-aligned 2 units inside the right margin, with its baseline 2 units above the
			// band bottom.
			if (design instanceof JasperDesign) {
				String name = Util.getBandName((JasperDesign) design, band);
				int x = width - design.getRightMargin() - g.getFontMetrics().stringWidth(name) - 2;
				g.drawString(name, x, top + band.getHeight() - 2);
			}

			// top is the band's offset from the image top in design units; element positions are
			// relative to it.
			drawElements(g, band.getChildren(), top, found);

			// top is advanced first, so the dashed separator falls on this band's bottom edge
			// across the full page width.
			top += band.getHeight();
			g.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {3f, 3f}, 0f));
			g.setColor(Color.GRAY);
			g.drawLine(0, top, width, top);
		}
		// Drawing is finished before the sub-images are taken, so each crop contains everything
		// painted over it.
		g.dispose();

		// areas and images of the elements
		elements = new ArrayList();
		for (int i = 0; i < found.size(); i++) {
			Object[] f = (Object[]) found.get(i);
			JRElement el = (JRElement) f[0];
			int y = ((Integer) f[1]).intValue();
			// Pixel area = (left margin + x, band top + y) times zoom; for example, margin 20, x
			// 10, band top 50, y 5 at zoom 2 gives (60, 110). Width and height are at least 1.
			Rectangle area = new Rectangle(
					Math.round((design.getLeftMargin() + el.getX()) * zoom),
					Math.round((y + el.getY()) * zoom),
					Math.max(1, Math.round(el.getWidth() * zoom)),
					Math.max(1, Math.round(el.getHeight() * zoom)));
			// Areas that extend past the image are cropped for the sub-image; an element wholly
			// outside keeps its area but gets no image. getSubimage shares pixels with the full
			// image.
			Rectangle crop = area.intersection(new Rectangle(0, 0, img.getWidth(), img.getHeight()));
			ReportElement re = new ReportElement();
			re.setKey(el.getKey());
			re.setArea(area);
			if (!crop.isEmpty()) {
				re.setImage(img.getSubimage(crop.x, crop.y, crop.width, crop.height));
			}
			elements.add(re);
		}
		return img;
	}

	/**
	 * The elements of the last printed image (ReportElement's)
	 */
	public List getElements() {
		return elements;
	}

	/**
	 * Children are painted in list order, so later ones cover earlier ones; groups are flattened
	 * with the same band top, and each element is recorded as {element, band top} after drawing.
	 */
	private void drawElements(Graphics2D g, List children, int top, List found) {
		for (int i = 0; children != null && i < children.size(); i++) {
			Object child = children.get(i);
			if (child instanceof JRElement) {
				JRElement el = (JRElement) child;
				Shape clip = g.getClip();
				// The clip is 2 units wider on every side, so a stroke centred on the edge keeps
				// up to 2 units of its width outside; the saved clip is restored afterwards.
				g.clipRect(design.getLeftMargin() + el.getX() - 2, top + el.getY() - 2,
						el.getWidth() + 4, el.getHeight() + 4);
				// drawElement works with the element's top-left at (0,0); the inverse translation
				// follows immediately.
				g.translate(design.getLeftMargin() + el.getX(), top + el.getY());
				drawElement(g, el);
				g.translate(-(design.getLeftMargin() + el.getX()), -(top + el.getY()));
				g.setClip(clip);
				found.add(new Object[] {el, Integer.valueOf(top)});
			} else if (child instanceof JRElementGroup) {
				drawElements(g, ((JRElementGroup) child).getChildren(), top, found);
			}
		}
	}

	/**
	 * Draws one element with its origin at (0,0)
	 */
	private void drawElement(Graphics2D g, JRElement el) {
		int w = el.getWidth(), h = el.getHeight();
		Color fore = el.getForecolor() == null ? Color.BLACK : el.getForecolor();
		Color back = el.getBackcolor() == null ? Color.WHITE : el.getBackcolor();
		// A null forecolor becomes black and a null backcolor white; the backcolor is filled only
		// in opaque mode.
		boolean opaque = el.getMode() == JRElement.MODE_OPAQUE;

		if (el instanceof JRLine) {
			JRLine line = (JRLine) el;
			if (setPen(g, line.getPen(), fore)) {
				// A height of 1 or less is tested first, so a 1x1 line is horizontal; direction
				// matters only for true diagonals, top-left to bottom-right unless bottom-up.
				if (h <= 1) {
					g.drawLine(0, 0, w, 0);
				} else if (w <= 1) {
					g.drawLine(0, 0, 0, h);
				} else if (line.getDirection() == JRLine.DIRECTION_BOTTOM_UP) {
					g.drawLine(0, h, w, 0);
				} else {
					g.drawLine(0, 0, w, h);
				}
			}
		} else if (el instanceof JRRectangle) {
			// The radius is doubled because the round-rect arc arguments are diameters.
			int r = ((JRRectangle) el).getRadius();
			if (opaque) {
				g.setColor(back);
				g.fillRoundRect(0, 0, w, h, 2 * r, 2 * r);
			}
			if (setPen(g, ((JRGraphicElement) el).getPen(), fore)) {
				g.drawRoundRect(0, 0, w, h, 2 * r, 2 * r);
			}
		} else if (el instanceof JREllipse) {
			if (opaque) {
				g.setColor(back);
				g.fillOval(0, 0, w, h);
			}
			if (setPen(g, ((JRGraphicElement) el).getPen(), fore)) {
				g.drawOval(0, 0, w, h);
			}
		} else if (el instanceof JRImage || el instanceof JRSubreport) {
			// Images and subreports share one placeholder: a gray crossed box, a label on the
			// first line and the expression text on the second.
			JRExpression exp = (el instanceof JRImage) ? ((JRImage) el).getExpression()
					: ((JRSubreport) el).getExpression();
			String label = (el instanceof JRImage) ? "[Imagem]" : "[Sub-relat\u00f3rio]";
			if (opaque) {
				g.setColor(back);
				g.fillRect(0, 0, w, h);
			}
			g.setColor(Color.GRAY);
			g.setStroke(new BasicStroke(1f));
			g.drawRect(0, 0, w, h);
			g.drawLine(0, 0, w, h);
			g.drawLine(0, h, w, 0);
			g.setColor(fore);
			g.setFont(new Font("SansSerif", Font.PLAIN, 9));
			g.drawString(label, 2, 10);
			g.drawString(Util.getExpressionText(exp), 2, 21);
		} else if (el instanceof JRTextElement) {
			JRTextElement text = (JRTextElement) el;
			if (opaque) {
				g.setColor(back);
				g.fillRect(0, 0, w, h);
			}
			// Text elements other than static text and text fields draw an empty string, and a
			// null static text is treated as empty.
			String s = "";
			if (el instanceof JRStaticText) {
				s = ((JRStaticText) el).getText();
			} else if (el instanceof JRTextField) {
				s = Util.getExpressionText(((JRTextField) el).getExpression());
			}
			// frame of the text area (not printed)
			g.setColor(new Color(200, 200, 230));
			g.setStroke(new BasicStroke(0.5f));
			g.drawRect(0, 0, w, h);
			drawText(g, text, s == null ? "" : s, fore);
			// Borders are drawn after the text so they lie on top of it.
			drawBox(g, text.getBox(), w, h, fore);
		}
	}

	private void drawText(Graphics2D g, JRTextElement text, String s, Color fore) {
		JRFont f = text.getFont();
		// Defaults are SansSerif, plain, size 10; only a positive font size or a non-null name
		// overrides them.
		String name = "SansSerif";
		int style = Font.PLAIN, size = 10;
		if (f != null) {
			if (f.getFontName() != null) name = f.getFontName();
			if (f.getSize() > 0) size = f.getSize();
			if (f.isBold()) style |= Font.BOLD;
			if (f.isItalic()) style |= Font.ITALIC;
		}
		g.setFont(new Font(name, style, size));
		g.setColor(fore);
		FontMetrics fm = g.getFontMetrics();

		JRBox box = text.getBox();
		int left = 0, right = 0, top = 0, bottom = 0;
		if (box != null) {
			left = box.getLeftPadding();
			right = box.getRightPadding();
			top = box.getTopPadding();
			bottom = box.getBottomPadding();
		}
		// Box padding shrinks the area used for alignment.
		int w = text.getWidth() - left - right, h = text.getHeight() - top - bottom;

		// Splits on LF or CRLF; trailing empty strings are dropped, so a final newline adds no
		// line, and an empty text still yields one line.
		String[] lines = s.split("\r?\n");
		int textH = lines.length * fm.getHeight();
		int y = top;
		// Block height is the line count times the line height; for example, area 30 with two
		// 12-unit lines starts at top + 3 when centred. Text taller than the area gets a negative
		// offset and the clip trims it.
		if (text.getVerticalAlignment() == JRTextElement.VERTICAL_ALIGN_MIDDLE) {
			y += (h - textH) / 2;
		} else if (text.getVerticalAlignment() == JRTextElement.VERTICAL_ALIGN_BOTTOM) {
			y += h - textH;
		}
		for (int i = 0; i < lines.length; i++) {
			int x = left;
			int lw = fm.stringWidth(lines[i]);
			if (text.getHorizontalAlignment() == JRTextElement.HORIZONTAL_ALIGN_CENTER) {
				x += (w - lw) / 2;
			} else if (text.getHorizontalAlignment() == JRTextElement.HORIZONTAL_ALIGN_RIGHT) {
				x += w - lw;
			}
			// The baseline of line i is the block top plus the ascent plus i line heights.
			g.drawString(lines[i], x, y + fm.getAscent() + i * fm.getHeight());
		}
	}

	private void drawBox(Graphics2D g, JRBox box, int w, int h, Color fore) {
		if (box == null) return;
		// Each side is drawn independently, and a null side color falls back to the element's
		// forecolor.
		if (setPen(g, box.getTopBorder(), color(box.getTopBorderColor(), fore))) g.drawLine(0, 0, w, 0);
		if (setPen(g, box.getBottomBorder(), color(box.getBottomBorderColor(), fore))) g.drawLine(0, h, w, h);
		if (setPen(g, box.getLeftBorder(), color(box.getLeftBorderColor(), fore))) g.drawLine(0, 0, 0, h);
		if (setPen(g, box.getRightBorder(), color(box.getRightBorderColor(), fore))) g.drawLine(w, 0, w, h);
	}

	private static Color color(Color c, Color def) {
		return c == null ? def : c;
	}

	/**
	 * Sets color and stroke for a JasperReports pen
	 * @return false for no pen
	 */
	private static boolean setPen(Graphics2D g, byte pen, Color color) {
		// PEN_NONE returns false, so the caller draws nothing; any code not listed gets a solid
		// 1-unit stroke, and dotted is 4 on, 4 off.
		Stroke stroke;
		switch (pen) {
			case JRGraphicElement.PEN_NONE: return false;
			case JRGraphicElement.PEN_THIN: stroke = new BasicStroke(0.5f); break;
			case JRGraphicElement.PEN_2_POINT: stroke = new BasicStroke(2f); break;
			case JRGraphicElement.PEN_4_POINT: stroke = new BasicStroke(4f); break;
			case JRGraphicElement.PEN_DOTTED: stroke = new BasicStroke(1f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER, 1f, new float[] {4f, 4f}, 0f); break;
			default: stroke = new BasicStroke(1f);
		}
		g.setStroke(stroke);
		g.setColor(color);
		return true;
	}
}
