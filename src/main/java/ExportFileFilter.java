import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 *
 * <p>Class to implement a filter for selection of specific
 * file suffixes for the JFileChooser component </p>
 *
 */
public class ExportFileFilter extends FileFilter
{
  /**
   * Stored lower-case and without a leading period, so it can be compared directly with the
   * lower-cased suffix taken from a file name.
   */
  String suffix;
  String description;

  /**
   * <p>This class requires the file suffix and
   * a text string to describe the file type
   * that this suffix represents.  A leading
   * period on the suffix is removed.</p>
   * 
   * @param extension
   * @param description
   */
  public ExportFileFilter (String extension, String description)
  {
    suffix = extension.toLowerCase();
    if (suffix.startsWith("."))
      suffix = suffix.substring(1);
    this.description = description;
  }

  public boolean accept (File file)
  {
    boolean accept = false;
    String fn = file.getName();
    int suffixStart = 0;
    String suffix = null;

    // Directories are always accepted so the chooser can still navigate into them.
    if (file.isDirectory())
      accept = true;
    else
    {
      // A dot at index 0 or as the last character yields no suffix, so ".txt" and "notes." are
      // rejected, while "Notes.TXT" gives "txt" and matches.
      if (((suffixStart = fn.lastIndexOf('.')) > 0) &&
          (suffixStart < (fn.length() - 1)))
      {
        suffix = fn.substring(suffixStart + 1).toLowerCase();
      }
      if (suffix != null)
        accept = suffix.equals(this.suffix);
    }
    return accept;
  }

  public String getDescription () {
    return description;
  }
  
  public String getSuffix() { return suffix; }

}
