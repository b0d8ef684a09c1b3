import com.catcode.odf.ODFMetaFileAnalyzer;
import com.catcode.odf.OpenDocumentMetadata;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * <p>Title: OpenOffice.org Metadata Aggregator</p>
 *
 * <p>Description: A GUI to summarize metadata information for OpenOffice.org files</p>
 *
 */

public class MetadataAggregator extends JFrame
  implements ActionListener, Runnable
  
{
  JMenuBar menuBar;
  JMenu fileMenu;
  JMenu optionMenu;
  JMenu helpMenu;
  ResourceBundle messageBundle;
  File directory;
  JScrollPane scrollPane;
  JTable metadataTable;
  JLabel statusBar;
  TableSorter sorter;
  MetadataTableModel metadataModel;
  boolean recursiveSearch;  // If true, also scan files in subdirectories
  ProgressMonitor monitor;
  Thread processThread;
  
  /**
   * Item indices count separators, so the separator at index 2 puts Quit at 3; these must follow
   * the order of the key arrays in the constructor.
   */
  static final int FILE_MENU = 0;
  static final int FILE_OPEN = 0;
  static final int FILE_EXPORT = 1;
  static final int FILE_QUIT = 3;
  
  static final int OPTION_MENU = 1;
  static final int OPTION_RECURSIVE = 0;
  
  static final int HELP_MENU = 2;
  static final int HELP_ITEM = 0;

  // Pattern to identify OpenOffice.org file extensions
  private static final Pattern suffixPattern =
    Pattern.compile("\\.(o[dt][tgpscif]|otm|oth)$");
  
  // Directory separator character for the installation machine
  private static final String fileSeparator =
    System.getProperty("file.separator");
  
  public MetadataAggregator() {
    String[] fileMenuItems = {"fileOpen", "fileExport", "--", "fileQuit"};
    String[] optionMenuItems = {"optionRecursive"};
    String[] helpMenuItems = {"helpUsing"};

    messageBundle = ResourceBundle.getBundle("AggregatorBundle",
                                             Locale.getDefault());
    menuBar = new JMenuBar();
    fileMenu = new JMenu(messageBundle.getString("fileMenuTitle"));
    setupMenu(fileMenu, fileMenuItems);
    menuBar.add(fileMenu);
    optionMenu = new JMenu(messageBundle.getString("optionMenuTitle"));
    setupMenu(optionMenu, optionMenuItems);
    menuBar.add(optionMenu);
    menuBar.add(Box.createHorizontalGlue());
    helpMenu = new JMenu(messageBundle.getString("helpMenuTitle"));
    setupMenu(helpMenu, helpMenuItems);
    menuBar.add(helpMenu);
    setJMenuBar(menuBar);
    adjustMenu();
    setDefaultCloseOperation(EXIT_ON_CLOSE);

    // Create and set up the content pane.
    metadataModel = new MetadataTableModel(messageBundle);
    sorter = new TableSorter(metadataModel);
    metadataTable = new MetadataTable(sorter);
    metadataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    metadataTable.setPreferredScrollableViewportSize(new Dimension(600, 400));

    // Let the sorter respond to clicks on the table header.
    sorter.setTableHeader(metadataTable.getTableHeader());
    scrollPane = new JScrollPane(metadataTable);
    scrollPane.setHorizontalScrollBarPolicy(
      ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    getContentPane().add(scrollPane, BorderLayout.CENTER);
    statusBar = new JLabel(messageBundle.getString("statusHelp"));
    getContentPane().add(statusBar, BorderLayout.SOUTH);
    pack();

    // Display the window.
    setTitle("Open Document Metadata Aggregator");
    setVisible(true);
  }

  private void setupMenu (JMenu menu, String[] itemKeys)
  {
    JMenuItem menuItem;
    String itemText;
    String accelerator;
    for (int i = 0; i < itemKeys.length; i++) {
      if (itemKeys[i].equals("--"))
        menu.insertSeparator(i+1);
      else {
        itemText = messageBundle.getString(itemKeys[i]);
        // Get the menu item text and accelerator and create the item
        accelerator = "";
        // Bundle text has the form "label/accelerator", with the part after the first '/' passed
        // to KeyStroke.getKeyStroke; a leading "*" on the label makes a checkbox item.
        int endOfText = itemText.indexOf('/');
        if (endOfText >= 0) {
          accelerator = itemText.substring(endOfText+1);
          itemText = itemText.substring(0, endOfText);
        }
        if (itemText.startsWith("*"))
          menuItem = new JCheckBoxMenuItem(itemText.substring(1));
        else
          menuItem = new JMenuItem(itemText);
        if (!accelerator.equals(""))
          menuItem.setAccelerator(KeyStroke.getKeyStroke(accelerator));
        // The bundle key doubles as the action command that actionPerformed dispatches on.
        menuItem.setActionCommand(itemKeys[i]);
        menuItem.addActionListener(this);
        menu.add(menuItem);
      }
    }
    return;
  }

  public void actionPerformed (ActionEvent e)
  {
    String cmd = e.getActionCommand();

    if (cmd.equals("fileOpen")) {
      File newDirectory = openDirectory();
      if (newDirectory != null) {
        directory = newDirectory;
        // processFiles only starts the worker thread and returns, so the sorter and title are
        // reset while the scan may still be adding rows.
        metadataModel.removeAllRows();
        processFiles(directory);
        resetSorter();
        resetTitle(directory);
      }
      adjustMenu();
    } else
    if (cmd.equals("fileExport")) {
      if (directory != null)
        exportMetadata();
    } else
    if (cmd.equals("fileQuit"))
      System.exit(0);
    else
    if (cmd.equals("helpUsing")) {
      showHelpFile();
    } else
    if (cmd.equals("optionRecursive")) {
      // This cast holds only while the "optionRecursive" text starts with "*", which makes
      // setupMenu build a JCheckBoxMenuItem.
      JCheckBoxMenuItem item =
        (JCheckBoxMenuItem) menuBar.getMenu(OPTION_MENU).
        getItem(OPTION_RECURSIVE);
      recursiveSearch = item.isSelected();
    }
  }

  private void resetSorter ()
  {
    sorter.setTableModel(metadataModel);
    // Sorts by the file name column only when no column is already sorted, so a sort the user
    // chose is kept across rescans.
    if (!sorter.isSorting())
      sorter.setSortingStatus(0, TableSorter.ASCENDING);
    return;
  }

  private void resetTitle (File directory)
  {
    String dirName = directory.getName();
    String dirPath = dirName;
    try {
      dirPath = directory.getCanonicalPath();
      // Keeps the head of the path and the full directory name, e.g. a 10-character name gives 27
      // characters + "..." + 10 = 40. A name longer than 37 characters makes substring throw, and
      // the full canonical path is then used.
      if (dirPath.length() > 40) {
        dirPath = dirPath.substring(0, 37-dirName.length());
        dirPath += "..." + dirName;
      }
    } catch(Exception ex) { }
    setTitle(dirPath);
  }

  private void processFiles (File directory)
  {
    File[] files = directory.listFiles();
    // The maximum is the number of top-level entries, matching the progress updates that happen
    // only at the top level; a directory that can't be read lists as null and has none.
    monitor = new ProgressMonitor(this,
                                  messageBundle.getString("scanningFiles"),
                                  "", 0, files != null ? files.length : 0);
    // The dialog appears only if the scan is still running after one second.
    monitor.setMillisToPopup(1000);
    monitor.setNote(directory.getName());
    processThread = new Thread(this);
    processThread.start();
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // Runnable interface method. Responsible for processing the files in a
  // new thread, leaving the event-processing thread free to process other
  // events (and, in particular, the Cancel button on the ProgressMonitor).
  ////////////////////////////////////////////////////////////////////////////
  public void run ()
  {
    // The wait cursor is cleared at the end of the top-level processDirectory call.
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    processDirectory(directory, "");
  }
  
  private void processDirectory (File parentDirectory, String prefix)
  {
    File[] files = parentDirectory.listFiles();
    String[] replacement = {""};
    // Cancel is checked before every entry at every depth, so it stops nested scans too. A
    // directory that can't be read lists as null and is skipped.
    for (int fi = 0; files != null && fi < files.length && !monitor.isCanceled(); fi++) {
      if (files[fi].isFile()) {
        String simpleName = files[fi].getName();
        if (suffixPattern.matcher(simpleName).find()) {
          OpenDocumentMetadata metadata =
            ODFMetaFileAnalyzer.analyzeFile(files[fi]);
          // Files whose analysis returns null are left out of the table. Rows are added on the
          // event thread, which reads and sorts them.
          if (metadata != null) {
            SwingUtilities.invokeLater(() -> metadataModel.add(prefix + simpleName, metadata));
          }
        }
      } else if (files[fi].isDirectory() && recursiveSearch) {
        // The prefix builds the path relative to the chosen directory; an empty prefix marks the
        // top level.
        String currentPrefix = prefix + files[fi].getName() +
          fileSeparator;
        monitor.setNote(currentPrefix);
        processDirectory(files[fi], currentPrefix);
      }
      if (prefix.equals(""))
        monitor.setProgress(fi + 1);
    }
    if (prefix.equals("")) {
      // On the event thread, after the rows, the row count becomes argument {0} of the
      // "filesFound" message, and the scan's end enables Open again.
      SwingUtilities.invokeLater(() -> {
        replacement[0] = Integer.toString(metadataModel.getRowCount());
        statusBar.setText(
          MessageFormat.format(messageBundle.getString("filesFound"),
                               (Object[]) replacement));
        setCursor(null);
        processThread = null;
        adjustMenu();
      });
    }
  }

  private File openDirectory ()
  {
    File newDirectory = null;
    JFileChooser chooser = null;

    if (directory != null)
      chooser = new JFileChooser(directory);
    else
    {
      String workingDirName = System.getProperty("user.dir");
      chooser = new JFileChooser(workingDirName);
    }
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      newDirectory = chooser.getSelectedFile();
    return(newDirectory);
  }

  private void exportMetadata ()
  {
    String workingDirName = System.getProperty("user.dir");
    JFileChooser chooser = new JFileChooser(workingDirName);
    chooser.addChoosableFileFilter(new ExportFileFilter("txt",
      messageBundle.getString("exportTxtDescription")));
    // With only the txt filter offered, the cast to ExportFileFilter below always holds.
    chooser.setAcceptAllFileFilterUsed(false);
    if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION &&
        chooser.getSelectedFile() != null) {
      File selectedFile = chooser.getSelectedFile();
      String fileName = selectedFile.getAbsolutePath();
      // exportAsTxt adds ".txt" to a name without it, so that file is the one checked.
      if (!fileName.toLowerCase().endsWith(".txt"))
        selectedFile = new File(fileName + ".txt");
      boolean okToExport = checkOverwrite(selectedFile);
      String fileSuffix = ((ExportFileFilter) chooser.getFileFilter()).
                          getSuffix();
      if (okToExport) {
        if (fileSuffix.equals("txt"))
          exportAsTxt(fileName, sorter);
      }
    }
    return;
  }

  private void exportAsTxt (String path, TableModel model)
  {
    int rows = model.getRowCount();
    int columns = model.getColumnCount();
    Object field;
    
    // The suffix check ignores case, as the chooser's filter does, so "out.TXT" is kept.
    if (!path.toLowerCase().endsWith(".txt"))
      path += ".txt";
    try (FileWriter outFile = new FileWriter(path)) {
      // Write the column headings
      for (int c=0; c < columns; c++) {
        outFile.write(model.getColumnName(c));
        if (c != columns-1)
          outFile.write('\t');
      }
      outFile.write('\n');
      // Write the data
      for (int r=0; r < rows; r++) {
        for (int c=0; c < columns; c++) {
          field = model.getValueAt(r, c);
          outFile.write(field != null ? field.toString() : "");
          if (c != columns-1)
            outFile.write('\t');
        }
        outFile.write('\n');
      }
    } catch(Exception ex) {
      // Some exceptions have no message, so toString is used instead.
      JOptionPane.showMessageDialog(this,
        (ex.getMessage() != null ? ex.getMessage() : ex.toString()),
        messageBundle.getString("errExport"), JOptionPane.ERROR_MESSAGE);
    }
  }

  private boolean checkOverwrite (File f) {
    boolean overwrite = true;
    String[] replacement = new String[1];
    
    if (f.exists()) {
      replacement[0] = f.getName();
      int choice = JOptionPane.showConfirmDialog(this,
        MessageFormat.format(messageBundle.getString("exportOverwrite"),
                             (Object[]) replacement),
        messageBundle.getString("exportOverwriteTitle"),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
      overwrite = (choice == JOptionPane.YES_OPTION);
    }
    return overwrite;
  }

  private void adjustMenu ()
  {
    // Export stays disabled until a directory has been opened, and Open while a scan runs.
    menuBar.getMenu(FILE_MENU).getItem(FILE_OPEN).setEnabled(processThread == null);
    menuBar.getMenu(FILE_MENU).getItem(FILE_EXPORT).setEnabled(directory != null);
    return;
  }

  private void showHelpFile ()
  {
    Locale defaultLocale = Locale.getDefault();
    String language = defaultLocale.getLanguage();
    String country = defaultLocale.getCountry();
    String rootOfFileName = "helpfile";
    String helpText = "";
    // Looks up "helpfile_lang_country.html", then "helpfile_lang.html", then "helpfile.html", e.g.
    // "helpfile_fr_CA.html" before "helpfile_fr.html".
    InputStream s =
      ClassLoader.getSystemResourceAsStream(rootOfFileName + "_" + language +
                                            "_" + country + ".html");
    if (s == null) {
      s = ClassLoader.getSystemResourceAsStream(rootOfFileName + "_" +
        language + ".html");
      if (s == null)
        s = ClassLoader.getSystemResourceAsStream(rootOfFileName + ".html");
    }
    if (s != null) {
      try {
        BufferedReader htmlStream = new BufferedReader(new InputStreamReader(s));
        String line;
        // readLine drops line terminators, so each line gets its newline back.
        while ((line = htmlStream.readLine()) != null)
          helpText += line + "\n";
        htmlStream.close();
      } catch(Exception ex) {
        // A read failure clears the stream so no help dialog is shown.
        s = null;
      }
    }
    if (s != null) {
      JOptionPane.showMessageDialog(this,
        new JEditorPane("text/html", helpText),
        messageBundle.getString("helpUsing"), JOptionPane.PLAIN_MESSAGE);
    }
  }

  public static void main (String args[])
  {
    new MetadataAggregator();
  }
}
