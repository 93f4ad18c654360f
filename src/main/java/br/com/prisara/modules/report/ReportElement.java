package br.com.prisara.modules.report;

import java.awt.Image;
import java.awt.Rectangle;

/**
 * Wrapper class for parts of a JASPER report.
 * <br>
 * Represents an element of the report, and its area and unified key
 */
public class ReportElement implements Comparable {

  /**
   * The area (rectangle size) of the element
   */
  private Rectangle area;

  /**
   * The key of the element
   */
  private String key;

  /**
   * The image related with this element
   */
  private Image image;

  /**
   * Returns the area of the element
   *
   * @return element's area
   */
  protected Rectangle getArea () {
    return area;
  }

  /**
   * Defines a new area for the element
   *
   * @param rectangle element's area
   */
  protected void setArea (Rectangle rectangle) {
    area = rectangle;
  }

  /**
   * Returns the unified key of this element
   *
   * @return the element's key
   */
  protected String getKey () {
    return key;
  }

  /**
   * Defines a new unified key of this element
   *
   * @param key the new key
   */
  protected void setKey (String key) {
    this.key = key;
  }

  /**
   * Compares this element with another by the size of their areas
   *
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   *
   * @param o a Comparable object (ReportElement)
   *
   * @return int representation of the comparison between elements
   */
  @Override
  public int compareTo(Object o) {
    if (o instanceof ReportElement == false) {
      return 0;
    }

    Rectangle re = ((ReportElement) o).getArea();

    int thisArea = area.width * area.height;
    int thatArea = re.width * re.height;

    return thisArea - thatArea;
  }

  /**
   * Returns the coordinates of this element area
   *
   * @return String containing the x1,y1,x2 and y2 of the area, comma separated
   */
  protected String getCoords() {
    StringBuffer coord = new StringBuffer();

    coord.append(toLong(area.getX())).append(",");
    coord.append(toLong(area.getY()));

    coord.append(",").append(toLong(area.getX() + area.getWidth()));
    coord.append(",").append(toLong(area.getY() + area.getHeight()));

    return coord.toString();
  }

  /**
   * Converts a value in double to long
   *
   * @param d the double to convert
   *
   * @return the converted value for long
   */
  private long toLong(double d) {
    return Math.round(d);
  }

  /**
   * Gets the image related with this element
   * 
   * @return the image of the element
   */
  protected Image getImage() {
    return image;
  }

  /**
   * Sets the image related with the element
   * 
   * @param image the correspondent image
   */
  protected void setImage(Image image) {
    this.image = image;
  }
}
