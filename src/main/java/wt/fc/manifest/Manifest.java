package wt.fc.manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * The Manifest object is the container for directives the client wishes to execute
 * on the server. These directives dictate the type of work the server will perform.
 * They range from questions that the client would like answered asynchronously to
 * graph prefetches.
 *
 * Manifests (as opposed to Directives) can not be created from scratch.
 **/
public final class Manifest {

   //constants

   /** Local Resource File */
   private static final String RESOURCE = "wt.fc.manifest.manifestResource";

   /** This class name */
   private static final String CLASSNAME = Manifest.class.getName();

   /**
    * Read once when the class loads; the general key is checked first and the class-specific key
    * is only consulted when the general one is false, so either key set to true turns verbose on.
    */
   static private boolean verbose=false;
   static {
    try {
      WTProperties localProperties = WTProperties.getLocalProperties();
      verbose=localProperties.getProperty("wt.fc.manifest.verbose",false);
      if (verbose==false)
        verbose=localProperties.getProperty("wt.fc.manifest.Manifest.verbose",false);
    } catch (Throwable throwable1) {
      System.err.println("Error initializing " + Manifest.class.getName());
      throwable1.printStackTrace(System.err);
      // Any failure reading local properties makes the class unusable: later uses of Manifest fail
      // with NoClassDefFoundError rather than running with a default.
      throw new ExceptionInInitializerError(throwable1);
    }
  }

  /** A flag indicating whether or not the client directives in this
   * manifest have been processed. */
  private boolean manifestProcessed;

  /** Contains all directives associated with this manifest. */
  private HashMap directivesMap;


  /**
   * Constructor
   */
  protected Manifest(){
    manifestProcessed = false;
    directivesMap     = new HashMap();
  }//Manifest()

  /**
   * Returns a flag indicating whether or not the client directives in this
   * manifest have been processed.
   *
   * @return boolean
   */
  protected boolean isManifestProcessed(){
    return manifestProcessed;
  }//isManifestProcessed()


  /**
   * Sets a flag indicating whether or not the client directives in this
   * manifest have been processed.
   *
   * @param isProcessed true if the directives have been processed.
   * @exception wt.util.WTPropertyVetoException if the setting is not allowed.
   */
  protected void setManifestProcessed(boolean isProcessed)
    throws wt.util.WTPropertyVetoException {
    manifestProcessed = isProcessed;
  }//setManifestProcessed()

  //--------------------------------------------------
  // non-property methods
  //--------------------------------------------------

  /**
   * Resets the manifest.
   */
  protected Manifest resetManifest() {
    //empty the map of any Directives, reset the processed flag.
    directivesMap.clear();
    manifestProcessed = false;
    return this;
  }//resetManifest()


  /**
   * Inserts the specified Directive in the Manifest. If the storageName
   * parameter is not specified, then the Directive will be stored in the manifest
   * with its type name. If the storageName parameter is specified, then the Directive
   * will be stored with a type name qualified with the storageName parameter.
   * If storageName is specified and equals the Directive's type name, then an Exception
   * is thrown. If a storageName is not specified, the this method returns the Directive's
   * type name, otherwise storageName will be returned.
   * @param directive contains all of the information necessary to perform/execute the specified action.
   * @param storageName a unique pseudonym to associate with the Directive. Note that the storageName
   * parameter is case sensitive. Also note that the storageName can not equal a Directive's type name.
   */
  protected String insertDirective(Directive directive, String storageName) throws WTException {

    // Unnamed directives are keyed by their class name alone, so all unnamed directives of one
    // type merge into a single entry through addOperation instead of being stored separately.
    if (storageName == null) {
      //storageName not specified
      if (directivesMap.containsKey(directive.getClass().getName())) {
        //Directive type already exists
        ((Directive)directivesMap.get(directive.getClass().getName())).addOperation(directive);

      } else {
        //Directive type does not already exist
        directivesMap.put(directive.getClass().getName(), directive);
      }
      return directive.getClass().getName();
    } else {

      // A storage name equal to the class name is refused because it would collide with the
      // unqualified key of that same type.
      if (!storageName.equals(directive.getClass().getName())) {

        // Named keys are "storageName.className", e.g. "foo" with QueryValueDirective gives
        // "foo.wt.fc.manifest.QueryValueDirective"; a second directive under the same pair is
        // merged into the first.
        String key = storageName + "." + directive.getClass().getName();
        if (directivesMap.containsKey(key)) {
          //Directive already exists
          ((Directive)directivesMap.get(key)).addOperation(directive);
        } else {
          //Directive type and name pair do not already exist
          directivesMap.put(key, directive);
        }
        return storageName;

      } else {
        throw new WTException("Name: " + storageName +
                              " is not a valid storage name for this directive.");
      }
    }
  }//insertDirective()


  /**
   * Removes all of the directives that were associated with the specified storage name.
   * @param storageName a pseudonym that was associated with a Directive.
   * @exception wt.util.WTException if no Directives associated with
   * the specified storageName exist.
   */
  protected void removeDirectives(String storageName) throws WTException {
    // Keys are rebuilt from every stored type because the map holds no index by storage name; the
    // cost grows with the number of distinct types.
    String[] directiveTypes    = getDirectiveTypes();
    ArrayList removedDirectives = new ArrayList();
    for (int i = 0; i < directiveTypes.length; i++) {
      String key   = storageName + "." + directiveTypes[i];
      if (directivesMap.containsKey(key)) {
        removedDirectives.add(key);
        directivesMap.remove(key);
      }
    }
    //if zero removed directives, then exception.
    if (removedDirectives.size() == 0) {
      throw new WTException("Unable to remove specified Directives. No " +
                            "Directives with name: " + storageName + " exist.");
    }
  }//removeDirectives()


  /**
   * Returns all Directives associated with the specified
   * storageName. A storage name will return all Directives
   * associated with it regardless of the type of Directive.
   * @param storageName the pseudonym associated with the Directives you wish
   *        to retrieve.
   * @exception wt.util.WTException if no Directives associated with the specified
   * storage name exist.
   * @return an array containing the Directives, if they exist. If no
   * Directives exist, then an exception is thrown.
   */
  protected  Directive[] getDirectives(String storageName) throws WTException {
    String[] directiveTypes = getDirectiveTypes();
    ArrayList directives    = new ArrayList();
    for (int i = 0; i < directiveTypes.length; i++) {
      String key       = storageName + "." + directiveTypes[i];
      if (directivesMap.containsKey(key)) {
        directives.add(directivesMap.get(key));
      }
    }
    if (directives.size() > 0) {
      return (Directive[])(Directive[])
             (directives.toArray(new Directive[directives.size()]));
    } else {
      throw new WTException("Unable to retrieve specified Directives. No " +
                            "Directives with name: " + storageName + " exist.");
    }
  }//getDirectives()


  /**
   * Returns all Directives in the Manifest. If no
   * Directives exist, then null is returned.
   * @return an array containing the Directives if they exist, or null.
   */
  protected  Directive[] getAllDirectives() throws WTException {
    // An empty manifest yields null here, unlike getDirectivesByType, which returns an empty
    // array; callers must check for null.
    if (directivesMap.size() > 0) {
      return (Directive[])(directivesMap.values()
                           .toArray(new Directive[directivesMap.size()]));
    } else {
      return null;
    }

  }//getAllDirectives()


  /**
   * Returns all Directive results for the specified storage name.
   * Note that the results will only be avaiable after the Manifest
   * has been processed and results returned. A Directive result
   * can be any Object type. It is up to the Directive to understand how
   * to cast the results to the correct Object type. In any case the
   * Directive result is returned as a DirectiveResult which
   * is a base class for all results.
   * @param storageName the name of the Directive.
   * @exception wt.util.WTException if the Manifest has not been processed or
   * no Directives exist for the storageName.
   * @return an array of DirectiveResults associated with the storageName parameter.
   */
  public DirectiveResult[] getDirectiveResults(String storageName)
                           throws WTException {
    String[] directiveTypes = getDirectiveTypes();
    ArrayList results       = new ArrayList();
    for (int i = 0; i < directiveTypes.length; i++) {
      String key       = storageName + "." + directiveTypes[i];
      // The processed check sits inside the loop, so an unprocessed manifest with no directive
      // types skips it and ends with the "No Directives exist" exception instead.
      if (isManifestProcessed()) {
        if (directivesMap.containsKey(key)) {
          results.add(((Directive)directivesMap.get(key)).getResult());
        }
      } else {
        throw new WTException("This manifest has not been processed.");
      }
    }
    if (results.size() > 0) {
      return (DirectiveResult[])
             (DirectiveResult[])(results.toArray(new DirectiveResult[
                                                 results.size()]));
    }
    // Reached both when nothing matched the storage name and when the manifest holds no
    // directives.
    throw new WTException("No Directives exist for " +
                          "Name: " + storageName);
  }//getDirectiveResults()


  /**
   * Returns all Directive results.
   * Note that the results will only be avaiable after the Manifest
   * has been processed and results returned. A Directive result
   * can be any Object type. It is up to the Directive to understand how
   * to cast the results to the correct Object type. In any case the
   * Directive result is returned as a DirectiveResult which
   * is a base class for all results.
   * @return an array of all DirectiveResults in the Manifest.
   */
  public DirectiveResult[] getAllDirectiveResults() {
    // No processed check here: before processing, the array holds whatever getResult returns at
    // that point, one element per stored directive.
    ArrayList results = new ArrayList();
    Iterator iterator = directivesMap.keySet().iterator();
    while (iterator.hasNext()) {
      results.add(((Directive)directivesMap.get(iterator.next())).getResult());
    }

    return (DirectiveResult[])
           (DirectiveResult[])(results.toArray(new DirectiveResult[results.size()]));

  }//getAllDirectiveResults()


  /**
   * Returns the different types of Directives in the Manifest without
   * their qualified names.
   * If the Directives in the Manifest have been qualified with storageName
   * parameters, then only the base Directive class names are returned.
   * For example, suppose two Directives are qualified with the
   * storageName parameter and Directive types
   * wt.fc.manifest.QueryExistenceDirective and wt.fc.manifest.QueryValueDirective;
   * they were qualified with the storageName parameter foo. Lastly, suppose
   * another unqualified Directive of type wt.fc.manifest.QueryValueDirective
   * also exists in the manifest. The String array
   * returned by calling this method in this case would be:<br><br>
   * <i>wt.fc.manifest.QueryExistenceDirective<br>
   * wt.fc.manifest.QueryValueDirective</i><br><br>
   * No qualified Directive names are returned. ie foo,
   * foo.wt.fc.manifest.QueryExistenceDirective, or foo.wt.fc.manifest.QueryValueDirective
   * would not have been returned.
   * @return an array containing the type names of the Directives
   * in the Manifest. If no types exist, then an empty array is returned.
   */
  protected String[] getDirectiveTypes() {
    ArrayList directiveTypes = new ArrayList();
    Iterator iterator        = directivesMap.keySet().iterator();
    while (iterator.hasNext()) {
      // Types come from the stored values, not the keys, so qualified and unqualified entries of
      // one class give a single type name.
      String type = directivesMap.get(iterator.next()).getClass().
          getName();
      //don't duplicate the type names
      if (!directiveTypes.contains(type)) {
        directiveTypes.add(type);
      }
    }
    return (String[])(String[])(directiveTypes.toArray(new String[directiveTypes.
        size()]));
  }//getDirectiveTypes()


  /**
   * Returns all the Directives of the specified type in the Manifest.
   * @param type a fully qualified name of the Directive's type.
   * @return an array containing the specified Directives in the Manifest. If no
   * Directives exit, then an array of length zero is returned.
   */
  protected Directive[] getDirectivesByType(String type) {
    ArrayList directives = new ArrayList();
    Iterator iterator    = directivesMap.keySet().iterator();
    while (iterator.hasNext()) {
      Object key = iterator.next();
      // Matches the exact runtime class name; subclasses of the named type are not included.
      if (directivesMap.get(key).getClass().getName().
          equals(type)) {
        directives.add(directivesMap.get(key));
      }
    }
    return (Directive[])
        (Directive[])(directives.toArray(new Directive[directives.size()]));
  } //getDirectivesByType()


  public String toString()
  {
      StringBuffer sb = new StringBuffer();
      sb.append(CLASSNAME).append("{");
      sb.append("processed=").append(manifestProcessed);
      sb.append(", directives=").append(directivesMap);
      sb.append('}');
      return sb.toString();
  }//toString(0)


  /**
   * add all the directives of the given manifest in this manifest.
   **/
  public void addAll(Manifest manifest)
  {
    // A null manifest is ignored. Entries with equal keys are replaced by the other manifest's
    // directives, not merged through addOperation, and the processed flag is left unchanged.
    HashMap dirs = (manifest==null) ? null : manifest.directivesMap;
    if (dirs != null)
      directivesMap.putAll(dirs);
  }//addAll()


  /**
  * Will return true if directives with given storageName are there in the
  * manifest.
  * @param storageName the pseudonym associated with the Directives you wish
  *        to check.
  */
  public boolean hasDirectives(String storageName) throws WTException {
    boolean result      = false;
    String[] dirTypes   = getDirectiveTypes();
    // getDirectiveTypes never returns null, so the null guard only protects against a change to
    // that method.
    for (int i = 0, len = (dirTypes == null) ? 0 : dirTypes.length;
         i < len; i++) {
      String key = storageName + "." + dirTypes[i];
      if (directivesMap.containsKey(key)) {
        result = true;
        break;
      }
    }//for(...

    return result;
  }//hasDirectives()

}
