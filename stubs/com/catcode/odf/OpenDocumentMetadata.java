// Stand-in for the com.catcode.odf library, which no package registry serves: it holds only
// what the aggregator calls.
package com.catcode.odf;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>The metadata of one OpenDocument file, by field name: the local names of
 * the elements in office:meta and of the attributes of
 * meta:document-statistic.</p>
 */
public class OpenDocumentMetadata
{
  Map<String, Object> fields = new HashMap<String, Object>();

  /**
   * Gives the field's value, an Integer for a whole number and a String
   * otherwise, or null when the file lacks that field.
   */
  public Object getFieldByName (String name)
  {
    return fields.get(name);
  }
}
