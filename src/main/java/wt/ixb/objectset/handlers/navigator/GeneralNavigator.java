/*
 * Finds and labels the top-level object an export navigation starts from, driven by a parameters
 * element whose topLevelObjectSearchInfo child lists search classes, search keys and an image
 * template. initialize must run first, because it caches both elements and the search-info
 * getters, the localized description and the search all read those cached fields.
 * findTopLevelObject queries each search class with the caller's key values, optionally converting
 * a value through a reflectively called prepare method, and keeps hits that have a default
 * exporter. The chosen object is held in topLevelObject, which getParametersAsString and
 * setParametersAsString round-trip as an object id image. Traversal goes to a new
 * GeneralNavigatorIterator on each call, and filterObjects narrows masters to iterations by
 * navigation criteria or by a default config spec.
 */
package wt.ixb.objectset.handlers.navigator;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import wt.facade.ixb.IxbElement;
import wt.fc.EnumeratedType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.filter.NavCriteriaContext;
import wt.filter.NavigationCriteria;
import wt.inf.container.ContainerSpec;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.objectset.ObjectSetGeneratorTemplate;
import wt.ixb.objectset.ObjectVisitor;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHandlersManager;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.part.WTPart;
import wt.pom.PersistenceException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;

/**
 * Holds per-instance state, the parsed parameters and the selected top-level object, and passes
 * this instance to every GeneralNavigatorIterator it creates, so that state should be set before
 * iterating.
 */
public class GeneralNavigator extends ObjectSetGeneratorTemplate {

  /**
   * Of these tag names, the code here reads only the topLevelObjectSearchInfo group; the schema,
   * rule and loadCondition names are not read in this class.
   */
  public static final String XML_TAG_NAVIGATOR_SCHEMA             = "schema";
  public static final String XML_TAG_NAVIGATOR_RULE               = "rule";
  public static final String XML_TAG_NAVIGATOR_RULE_FOR           = "for";
  public static final String XML_TAG_NAVIGATOR_RULE_GO            = "go";
  public static final String XML_TAG_NAVIGATOR_RULE_GO_FROM_FOREIGN_KEY  = "fromForeignKey";
  public static final String XML_TAG_NAVIGATOR_RULE_GO_TO_FOREIGN_KEY    = "toForeignKey";
  public static final String XML_TAG_NAVIGATOR_RULE_GO_TO_GET_METHOD     = "getMethodName";
  public static final String XML_TAG_NAVIGATOR_RULE_GO_BY_LINK      = "byLink";
  public static final String XML_TAG_NAVIGATOR_RULE_GO_BY_METHOD    = "byMethod";
  public static final String XML_TAG_NAVIGATOR_RULE_LINK_NAME           = "linkName";
  public static final String XML_TAG_NAVIGATOR_RULE_ROLE_NAME           = "roleName";
  public static final String XML_TAG_NAVIGATOR_RULE_BY_METHOD_METHOD    = "method";
  public static final String XML_TAG_NAVIGATOR_RULE_TARGET_CLASS_NAME   = "targetClass";
  public static final String XML_TAG_NAVIGATOR_RULE_FOREIGN_KEY_NAME    = "foreignKeyName";
  
  /**
   * Search info holds one searchDescription, any number of searchClass values, one
   * searchResultImage template and one searchKey element per key, each with localizedName,
   * queryName, getMethod and prepareMethod.
   */
  public static final String XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO = "topLevelObjectSearchInfo";
  public static final String XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_DESCR        = "searchDescription";
  public static final String XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_CLASS        = "searchClass";
  public static final String XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_IMAGE        = "searchResultImage";
  public static final String XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY          = "searchKey";
  public static final String XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY_LOC_NAME = "localizedName";
  public static final String XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY_QUERY_NAME = "queryName";
  public static final String XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY_GET_METHOD = "getMethod";
  public static final String XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY_PREPARE_METHOD = "prepareMethod";
  
  public static final String XML_TAG_NAVIGATOR_RULE_LOAD_CONDITION    = "loadCondition";
  public static final String XML_TAG_NAVIGATOR_RULE_LC_CLASS_NAME     = "className";
  public static final String XML_TAG_NAVIGATOR_RULE_LC_METHOD_NAME    = "methodName";
  
  //-------------------------------------------------------------------------
  
  public IxbElement xmlParameters = null;
  /**
   * Cached topLevelObjectSearchInfo child of xmlParameters; it stays null until initialize runs,
   * and every search-info getter dereferences it without a check.
   */
  private IxbElement xmlParameters_SearchInfo = null;
  
  /**
   * The object navigation starts from; it is set directly or resolved from an object id string by
   * setParametersAsString.
   */
  public Persistable topLevelObject = null;
  
  //-------------------------------------------------------------------------
  
  public GeneralNavigator() {
  }
  
  /**
   * Any failure or a null result from the template-based image falls back to ob.toString(), so a
   * non-null ob always yields some text.
   */
  public String getTopLevelObjectLocalizedImage(Persistable ob) throws WTException {

    String s = null;
    try {
      s = getTopLevelObjectLocalizedImageImpl(ob);
      if (s == null) {s = ob.toString();}
    }
    catch (Exception e) {
      s = ob.toString();
    }
    return s;
  }
  
  /**
   * The three lists are parallel: index i of the query names, the prepare-method names and the
   * caller's values all refer to the i-th searchKey element, so values must be given in searchKey
   * order.
   */
  public Enumeration findTopLevelObject(String[] values) throws WTException {

    Vector keyQueryNames = getTopLevelObjectSearchInfo_KeyQueryNames();
    Vector keyPrepareMtod= getTopLevelObjectSearchInfo_PrepareMethodNames();
    Enumeration classes  = getTopLevelObjectSearchInfo_Class();
    
    String[] keyQueryNames_s = toStringArray(keyQueryNames);
    String[] keyPrepareMtod_s= toStringArray(keyPrepareMtod);
    
    
    Vector vTLO = new Vector();

    // Each searchClass is queried separately; an object found under more than one class is kept
    // once, in first-found order. findTopLevelObjectImpl may return null on error; that class is
    // then skipped.
    while (classes.hasMoreElements()) {
      
      String className = (String) classes.nextElement();
      Enumeration en = findTopLevelObjectImpl(values, keyQueryNames_s, keyPrepareMtod_s, className);
      if (en == null) {continue;}
    
      while (en.hasMoreElements()) {
        Object ob = en.nextElement();
        if (!vTLO.contains(ob)) {
          vTLO.addElement(ob);
        }
      }
    }
    return vTLO.elements();
  }
  
  /**
   * An object qualifies only when IxbHandlersManager.hasClassExporter reports an exporter for its
   * runtime class under the standard DTD with the name "default"; findTopLevelObjectImpl drops
   * query hits that fail this test.
   */
  public boolean canBeUsedAsTopLevelObject(Persistable ob) throws WTException {

    return IxbHandlersManager.hasClassExporter(ob.getClass(), IxbHelper.STANDARD_DTD, 
                                    "default"); 
  }
  
  
  
  public Enumeration navigate(Persistable ob) throws WTException {
    
    return null;
  }
  
  
  // overridables and utils ------------------------------------------------
  
  public void initialize(IxbElement params) throws WTException {
    super.initialize(params);
    
    xmlParameters = params.getElement("parameters");
    // Both assertions guard fields that later getters dereference directly, so a parameters
    // element without a topLevelObjectSearchInfo child is rejected here rather than failing later.
    LogHelper.assertValue(xmlParameters != null);
    
    xmlParameters_SearchInfo = xmlParameters.getElement(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO);
    LogHelper.assertValue(xmlParameters_SearchInfo != null);
  }
  
  public String getLocalizedDescription() throws WTException {

    // The localizedDescription message takes one parameter, the top-level object's image, so
    // topLevelObject must be set before this is called.
    IxbElement x = xmlParameters.getElement("localizedDescription");
    String imageName = getTopLevelObjectLocalizedImage(topLevelObject); 
    String name = getLocalizedMessageWithParams(x, new String[] {imageName});
    return  name;
  }
  
  
  public String getParametersAsString() throws WTException {
    
    // Only the object's id image is stored; setParametersAsString parses it back to an
    // ObjectIdentifier and loads the persisted object.
    return IxbHndHelper.getObjectIdImage(topLevelObject);
  }
  
  public void setParametersAsString(String s) throws WTException {
    
    ObjectIdentifier obId = IxbHndHelper.ObjectIdentifierOfString(s);
    Persistable ob = IxbHndHelper.getObjectOfObjId(obId);
    setTopLevelObject(ob);
  }
  
  public void setTopLevelObject(Persistable ob) throws WTException {
    
    topLevelObject = ob;
  }
  
  public Persistable getTopLevelObject() throws WTException {
    
    return topLevelObject;
  }

  public Enumeration getTopLevelObjectSearchInfo_Class() throws WTException {
    
    // Values come back in document order, and findTopLevelObject queries the classes in that
    // order, which fixes the order of results.
    return xmlParameters_SearchInfo.getValues(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_CLASS);
  }
  
  public String getTopLevelObjectSearchInfo_LocalazedDescription(Locale locale) throws WTException {
    
    IxbElement x = xmlParameters_SearchInfo.getElement(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_DESCR);
    String name = getLocalizedMessageWithoutParams(x, locale);
    return  name;
  }
  
  public Vector getTopLevelObjectSearchInfo_KeyLocalazedNames(Locale locale) throws WTException {
    
    Vector v = new Vector();
    // Yields one localized label per searchKey, in the same order as the query-name list, so label
    // i describes value i.
    Enumeration en = xmlParameters_SearchInfo.getElements(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY);
    
    while (en.hasMoreElements()) {
      IxbElement x = (IxbElement) en.nextElement();
      IxbElement y = x.getElement(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY_LOC_NAME);
      String name = getLocalizedMessageWithoutParams(y, locale);
      v.addElement(name);
    }
    
    return v;
  }
  
  public Vector getTopLevelObjectSearchInfo_KeyQueryNames() throws WTException {
    
    Vector v = new Vector();
    Enumeration en = xmlParameters_SearchInfo.getElements(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY);
    
    while (en.hasMoreElements()) {
      IxbElement x = (IxbElement) en.nextElement();
      // Every searchKey adds exactly one entry, even when getValue yields null, which keeps
      // indices aligned with the other per-key lists.
      String queryName = x.getValue(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY_QUERY_NAME);
      v.addElement(queryName);
    }
    
    return v;
  }
  
  
  public Vector getTopLevelObjectSearchInfo_PrepareMethodNames() throws WTException {
    
    Vector v = new Vector();
    Enumeration en = xmlParameters_SearchInfo.getElements(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY);
    
    while (en.hasMoreElements()) {
      IxbElement x = (IxbElement) en.nextElement();
      // A null entry here means the key has no prepare method; findTopLevelObjectImpl then matches
      // it with LIKE instead of EQUAL.
      String s = x.getValue(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY_PREPARE_METHOD);
      v.addElement(s);
    }
    
    return v;
  }

  /**
   * Names of public no-argument getters that are invoked on a found object to supply the
   * searchResultImage parameters, one per searchKey.
   */
  private Vector getTopLevelObjectSearchInfo_KeyGetMethodNames() throws WTException {
    
    Vector v = new Vector();
    Enumeration en = xmlParameters_SearchInfo.getElements(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY);
    
    while (en.hasMoreElements()) {
      IxbElement x = (IxbElement) en.nextElement();
      String methodName = x.getValue(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_KEY_GET_METHOD);
      v.addElement(methodName);
    }
    
    return v;
  }
  
  //-------------------------------------------------------------------------
  
  public Enumeration findTopLevelObjectImpl(String[] values, String[] keyQueryNames, 
                                            String[] prepareMethodName, String className) throws WTException {
    
    try {
      
      int count = keyQueryNames.length;
      
      // count comes from the key list, values must have the same length, and prepareMethodName is
      // read at the same index, so all three arrays must be parallel.
      LogHelper.assertValue(count == values.length);
      
      // A class that cannot be loaded, like any other failure up to the query, is caught below,
      // logged, and turned into a null result that findTopLevelObject skips.
      Class classClass = Class.forName(className);
      
      QuerySpec qs = new QuerySpec(classClass);
      qs.setAdvancedQueryEnabled(true);
      
      // first records whether a condition has been appended yet, so appendAnd goes only between
      // conditions and never before the first one.
      boolean first = true;
      
      for (int i = 0; i < count; i++) {
        
        String keyQueryName     = keyQueryNames[i];
        String keyPrepareMethod = prepareMethodName[i];
        
        String value = values[i];
        // A null entry in values is skipped by the emptiness check below. '*' wildcards become SQL
        // '%' for LIKE matching.
        
        if (value == null || value.length() == 0) {continue;}
        // Example: the entry "AB*" becomes "AB%", which LIKE matches against AB1 and ABC; the
        // replacement runs before any prepare method, so that method receives the converted text.
        value = value.replace('*', '%');
        
        
        Object  object = value;
        String  signom = SearchCondition.LIKE;
        // With a prepare method the value is converted reflectively and matched with EQUAL; a null
        // conversion, including one from a failing method, means nothing can match, so an empty
        // enumeration is returned rather than null.
        if (keyPrepareMethod != null) {
          
          object = prepareObjectForKeyByMethod(value, keyPrepareMethod);
          if (object == null) {
            
            return new Vector().elements();
          }
          
          signom = SearchCondition.EQUAL;
        }
        
        if (object != null) {
          
          if (!first) {qs.appendAnd();}

          // A String uses the constructor with a trailing false flag; any other prepared result is
          // cast to EnumeratedType, so a prepare method returning another type raises
          // ClassCastException, which the catch turns into a null result.
          if (object instanceof String) {
            qs.appendWhere(new SearchCondition(classClass, keyQueryName, 
                              signom, (String) object, false));
          }
          else {
            qs.appendWhere(new SearchCondition(classClass, keyQueryName, 
                              signom, (EnumeratedType) object));
          }
          
          first = false;
        }
      }
      
      // Container-scoped classes are limited to the container from getContainerRef, ANDed after
      // any key conditions; if every value is empty and the class is not WTContained, the query
      // has no where clause and matches every instance of the class.
      if (WTContained.class.isAssignableFrom(classClass)) {
        
        WTContainerRef defaultContainerRef = getContainerRef();
        ContainerSpec lazyContainerSpec = new ContainerSpec();
        lazyContainerSpec.addSearchContainer(defaultContainerRef); //only one
        WhereExpression where = WTContainerHelper.getWhereContainerIn(lazyContainerSpec, classClass);
        
        if (!first) {qs.appendAnd();}
        qs.appendWhere(where);
      }
      
      QueryResult qr = PersistenceHelper.manager.find(qs);
      
      Vector ans = new Vector();
      
      while (qr.hasMoreElements()) {
        Persistable ob = (Persistable) qr.nextElement();
      
        // Hits without a default exporter are dropped here, so a query can match rows yet return
        // an empty enumeration.
        if (canBeUsedAsTopLevelObject(ob)) ans.addElement(ob);
      }
      
      return ans.elements();
    }
    catch (Exception e) {
      LogHelper.devExc(e, "findTopLevelObject values=" + values);
    }
    
    return null;
  }
  
  /**
   * getMethod finds a public method on the runtime class or its supertypes taking one String, and
   * it is invoked on this navigator; any lookup or invocation failure is logged and reported as
   * null.
   */
  private Object prepareObjectForKeyByMethod(String value, String prepareMethodName) 
                                              throws WTException 
  {
    try {
      
      Method method = this.getClass().getMethod(prepareMethodName, new Class[] {String.class});
      
      Object[] args = new Object[1];
      args[0] = value;
      
      return method.invoke(this, args);
    }
    catch (Exception e) {
      LogHelper.devExc(e, "prepareObjectForKeyByMethod exc " + 
                       "value=" + value + 
                       ", prepareMethodName=" + prepareMethodName + '.');
    }
    
    return null;
  }
  
  public String getTopLevelObjectLocalizedImageImpl(Persistable ob) throws WTException {
    
    try {
      
      // Template parameters are the getter results in searchKey order; for example, getters
      // returning "100" and "Bolt" fill parameters 0 and 1 of the searchResultImage message.
      IxbElement x = xmlParameters_SearchInfo.getElement(XML_TAG_NAVIGATOR_TOP_LEVEL_OBJECT_INFO_IMAGE);
      
      Vector ansV = new Vector();
      Enumeration en = getTopLevelObjectSearchInfo_KeyGetMethodNames().elements();
    
      while (en.hasMoreElements()) {
        String keyGetMethodName = (String) en.nextElement();
        // A missing or non-public getter throws NoSuchMethodException, and a getter returning a
        // non-String fails later in toStringArray; either way the catch returns null and the
        // caller falls back to toString.
        Method method = ob.getClass().getMethod(keyGetMethodName, new Class[] {});
        PP("   getMethodName " + keyGetMethodName);
        
        Object keyImage = method.invoke(ob, new Object[] {});
        ansV.addElement(keyImage);
      }
      
      String image = getLocalizedMessageWithParams(x, toStringArray(ansV));
      
      return image;
    }
    catch (Exception e) {
      LogHelper.devExc(e, "getTopLevelObjectLocalizedImage ob=" + ob);
    }
    
    return null;
  }
  
  
  /**
   * Casts every element to String, so a non-String element throws ClassCastException; null
   * elements are copied as null, and an empty vector gives an empty array.
   */
  private static String[] toStringArray(Vector v) {
    
    String[] ans = new String[v.size()];
    Enumeration en = v.elements();
    int i = 0;
    while (en.hasMoreElements()) {
      ans[i++] = (String) en.nextElement();
    }  
    return ans;
  }
  
  
  //---------------------------------------------------------------------------
  
  
  public void iterate(ObjectVisitor visitor) throws WTException {
    // Each call builds a new GeneralNavigatorIterator on this navigator, so no iterator instance
    // is reused between traversals.
    GeneralNavigatorIterator navigatorIterator = 
      new GeneralNavigatorIterator(this);
    navigatorIterator.iterate(visitor);    
  }
  
  public void iterateOneLevel(ObjectVisitor visitor, Persistable pers) throws WTException {
    
    GeneralNavigatorIterator navigatorIterator = 
      new GeneralNavigatorIterator(this);
    navigatorIterator.iterateOneLevel(visitor, pers);
  }
  
  public Enumeration iterate() throws WTException {

    GeneralNavigatorIterator navigatorIterator = 
      new GeneralNavigatorIterator(this);
    // Runs the same traversal with a null visitor and returns the iterator's Enumeration result.
    return navigatorIterator.iterate(null);
  }
  
  public Enumeration iterateOneLevel(Persistable pers) throws WTException {

    GeneralNavigatorIterator navigatorIterator = new GeneralNavigatorIterator(this);
    return navigatorIterator.iterateOneLevel(null, pers);
  }
  
  
  //---------------------------------------------------------------------------
  
  private static void PP(String s) {
    LogHelper.devLog("GeneralNavigator: " + s);
  }
  
    
  /**
   * Method filterObjects.
   * This method is responsible for filtering any Mastered objects using valid 
   * configspecs. If valid configspec exist then it filters iterations for the version
   * using ConfigHelper. if valid configspec is NOT passed then it uses a default 
   * config spec:
   * For parts: a new LatestConfigSpec
   * Otherwise the first one of ConfigHelper.service.getConfigSpecFor(NavCriteriaContext)
   * 
   * @throws PersistenceException, WTException
   * @return QueryResult
   */
  protected QueryResult filterObjects(Mastered mastered, Class applicableType) throws PersistenceException, WTException {
    // Wraps the single master in a one-element QueryResult so both overloads share one filtering
    // path.
    PP("Start filterObjects()");
    ObjectVector items = new ObjectVector();
    items.addElement(mastered);
    return filterObjects(new QueryResult(items), applicableType);
  }
  
  protected QueryResult filterObjects(QueryResult qr, Class applicableType) throws PersistenceException, WTException {
    PP("Start filterObjects()");
    // Null or empty input short-circuits to an empty QueryResult before the navigation criteria
    // are read.
    if (qr == null || qr.size() == 0) return new QueryResult();
    NavigationCriteria nc = getNavigationCriteria();
    // Process the passed in configspec
    if(null != nc && !nc.getConfigSpecs().isEmpty()) { 
      PP("Filter using NavigationCriteria..."); 
      return ConfigHelper.service.filteredIterationsOf(qr, nc.getConfigSpecsToProcess(applicableType));
    } else { // Get default config spect for the passed in type
      PP("NavigationCriteria is null... hence use default configSpec based on "+applicableType+ "class");
      NavCriteriaContext ct = new NavCriteriaContext();
      ct.setApplicableType(applicableType);
      PP("Filter based on default ConfigSpec...");
      List configSpecs = null;
      ConfigSpec cs = null;
      if (WTPart.class.equals(applicableType)) {
        cs =  new LatestConfigSpec();
      } else {
        configSpecs = ConfigHelper.service.getConfigSpecFor(ct);
        // With no default spec available this returns null, not an empty QueryResult as in the
        // empty-input case, so callers must handle both results.
        if (configSpecs == null || configSpecs.isEmpty()) return null;
        cs = (ConfigSpec) ConfigHelper.service.getConfigSpecFor(ct).get(0);
      }
      // Filter the objects...
      return ConfigHelper.service.filteredIterationsOf(qr,cs); 
    }
  }
  
}
