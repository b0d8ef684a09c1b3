/*
 * Table header that shows, as each column's tool tip, the string at that column's model index in
 * an array given at construction, so a tip stays with its column after the column is dragged.
 */
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class MetadataTableHeader extends JTableHeader
{
  private String[] header;
  
  public MetadataTableHeader (String[] headerStrings)
  {
    super();
    header = headerStrings;
    System.err.println("one-arg constructor header length is " + header.length);
  }
  
  public MetadataTableHeader (TableColumnModel tcm,
                              String[] headerStrings)
  {
    super(tcm);
    header = headerStrings;
    System.err.println("two-arg constructor header length is " + header.length);
  }
  
  public String getToolTipText (MouseEvent e)
  {
    Point p = e.getPoint();
    int index = columnModel.getColumnIndexAtX(p.x);
    // Right of the last column there is no column and no tool tip.
    if (index < 0)
      return null;
    // The view position under the mouse becomes a model index, which is what the header array is
    // indexed by.
    int realIndex = columnModel.getColumn(index).getModelIndex();
    System.err.println("real index is " + realIndex);
    return header[realIndex];
  }
  
}
