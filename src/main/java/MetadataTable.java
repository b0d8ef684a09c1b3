/*
 * Table view whose column header takes its tool tip texts from the MetadataTableModel behind a
 * TableSorter, the only model type this table works with.
 */
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class MetadataTable extends JTable
{

  public MetadataTable (TableModel model)
  {
    super(model);
  }
  
  protected JTableHeader createDefaultTableHeader ()
  {
    System.err.println(getModel());
    MetadataTableModel underlying =
      (MetadataTableModel) ((TableSorter) getModel()).getTableModel();
    return new MetadataTableHeader(getColumnModel(),
                                   underlying.getHeaderStrings());
  }
}
