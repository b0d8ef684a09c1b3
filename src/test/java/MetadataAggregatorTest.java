/*
 * Tests drive the aggregator window through its menus and table headings, building it on the event
 * thread and answering its modal dialogs from the test thread. Before each test, setUp fills a
 * temporary docs folder with three top-level OpenDocument zips and one in sub, plus files that are
 * not listed: a non-zip, a text file and a zip without meta.xml. The open and export helpers post
 * a menu click with invokeLater, because the modal chooser would block any waiting caller. They
 * then find the dialog with waitFor and answer it through onEdt. An empty onEdt step waits for the
 * events queued before it to run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real window as a user would: menu items are clicked, and the
 * dialogs that they show are answered from this thread.
 */
public class MetadataAggregatorTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  ResourceBundle bundle = ResourceBundle.getBundle("AggregatorBundle");
  MetadataAggregator app;
  File docs;

  @Before
  public void setUp () throws Exception
  {
    // The window is built on the event thread, and tearDown disposes of it after each test.
    onEdt(() -> app = new MetadataAggregator());
    // Names sort a, b, z; word counts z, a, b (9 < 10 as numbers); titles
    // b, z, a (no title first, then the number 2024 by its text).
    docs = folder.newFolder("docs");
    // The title argument is raw XML placed inside office:meta, so an empty string gives a file
    // with no title field at all.
    writeOdf(new File(docs, "a.odt"), "<dc:title>Alpha</dc:title>", 10);
    writeOdf(new File(docs, "b.ods"), "", 1000);
    writeOdf(new File(docs, "z.odp"), "<dc:title>2024</dc:title>", 9);
    new File(docs, "sub").mkdir();
    // This file is listed only when the recursive option is checked.
    writeOdf(new File(docs, "sub/c.odt"), "", 1);
    Files.writeString(new File(docs, "bad.odt").toPath(), "not a zip");
    Files.writeString(new File(docs, "notes.txt").toPath(), "text");
    // The archive holds only content.xml, so analyzeFile finds no meta.xml and gives null.
    try (ZipOutputStream zip = new ZipOutputStream(
           new FileOutputStream(new File(docs, "nometa.odt")))) {
      zip.putNextEntry(new ZipEntry("content.xml"));
    }
  }

  @After
  public void tearDown () throws Exception
  {
    onEdt(() -> app.dispose());
  }

  @Test
  public void startShowsMenusAndEmptyTable () throws Exception
  {
    assertEquals("Open Document Metadata Aggregator", app.getTitle());
    JMenu file = app.menuBar.getMenu(MetadataAggregator.FILE_MENU);
    assertEquals("Open Directory...", file.getItem(MetadataAggregator.FILE_OPEN).getText());
    // JMenu.getItem gives null at a position whose component is not a menu item, so index 2 is not
    // a clickable item.
    assertNull(file.getItem(2));
    assertEquals("Quit", file.getItem(MetadataAggregator.FILE_QUIT).getText());
    assertFalse(file.getItem(MetadataAggregator.FILE_EXPORT).isEnabled());
    assertTrue(recursiveItem() instanceof JCheckBoxMenuItem);
    assertEquals("Help", app.menuBar.getMenu(3).getText());
    assertEquals(bundle.getString("fileName"), app.sorter.getColumnName(0));
    assertEquals(bundle.getString("title"), app.sorter.getColumnName(1));
    assertEquals(0, app.sorter.getRowCount());
    assertEquals(bundle.getString("statusHelp"), app.statusBar.getText());
  }

  @Test
  public void openListsOdfFilesByName () throws Exception
  {
    // Rows are added on the event thread, while Open waits for the scan.
    int[] inserts = {0};
    // An insert is counted only if it comes on the event thread while Open is disabled. The count
    // of 3 below therefore shows one insert per listed file during the scan.
    app.metadataModel.addTableModelListener(e -> {
      if (e.getType() == TableModelEvent.INSERT && SwingUtilities.isEventDispatchThread()
          && !fileItem(MetadataAggregator.FILE_OPEN).isEnabled())
        inserts[0]++;
    });
    open();
    assertEquals(3, inserts[0]);
    assertTrue(fileItem(MetadataAggregator.FILE_OPEN).isEnabled());
    assertArrayEquals(new String[] {"a.odt", "b.ods", "z.odp"}, names());
    assertEquals(MessageFormat.format(bundle.getString("filesFound"), "3"),
                 app.statusBar.getText());
    assertTrue(app.getTitle().endsWith("docs"));
    // Row 0 is a.odt in unsorted name order. Its word count must equal the Integer 10, not the
    // text "10".
    assertEquals(10, app.sorter.getValueAt(0, column("word-count")));
    assertTrue(fileItem(MetadataAggregator.FILE_EXPORT).isEnabled());
  }

  @Test
  public void openIncludesSubdirectoriesWhenChecked () throws Exception
  {
    onEdt(() -> recursiveItem().doClick());
    // A subfolder that can't be read is skipped.
    new File(docs, "locked").mkdir();
    // An empty folder that can't be read; the scan must still finish and report 4 files.
    new File(docs, "locked").setReadable(false);
    open();
    // The subfolder file shows its path relative to docs and sorts by that text between b.ods and
    // z.odp.
    assertArrayEquals(new String[] {"a.odt", "b.ods",
      "sub" + File.separator + "c.odt", "z.odp"}, names());
    assertEquals(MessageFormat.format(bundle.getString("filesFound"), "4"),
                 app.statusBar.getText());
  }

  @Test
  public void headingClickSortsAndSortStaysAcrossOpen () throws Exception
  {
    open();
    // Both word counts are Integers, so they compare as numbers: 9, 10, 1000 gives z, a, b.
    clickHeading(column("word-count"));
    assertArrayEquals(new String[] {"z.odp", "a.odt", "b.ods"}, names());
    // b.ods has no title, so its null sorts first. "2024" became an Integer and "Alpha" stays a
    // String, so these two compare by text, and '2' sorts before 'A'.
    clickHeading(column("title"));
    assertArrayEquals(new String[] {"b.ods", "z.odp", "a.odt"}, names());
    // A second click on an ascending column gives DESCENDING, which negates every comparison, so
    // the null title now comes last.
    clickHeading(column("title"));
    assertArrayEquals(new String[] {"a.odt", "z.odp", "b.ods"}, names());
    open();
    assertArrayEquals(new String[] {"a.odt", "z.odp", "b.ods"}, names());
  }

  @Test
  public void exportWritesSortedTabSeparatedText () throws Exception
  {
    open();
    clickHeading(column("word-count"));
    // The upper-case suffix is kept as it is; the next assertion checks that no second ".txt" is
    // added.
    File out = new File(folder.getRoot(), "out.TXT");
    JFileChooser chooser = export(out);
    assertEquals(1, chooser.getChoosableFileFilters().length);
    // Lets the write that follows the chooser's closing finish before the file is read.
    onEdt(() -> {});
    List<String> lines = Files.readAllLines(out.toPath());
    assertFalse(new File(folder.getRoot(), "out.TXT.txt").exists());
    assertTrue(lines.get(0).startsWith(bundle.getString("fileName") + "\t"
      + bundle.getString("title") + "\t"));
    // One heading line plus one line per listed file.
    assertEquals(4, lines.size());
    assertTrue(lines.get(1).startsWith("z.odp\t2024\t"));
    // The word count is the last column, 9 for z.odp.
    assertTrue(lines.get(1).endsWith("\t9"));

    // An existing file is replaced only after a yes.
    Files.writeString(out.toPath(), "old");
    export(out);
    JOptionPane question = waitFor(JOptionPane.class);
    assertEquals(bundle.getString("exportOverwriteTitle"), title(question));
    onEdt(() -> question.setValue(JOptionPane.NO_OPTION));
    onEdt(() -> {});
    assertEquals("old", Files.readString(out.toPath()));
    // Without its suffix, the name is checked as it will be written.
    File old = new File(folder.getRoot(), "old.txt");
    Files.writeString(old.toPath(), "old");
    // The chooser gets "old", but the question about replacing a file shows that the name being
    // checked is old.txt.
    export(new File(folder.getRoot(), "old"));
    JOptionPane again = waitFor(JOptionPane.class);
    onEdt(() -> again.setValue(JOptionPane.NO_OPTION));
    onEdt(() -> {});
    assertEquals("old", Files.readString(old.toPath()));

    // The folder does not exist, so the write fails and an error dialog is shown.
    export(new File(folder.getRoot(), "missing/x.txt"));
    JOptionPane error = waitFor(JOptionPane.class);
    assertEquals(bundle.getString("errExport"), title(error));
    onEdt(() -> error.setValue(JOptionPane.OK_OPTION));
  }

  @Test
  public void headingToolTipFollowsItsColumn () throws Exception
  {
    onEdt(() -> {
      JTableHeader header = app.metadataTable.getTableHeader();
      assertEquals(app.sorter.getColumnCount(),
                   header.getColumnModel().getColumnCount());
      assertEquals(bundle.getString("title"), toolTip(header, 1));
      // Moving view column 1 to 3 shifts view columns 2 and 3 left, so view 1 now shows what was
      // at view 2.
      header.getColumnModel().moveColumn(1, 3);
      assertEquals(bundle.getString("title"), toolTip(header, 3));
      assertEquals(bundle.getString("subject"), toolTip(header, 1));
    });
  }

  @Test
  public void helpShowsPageWithWordsApart () throws Exception
  {
    // invokeLater is used because the help dialog is modal and would block a waiting caller.
    SwingUtilities.invokeLater(() -> app.menuBar.getMenu(3).getItem(MetadataAggregator.HELP_ITEM).doClick());
    JEditorPane page = waitFor(JEditorPane.class);
    JOptionPane pane = (JOptionPane)
      SwingUtilities.getAncestorOfClass(JOptionPane.class, page);
    assertEquals(bundle.getString("helpUsing"), title(pane));
    // Reads the text from the document model, so markup is left out.
    String text = page.getDocument().getText(0, page.getDocument().getLength());
    assertTrue(text.contains("path from the folder"));
    onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
  }

  static void writeOdf (File file, String title, int words) throws Exception
  {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      zip.putNextEntry(new ZipEntry("meta.xml"));
      zip.write(("<office:document-meta"
        + " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
        + " xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\""
        + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><office:meta>" + title
        + "<meta:document-statistic meta:word-count=\"" + words + "\"/>"
        + "</office:meta></office:document-meta>").getBytes("UTF-8"));
    }
  }

  JMenuItem fileItem (int index)
  {
    return app.menuBar.getMenu(MetadataAggregator.FILE_MENU).getItem(index);
  }

  JMenuItem recursiveItem ()
  {
    return app.menuBar.getMenu(MetadataAggregator.OPTION_MENU).
      getItem(MetadataAggregator.OPTION_RECURSIVE);
  }

  // Picks docs in the Open chooser and waits for the scan to end.
  void open () throws Exception
  {
    // With invokeAndWait, this thread would wait on the modal chooser that it must itself answer.
    SwingUtilities.invokeLater(() -> fileItem(MetadataAggregator.FILE_OPEN).doClick());
    JFileChooser chooser = waitFor(JFileChooser.class);
    onEdt(() -> { chooser.setSelectedFile(docs); chooser.approveSelection(); });
    // Runs the events left after approval, so processThread is read after Open has acted.
    onEdt(() -> {});
    // The scan's end on the event thread clears processThread.
    Thread scan = app.processThread;
    // A null thread means the scan has already ended.
    if (scan != null)
      scan.join();
    // Runs the row inserts and status updates that the scan posted before it ended.
    onEdt(() -> {});
  }

  JFileChooser export (File file) throws Exception
  {
    SwingUtilities.invokeLater(() -> fileItem(MetadataAggregator.FILE_EXPORT).doClick());
    JFileChooser chooser = waitFor(JFileChooser.class);
    // The method returns right after approval; callers wait for any later dialog or for the write
    // themselves.
    onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
    return chooser;
  }

  void clickHeading (int column) throws Exception
  {
    onEdt(() -> {
      JTableHeader header = app.metadataTable.getTableHeader();
      Rectangle r =
        header.getHeaderRect(app.metadataTable.convertColumnIndexToView(column));
      // A single left click two pixels inside the heading. It is dispatched directly to the
      // header, so its mouse listeners run at once.
      header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0,
        r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
    });
  }

  String toolTip (JTableHeader header, int viewColumn)
  {
    Rectangle r = header.getHeaderRect(viewColumn);
    // The tooltip is asked for at a point inside the heading's rectangle, the same way a hover
    // would ask.
    return header.getToolTipText(new MouseEvent(header, MouseEvent.MOUSE_MOVED,
      0, 0, r.x + 2, r.y + 2, 0, false));
  }

  int column (String key)
  {
    int c = 0;
    // Columns are matched by their resource bundle heading, not by a fixed index.
    while (!app.sorter.getColumnName(c).equals(bundle.getString(key)))
      c++;
    return c;
  }

  String[] names ()
  {
    String[] names = new String[app.sorter.getRowCount()];
    for (int r = 0; r < names.length; r++)
      names[r] = (String) app.sorter.getValueAt(r, 0);
    return names;
  }

  static String title (JOptionPane pane)
  {
    // The option pane is shown inside a Dialog, whose title is the one being checked.
    return ((Dialog) SwingUtilities.getWindowAncestor(pane)).getTitle();
  }

  static void onEdt (Runnable step) throws Exception
  {
    // invokeAndWait rethrows a failure from the step wrapped in InvocationTargetException, so a
    // failed assertion inside the step still fails the test.
    SwingUtilities.invokeAndWait(step);
  }

  // Waits for a showing dialog that holds a component of the given class.
  static <T> T waitFor (Class<T> type) throws Exception
  {
    // Polls 100 times, 100 ms apart, giving up after about ten seconds.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        // Only showing dialogs are searched, so the main window's own components never match.
        T found = w instanceof Dialog && w.isShowing() ? find(w, type) : null;
        if (found != null)
          return found;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog with a " + type.getSimpleName());
  }

  static <T> T find (Component c, Class<T> type)
  {
    // A depth-first search that gives the first match, checking the component before its children.
    if (type.isInstance(c))
      return type.cast(c);
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents()) {
        T found = find(child, type);
        if (found != null)
          return found;
      }
    return null;
  }
}
