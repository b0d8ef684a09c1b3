import com.catcode.odf.OpenDocumentMetadata;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class MetadataTableModel extends AbstractTableModel
{
  /**
   * Parallel vectors: the same index in both is one row, so every mutator updates both together.
   */
  private Vector metadata = new Vector(50);
  private Vector fileName = new Vector(50);
  private String[] fieldName;
  private String[] header;

  public MetadataTableModel (ResourceBundle messageBundle)
  {
    ResourceBundle fieldBundle =
      ResourceBundle.getBundle("ColumnDisplay");
    // A comma-separated list of keys. Each key serves as the header's bundle key and as the name
    // passed to getFieldByName, e.g. "title,creator" gives three columns.
    fieldName = fieldBundle.getString("fieldNameList").split(",");
    // Column 0 holds the file name, so model column c reads fieldName[c-1].
    header = new String[fieldName.length + 1];
    // Associate the first column with the name of the metadata
    // file.
    header[0] = messageBundle.getString("fileName");
    for (int i = 0; i < fieldName.length; i++)
      header[i+1] = messageBundle.getString(fieldName[i]);
  }

  public int getRowCount ()
  {
    return metadata.size();
  }

  public int getColumnCount ()
  {
    return header.length;
  }

  public void insertRow (String fName, OpenDocumentMetadata md, int rowIndex)
  {
    metadata.insertElementAt(md, rowIndex);
    fileName.insertElementAt(fName, rowIndex);
    fireTableRowsInserted(rowIndex, rowIndex);
  }
  
  public void add (String fName, OpenDocumentMetadata md)
  {
    int index = metadata.size();
    metadata.add(md);
    fileName.add(fName);
    fireTableRowsInserted(index, index);
  }
  
  public void removeRow (int rowIndex)
  {
    metadata.removeElementAt(rowIndex);
    fileName.removeElementAt(rowIndex);
    fireTableRowsDeleted(rowIndex, rowIndex);
  }

  public void removeAllRows ()
  {
    int rowCount = metadata.size();
    // Both vectors are emptied in one step, and a single deletion event is sent for the rows
    // there were.
    metadata.setSize(0);
    fileName.setSize(0);
    if (rowCount > 0)
      fireTableRowsDeleted(0, rowCount - 1);
  }

  public String getColumnName (int columnIndex)
  {
    return header[columnIndex];
  }
  
  public Object getValueAt (int rowIndex, int columnIndex)
  {
    Object obj;
    if (columnIndex == 0)
      obj = fileName.get(rowIndex);
    else obj =
      ((OpenDocumentMetadata) metadata.get(rowIndex)).getFieldByName(fieldName[columnIndex-1]);
    return obj;
  }

  public Class getColumnClass (int columnIndex)
  {
    // The column class comes from the first row's value, and a null value falls back to String.
    Object obj = getValueAt(0, columnIndex);
    Class colClass;
    if (obj != null) {
      colClass = obj.getClass();
    } else colClass = String.class;
    return colClass;
  }
  
  // Return a String array that contains the text for the
  // column headers.  This array can be used for the
  // tool tips for the JTableHeader associated with this
  // table model's JTable.
  public String[] getHeaderStrings() {
    // This returns the internal array itself, so changes to it alter the column names.
    return header;
  }
}
