/*
 * Introspects model classes and writes every value their info objects expose into a plain-text
 * report per class. executeApp chooses among three paths: every package in the model registry, one
 * package, or a comma-separated list of class names. processRegistry feeds processPackage, which
 * feeds report(String, boolean). That method opens the output file and hands the info object to
 * exerciseClassInfo or exerciseLinkInfo, which descend into roles, properties, tables, views and
 * columns. All output passes through the private report(String), which writes only while the
 * shared out field holds an open file, so the file must be opened before any exercise method runs.
 */
package wt.introspection;

import java.beans.IndexedPropertyDescriptor;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.AppStarter;
import wt.util.LocaleUtilities;
import wt.util.MappedRegistry;
import wt.util.OutputFile;
import wt.util.UserMessage;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTStringUtilities;

/** 
Test the class info returned from WTIntrospector in every possible way.
The test for a class/interface name is in static properties representing
the model's registry values, and the packages specified there are
iterated.  For each class/interface name, a class info object (or link
info object) is returned from WTInstrospector and pumped for complete
information through all available methods.  These results are sent to
a file in the System property "wt.temp" if specificed, or in "C:\temp".

@see wt.introspection.ClassInfo
@see wt.introspection.WTIntrospector
*/
public class WTIntrospectorTest implements Runnable
{
   /**
    * Used only in report(String, boolean), to log an exception's text when no printed report is
    * being produced.
    */
   private static final Logger logger = LogR.getLogger(AliasDescriptor.class.getName());
	/**
	 * Current report file. It stays null until report(String, boolean) opens one with printReport
	 * true, and while it is null every exercise method still runs but its output is discarded.
	 */
	private OutputFile out;
	/**
	 * Appended to ".out" to form the report file suffix: "2" gives "part.WTPart.out2", while null
	 * or empty gives plain ".out".
	 */
	private String instance = "";
	/**
	 * The class name or list that run() reports on; processPackage sets it before starting a
	 * thread.
	 */
	private String classname;
	/**
	 * Passed with each name to WTIntrospector.getClassInfo; null when the command line gives no
	 * fourth argument.
	 */
	private String directory;
	private boolean printReport = true;
	private int classCounter = 0;
	/**
	 * Locale used for the localized display name and property description lookups, in place of the
	 * default ones.
	 */
	private static Locale locale;
	// When set ("wt.introspection.threaded"), each class of a package is reported on its own thread
	private static final boolean MULTI_THREADED;
	/**
	 * When true, exercisePropertyInfo skips three property names and prints several values only
	 * for persistent properties.
	 */
	private static final boolean AOP_CONVERT;
	/**
	 * Keys are package names and values are simple class names; processRegistry reads the keys and
	 * processPackage reads the values.
	 */
	private static MappedRegistry modelRegistry;	
	
	static {		
		// Initializing the Registry
		try {
			// The registry file is looked up in the directory named by the "wt.generation.bin.dir"
			// system property. On failure the error is only sent as a user message and
			// modelRegistry is left null.
			modelRegistry = MappedRegistry.get("modelRegistry.properties", System.getProperty("wt.generation.bin.dir") );  		
		}
		catch ( WTException ex ) {
			UserMessage.send( "Registry initialization error: " + ex );
		}
		
		// Defaults used when the local properties cannot be read. The catch below swallows any
		// Throwable, so class initialization never fails at this step.
		boolean mThreaded = false;
		boolean aopConvert = false;
		
		try
		{
          WTProperties props = WTProperties.getLocalProperties ();
		    mThreaded = props.getProperty("wt.introspection.threaded", false);
		    aopConvert = props.getProperty("wt.introspection.aop_convert", false);
		}
		catch( Throwable t ) {}
		
		// Assigned after the try so each final field is set exactly once, whether or not the
		// property lookup threw.
		MULTI_THREADED = mThreaded;
		AOP_CONVERT = aopConvert;
		String sLocale = System.getProperty("locale");
		// Without a "locale" system property, the Japan locale is used for all localized lookups.
		locale = (sLocale != null) ? LocaleUtilities.makeLocale(sLocale) : Locale.JAPAN;	
	}

    /**
     * printReport becomes true only for the text "true" in any letter case; "yes", "1" or null all
     * give false.
     */
    private WTIntrospectorTest( String printReport, String instance,
			String introspectionDirectory ) {
		this.printReport = "true".equalsIgnoreCase(printReport);		
		this.instance = instance;
		directory = introspectionDirectory;
	}
    /**
     * Dispatches on the argument. Null, empty, "registry" or "*" processes every registered
     * package. A name ending in "*" is passed through WTStringUtilities.trimTail at '.' and
     * processed as a package. Anything else goes to report with exceptions not suppressed, so
     * "a.B,c.D" reports two classes. The elapsed time is measured but not written anywhere.
     */
    public void executeApp(String className) throws Exception {
		long tStartTime = System.currentTimeMillis();
		
    	if ( className == null || className.length() == 0 || "registry".equalsIgnoreCase(className) || "*".equals(className) ) {
    	    processRegistry();
 

		} else if ( className.endsWith("*") ) {
    	    processPackage(WTStringUtilities.trimTail (className, '.'));
    	} else  {
    		report( className, false );
    	} 
    	
    	long tEndTime = System.currentTimeMillis();		
		long tElapsed = (tEndTime - tStartTime) / 1000L;
    }
	/**
	 * Hook for the attribute descriptors of a class; does nothing by default.
	 */
	protected void exerciseAttributeInfo( 
			AttributeDescriptor[] attributeDescriptors )
	{
	}

    /**
     * Writes class-level values, hierarchy, roles, properties and database info. This happens in
     * two separate try blocks, so an exception in the first block still lets roles, properties and
     * tables be reported. Each catch writes the exception text into the report and then continues.
     */
    protected void exerciseClassInfo( ClassInfo classInfo )
    {
    	try
    	{
			report("");
    		report("Class                           : " + classInfo.getClass().getName());
    		report("getDisplayName()                : " + classInfo.getDisplayName());
    		report("getDisplayName( \"" + locale + "\" )       : " + classInfo.getDisplayName( locale ));
    		report("getStandardIcon()               : " + classInfo.getStandardIcon());
    		report("getOpenIcon()                   : " + classInfo.getOpenIcon());
    		report("getClassname()                  : " + classInfo.getClassname());
			// The label is printed without a line break so the value from the next report call
			// lands on the same line. The null check is needed because out is null when no file is
			// open.
			if( out != null ){
				out.print("getBusinessClass()              : ");
			}
			// Business and concrete class lookups are caught separately, so a failed lookup prints
			// its nested cause in place of the value and the rest of the class still runs.
			try{
    			report("" + classInfo.getBusinessClass());
			}catch(WTIntrospectionException wie){
				report("" + wie.getNestedThrowable() );
			}
			if( out != null ){
				out.print("getConcreteClass()              : ");
			}
			try{
    			report("" + classInfo.getConcreteClass());
			}catch(WTIntrospectionException wie){
				report("" + wie.getNestedThrowable() );			
			}
    		try
    		{
    			report("getSerializableType()           : " + classInfo.getSerializableType());
    			// Version UIDs are only relevant for serializable business classes. A
    			// WTIntrospectionException in this block skips just the UID lines.
    			if (Serializable.class.isAssignableFrom(classInfo.getBusinessClass()) )
    			{
    				// Output Version UIDs if needed
    				if (Externalizable.class.isAssignableFrom(classInfo.getBusinessClass()))
    				{
    					long extVersionUID = classInfo.getExternalizationVersionUID();
    					report("getExternalizationVersionUID()  : " + extVersionUID);
    				}
    				// For an Externalizable class the serial UID is printed only when it differs
    				// from 1. For other serializable classes it is always printed, so an
    				// Externalizable class with serial UID 1 shows only its externalization UID.
    				if ( classInfo.getSerialVersionUID() != 1L || !Externalizable.class.isAssignableFrom(classInfo.getBusinessClass()) )
    				{
    					report("getSerialVersionUID()           : " + classInfo.getSerialVersionUID());			
    				}
    			}
    		} catch ( WTIntrospectionException ex ){ } 
    		report("isConcrete()                    : " + classInfo.isConcrete());
    		report("isPersistable()                 : " + classInfo.isPersistable());
    		report("getDatastoreElementType()       : " + classInfo.getDatastoreElementType());

    		// Now take a look at a few special cases for datastore element types, for non-persistables
    		if ( classInfo.getDatastoreElementType() != null &&
    			 ! classInfo.isPersistable() )
    		{
    			report("  getValue( WTIntrospector.OBJECT_NAME )        : " + classInfo.getValue("ObjectName"));
    			if ( classInfo.getDatastoreElementType() == DatastoreElementType.TABLE )
    			{
	    			report("  getValue( WTIntrospector.ORACLE_OPTIONS )     : " + classInfo.getValue("OracleOptions"));
	    			report("  getValue( WTIntrospector.SQL_SERVER_OPTIONS ) : " + classInfo.getValue("SQLServerOptions"));
    			}
    			if ( classInfo.getDatastoreElementType() == DatastoreElementType.ARRAY )
    			{
    				report("  getValue( WTIntrospector.ARRAY_TYPE )         : " + classInfo.getValue("ArrayType"));
    			}
    			if ( classInfo.getDatastoreElementType() == DatastoreElementType.SEQUENCE )
    			{
    				report("  getValue( WTIntrospector.SEED )               : " + classInfo.getValue("Seed"));
    				report("  getValue( WTIntrospector.INCREMENT )          : " + classInfo.getValue("Increment"));
    			}
    		}
    		
    		if( classInfo.isPersistable() )
    		{
    			report("getDataType()                   : " + classInfo.getDataType());
       		}
    		report("getParentClassInfo()            : " + classInfo.getParentClassInfo());
    		report("getParentInterfaceInfos(): ");
    		print( classInfo.getParentInterfaceInfos() );
    		report("getDirectDescendentInfos(): ");
			ClassInfo[] infos = classInfo.getDirectDescendentInfos();
			// The list is sorted by class name so the report order does not depend on the order
			// the introspector returns.
			Arrays.sort( infos, new ClassInfoComparator() );
    		print( infos );
    		report("getDescendentInfos(): ");
			infos = classInfo.getDescendentInfos();
			Arrays.sort( infos, new ClassInfoComparator() );
    		print( infos );
    	}
		catch( Exception ex )
		{
			// Handle the error and continue where it makes sense
			if(ex instanceof WTIntrospectionException){
				String key = ((WTIntrospectionException)ex).key;
				if ("4".equals(key)){
					UserMessage.send(ex.getLocalizedMessage());
				}else{
					ex.printStackTrace();
				}
			}else{
				ex.printStackTrace();
			}
			report(  ex.toString() );
		}

		try
    	{
    		report("");
    		report("getOtherSideRoles()        : ");
			RoleDescriptor[] roles = classInfo.getOtherSideRoles();
			// Sorted by role name, with ties broken by link class name (see
			// RoleDescriptorComparator).
			Arrays.sort( roles, new RoleDescriptorComparator() );
    		exerciseRoleInfos( roles );
    		// When at least one role exists, the first sorted role is also fetched through the
    		// by-name lookup, so that lookup appears in the report beside the list.
    		if (classInfo.getOtherSideRoles().length > 0) 
    		{
    			String roleName = roles[0].getName();
    			report("");
    			report("getOtherSideRole( \"" + roleName + "\" ) : ");
    			exerciseRoleInfo(classInfo.getOtherSideRole(roleName) );
    		}
    		report("");
            report("getPropertyDescriptors()   : ");
    		// A WTIntrospectionException from the property calls is written indented. It does not
    		// stop the database info that follows.
    		try
    		{
				PropertyDescriptor[] descriptors = classInfo.getPropertyDescriptors();
				Arrays.sort( descriptors, new PropertyDescriptorComparator() );
	    		exercisePropertyInfos( descriptors );
	    		// For the first sorted property, both the read-descriptor lookup and the plain
	    		// descriptor lookup are reported by name.
	    		if (classInfo.getPropertyDescriptors().length > 0) 
	    		{
	    			String propertyName = descriptors[0].getName();
	    			report("");
	    			report("getReadPropertyDescriptor( \"" + propertyName + "\" ) : ");
	    			exercisePropertyInfo(classInfo.getReadPropertyDescriptor(propertyName) );
	    			report("");
					report("getPropertyDescriptor( \"" + propertyName + "\" ) : ");
					exercisePropertyInfo(classInfo.getPropertyDescriptor(propertyName) );
	    		}
			}
			catch (WTIntrospectionException wte)
			{
			   report( "  " + wte.toString() );
			}
    		// Runs inside the outer try, so an exception here is written by the catch below and
    		// does not end the program.
    		exerciseDatabaseInfo( classInfo.getDatabaseInfo() );
    	}
		catch( Exception ex )
		{
			// Handle the error and continue where it makes sense
			if(ex instanceof WTIntrospectionException){
				String key = ((WTIntrospectionException)ex).key;
				if ("4".equals(key)){
					UserMessage.send(ex.getLocalizedMessage());
				}else{
					ex.printStackTrace();
				}
			}else{
				ex.printStackTrace();
			}
			report(  ex.toString() );
		}
    }

    /**
     * Prints one column's values. An AliasDescriptor adds its table alias and base column, and the
     * SQL type code is turned into a name by sqlType. The linked property is shown by its
     * "DefinedAs" value when one is set, otherwise by its name.
     */
    protected void exerciseColumnInfo( ColumnDescriptor columnDescriptor )
    {
    	report("  getName()                : " + columnDescriptor.getName());
		if (columnDescriptor instanceof AliasDescriptor) {
			report("    getTableAlias()        : " + ((AliasDescriptor)columnDescriptor).getTableAlias());
			report("    getBaseColumnName()    : " + ((AliasDescriptor)columnDescriptor).getBaseColumnName());
		}
    	report("    getColumnName()        : " + columnDescriptor.getColumnName());
    	report("    getJavaType()          : " + columnDescriptor.getJavaType());
    	report("    getSQLType()           : " + sqlType(columnDescriptor.getSQLType()));
    	report("    getLength()            : " + columnDescriptor.getLength());
    	report("    getTableSpaceName()    : " + columnDescriptor.getTableSpaceName());
    	report("    getTableSize()         : " + columnDescriptor.getTableSize());
    	report("    isRequired()           : " + columnDescriptor.isRequired());
    	report("    isIndexed()            : " + columnDescriptor.isIndexed());
    	report("    isUnique()             : " + columnDescriptor.isUnique());
    	report("    isUpdatable()          : " + columnDescriptor.isUpdatable());
		report("    getDefaultValue()      : " + columnDescriptor.getDefaultValue());
		if (columnDescriptor.getPropertyDescriptor() == null) {
			report("    getPropertyDescriptor(): null");
		}else{
			if(columnDescriptor.getPropertyDescriptor().getValue("DefinedAs")!=null) {
		      report("    getPropertyDescriptor(): " + columnDescriptor.getPropertyDescriptor().getValue("DefinedAs"));
			}else{
		      report("    getPropertyDescriptor(): " + columnDescriptor.getPropertyDescriptor().getName ());
		   }
		}
    }

    /**
     * A null array writes nothing; otherwise each column is reported in array order.
     */
    protected void exerciseColumnInfos( ColumnDescriptor[] columnDescriptors )
    {
    	if ( columnDescriptors != null )
    	{
	        for (int i = 0; i < columnDescriptors.length; i++)
	        {
	        	exerciseColumnInfo( columnDescriptors[i] );
	        }
    	}
    }

    /**
     * Each criterion is printed as two table/column pairs with the operator between them.
     */
    protected void exerciseCriteria( CriteriaDescriptor criteria )
    {
  
    	report("    getTableName1()          : " + criteria.getTableName1());
    	report("    getColumnName1()         : " + criteria.getColumnName1());
    	report("    getOperator()            : " + criteria.getOperator());
    	report("    getTableName2()          : " + criteria.getTableName2());
    	report("    getColumnName2()         : " + criteria.getColumnName2());
    }

    /**
     * Criteria are numbered from 1 in the report; a null array writes nothing.
     */
    protected void exerciseCriterion( CriteriaDescriptor[] criteria )
    {
    	if ( criteria != null )
    	{
	        for (int i = 0; i < criteria.length; i++)
	        {
	    		report("  Criteria "+(i+1));
	        	exerciseCriteria( criteria[i] );
	        }
    	}
    }

    /**
     * Works in two independent try blocks. The first covers table and view summaries plus
     * composite indices and uniques; the second covers base and view columns. An exception in the
     * first block still lets the columns be reported.
     */
    protected void exerciseDatabaseInfo( DatabaseInfo databaseInfo )
    {
    	try
    	{
    		report("");
    		report("getPackageName()                            : " + databaseInfo.getPackageName());
	    	report("getBaseTableInfo().getTablename()           : " + databaseInfo.getBaseTableInfo().getTablename());
    		report("getBaseTableInfo().getTableSpaceName()      : " + databaseInfo.getBaseTableInfo().getTableSpaceName());
    		report("getBaseTableInfo().getTableSize()           : " + databaseInfo.getBaseTableInfo().getTableSize());
    		report("getBaseTableInfo().getIndexTableSpaceName() : " + databaseInfo.getBaseTableInfo().getIndexTableSpaceName());
	    	report("isAutoNavigate()                            : " + databaseInfo.isAutoNavigate());
	    	// A missing view is printed as "null" here, and the whole view section of the second
	    	// block is skipped.
	    	if (databaseInfo.getViewInfo() == null) {
		    	report("getViewInfo()                               : null");
		    } else {
    			report("getViewInfo().getViewname()                 : " + databaseInfo.getViewInfo().getTablename());
    		}
    		report("");
    		report("getBaseTableInfo().getReplacedCompositeIndices(): ");
    		print( databaseInfo.getBaseTableInfo().getReplacedCompositeIndices() );
    		report("");
    		report("getBaseTableInfo().getCompositeIndices(): ");
    		print( databaseInfo.getBaseTableInfo().getCompositeIndices() );
    		report("");
    		report("getBaseTableInfo().getCompositeUniques(): ");
    		print( databaseInfo.getBaseTableInfo().getCompositeUniques() );
    		report("");
    		report("getBaseTableInfo().getReplacedCompositeUniques(): ");
    		print( databaseInfo.getBaseTableInfo().getReplacedCompositeUniques() );
    	}
		catch( Exception ex )
		{
			// Handle the error and continue where it makes sense
			ex.printStackTrace();
			report(  ex.toString() );
		}

    	try
    	{
			report("");
			report("getBaseTableInfo().getColumnDescriptors() : ");
			ColumnDescriptor[] descrs = databaseInfo.getBaseTableInfo().getColumnDescriptors();
    		// Columns are sorted by name for the listing. Then the first entry of the descriptor
    		// array is fetched again through the by-name lookup and reported.
    		Arrays.sort( descrs, new ColumnDescriptorComparator() );
			exerciseColumnInfos( descrs );
    		if ( databaseInfo.getBaseTableInfo().getColumnDescriptors().length > 0 )
    		{
    			String columnName = databaseInfo.getBaseTableInfo().getColumnDescriptors()[0].getName();
    			report("");
    			report("getBaseTableInfo().getColumnDescriptor( \"" + columnName + "\" ) : ");
    			exerciseColumnInfo(databaseInfo.getBaseTableInfo().getColumnDescriptor(columnName) );
    		}
	    	// View classes, table aliases, join criteria and view columns are reported only when
	    	// the class has a view.
	    	if (databaseInfo.getViewInfo() != null) {
	    		report("");
	    		report("getViewInfo().getClasses() : ");
	    		print( databaseInfo.getViewInfo().getClasses() );
	    		report("");
	    		report("getViewInfo().getTableAliases() : ");
	    		print( databaseInfo.getViewInfo().getTableAliases() );
	    		report("");
	    		report("getViewInfo().getCriterion() : ");
	    		exerciseCriterion( databaseInfo.getViewInfo().getCriterion() );
	    		report("");
	    		report("getViewInfo().getColumnDescriptors() : ");
				ColumnDescriptor[] descriptors = databaseInfo.getViewInfo().getColumnDescriptors();
	    		Arrays.sort( descriptors, new ColumnDescriptorComparator() );
				exerciseColumnInfos( descriptors );
    			if ( databaseInfo.getViewInfo().getColumnDescriptors().length > 0 )
    			{
    				String columnName = databaseInfo.getViewInfo().getColumnDescriptors()[0].getName();
    				report("");
    				report("getViewInfo().getColumnDescriptor( \"" + columnName + "\" ) : ");
    				exerciseColumnInfo(databaseInfo.getViewInfo().getColumnDescriptor(columnName) );
	    		}
			}
		}
		catch( Exception ex )
		{
			// Handle the error and continue where it makes sense
			ex.printStackTrace();
			report(  ex.toString() );
		}
	}

    /**
     * Reports the class-level part first through exerciseClassInfo, then the link values. Role A
     * is reported directly, through getRole by its name, and through getOtherRole. Each alias of
     * either role is then resolved through getRole. Any exception here is written into the report.
     */
    protected void exerciseLinkInfo( LinkInfo linkInfo )
    {
    	exerciseClassInfo( linkInfo );
    	try 
    	{
    		report("");
    		report("isAttributed()             : " + linkInfo.isAttributed());
    		report("isDerived()                : " + linkInfo.isDerived());
    		report("isLinkTable()              : " + linkInfo.isLinkTable());
    		report("getReferenceName()         : " + linkInfo.getReferenceName());
    		report("getReferenceType()         : " + linkInfo.getReferenceType());
    		report("");
    		report("getRoleA() : ");
    		exerciseRoleInfo( linkInfo.getRoleA() );
    		report("getRoleB() : ");
    		exerciseRoleInfo( linkInfo.getRoleB() );
    		report("getRole(" + "\"" + linkInfo.getRoleA().getName()+ "\") : ");
    		exerciseRoleInfo( linkInfo.getRole(linkInfo.getRoleA().getName()) );
    		report("getOtherRole(" + linkInfo.getRoleA().getName() + ") : ");
    		exerciseRoleInfo( linkInfo.getOtherRole( linkInfo.getRoleA() ) );

    		String[] aliasRoleA = linkInfo.getAliasesRoleA();
    		// Alias arrays that are null or empty add no section.
    		if ( aliasRoleA != null && aliasRoleA.length > 0 )
    		{
    			report("");
    			report("RoleA Aliases:");
	    		for (int i = 0; i < aliasRoleA.length; i++)
		        {
		    		report("getRole(" + "\"" + aliasRoleA[i] + "\") : ");
		    		exerciseRoleInfo( linkInfo.getRole( aliasRoleA[i]) );
		        }
    		}
    		String[] aliasRoleB = linkInfo.getAliasesRoleB();
			if ( aliasRoleB != null && aliasRoleB.length > 0 )
			{
				report("");
				report("RoleB Aliases:");
		    	for (int i = 0; i < aliasRoleB.length; i++)
			    {
		    		report("getRole(" + "\"" + aliasRoleB[i] + "\") : ");
		    		exerciseRoleInfo( linkInfo.getRole( aliasRoleB[i]) );
			    }
			}
    	}
		catch( Exception ex )
		{
			// Handle the error and continue where it makes sense
			ex.printStackTrace();
			report(  ex.toString() );
		}
    }

	/**
	 * Prints one property's standard bean values and the extra values stored under string keys.
	 * With AOP_CONVERT set, the properties "classInfo", "conceptualClassname" and "businessType"
	 * produce no output at all.
	 */
	protected void exercisePropertyInfo( PropertyDescriptor propertyDescriptor )
	{
		// With AOP conversion these properties are not reported
		if(AOP_CONVERT && ("classInfo".equals(propertyDescriptor.getName()) || "conceptualClassname".equals(propertyDescriptor.getName()) ||
		   "businessType".equals(  propertyDescriptor.getName()) )){
			return;
		}
		report("  getName()                                     : " + propertyDescriptor.getName());
		report("    getValue( WTIntrospector.DISPLAY_ENTRY )    : " + propertyDescriptor.getValue("DE"));
		report("    getDisplayName()                            : " + propertyDescriptor.getDisplayName());
		report("    getShortDescription()                       : " + propertyDescriptor.getShortDescription());
		report("    getValue( WTIntrospector.LOCALIZABLE )      : " + propertyDescriptor.getValue("Localizable"));
		report("    isHidden()                                  : " + propertyDescriptor.isHidden());
		report("    isExpert()                                  : " + propertyDescriptor.isExpert());
		report("    isBound()                                   : " + propertyDescriptor.isBound());
		report("    isConstrained()                             : " + propertyDescriptor.isConstrained());
		report("    getPropertyType()                           : " + propertyDescriptor.getPropertyType());
		report("    getReadMethod()                             : " + propertyDescriptor.getReadMethod());
		report("    getWriteMethod()                            : " + propertyDescriptor.getWriteMethod());
		if (propertyDescriptor instanceof IndexedPropertyDescriptor) {
		      report("    getIndexedPropertyType()                    : " + ((IndexedPropertyDescriptor)propertyDescriptor).getIndexedPropertyType());
		      report("    getIndexedReadMethod()                      : " + ((IndexedPropertyDescriptor)propertyDescriptor).getIndexedReadMethod());
		      report("    getIndexedWriteMethod()                     : " + ((IndexedPropertyDescriptor)propertyDescriptor).getIndexedWriteMethod());
	    }
	    report("    getValue( WTIntrospector.DERIVED )          : " + propertyDescriptor.getValue("Derived"));
	    
	    report("    getValue( WTIntrospector.PERSISTENT )       : " + propertyDescriptor.getValue("Persistent"));
		// With AOP_CONVERT off, this block always prints. With it on, the block prints only when
		// the "Persistent" value reads "true".
		if( !AOP_CONVERT || "true".equals(propertyDescriptor.getValue("Persistent").toString()) ){
		   report("    getValue( WTIntrospector.QUERY_NAME )       : " + propertyDescriptor.getValue("QueryName"));
		   report("    getValue( WTIntrospector.STRING_CASE )      : " + propertyDescriptor.getValue("StringCase"));
		   report("    getValue( WTIntrospector.INITIAL_VALUE )    : " + propertyDescriptor.getValue("Initial Value"));
		   report("    getValue( WTIntrospector.REQUIRED )         : " + propertyDescriptor.getValue("Required"));
		   // With AOP_CONVERT on, limits are left out for properties that have a value-set method.
		   if( !AOP_CONVERT || propertyDescriptor.getValue("ValueSetMethod") == null ){
		      report("    getValue( WTIntrospector.LOWER_LIMIT )      : " + propertyDescriptor.getValue("LowerLimit"));
		      report("    getValue( WTIntrospector.UPPER_LIMIT )      : " + propertyDescriptor.getValue("UpperLimit"));
		   }
		   report("    getValue( WTIntrospector.UPDATEABLE )       : " + propertyDescriptor.getValue("Updateable"));
		   report("    getValue( WTIntrospector.CHANGEABLE )       : " + propertyDescriptor.getValue("Changeable"));
   		}
   		report("    getValue( WTIntrospector.VALUE_SET_METHOD ) : " + propertyDescriptor.getValue("ValueSetMethod"));
   		// && binds tighter than ||, so with AOP_CONVERT on the constrained type prints only when
   		// it is present and differs from the property type. A String property whose constrained
   		// type is "java.lang.String" prints nothing here.
   		if ( ! AOP_CONVERT || propertyDescriptor.getValue("ConstrainedType") != null && 
   			! propertyDescriptor.getPropertyType().getName().equals( propertyDescriptor.getValue("ConstrainedType").toString() ) )
		{
   		   report("    getValue( WTIntrospector.CONSTRAINED_TYPE ) : " + propertyDescriptor.getValue("ConstrainedType"));
		}
	    report("    getValue( WTIntrospector.DEFINED_AS )       : " + propertyDescriptor.getValue("DefinedAs"));
		if( !AOP_CONVERT || "true".equals(propertyDescriptor.getValue("Persistent").toString()) ){
		   // The stored value is cast to Integer and named by sqlType: 12 prints
		   // "java.sql.Types.VARCHAR", and no value prints "null".
		   Integer val = (Integer)propertyDescriptor.getValue("ModeledPersistentType");
		   String sModelPt = val == null ? "null" : sqlType( val.intValue() );
		   report("    getValue(WTIntrospector.MODELED_PERSISTENT_TYPE): " + sModelPt);
   		}
		
		//ClassInfo.getPropertyDisplayName( PropertyDescriptor, java.util.Locale)
		report("    ClassInfo.getPropertyDisplayName( pd, \"" + locale + "\" )     : " +
			   ClassInfo.getPropertyDisplayName( propertyDescriptor, locale ));
		//ClassInfo.getPropertyShortDescription( PropertyDescriptor, java.util.Locale)
		report("    ClassInfo.getPropertyShortDescription( pd, \"" + locale + "\" )  : " +
			   ClassInfo.getPropertyShortDescription( propertyDescriptor, locale ));
	}

    /**
     * Reports each descriptor in array order; callers sort the array first.
     */
    protected void exercisePropertyInfos( PropertyDescriptor[] propertyDescriptors ) {
    	for (int i = 0; i < propertyDescriptors.length; i++)	{
    		PropertyDescriptor propertyDescriptor = propertyDescriptors[i];
    		exercisePropertyInfo(propertyDescriptor);
    	}
	}

    /**
     * Does not catch anything. A WTIntrospectionException, for example from getLinkInfo, goes up
     * to the caller's try block, which stops the remaining roles in that listing.
     */
    protected void exerciseRoleInfo( RoleDescriptor roleDescriptor )
            throws WTIntrospectionException  {
    		report("  getName()                : " + roleDescriptor.getName());
	    	report("    getDisplayName()       : " + roleDescriptor.getDisplayName());
	    	report("    getLinkInfo()          : " + roleDescriptor.getLinkInfo().getClassname());
	    	report("    getValidClassInfo()    : " + roleDescriptor.getValidClassInfo());
			report("    getCardinality()       : " + roleDescriptor.getCardinality());
    		report("    isMultiple()           : " + roleDescriptor.isMultiple());
    		report("    isUnbounded()          : " + roleDescriptor.isUnbounded());
    		report("    isOptional()           : " + roleDescriptor.isOptional());
    		report("    isNavigable()          : " + roleDescriptor.isNavigable());
    		report("    isAutoNavigate()       : " + roleDescriptor.isAutoNavigate());
    		report("    isOwner()              : " + roleDescriptor.isOwner());
    		report("    isCascade()            : " + roleDescriptor.isCascade());
    		report("    getOtherRole()         : " + roleDescriptor.getOtherRole());
    }

    /**
     * Reports each role in order and stops at the first role that throws.
     */
    protected void exerciseRoleInfos( RoleDescriptor[] roles ) throws WTIntrospectionException {
    	for (int i = 0; i < roles.length; i++)
        {
    		RoleDescriptor role = roles[i];
    		exerciseRoleInfo(role);
        }
	}

	/**
	 * With no arguments, does nothing. Otherwise AppStarter.setupProperties receives all
	 * arguments, and only the positional ones before any trailing "name=value" arguments reach the
	 * tool. Exit status is 0 on success and 1 on any exception.
	 */
	public static void main(java.lang.String[] args) {
		if ( args.length > 0 )
		{

			try {

				AppStarter.setupProperties( args );
				// Take care to not send args with "=" to WTIntrospectorTest 
				int ii = args.length;
				// Scans from the end for the last argument without '='. For {"wt.part.WTPart",
				// "true", "a=b"}, ii stops at index 1, the ++ makes it 2, and two arguments are
				// kept. Only trailing '=' arguments are dropped.
				while ( ii-- > 0 )
				{
					if ( args[ ii ].indexOf('=') < 0 )
					{
						ii++; // last value found
						break; 
					}
				}
				// If every argument contains '=', the loop leaves ii at -1. Clamping gives 0,
				// which makes args empty, so executeApp gets "" and processes the whole registry.
				if ( ii < 0 ) ii = 0;
				
				if ( ii < args.length )
				{
					// Make new args to only encompass the program arguments
					String[] pargs = new String[ ii ];
					System.arraycopy( args, 0, pargs, 0, ii );
					args = pargs;
				}
								
				/* Syntax: 
				   ...WTInstrospectorTest <classname> [ <report "true" | "false" > [ <instance > [ <directory>] ] ]
				*/
				String report = ( args.length > 1 ) ? args[1] : "true";
				String instance = ( args.length > 2 ) ? args[2] : "";
				String directory = ( args.length > 3 ) ? args[3] : null;
				
				WTIntrospectorTest test = new WTIntrospectorTest( report, instance, directory );
				test.executeApp( ( args.length > 0 ) ? args[0] : "" );
				System.exit(0);
			}
			catch (WTException wte)
			{
				UserMessage.send( "WTIntrospectorTest exception: " + wte );
				UserMessage.send( " ------" );
				UserMessage.send( wte.getLocalizedMessage() );
				UserMessage.send( " ------" );
				UserMessage.send( WTException.getNestedExceptionString( "XXX" ) );
				UserMessage.send( " ------" );
				wte.printStackTrace();
				System.exit(1);
			}
			catch( Throwable ex )
			{
				UserMessage.send( "WTIntrospectorTest exception: " + ex );

				UserMessage.send( " ------" );
				ex.printStackTrace();
				System.exit(1);
			}
		}
	}

	/**
	 * Writes one indented line per element. An element that is itself an array is announced with
	 * its index and printed recursively, one level of indentation deeper each time.
	 */
	protected void print( Object[] array ) {
		for (int i = 0; i < array.length; i++)	{
			if (array[i].getClass().isArray())	{
				report( " Nested Array (" + i + "):" );
				print((Object[])array[i]);
			}
			else
				report("  " + array[i].toString() );
		}
	}

	/**
	 * Writes one indented line per remaining element, using up the enumeration.
	 */
	protected void print( Enumeration enumeration ) {
		while ( enumeration.hasMoreElements() )
		{
			report( "  " + enumeration.nextElement().toString());
		}
	}

    /**
    * Introspect eligible classes within a package. The simple class names for
    * the package are fetched from wt.util.MappedRegistry.
    *<BR><BR>
    * Note that ClassInfo objects can only be build for classes that implement
	* wt.introspection.ObjectMappable, wt.introspection.DatastoreElement or 
	* specified as an interface (we can't handle a meta class with reflection
	* to determine if this our goal).  The Rule.hasInfoObject method determines
	* if this is the case.
	*
	* @param packageName the package to process the classes within. This is the
	* part of a fully qualified class name excluding the ending class name. For
	* example: wt.part
    */
    protected void processPackage( String packageName ) {
	
    	// Sent as a user message, not written into any report file.
    	UserMessage.send( "  Processing package: " + packageName );
		
		// Each value is a simple class name that is prefixed with the package and '.' to form the
		// full name.
		Iterator libraryConstIterator = modelRegistry.values(packageName);
		
		while ( libraryConstIterator.hasNext() ) {
			// Produce the full class name..
			String fullClassName = packageName + '.' + (String) libraryConstIterator.next();
			// Rule.hasInfoObject filters names before any class is loaded. The loaded class must
			// then be an interface or assignable to the Rule's ObjectMappable or DatastoreElement
			// types.
			if ( !Rule.hasInfoObject(fullClassName) ) continue;
			try {

				Class clazz = Class.forName(fullClassName);				
			
				if ( clazz.isInterface() || 
					Rule.OBJECT_MAPPABLE.isAssignableFrom(clazz) || 
					Rule.DATASTORE_ELEMENT.isAssignableFrom(clazz) ) {
				
                    // In threaded mode, each class gets a fresh instance with the same settings,
                    // so each thread opens and closes its own out field. printReport round-trips
                    // through its string form to satisfy the constructor's "true" check. Both
                    // paths report with exceptions suppressed.
                    if (MULTI_THREADED ) {
                    			WTIntrospectorTest intro = 
                    				new WTIntrospectorTest(new Boolean(printReport).toString(), this.instance, this.directory);
								intro.classname = fullClassName;
								(new Thread (intro)).start ();
					}else
			            report (fullClassName, true); 
                }
			} catch( java.lang.ClassNotFoundException cnfe )       {
				UserMessage.send("*** " + fullClassName + " .class file not found" );
			} catch( java.lang.ExceptionInInitializerError eiie ){
				UserMessage.send("*** " + fullClassName + " cannot be loaded: " + eiie.toString() );			
			} catch( java.lang.LinkageError le ) {
				UserMessage.send("*** " + fullClassName + " cannot be loaded: " + le.toString() );
           }			
		}
 	}
 	
 	/**
 	 * A key equal to the previous one is skipped, so consecutive repeats of a package are
 	 * processed once. A repeat that is not adjacent would be processed again.
 	 */
 	protected void processRegistry() {
    	UserMessage.send("Processing all registered packages...");
        Iterator packages = modelRegistry.keys();
		String packageName = null;
		String previousPackageName = null;
		while ( packages.hasNext() ) {
			packageName = (String) packages.next();
			if ( packageName.equals(previousPackageName) ) continue;
			processPackage(packageName);
			previousPackageName = packageName;
		}
    }

	/**
	 * Silently drops the message when no report file is open, which is how printReport false
	 * yields no output.
	 */
	private void report( String msg )
	{
		if ( out != null )
		{
			out.println( msg );
		}
	}

    /**
     * Splits the input on commas. A token ending in "*" is treated as a package, and each other
     * name with an info object gets its own file. "wt.part.WTPart" with an empty instance becomes
     * "part.WTPart.out" in the "wt.temp" directory. logOpen is reset per name so the finally block
     * closes only a file opened for that name.
     */
    public void report( String classnames, boolean suppressExceptions) {
        boolean logOpen = false;
        StringTokenizer names = new StringTokenizer(classnames, ",");
        while ( names.hasMoreTokens() )
        {
            String name = names.nextToken();
            logOpen = false;
			
    		if ( name.endsWith("*") ) {
				processPackage( WTStringUtilities.trimTail (name, '.') );
				continue;
			}
	
		    try
		    {
				if ( Rule.hasInfoObject(name) ) {
					ClassInfo classInfo;
					classInfo = WTIntrospector.getClassInfo( name , directory);
					if ( printReport ) {
						// Output file suffix depends on the instance
						String outFile = instance == null ||
							instance.length() == 0 ? ".out" : ".out" + instance;        	
						String tempDir = System.getProperty("wt.temp", "C:"+ File.separator+"temp" );
						out = OutputFile.get(tempDir+ File.separator + WTIntrospectorTest.tail(name,'.',2) + outFile );
						logOpen = out.open();
					}		
					if ( classInfo instanceof LinkInfo ) {
						exerciseLinkInfo( (LinkInfo) classInfo );
					} else {
						exerciseClassInfo( classInfo );
					}
				} else {
					UserMessage.send( "*** " + name + " does not meet criteria for having an info object" );
				} 		
		    }
			catch ( WTException wte ) {
				// A failing class is silent in package runs. Otherwise the exception goes to a
				// stack trace when reports print, or to the logger when they don't, and into the
				// report if a file is open.
				if ( ! suppressExceptions ) {
					if ( printReport )
						wte.printStackTrace();
					else
						logger.info( wte.toString() );
					
					if ( logOpen )
						report( wte.toString() );
				}
			}
			finally {
				if ( logOpen ) out.close();				
			}
		}
    }
	
    /**
     * Orders by String.compareTo on the name, which compares UTF-16 code units, so "Zeta" sorts
     * before "alpha".
     */
    private final static class ColumnDescriptorComparator 
		implements Comparator<ColumnDescriptor>
    {
    	public final int compare( ColumnDescriptor a, ColumnDescriptor b )
    	{
    		return a.getName().compareTo( b.getName() );
    	}
    }
	
    private final static class PropertyDescriptorComparator 
		implements Comparator<PropertyDescriptor>
    {
    	public final int compare( PropertyDescriptor a, PropertyDescriptor b )
    	{
    		return a.getName().compareTo( b.getName() );
    	}
    }
	
    /**
     * Orders by role name, with ties broken by link class name. If the link lookup throws, compare
     * returns 0 and the two roles keep their tie.
     */
    private final static class RoleDescriptorComparator 
		implements Comparator<RoleDescriptor>
    {
    	public final int compare( RoleDescriptor a, RoleDescriptor b )
    	{
    		int c = a.getName().compareTo( b.getName() );
			
    		if ( c == 0 )
    		{
	    		try
	    		{
	    			return a.getLinkInfo().getClassname().compareTo( 
	    			   b.getLinkInfo().getClassname() );
	    		}
	    		catch( WTIntrospectionException wte )
	    		{
	    			
	    		}
    		}
			
			return c;
    	}
    }
	
    /**
     * Orders by full class name using String.compareTo.
     */
    private final static class ClassInfoComparator 
		implements Comparator<ClassInfo>
    {
    	public final int compare( ClassInfo a, ClassInfo b )
    	{
    		return a.getClassname().compareTo( b.getClassname() );
    	}
    }
	
	/**
	 * Thread entry point for threaded package runs. It reports the stored class name with
	 * exceptions suppressed, using this instance's own out field.
	 */
	public void run() {
		report (classname, true); 
	}

	/**
	 * Affects the suffix of report files opened after this call.
	 */
	public void setInstance( String instance )
	{
		this.instance = instance;
	}

	/**
	 * Takes effect at the next class reported; a file already open stays open.
	 */
	public void setPrintReport( boolean printReport )
	{
		this.printReport = printReport;
	}

	/**
	 * Maps a type code to the name of its java.sql.Types constant. Three negative codes map to
	 * WTTypes names. Any code not listed, such as 3 (java.sql.Types.DECIMAL), gives "Unknown
	 * Value: 3".
	 */
	public static String sqlType( int code )
	{
		if ( code == java.sql.Types.LONGVARBINARY )
			return "java.sql.Types.LONGVARBINARY";
		else if ( code == java.sql.Types.LONGVARCHAR )
			return "java.sql.Types.LONGVARCHAR";
		else if ( code == java.sql.Types.VARCHAR )
			return "java.sql.Types.VARCHAR";
		else if ( code == java.sql.Types.DATE )
			return "java.sql.Types.DATE";
		else if ( code == java.sql.Types.TIME )
			return "java.sql.Types.TIME";
		else if ( code == java.sql.Types.TIMESTAMP )
			return "java.sql.Types.TIMESTAMP";
		else if ( code == java.sql.Types.BIT )
			return "java.sql.Types.BIT";
		else if ( code == java.sql.Types.INTEGER )
			return "java.sql.Types.INTEGER";
		else if ( code == java.sql.Types.BIGINT )
			return "java.sql.Types.BIGINT";
		else if ( code == java.sql.Types.REAL )
			return "java.sql.Types.REAL";
		else if ( code == java.sql.Types.DOUBLE )
			return "java.sql.Types.DOUBLE";
		else if ( code == java.sql.Types.SMALLINT )
			return "java.sql.Types.SMALLINT";
		else if ( code == java.sql.Types.CHAR )
			return "java.sql.Types.CHAR";
		else if ( code == java.sql.Types.TINYINT )
			return "java.sql.Types.TINYINT";
		else if ( code == java.sql.Types.NUMERIC ) 
			return "java.sql.Types.NUMERIC";
		else if ( code == java.sql.Types.BLOB )
			return "java.sql.Types.BLOB";
		else if ( code == java.sql.Types.CLOB )
			return "java.sql.Types.CLOB";
		else if ( code == java.sql.Types.SQLXML )
			return "java.sql.Types.SQLXML";
		else if ( code == -766 )
			return "WTTypes.SEQUENCE";
		else if ( code == -767 )
			return "WTTypes.SMALLBLOB";
		else if ( code == -768 )
			return "WTTypes.INLINEBLOB";
		else if ( code == java.sql.Types.OTHER )
			return "java.sql.Types.OTHER";
		return "Unknown Value: " + code;
	}

	/**
	 * Return "last" components in a string.  The "last" components are arrived
	 * at through reading from "tail" to "head" the number of components specified
	 * by <b>lastComponents</b>, the number of "components" to recognize.  Thus,
	 * a "component" is a segment delimited by a passed in character...usually
	 * a '.' for a class name.
	 * 
	 * If lastComponents is set to 0, then the last component is 
	 * returned.  If, however, a string with no "components" is passed in (other
	 * than the null string), that string is returned.
	 * 
	 * @param 		text					text to find tail of
	 * @param		delimitChar				delimiting character
	 * @param		lastComponents			number of last components to return
	 * @return								"tail" of text
	 */
	public static String tail( String text, char delimitChar, int lastComponents ) {		
		// Holds the position of the last delimiter in the remaining head.
		int colonIndex;
		String head = text;
		String tail = "";
		
		// A request for zero components is treated as a request for one.
		if ( lastComponents == 0 ) lastComponents = 1;
		
		// Each pass moves one component from the end of head to the front of tail. For
		// ("wt.part.WTPart", '.', 2), the first pass gives "WTPart" and the second gives
		// "part.WTPart".
		for ( int i = 1; i <= lastComponents; i++ )	{ 
			colonIndex = head.lastIndexOf( delimitChar );
			// Stops when no delimiter is left, or when the only one is at index 0, so the leading
			// component never joins the tail. ("a.b", '.', 3) returns "b", and ".Foo" comes back
			// unchanged.
			if ( colonIndex <= 0 ) break;			
			if ( i == 1 ) {
				tail = head.substring(colonIndex + 1);
			} else {
				tail = head.substring(colonIndex + 1) + delimitChar + tail;
			}
			head = head.substring( 0, colonIndex );
		} 
		// An empty tail means not even one split happened, so the whole text is returned; "Foo"
		// gives "Foo", as does any negative lastComponents.
		return (tail.length() == 0) ? head : tail;
	}
}
