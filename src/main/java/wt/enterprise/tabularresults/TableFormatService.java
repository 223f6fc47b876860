/*
 * Renders a list of objects as an HTML table whose column layout lives in the shared, ordered
 * columns vector. initTable resets all table, row and column state, takes column names from the
 * caller or from a "display.<class name>" property of the first entry, and asks a
 * DataFormatService for each heading. The service is created by reflection from a class name on
 * first use and then cached. printTable rebuilds the TABLE tag, the TR tag and every column's TD
 * format from the current properties, then writes the caption, the heading row, one row per entry
 * and the closing tag. Columns must therefore be set up before printTable runs.
 */
package wt.enterprise.tabularresults;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.enterprise.enterpriseResource;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

// This is the class that constructs the tables.
public abstract class TableFormatService {

    /**
     * Static, so every constructor call overwrites it for all instances with the
     * "wt.server.codebase" value, or "" when that property is absent.
     */
    private static String CODEBASE;

    /**
     * Static and reset by each constructor from "wt.enterprise.verbose". It gates every diagnostic
     * println and stack trace in this class.
     */
    private static boolean VERBOSE = false;
    private static final String RESOURCE = "wt.enterprise.enterpriseResource";

    private static String TABLE_BEGIN_DEFAULT = "<TABLE ";
    private static String TABLE_END_DEFAULT = "</TABLE>";
    private static String TABLE_BGCOLOR_DEFAULT = null;
    private static String TABLE_ALIGN_DEFAULT = null;
    /**
     * The value carries its own quotes because setTableFormat writes table attribute values
     * unquoted, unlike setRowFormat.
     */
    private static String TABLE_WIDTH_DEFAULT = "\"90%\"";
    private static String TABLE_BORDER_DEFAULT = "BORDER";

    /**
     * Rebuilt from tableProperties by setTableFormat on every printTable call, so setting it by
     * hand has no lasting effect.
     */
    private String tableBegin = TABLE_BEGIN_DEFAULT;
    private String tableEnd = TABLE_END_DEFAULT;
    private String tableBGColor = TABLE_BGCOLOR_DEFAULT;
    private String tableAlign = TABLE_ALIGN_DEFAULT;
    private String tableWidth = TABLE_WIDTH_DEFAULT;
    private String tableBorder = TABLE_BORDER_DEFAULT;
    /**
     * Only keys listed in TABLE_ATTRIBUTES reach the TABLE tag. The extra key "caption" is read by
     * printCaption.
     */
    private Properties tableProperties = new Properties ();

    // a Vector containing all column properties
    Vector columns = new Vector();

    /**
     * Opening tag for every data row, rebuilt by setRowFormat. The heading row uses a plain "<TR>"
     * instead.
     */
    private String TR_Begin = "<TR ";

    private String TR_End = "</TR>";

    /**
     * Merged by setRowProperties. Only keys in ROW_ATTRIBUTES are used when the TR tag is built.
     */
    private Properties rowProperties = new Properties ();

    /**
     * The order here fixes the order of attributes in the generated tag, whatever order the
     * properties were set in.
     */
    protected String [] TABLE_ATTRIBUTES = {"align", "bgcolor", "border",
			  "cellpadding", "cellspacing", "cols", "width", "frame"};
    protected String [] ROW_ATTRIBUTES = {"bgcolor", "char", "charoff", "align", "valign"};

    /**
     * Fully qualified name of the class loadClass instantiates. It needs a public no-argument
     * constructor.
     */
    private String defaultDataServiceName = "wt.enterprise.tabularresults.StdDataFormatService";
    /**
     * Lazily filled by getDataFormatService and kept afterwards, so changing the service name
     * later has no effect once this is set.
     */
    private DataFormatService currentDataFormatService = null;
    /**
     * Null until setLocale or initTable sets it. It is passed unchanged to the data format service
     * for headings and cells.
     */
    private Locale locale = null;

    /**
     * Reads verbosity and codebase from the local WT properties. On any failure it logs a
     * localized message naming the runtime class, prints the trace and aborts construction.
     */
    public TableFormatService () {

    try {

      WTProperties prop = WTProperties.getLocalProperties ();
      VERBOSE = prop.getProperty ("wt.enterprise.verbose", false);
      CODEBASE = prop.getProperty ("wt.server.codebase", "");

    }
    catch (Throwable t) {
      Object [] params = { getClass ().getName () };
      System.err.println (WTMessage.getLocalizedMessage (RESOURCE, enterpriseResource.ERROR_INITIALIZING, params));
      t.printStackTrace (System.err);

    // Because this is an Error, callers that catch only WTException or Exception will not stop it.
    throw new ExceptionInInitializerError (t);

    }

  }

    public void setLocale (Locale locl) {

      locale = locl;

    }


    public Locale getLocale () {

      return locale;

    }


    /**
     * Each call discards earlier row properties, table properties and columns, so tables built one
     * after another do not leak settings. Properties should therefore be set after initTable, not
     * before.
     */
    public void initTable (Object [] table_entries, Locale locl, String [] column_names)
				        throws WTException {

    // The locale is set first because setDefaultColumns uses getLocale when it asks for headings.
    setLocale (locl);

      rowProperties = new Properties ();
      tableProperties = new Properties ();
    columns = new Vector ();

    // Column names are resolved after the null/empty check on table_entries, so a null or empty
    // array raises the WTException below. Passing explicit column_names skips that lookup.
    if (table_entries == null || table_entries.length == 0)
       throw new WTException (RESOURCE, enterpriseResource.NO_TABLE_ENTRIES, null);

    if (column_names == null)
       column_names = this.initColumnNames (table_entries [0]);

    // Default table properties are applied after the reset, so table properties a caller sets
    // after initTable override border, width and cellpadding.
    setDefaultColumns (table_entries, column_names);
    setDefaultTableProperties ();

    if (VERBOSE)
       System. out.println ("initTable : The number of columns = " + columns.size());

  }


    /**
     * Affects only the next load. Once getDataFormatService has cached an instance, the name is no
     * longer consulted.
     */
    public void setDataServiceName (String name) {

    defaultDataServiceName = name;

    }


    public String getDataServiceName () {

    return defaultDataServiceName;

    }


    public void setDataFormatService (DataFormatService format) {

    currentDataFormatService = format;

    }


    /**
     * A failed load leaves the cache null, so the next call tries again. printTable checks for
     * null and writes nothing in that case. A loaded class that is not a DataFormatService fails
     * at the cast.
     */
    public DataFormatService getDataFormatService () {

    if (currentDataFormatService == null)
         currentDataFormatService = (DataFormatService) loadClass (getDataServiceName ());

    return currentDataFormatService;

    }


    /**
     * Linear scan using exact equals on the column ID. It returns at the first match.
     */
    public boolean hasColumn (String column_id) {

    Vector copy_of_columns = new Vector ();
    Enumeration enum_column;

    for (enum_column = (Enumeration) columns.elements();
        enum_column.hasMoreElements ();)
      if (((Column) enum_column.nextElement()).getColumnID ().equals (column_id))
	  return true;

    return false;
  }


  /**
   * Builds one Column per name with purple headings and white cells. Each column gets an empty
   * properties object with no "position", so addColumn appends them. For ["name","number"], the
   * columns end up at indexes 0 and 1 in that order, after any columns already present.
   */
  public void setDefaultColumns (Object [] table_entries, String [] column_names)
                                        throws WTException {
    if (column_names == null)
	      throw new WTException (RESOURCE, enterpriseResource.NO_COLUMN_NAMES, null);

    if (VERBOSE)
	      System.out.println ("setDefaultColumns : column_names.length = " + column_names.length);

    for (int i = 0; i < column_names.length; i++) {

	Properties data_properties = new Properties ();

	// All the column headers would have the following properties :
	Column current_column = new Column (column_names [i], data_properties);
      current_column.setHeaderProperty ("propertyName", current_column.getColumnProperties ().getProperty ("propertyName"));
      current_column.setHeaderProperty ("present", "PropertyName");
	current_column.setHeaderProperty ("bgcolor", "#800080");
	current_column.setHeaderProperty ("color", "white");
      current_column.setColumnProperty ("bgcolor", "white");
      String column_heading = "";
      // The heading text comes from the first entry only, so every row is assumed to share that
      // entry's type.
      column_heading = getDataFormatService ().objectPropertyName
                        (table_entries [0], current_column.getHeaderProperties (), getLocale ());
      if (VERBOSE)
		     System. out.println ("setDefaultColumns : column_heading = " + column_heading);
      current_column.setHeader (column_heading);

	// data_properties is the same object given to the Column constructor and has no "position"
	// key, so this always appends.
	addColumn (current_column, data_properties);
    }

  }


    /**
     * Like setDefaultColumns but for one column. The caller's column_properties may carry
     * "position", which addToVector uses to insert the column instead of appending it. The heading
     * text comes from the given table_entry.
     */
    public void addDefaultColumn (String column_name, Properties column_properties,
                                       Object table_entry) throws WTException {

    if (column_name == null || column_name.length () == 0)
       throw new WTException (RESOURCE, enterpriseResource.NO_COLUMN_NAMES, null);

    Column current_column = new Column (column_name, column_properties);

    current_column.setHeaderProperty ("bgcolor", "#800080");
    current_column.setHeaderProperty ("color", "white");
      current_column.setColumnProperty ("bgcolor", "white");

    Properties current_column_header_properties = current_column.getHeaderProperties ();
    current_column_header_properties.put ("propertyName", current_column.getColumnProperties ().getProperty ("propertyName"));
    current_column_header_properties.put ("present", "PropertyName");
      current_column.setHeader (getDataFormatService ().objectPropertyName
				    (table_entry, current_column.getHeaderProperties (), getLocale ()));
      // The same properties object serves as the column's data properties and as the location
      // hint.
      addColumn (current_column, column_properties);

  }


    /**
     * Where the column lands depends on the "position" key in location_properties, as described at
     * addToVector.
     */
    public void addColumn (Column new_column, Properties location_properties) {

    addToVector (columns, new_column, location_properties);

  }


    /**
     * Only the first column whose ID equals user_id is removed. The break matters because later
     * elements shift left after removeElementAt. An unknown ID is silently ignored.
     */
    public void deleteColumn (String user_id) throws WTException {

    if (user_id == null || user_id.length () == 0)
       throw new WTException (RESOURCE, enterpriseResource.NO_COLUMN_NAMES, null);

      // trimToSize changes only the vector's capacity, not its size or contents.
      columns.trimToSize ();
    Column [] delete_column_array = null;
    for (int current_pos = 0; current_pos < columns.size (); current_pos++)
         if (((Column) columns.elementAt (current_pos)).getColumnID ().equals (user_id)) {
      columns.removeElementAt (current_pos);
           break;
         }

  }


    /**
     * Merges into the existing properties: matching keys are overwritten and others are kept. A
     * null argument is ignored. The change shows only on the next printTable, which rebuilds the
     * tag.
     */
    public void setTableProperties (Properties new_properties) {

    if (new_properties == null)
	      return;

    Enumeration attr_enum = new_properties.keys ();

    while (attr_enum.hasMoreElements ()) {
		   String current_key = (String) attr_enum.nextElement ();
           tableProperties.put (current_key, new_properties.getProperty (current_key));
           }

  }


    /**
     * Hands new_properties to the first column whose ID equals column_id. Null slots and columns
     * with a null ID are skipped, and an unknown ID changes nothing without an error.
     */
    public void setColumnProperties (String column_id, Properties new_properties)
                                           throws WTException {

      if (column_id == null || column_id.length () == 0)
       throw new WTException (RESOURCE, enterpriseResource.NO_COLUMN_NAMES, null);

      // Now we need to update the table.
      Column update_column = null;

      columns.trimToSize ();
      for (int current_pos = 0; current_pos < columns.size (); current_pos++)
         if (columns.elementAt (current_pos) != null) {
       update_column = (Column) columns.elementAt (current_pos);
       if (VERBOSE)
          System.out.println ("setColumnProperties : update_column.getColumnID() = " +
                            update_column.getColumnID ());
           if (update_column.getColumnID () != null && update_column.getColumnID ().equals (column_id)) {
           if (VERBOSE)
                System. out.println ("setColumnProperties : updating column " +
                                          update_column.getColumnID ());
         update_column.setColumnProperties (new_properties);
         return;
                   }
         }

  }


    /**
     * The same new_properties reference is passed to every non-null column.
     */
    public void setAllColumnsProperties (Properties new_properties) {

    // Now we need to update the table.
      Column update_column = null;

      columns.trimToSize ();
      for (int current_pos = 0; current_pos < columns.size (); current_pos++)
           if (columns.elementAt (current_pos) != null) {
             ((Column) columns.elementAt (current_pos)).setColumnProperties (new_properties);
           }

  }



    /**
     * Only the first column whose ID matches gets the new header properties. A missing ID is
     * silently ignored.
     */
    public void setHeaderProperties (String column_id, Properties new_properties)
                                         throws WTException {

    if (column_id == null || column_id.length () == 0)
       throw new WTException (RESOURCE, enterpriseResource.NO_COLUMN_NAMES, null);

    // Now we need to update the table.
      Column update_column = null;

      columns.trimToSize ();
    for (int current_pos = 0; current_pos < columns.size (); current_pos++) {
	update_column = (Column) columns.elementAt (current_pos);
      if (update_column.getColumnID ().equals (column_id)) {
         update_column.setHeaderProperties (new_properties);
         break;
        }
     }

  }


    public void setAllHeadersProperties (Properties new_properties) {
      // Now we need to update the table.
      Column update_column = null;

      columns.trimToSize ();
      for (int current_pos = 0; current_pos < columns.size (); current_pos++)
           if (columns.elementAt (current_pos) != null) {
             ((Column) columns.elementAt (current_pos)).setHeaderProperties (new_properties);
           }

  }


    /**
     * old_name is compared with the column ID, not with the current header text, so a column can
     * be renamed more than once using the same old_name.
     */
    public void setHeader (String old_name, String new_name) throws WTException {

    if (old_name == null || old_name.length () == 0)
       throw new WTException (RESOURCE, enterpriseResource.NO_COLUMN_NAMES, null);

    // Now we need to update the table.
      Column update_column = null;

      columns.trimToSize ();
    for (int current_pos = 0; current_pos < columns.size (); current_pos++) {
	update_column = (Column) columns.elementAt (current_pos);
      if (update_column.getColumnID ().equals (old_name)) {
           update_column.setHeader (new_name);
         break;
        }
     }

  }


    /**
     * Overwrites any existing border, width and cellpadding values. Together with setTableFormat
     * it yields <TABLE border=0 cellpadding=3 width="90%"  >.
     */
    public void setDefaultTableProperties () {

    tableProperties.put ("border", "0");
    tableProperties.put ("width", TABLE_WIDTH_DEFAULT);
    tableProperties.put ("cellpadding", "3");

  }



    /**
     * Merges like setTableProperties. The result applies to data rows only, since printHeadings
     * writes a bare "<TR>".
     */
    public void setRowProperties (Properties new_properties) {

    if (new_properties == null)
	      return;

      Enumeration attr_enum = new_properties.keys ();

    while (attr_enum.hasMoreElements ()) {
		     String current_key = (String) attr_enum.nextElement ();
             rowProperties.put (current_key, new_properties.getProperty (current_key));
             }                                                   

  }


    public void setDefaultRowProperties() {

  }


    public void setDefaultColumnProperties (String column_name) {

  }


  /**
   * Format strings are rebuilt from the current properties on every call, so property changes
   * between calls take effect. No output is written when the data format service cannot be loaded.
   */
  public void printTable (Object [] table_entries, PrintWriter out) {

    // First set the formats of everything
    if (getDataFormatService () == null) {
	      if (VERBOSE)
            System.out.println ("No DataFormatService...");

      return;
    }

    // These steps must run before any output, because tableBegin, TR_Begin and each column's TD
    // format are only built here.
    this.setTableFormat ();
    this.setRowFormat ();
    this.setColumnFormat ();

    // The following printlns are defined in the Class PrintWriter
    // so you can automatically add "\n" by just calling .println
    // Because of this, you should avoid using the \n throughout
    // otherwise, you'll get an empty line.

    // print out the table tag and table properties
    out.println (tableBegin);

    // set the table caption, if there.
    this.printCaption (out);

    // print out headings
    this.printHeadings (table_entries, out);

    // print out the rows
    if (VERBOSE) {
	System. out.println ("printTable : before printing rows...");
	System. out.println ("printTable : table_entries.length = " + table_entries.length);
    }

    for (int current_row = 0; current_row < table_entries.length; current_row++)
         this.printRow (table_entries [current_row], out);

    // Print out the ending tag
    out.println (tableEnd);
    // Flushes the caller's writer, so all markup is delivered on return.
    out.flush ();

  }


    /**
     * Writes one TH per non-null column, in vector order, inside a plain heading row.
     */
    public void printHeadings (Object [] table_entries, PrintWriter out) {

    columns.trimToSize ();
    Column current_column = null;

    // print out all of the headings for values set in the columns properties
    out.println ("<TR>");

    columns.trimToSize ();
	for (int current_pos = 0; current_pos < columns.size (); current_pos++)
         if (columns.elementAt (current_pos) != null) {
        current_column = (Column) columns.elementAt (current_pos);
        // The first heading spans two cells because printRow emits an extra image cell ahead of
        // the first column. This colspan is set on every call and removed from the other columns,
        // so only the current first column carries it.
        if (current_pos == 0)
           current_column.setHeaderProperty ("colspan", "2");
        else
           current_column.getHeaderProperties ().remove ("colspan");
        // getTH is called after the colspan change, so the markup reflects it.
        out.println (current_column.getTH ());
      }

      out.println ("</TR>");
      out.flush ();

    }

    /**
     * Starts again from "<TR " so repeated calls do not pile up attributes. Values are quoted.
     * With bgcolor=#FFFFFF and valign=top the result is <TR bgcolor="#FFFFFF" valign="top"  >.
     */
    public void setRowFormat () {

    TR_Begin = "<TR ";

    for (int new_attr = 0; new_attr < ROW_ATTRIBUTES.length; new_attr++)
         if (rowProperties.containsKey (ROW_ATTRIBUTES [new_attr])) {
           TR_Begin = TR_Begin
                      + ROW_ATTRIBUTES [new_attr] + "=\""
                      + rowProperties.getProperty (ROW_ATTRIBUTES [new_attr]) + "\" ";
         }

    TR_Begin = TR_Begin + " >";

  }

    public void setTableFormat () {

    // Starting again from the default prevents attributes from an earlier printTable call being
    // appended twice.
    tableBegin = TABLE_BEGIN_DEFAULT;

      for (int current_attr = 0; current_attr < TABLE_ATTRIBUTES.length; current_attr++)
           if (tableProperties.containsKey (TABLE_ATTRIBUTES [current_attr]))                                           
             tableBegin = tableBegin
                          + TABLE_ATTRIBUTES [current_attr] + "="
                          + tableProperties.getProperty (TABLE_ATTRIBUTES [current_attr]) + " ";

      tableBegin = tableBegin + " >";

  }

    /**
     * Must run before printRow, which prints each column's getTDFormat result built by
     * initTDFormat.
     */
    public void setColumnFormat () {

    Column current_column = null;

  columns.trimToSize ();
    for (int current_pos = 0; current_pos < columns.size (); current_pos++)
         if (columns.elementAt (current_pos) != null) {
       current_column = (Column) columns.elementAt (current_pos);
           current_column.initTDFormat ();
         }

  }


    /**
     * Writes nothing unless tableProperties has a "caption" key. The caption is left-aligned and
     * shown as an H3 heading.
     */
    public void printCaption (PrintWriter caption_out) {

    if (!tableProperties.containsKey ("caption"))
         return;

    caption_out.println ("<CAPTION ALIGN=LEFT><H3>"
                        + tableProperties.getProperty ("caption") + "</H3></CAPTION>");

      caption_out.flush ();

  }


    /**
     * Emits one row: the TR_Begin tag from the last setRowFormat, a narrow image cell filled by
     * addImage, then for each non-null column its TD opening, the cell text from getTableCell
     * using that column's properties, and a closing TD.
     */
    public void printRow (Object current_row, PrintWriter row_out) {

    DataFormatService format_service = getDataFormatService ();
    row_out.println (TR_Begin);
    Column current_column = null;
      columns.trimToSize ();

      if (VERBOSE)
          System.out.println ("printRow : columns.size() = " + columns.size());
      
      // first add the graphic
      String table_cell = "<TD bgcolor=\"#E3E3CF\" WIDTH=3%>"
                           + format_service.addImage (current_row, "");
      // This leading cell is why printHeadings gives the first heading a colspan of 2.
      row_out.println (table_cell + "</TD>");

    for (int current_pos = 0; current_pos < columns.size (); current_pos++)
         if (columns.elementAt (current_pos) != null) {
       current_column = (Column) columns.elementAt (current_pos);
           // first the TD element
           row_out.println (current_column.getTDFormat ());
           // then actually put in the column
           row_out.println (format_service.getTableCell (current_row, getLocale (), current_column.getColumnProperties ()));
           // then finish the td
           row_out.println ("</TD>");
         }

      // All columns are done
      row_out.println (TR_End);
  }


    /**
     * Reads the semicolon-separated column list for the entry's runtime class. A missing or empty
     * property raises a WTException instead of returning an empty array.
     */
    public String [] initColumnNames (Object entry) throws WTException {

    WTProperties wt_prop = null;

    try {
          wt_prop = WTProperties.getLocalProperties ();
    }
    catch (IOException io_e) {
      if (VERBOSE)
         io_e.printStackTrace ();
    }

    // The columns to display are listed in "display.<class name>", separated by ';'
    String property_name = "display." + entry.getClass ().getName ();

    if (VERBOSE) {
      System. out.println ("\n\n\nThis is current entry in the " + property_name
                            + " :");
      System. out.println (wt_prop.getProperty (property_name, "") + "\n\n\n");
    }

    Vector temp_vector = new Vector ();
    String display_attribs = wt_prop.getProperty (property_name, "");

    if (display_attribs == null || display_attribs.length () == 0)
       throw new WTException (RESOURCE, enterpriseResource.NO_COLUMN_NAME_PROPERTIES, null);

    // Each pass takes the text before the next ';' as one trimmed column name and drops it with
    // its separator. Non-empty text after the last ';' is added as the final name, so "name;number"
    // yields both names and a value with no ';' at all yields one name.
    while (display_attribs.indexOf (";") >= 0) {
           if (VERBOSE)
            System. out.println ("initColumnNames : current String = "
                                    + display_attribs.substring (0, display_attribs.indexOf (";")));

        // The name is trimmed. An empty segment, as in "a;;b", is still added as "", giving "a",
        // "", "b".
        temp_vector.addElement (display_attribs.substring (0,  display_attribs.indexOf (";")).trim ());

           if (display_attribs.indexOf (";") + 1 > display_attribs.length ())
              break;

			 // Tracing "name; number ;state": "name" is taken and " number ;state" remains. Next
			 // "number" is taken and "state" remains. With no ';' left, the loop ends and "state"
			 // is added after it.
			 display_attribs = display_attribs.substring (display_attribs.indexOf (";") + 1);
           }

      if (display_attribs.trim ().length () > 0)
         temp_vector.addElement (display_attribs.trim ());

      temp_vector.trimToSize ();
      String [] column_names = new String [temp_vector.size ()];
      temp_vector.copyInto (column_names);

    return column_names;
  }


    /**
     * Only the "position" property matters here. With 3 columns, position "1" inserts at index 1
     * and moves the old entries at 1 and 2 to 2 and 3. Position "3" equals the size and appends.
     * Values such as "7", "-2" or "x" also append.
     */
    public void addToVector (Vector container, Column new_column,
                             Properties column_properties) {

    if (column_properties == null
	   || (column_properties != null && column_properties.getProperty ("position") == null)) {
      container.addElement (new_column);
      return;
    }

    if (column_properties.getProperty ("position") != null) {
	     int position = -1;

          try {
                   position = Integer.parseInt (column_properties.getProperty ("position"));
          }                                                   
	     catch (NumberFormatException nfe) {
            if (VERBOSE)
                      nfe.printStackTrace ();
	     }                                                   
          finally {
	       // A non-negative position inserts the column at that index and shifts later columns
	       // right. A position past the current size, a negative or an unparsable position falls
	       // back to appending.
	       if (position > -1 && position <= container.size ())
              container.insertElementAt (new_column, position);
            else
                 container.addElement (new_column);
	     }
    }
  }


  /**
   * Instantiates the named class through its no-argument constructor. A missing class, an
   * inaccessible class or one that cannot be instantiated returns null, with the trace printed
   * only when verbose. Other throwables reach the caller.
   */
  public Object loadClass (String className) {
  
  try {
    
        Class t = Class.forName (className);

      if (t == null) {
	      if (VERBOSE)
		     System.out.println ("loadClass : t == null");

	      return null;
          }
          return (t.newInstance ());
  }
	catch (ClassNotFoundException clnf_e) {
      if (VERBOSE)                                           
	clnf_e.printStackTrace ();
      return null;
      }
    catch (IllegalAccessException ia_e) {
      if (VERBOSE)                                           
	ia_e.printStackTrace ();
	return null;
    }                                                   
    catch (InstantiationException ie) {
      if (VERBOSE)                                           
          ie.printStackTrace ();
	return null;
    }

  }


} // end TableFormatService class
