import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * <p>A table model that shows the rows of another model in the order of
 * one sorted column. A click on a column heading sorts by that column, and
 * a second click on the same heading reverses the order.</p>
 *
 */
public class TableSorter extends AbstractTableModel
  implements TableModelListener
{
  public static final int DESCENDING = -1;
  public static final int NOT_SORTED = 0;
  public static final int ASCENDING = 1;

  private TableModel tableModel;
  // viewToModel[r] is the wrapped model's row shown at row r.
  private Integer[] viewToModel = new Integer[0];
  private int sortColumn = -1;
  private int sortStatus = NOT_SORTED;

  public TableSorter (TableModel model)
  {
    setTableModel(model);
  }

  public TableModel getTableModel ()
  {
    return tableModel;
  }

  /**
   * The sort that was chosen is kept, and the new model's rows are shown in
   * its order.
   */
  public void setTableModel (TableModel model)
  {
    if (tableModel != null)
      tableModel.removeTableModelListener(this);
    tableModel = model;
    tableModel.addTableModelListener(this);
    tableChanged(null);
  }

  public void setTableHeader (JTableHeader header)
  {
    header.addMouseListener(new MouseAdapter() {
      public void mouseClicked (MouseEvent e)
      {
        TableColumnModel columns = ((JTableHeader) e.getSource()).getColumnModel();
        int index = columns.getColumnIndexAtX(e.getX());
        if (index >= 0) {
          int column = columns.getColumn(index).getModelIndex();
          setSortingStatus(column, (column == sortColumn && sortStatus == ASCENDING) ?
                           DESCENDING : ASCENDING);
        }
      }
    });
  }

  public boolean isSorting ()
  {
    return sortStatus != NOT_SORTED;
  }

  public void setSortingStatus (int column, int status)
  {
    sortColumn = column;
    sortStatus = status;
    tableChanged(null);
  }

  // Any change of the wrapped model sorts its rows again, from the last
  // order, so that a sort after one added row is quick.
  public void tableChanged (TableModelEvent e)
  {
    Integer[] rows = new Integer[tableModel.getRowCount()];
    int kept = 0;
    for (Integer r : viewToModel)
      if (r < rows.length)
        rows[kept++] = r;
    for (int r = viewToModel.length; r < rows.length; r++)
      rows[kept++] = r;
    if (isSorting())
      Arrays.sort(rows, (a, b) -> sortStatus *
        compare(tableModel.getValueAt(a, sortColumn),
                tableModel.getValueAt(b, sortColumn)));
    viewToModel = rows;
    fireTableDataChanged();
  }

  // Nulls come first, values of one Comparable class compare by compareTo,
  // and any others by their text.
  private static int compare (Object a, Object b)
  {
    if (a == null || b == null)
      return (a == null ? 0 : 1) - (b == null ? 0 : 1);
    if (a.getClass() == b.getClass() && a instanceof Comparable)
      return ((Comparable) a).compareTo(b);
    return a.toString().compareTo(b.toString());
  }

  public int getRowCount ()
  {
    return viewToModel.length;
  }

  public int getColumnCount ()
  {
    return tableModel.getColumnCount();
  }

  public String getColumnName (int column)
  {
    return tableModel.getColumnName(column);
  }

  public Class getColumnClass (int column)
  {
    return tableModel.getColumnClass(column);
  }

  public Object getValueAt (int row, int column)
  {
    return tableModel.getValueAt(viewToModel[row], column);
  }
}
