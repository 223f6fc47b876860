package wt.clients.beans.query;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import wt.introspection.WTIntrospectionException;
import wt.util.WTContext;

/**
 *  Encapsulates the attributes and selection criteria for a set of schemes.
 **/
public class SchemeDB {

  /**
   * Version marker string, not read by the methods in this class.
   */
  private static final String versionID = "$Header: /Windchill/current/wt/clients/beans/query/SchemeDB.java 6     10/02/98 2:42p jsmith $";


  private static String OPTIONS_RESOURCE = "wt.clients.beans.query.ChooserOptions";


  /**
   *  Maps a class name to a class scheme (WTScheme)
   **/
   private Hashtable schemaLookup = new Hashtable();


  /**
   *  Maps a class label to a class name
   **/
   private Hashtable classNameLookup = new Hashtable();


  /**
   * Constructor.  Creates a new <code>SchemeDB</code> from an array of class Names.
   * @param classNames An array of rows; the second column of each row holds
   * the scheme string, only rows starting with "C:" are used
   * @see WTScheme
   **/
  public SchemeDB(Object[][] classNames) {


// Rows whose scheme string does not start with "C:" are skipped; a non-String second column throws
// ClassCastException.
WTScheme scheme = null;

    int length = classNames.length;

    for (int i = 0; i < length; i++) {


      if ( ((String)classNames[i][1]).startsWith("C:")) {

        // Scheme built with 660 by 600 as its size arguments.
        scheme = new WTScheme((String)classNames[i][1], 660, 600);


        // Both tables are keyed so a label resolves to a class name and that class name to the
        // scheme; a later row with the same class or label replaces the earlier one.
        schemaLookup.put(scheme.getSchema().getBusinessInfo().getClassname(), scheme);
        classNameLookup.put(scheme.getName(), scheme.getSchema().getBusinessInfo().getClassname());
      }
    }
  }



  /**
   *  Creates a new <code>SchemeDB</code> from a collection of class names and filters.
   *  @param classNames An array of rows; the first column is the key, the second
   *    the scheme string, only rows starting with "C:" are used
   *  @param filters An array of filters.  This array contains row which have two
   *    columns.  The first column is the key, the second is the container filter
   *    to apply.
   *  @see WTScheme
   */
  public SchemeDB(Object[][] classNames, Object[][] filters) {

WTScheme scheme = null;

    int length = classNames.length;
    int length2 = filters.length;

    for (int i = 0; i < length; i++) {

      if ( ((String)classNames[i][1]).startsWith("C:")) {

        scheme = new WTScheme((String)classNames[i][1], 660, 600);


        // Only the first filter row whose key equals the class row key is applied; without a match
        // the scheme keeps no container filter.
        for (int k=0; k<length2; k++) {
          if ( ((String)classNames[i][0]).equals((String)filters[k][0]) ) {
            scheme.setContainerFilters((String)filters[k][1]);
            break;
          }
        }

        schemaLookup.put(scheme.getSchema().getBusinessInfo().getClassname(), scheme);
        classNameLookup.put(scheme.getName(), scheme.getSchema().getBusinessInfo().getClassname());
      }
    }
  }


  /**
   *  Creates a new <code>SchemeDB</code> from a key group in a properties
   *  resource that is backed by a ChooserOptions object.
   *  @param groupName The name of the group.
   **/
  public SchemeDB(String groupName) {

WTScheme scheme = null;

    ListResourceBundle rbObj = null;

    rbObj =
      (ListResourceBundle)ResourceBundle.getBundle(OPTIONS_RESOURCE, ((WTContext)WTContext.getContext()).getLocale());


    // The bundle must be a ChooserOptions, otherwise the cast fails with ClassCastException.
    Object[][] classNames = ((ChooserOptions)rbObj).getContents();

    Object[][] filters   = ((ChooserOptions)rbObj).getFilters();

    int length = classNames.length;
    int length2 = filters.length;


    for (int i = 0; i < length; i++) {

      if ( ((String)classNames[i][1]).startsWith("C:")) {

        scheme = new WTScheme((String)classNames[i][1], 500, 400);

        for (int k=0; k<length2; k++) {
          if ( ((String)classNames[i][0]).equals((String)filters[k][0]) ) {
            scheme.setContainerFilters((String)filters[k][1]);

            break;
          }
        }

        // Every C: class goes into schemaLookup, but only classes listed in the group become
        // selectable labels below.
        schemaLookup.put(scheme.getSchema().getBusinessInfo().getClassname(), scheme);
      }
    }


    // Build a table of the class labels and their class names
    String groupClasses = rbObj.getString(groupName);

    // The group value is a whitespace-separated list of class names; names not among the C: rows
    // are ignored.
    StringTokenizer st = new StringTokenizer(groupClasses);

    WTScheme wtScheme = null;


    while ( st.hasMoreTokens() ) {
      String token = st.nextToken();

      wtScheme = (WTScheme)schemaLookup.get(token);
      if (wtScheme != null) {
        classNameLookup.put(wtScheme.getName(), wtScheme.getSchema().getBusinessInfo().getClassname());
      }
    }
  }


  /**
   *  Gets the first element of the group
   **/
  public static String getFirstInList( String groupName )  {

    WTBusinessInfo businessInfo;

    ListResourceBundle rbObj = null;

    rbObj =
      (ListResourceBundle)ResourceBundle.getBundle( OPTIONS_RESOURCE, ((WTContext)WTContext.getContext()).getLocale() );

    // Description
    String groupClasses = rbObj.getString( groupName );

    StringTokenizer st = new StringTokenizer(groupClasses);


    String token = null;

    // An empty group value yields null; only the first token is examined.
    if ( st.hasMoreTokens() ) {

       token = st.nextToken();


       // Create WTBusinessInfo
       try {
         businessInfo = new WTBusinessInfo(token);

       } catch ( WTIntrospectionException wtse ) {
         // An unknown class name yields null rather than propagating the introspection failure.
         return null;
       }

       return businessInfo.getBusinessClassDisplayName();

    }
    return null;
  }



  /**
   *  Gets an associated WTScheme object from the package name of the class.
   *  @param className The fully qualified name of the Wt class.
   *
   **/
  public WTScheme getSchemeByClass(String className) {

    WTScheme wtScheme = null;

    wtScheme = (WTScheme)schemaLookup.get(className);

    return wtScheme;
  }



  /**
   *  Gets the associated WTScheme object from the class label.  The class
   * label is the text that is displayed on a list item and is internationalizable
   * in this system.
   *
   * @see wt.clients.beans.query.WTScheme
   * @see wt.clients.beans.query.ChooserOptions
   *
   **/
  public WTScheme getScheme(String classLabel) {

    WTScheme wtScheme = null;

    String className = null;

    className  = (String)classNameLookup.get(classLabel);


    // An unknown label gives a null class name, which yields a null result.
    if (className != null) {
      wtScheme = (WTScheme)schemaLookup.get(className);
    }

    return wtScheme;
}



  /**
   *  Get list of class labels.
   **/
  public String[] getClassLabels() {

    Enumeration labels = classNameLookup.keys();
    // Hashtable key order is unspecified, so labels are sorted before returning.
    String[] classLabels = new String[classNameLookup.size()];

    int i=0;
    while (labels.hasMoreElements()) {
      classLabels[i++] = (String)labels.nextElement();
    }

    return getSortedNames(classLabels);

  }


  /**
   *  Sorts a list of labels
   **/
  private String[] getSortedNames(String[] classLabels)  {


    // Collation follows the context locale, so ordering matches that language's conventions rather
    // than raw character codes.
    Collator collator = Collator.getInstance(((WTContext)WTContext.getContext()).getLocale());
    CollationKey[] collateKeys = null;

    collateKeys = new CollationKey[classLabels.length];

    for (int i=0; i<classLabels.length; i++) {
      collateKeys[i] = collator.getCollationKey(classLabels[i]);
    }


    // Every pair is compared and swapped when the i key is smaller, which leaves the array
    // ascending; cost is quadratic in the label count.
    for (int i=0; i<collateKeys.length; i++) {
      for (int j=0; j<collateKeys.length; j++) {
        if (collateKeys[i].compareTo(collateKeys[j]) < 0) {
          CollationKey exchCollKey = collateKeys[j];
          collateKeys[j] = collateKeys[i];
          collateKeys[i] = exchCollKey;
        }
      }
    }

    String[] sortedLabels = new String[collateKeys.length];

    for (int i=0; i<collateKeys.length; i++) {
      sortedLabels[i] = collateKeys[i].getSourceString();
    }

    return sortedLabels;

  }



  /**
   *  Test method for this class
   **/
  public static void main(String[] a) {

    ChooserOptions chooserOpts = new ChooserOptions();

    // Uses the single-argument constructor, so no container filters are applied.
    SchemeDB db = new SchemeDB(chooserOpts.getContents());

    String[] classLabels = db.getClassLabels();

    for (int i=0; i < classLabels.length; i++) {
      System.out.println(classLabels[i]);
    }
  }
}
