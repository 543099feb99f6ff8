/*
 * Emits an empty select element and, when a query is set, adds page script that fills its options
 * from the query's rows.
 */
package com.dorrevia.controls;

import com.dorrevia.utils.DbUtil;
import com.dorrevia.utils.StringUtil;

import java.sql.ResultSet;

public class Select extends Control {
  public String query = "";
  public String sorted = "";
  public String size = "";
  public String multiple = "";

  @Override
  protected void descript() throws Exception {
    String textName;
    setControlProperty();
    // A height with no size forces size 2, so the browser shows a list box rather than a
    // drop-down.
    if ( (!StringUtil.isEmpty(height)) && (StringUtil.isEmpty(size)))
      size = "2";
    setProperty("size", size);
    if (StringUtil.getStringBool(multiple))
      property.append(" multiple");
    if (StringUtil.isEmpty(sorted))
      sorted = "false";
    setHeader("<select " + property + "></select>");
    if (!StringUtil.isEmpty(query)) {
      ResultSet rs = fetchResultSet(query);
      int fieldCount = DbUtil.getFieldCount(rs);
      setHeaderScript(DbUtil.getHashArray(rs, name, fieldCount));
      // With two or more columns a separate name__value array is passed, while one column passes a
      // literal null; for example, name "city" with two columns gives
      // AddSimpleOptions("city",city__text,city__value,false).
      if (fieldCount > 1)
        textName = name + "__value";
      else
        textName = "null";
      setHeaderScript("AddSimpleOptions(\"" + name + "\"," + name + "__text," +
                      textName + "," + sorted + ");");
    }
  }
}
