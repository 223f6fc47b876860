package wt.configuration;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.pds.DatabaseInfoUtilities;
import wt.query.ClassTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.baseline.BaselineMember;

/**
 * Static helpers for configuration objects, plus the shared ConfigurationService handle.
 * Serialization writes and reads only a version stamp, because the class has no instance fields.
 */
public class ConfigurationHelper implements java.io.Externalizable {

	/** Serial version UID */
  static final long serialVersionUID = 1;

  /**
   * Stamp written first by writeExternal and compared by readVersion. Changing it makes every
   * stream written with the old value unreadable unless readOldVersion accepts that value.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  
  private final static String CLASSNAME = ConfigurationHelper.class.getName();
  private final static String RESOURCE = "wt.configuration.configurationResource";
  
  /** Version-unique ID of earlier serialized versions of this class */
  protected static final long OLD_FORMAT_VERSION_UID = 1181510384535387858L;
  
  /**
   * Obtain a reference to the singleton instance of ConfigurationService
   */
  public static final ConfigurationService service = (ConfigurationService)
                    ServiceFactory.getService(ConfigurationService.class);
  
  /**
   * Serialize the entire inheritance hierarchy of this class using Externalizable
   */
  public void writeExternal(ObjectOutput output) throws IOException {
    // The stamp is the whole serialized form, so readExternal must consume exactly this one long.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    // Hierarchy flags are false because no superclass state is serialized here.
    readVersion(this, input, versionUID, false, false);
  }

  /**
   * For internal use.   Read a version of this class's serialized form, which is identified
   * by a given version identifier.
   *
   * @param input  The stream from which to read.
   * @param withId The version identifier for the serialized form.
   */
  protected boolean readVersion(ConfigurationHelper thisObject, ObjectInput input, long withId, boolean currentTypeIn, boolean skipHierarchyOps) throws IOException, ClassNotFoundException {

	  // Starts as true and is passed to readOldVersion, which returns it unchanged for the one
	  // accepted old format.
	  boolean currentType=true;
	  
    if (withId == EXTERNALIZATION_VERSION_UID)
      return readVersion957977401221134810L(input, withId, skipHierarchyOps);
    else {
      // Any stamp other than the current one goes through readOldVersion, which either accepts it
      // or throws.
      currentType = readOldVersion(input, withId, currentType, skipHierarchyOps);
      // Only objects stored through the persistence layer are flagged for rewrite, so the stored
      // form is upgraded to the current stamp.
      if (input instanceof wt.pds.PDSObjectInput)
          wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject(); // Set the flag for object in process to be rewritten
      return currentType;
    }
  }

  
  /**
   * Upgrades from a previous version
   * @param input    the current stream
   * @param oldID   the old Externalization version id
   * @param currentType   true if the passed in version already handled all super-class attributes
   * @param skipHierarchyOps  true if the current type's raw fields were directly read into
   */
  private boolean readOldVersion(ObjectInput input, long oldID, boolean currentType, boolean skipHierarchyOps)
                   throws IOException, ClassNotFoundException {

	  	// Because the formats were the same (the formats) don't need to consume anything more from the input stream.
		if(oldID == OLD_FORMAT_VERSION_UID){
			// The old and current formats carry nothing after the stamp, so nothing more is read
			// before returning.
			return currentType;
	}

    // Every unknown stamp ends the read, and the message reports both the stream's value and the
    // local one.
    throw new InvalidClassException (CLASSNAME,
    	                               "Local class not compatible:" +
    	                               " stream classdesc externalizationVersionUID=" + oldID +
    	                               " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

  /**
   * For internal use.   Read a version of this class's serialized form, which is identified
   * by the unique ID {@link #EXTERNALIZATION_VERSION_UID}.
   *
   * @param input  The stream from which to read.
   * @param withId The version identifier for the serialized form.
   */
	  private boolean readVersion957977401221134810L(ObjectInput input, long withId, boolean skipHierarchyOps) throws IOException, ClassNotFoundException {
	  
	  // Nothing follows the stamp in the current form.
	  return true;
	}

  
  /**
   * Returns the BaselineConfiguration for the given ConfiguredVersion.
   *
   * If Integrity is expected, the ConfiguredVersion should be refreshed from
   * the database.
   *
   * @param cv - The ConfiguredVersion
   * @return The Configuration for given parameter
   */
  public static ConfiguredMaster getConfigurationFor(BaselineConfigurationVersion cv) {
    // Throws ClassCastException if the version's master is not a BaselineConfigurationMaster.
    BaselineConfigurationMaster cvm = (BaselineConfigurationMaster) cv.getMaster();
    return cvm.getConfigurationFor();
  }

  /**
   * Returns the SerialNumberedConfiguredMaster for the given SerialNumberedConfiguredInstanceVersion.
   *
   * If Integrity is expected, the SerialNumberedConfiguredInstanceVersion should be refreshed from
   * the database.
   *
   * @param sncv - The SerialNumberedConfiguredInstanceVersion.
   * @return The SerialNumberedConfiguredMaster for the given parameter.
   */
  public static SerialNumberedConfiguredMaster getInstanceOf(SerialNumberedConfiguredInstanceVersion sncv) {
    // Same cast rule applies here: the master must be a SerialNumberedConfiguredInstanceMaster.
    SerialNumberedConfiguredInstanceMaster scm = (SerialNumberedConfiguredInstanceMaster) sncv.getMaster();
    return (SerialNumberedConfiguredMaster) scm.getInstanceOf();
  }

  
  /**
   * This is method is a convinience method to retrieve a ConfigSpec for the BaselineConfiguration.
   * The specification for the BaselineConfiguration requires that the configuration is
   * supplied.
   *
   * If Integrity is expected, the ConfiguredVersion should be refreshed from
   * the database.
   *
   * @param cv - The ConfiguredVersion
   * @return A specification for the BaselineConfiguration returned from the ConfiguredVersion
   */
  public static BaselineConfigurationConfigSpec getConfigSpecForConfiguration(BaselineConfigurationVersion cv) throws WTPropertyVetoException {
    return BaselineConfigurationConfigSpec.newBaselineConfigurationConfigSpec(cv);
  }

  /**
   * This is method is a convinience method to retrieve a ConfigSpec for the
   * SerialNumberedConfiguredInstance.  The specification for the SerialNumberedConfiguredInstance
   * requires that the configuration is supplied.
   *
   * If Integrity is expected, the SerialNumberedConfiguredInstanceVersion
   * should be refreshed from the database.
   *
   * @param sncv - The SerialNumberedConfiguredInstanceVersion.
   * @param configuration - The Timestamp of a configuration.
   * @param isTimestamp - A boolean as to if the configuration is a timestamp or a state.
   * @return A specification for the SerialNumberedConfiguredInstance returned
   * from the SerialNumberedConfiguredInstanceVersion.
   */
  public static SerialNumberedConfiguredInstanceConfigSpec getConfigSpecForInstance(SerialNumberedConfiguredInstanceVersion sncv, Timestamp configuration, boolean isTimestamp) throws WTPropertyVetoException {
		return SerialNumberedConfiguredInstanceConfigSpec.newSerialNumberedConfiguredInstanceConfigSpec(
				sncv, configuration, isTimestamp);
  }


  /**
   * This is method is a convinience method to retrieve a ConfigSpec for the
   * SerialNumberedConfiguredInstance.  The specification for the SerialNumberedConfiguredInstance
   * requires that the configuration is supplied.
   *
   * If Integrity is expected, the SerialNumberedConfiguredInstanceVersion
   * should be refreshed from the database.
   *
   * @param sncv - The SerialNumberedConfiguredInstanceVersion.
   * @param configuration - The State from a given configuration.
   * @return A specification for the SerialNumberedConfiguredInstance returned
   * from the SerialNumberedConfiguredInstanceVersion.
   */
  public static SerialNumberedConfiguredInstanceConfigSpec getConfigSpecForInstance(SerialNumberedConfiguredInstanceVersion sncv, wt.lifecycle.State configuration) throws WTPropertyVetoException {
    return SerialNumberedConfiguredInstanceConfigSpec.newSerialNumberedConfiguredInstanceConfigSpec(sncv, configuration);
  }

  /**
   * This is method is a convinience method to retrieve a ConfigSpec for the
   * SerialNumberedConfiguredInstance.  The specification for the SerialNumberedConfiguredInstance
   * requires that the configuration is supplied.
   *
   * @param configuration - The State from a given configuration.
   * @return A specification for the SerialNumberedConfiguredInstance returned
   * from the SerialNumberedConfiguredInstanceVersion.
   */
  public static SerialNumberedConfiguredInstanceConfigSpec getConfigSpecForInstance(wt.lifecycle.State configuration) throws WTPropertyVetoException {
    return SerialNumberedConfiguredInstanceConfigSpec.newSerialNumberedConfiguredInstanceConfigSpec(configuration);
  }

  /**
   *  Returns a localized String representation of the dates corresponding to the
   *  SerialNumberedInstanceVersion passed to it by accessing their
   *  Incorporated and UnIncorporated attributes.
   */
  public static String  getIncorporatedAsString(SerialNumberedInstanceVersion version){
    Timestamp incorporated = version.getIncorporated();
    Timestamp unIncorporated = version.getUnIncorporated();
    // A missing incorporated date gives null whatever the unincorporated date is.
    if(incorporated == null){
      return null;
    }
    else if(unIncorporated == null){
      // Uses message 15 with one formatted date when only the start is set.
      return new WTMessage(RESOURCE, "15",
        new Object[]{wt.util.WTStandardDateFormat.format(incorporated)}).getLocalizedMessage();
    }
    else{
      // Uses message 16 with the incorporated date first and the unincorporated date second.
      return new WTMessage(RESOURCE, "16",
        new Object[]{wt.util.WTStandardDateFormat.format(incorporated), wt.util.WTStandardDateFormat.format(unIncorporated)}).getLocalizedMessage();
    }
  }

	/**
	 * Wraps the single master in a one-element result so that both overloads share one query path.
	 */
	static QueryResult getMemberLinks(BaselineConfigurationVersion clione,
			Mastered iteration) throws WTException {
		ObjectVector v = new ObjectVector();
		v.addElement(iteration);
		return ConfigurationHelper.getMemberLinks(clione,new QueryResult(v));     
	}  

//for all given masters, finds the baseline member links
	static QueryResult getMemberLinks(BaselineConfigurationVersion clione,
			QueryResult iterations) throws WTException {
		//early exit
		if(iterations.size()==0)
		      return new QueryResult();

		// Returns only the BaselineMember links. An empty input returns an empty result without
		// touching the database.
		ObjectVector v = new ObjectVector();   
		QuerySpec qs = new QuerySpec(BaselineMember.class);
		WTArrayList iterationsWt=new WTArrayList(iterations);

		//exclude the ConfigurationManageable subclasses that cannot belong to the given masters
		Set<Class<? extends ConfigurationManageable>> classesToExclude=new HashSet<Class<? extends ConfigurationManageable>>();
		// Every valid ConfigurationManageable subclass is excluded at first. The loop below
		// removes only the ones that can belong to the given objects.
		for(ClassInfo classInfo:(Vector<ClassInfo>) DatabaseInfoUtilities.getValidSubClassInfos(ConfigurationManageable.class))
			classesToExclude.add((Class<? extends ConfigurationManageable>) classInfo.getBusinessClass());
		// Runs once for each class in the given list, not once for each object.
		for(Iterator<Class<? extends Mastered>> itr=iterationsWt.classIterator();itr.hasNext();){
			Class<? extends Mastered> clazzIteration= itr.next();
			// Finds the class on the other side of the "iteration" role for this class. That class
			// itself stays in the query.
			Class clazzMaster=WTIntrospector.getClassInfo(clazzIteration).getOtherSideRole("iteration").getValidClass();
			classesToExclude.remove(clazzMaster); //the iteration class of these masters is queried, so it is not excluded
			for(ClassInfo classInfo:(Vector<ClassInfo>) DatabaseInfoUtilities.getValidSubClassInfos(clazzMaster)){
				// Keeps a subclass only if its "master" role points at exactly this class. The
				// check is equals, so a subclass of it does not match.
				Class actualML=classInfo.getOtherSideRole("master").getValidClass();
				if(actualML.equals(clazzIteration))
					classesToExclude.remove(classInfo.getBusinessClass());
			}
		}
		
		// The second FROM table. Index 0 is BaselineMember, and classIndex is used below to
		// address this table.
		int classIndex=qs.appendClassList(ConfigurationManageable.class, false);
		ClassTableExpression e;
		try{
			e=(ClassTableExpression) qs.getFromClause().getTableExpressionAt(classIndex);
			// Narrows the polymorphic query to the classes left in the set. A veto here is
			// rethrown as WTException.
			e.setExcludedDescendants(new ArrayList<Class<? extends ConfigurationManageable>>(classesToExclude));			
		}catch(WTPropertyVetoException exception){throw new WTException(exception);}


		// Restricts the query to links whose role A is the given baseline version.
		qs.appendWhere(new SearchCondition(BaselineMember.class,"roleAObjectRef.key.id",
				"=",PersistenceHelper.getObjectIdentifier(clione).getId()),new int[]{0});
		qs.appendAnd();                                                                
		// Joins the link's role B id to the ConfigurationManageable's id. The index array maps the
		// two sides to tables 0 and classIndex.
		qs.appendWhere(new SearchCondition(BaselineMember.class,"roleBObjectRef.key.id",
				ConfigurationManageable.class,"thePersistInfo.theObjectIdentifier.id"),new int[]{0,classIndex});
		qs.appendAnd();
		// Keeps only rows whose master id is one of the given objects' ids.
		qs.appendWhere(new SearchCondition(ConfigurationManageable.class,"masterReference.key.id",
				iterationsWt.toIdArray()),new int[]{classIndex});
		
		// Each row holds one object per FROM table in order. Only the link at position 0 is kept.
		for (Enumeration enum1 = PersistenceServerHelper.manager.query(qs).getEnumeration(); enum1.hasMoreElements();) {
			Object [] row = (Object []) enum1.nextElement();                                                                   
			v.addElement(row[0]);
		}
		return new QueryResult(v);


	}
	
}
