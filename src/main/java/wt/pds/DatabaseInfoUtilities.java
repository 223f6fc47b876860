package wt.pds;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.sql.Types;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.fc.DatastoreArray;
import wt.fc.DatastoreElement;
import wt.fc.LobLocator;
import wt.fc.ObjectMappable;
import wt.fc.Persistable;
import wt.introspection.AliasDescriptor;
import wt.introspection.BaseTableInfo;
import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.DatabaseInfo;
import wt.introspection.DatabaseViewInfo;
import wt.introspection.LinkInfo;
import wt.introspection.TableInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pom.DatastoreException;
import wt.pom.PersistenceException;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.FromClause;
import wt.query.TableExpression;
import wt.util.CaseKind;
import wt.util.WTException;

public class DatabaseInfoUtilities {
	
	public final static boolean BASE_TABLE = true;
	public final static boolean VIEW = false;
	public final static String NOT_AVAILABLE = "N/A";

	private final static String RESOURCE = pdsResource.class.getName() ;
	private final static String ATTRIBUTE_NAME_DELIMITERS = "." + ">"; 
	
	/**
	 * Maps primitive type names to wrapper classes for getJavaClass, since Class.forName cannot
	 * load primitives.
	 */
	private static Hashtable primitiveMap = new Hashtable();
	
	static {
		primitiveMap.put( "boolean", Boolean.class );
		primitiveMap.put( "char", Character.class );
		primitiveMap.put( "byte", Byte.class );
		primitiveMap.put( "short", Short.class );
		primitiveMap.put( "int", Integer.class );
		primitiveMap.put( "long", Long.class );
		primitiveMap.put( "float", Float.class );
		primitiveMap.put( "double", Double.class );
	}
	
	private final static String ARRAY_ITEM		= "item";
	/**
	 * The default datastore is fetched once when the class loads and shared by every call.
	 */
	private final static Datastore DATASTORE = DataServiceFactory.getDefault().getDatastore();

	/**
	 * Get the ColumnDescriptor for the column name from the ClassInfo object.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info the ClassInfo object that has a TableInfo object.
	 * @param baseName the SQL column name.
	 * @return the desired ColumnDescriptor object.
	 */
	public static ColumnDescriptor findColumnDescriptor(ClassInfo info, String baseName) throws PersistenceException {
		ColumnDescriptor col = null;
		
		ColumnDescriptor[] descriptors	= getBaseColumnDescriptors(info);
		// A class with no base table yields null descriptors, which is treated as an empty list.
		int size						= (descriptors == null) ? 0 : descriptors.length;
		
		for (int i=0; i<size; i++) {
			if (descriptors[i].getBaseColumnName().equals(baseName)) {
				col = descriptors[i];
				break;
			}
		}
		return col;
	}
	
	/**
	 * Get the base table column name for the column name from the ClassInfo object.
	 * This does account for possible view descriptions.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info the ClassInfo object that may have a view description.
	 * @param colName the class column name.
	 * @return the desired base table column name.
	 */
	public static String getSourceColumnName(ClassInfo info, String colName)
		throws PersistenceException
	{
		ColumnDescriptor col = null;
		try {
			DatabaseInfo dbInfo = (info == null) ? null : info.getDatabaseInfo();
		
			if (dbInfo != null) {
				TableInfo tInfo     = dbInfo.getViewInfo();
				// A view, when present, takes precedence; otherwise the base table is used.
				if (tInfo == null) tInfo = dbInfo.getBaseTableInfo();
				col     = tInfo.getColumnDescriptor(colName);
			}
		} catch (WTIntrospectionException ex) {
			throw new PersistenceException(ex);
		}

		// Null when info is null or the column name is unknown.
		return (col == null) ? null : col.getBaseColumnName();
	}
	
	public static String getSourceTableName(ClassInfo info, String colName)
		throws PersistenceException
	{
		TableInfo tableInfo	= null;
		try {
			DatabaseInfo dbInfo = (info == null) ? null : info.getDatabaseInfo();
			if (dbInfo != null) {
				tableInfo	= dbInfo.getViewInfo();
				
				if (tableInfo != null) {
					// The view info is cast to DatabaseViewInfo and its column descriptor to
					// AliasDescriptor; both casts assume the view describes every column through a
					// table alias.
					DatabaseViewInfo viewInfo	= (DatabaseViewInfo) tableInfo;			
					AliasDescriptor aDesc		= (AliasDescriptor) viewInfo.getColumnDescriptor(colName);
					String alias				= aDesc.getTableAlias();
					
					String[] aliases	= viewInfo.getTableAliases();
					ClassInfo[] infos	= viewInfo.getClasses();
					
					// Aliases and classes are parallel arrays; the matching alias index picks the
					// class whose base table actually holds the column.
					for (int i=0; i<aliases.length; i++) {
						if (alias.equals(aliases[i])) {
							tableInfo = infos[i].getDatabaseInfo().getBaseTableInfo();
							break;
						}
					}
				} else {
					// Without a view, the class's own base table is the source.
					tableInfo = dbInfo.getBaseTableInfo();
				}
			}
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}
		
		return (tableInfo == null) ? null : tableInfo.getTablename();
	}

	/**
	 * Get the string case property (uppercase, lowercase, as is) from the ColumnDescriptor.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param theClass the business class.
	 * @param theAttribute the attribute name.
	 * @return the desired string case value, null if none.
	 */
	public static String getStringCase(
		Class theClass,
		String theAttribute
	 ) throws WTException {
		 return getStringCase(getValidColumnDescriptor(theClass, theAttribute));
	}
	
	/**
	 * Convenience method for a ColumnExpression object is
	 * actually a ClassAttribute object.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param theColumn the column expression object
	 * @return the desired string case value, null if none.
	 */
	public static String getStringCase(
		ColumnExpression theColumn
	) throws WTException {
		String ret = null;
		
		// Only a ClassAttribute carries a column descriptor; other expressions give null.
		if (theColumn instanceof ClassAttribute) {
			ColumnDescriptor cd	= ((ClassAttribute) theColumn).getColumnDescriptor();
			ret	= getStringCase(cd);
		}
		return ret;
	}
	
	/**
	 * Return the table information needed to process the class.  If
	 * a view table is present, it takes precedence over the base table.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @return the TableInfo to be processed.
	 */
	public static TableInfo getValidTableInfo(ClassInfo info)
		throws PersistenceException
	{
		TableInfo tableInfo	= null;
		try {
			DatabaseInfo dbInfo = null;
			
			if (info != null) dbInfo = info.getDatabaseInfo();
			
			if (dbInfo != null) {
				tableInfo	= dbInfo.getViewInfo();
				if (tableInfo == null) tableInfo	= dbInfo.getBaseTableInfo();
			}
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}
		return tableInfo;
	}
	
	/**
	 * Return the base table information needed to process the class.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @return the TableInfo to be processed.
	 */
	public static TableInfo getBaseTableInfo(ClassInfo info)
		throws PersistenceException
	{
		BaseTableInfo tableInfo	= null;
		try {
			DatabaseInfo dbInfo = null;
			
			if (info != null) dbInfo = info.getDatabaseInfo();
			
			if (dbInfo != null) {
				tableInfo	= dbInfo.getBaseTableInfo();
			}
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}
		return tableInfo;		
	}

	/**
	 * Returns true if the table info is a base table.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info
	 * @return Return true if the table info is a base table. 
	 * @throws PersistenceException
	 */
	public static boolean isBaseTable(ClassInfo info)
		throws PersistenceException {
		TableInfo info2 = getValidTableInfo(info);
		return info2 instanceof BaseTableInfo;
	}
	
	/**
	 * Get the ColumnDescriptors from the TableInfo associated with a ClassInfo.  The ClassInfo or it's
	 * supertypes carry the TableInfo object.  This will go up into
	 * the Persistable class and return the columns for the BaseIdentity data.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info the ClassInfo object that has a TableInfo object.
	 * @return the desired ColumnDescriptor objects.
	 */
	public static ColumnDescriptor[] getValidColumnDescriptors(ClassInfo info)
		throws PersistenceException
	{
		ColumnDescriptor[]  theFinal	= null;
		ColumnDescriptor[]  col         = null;
		ColumnDescriptor[]  identity    = null;
		if (info != null) {
			try {
				// Array-backed classes keep their element type name under the "ArrayType" key;
				// that name must load through Class.forName or a PersistenceException is thrown.
				if (DatastoreArray.class.isAssignableFrom(info.getBusinessClass())) {
					Class clazz	= Class.forName(info.getValue("ArrayType").toString());
					int dsType	= DATASTORE.getType(clazz);
					
					// Types.OTHER means the datastore has no scalar mapping for the element type,
					// so the element class's own base table columns are used instead of a single
					// synthetic column.
					if (dsType == Types.OTHER) {
						col = getBaseColumnDescriptors(WTIntrospector.getClassInfo(clazz));
					} else {
						// A scalar element is modeled as one column named "item", sized by the
						// datastore's maximum length for that SQL type.
						col	= new ColumnDescriptor[] {
							new ColumnDescriptor(
								ARRAY_ITEM,
								clazz.getName(),
								ARRAY_ITEM,
								dsType,
								DATASTORE.getMaxLength(dsType),
								false,
								false,
								false,
								false,
								null,
								null
							)
						};
					}
				} else if (DatastoreElement.class.isAssignableFrom(info.getBusinessClass())) {
					col = getBaseColumnDescriptors(info);
				} else {
					col     = getValidTableInfo(info).getColumnDescriptors();
					
					// Persistable classes already carry the identity columns, so only other
					// classes get the Persistable columns appended below.
					if (info.isPersistable()) {
						return col;
					}
		
					identity = getValidTableInfo(WTIntrospector.getClassInfo(Persistable.class)).getColumnDescriptors();
		
					// Class columns come first and the identity columns after them; callers that
					// index into the result rely on this order.
					theFinal = new ColumnDescriptor[col.length + identity.length];
					System.arraycopy(col, 0, theFinal, 0, col.length);
					System.arraycopy(identity, 0, theFinal, col.length, identity.length);
				}
			} catch (ClassNotFoundException e) {
				throw new PersistenceException(e);
			} catch (WTIntrospectionException e) {
				throw new PersistenceException(e);
			}
		}
		// Null only when info is null or a branch produced no descriptors.
		return (theFinal == null) ? col : theFinal;
	}

	/**
	 * Get the ColumnDescriptors for the base table associated with the ClassInfo object.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info the ClassInfo object that has a TableInfo object.
	 * @return the desired ColumnDescriptor objects.
	 */
	public static ColumnDescriptor[] getBaseColumnDescriptors(ClassInfo info)
		throws PersistenceException
	{
		ColumnDescriptor[]  col         = null;
		
		try {
			TableInfo tableInfo     = getBaseTableInfo(info);
			col     = (tableInfo == null) ? null : tableInfo.getColumnDescriptors();
		} catch (WTIntrospectionException ex) {
			throw new PersistenceException(ex);
		}
			
		return col;
	}

	/**
	 * Get the ColumnDescriptor for the supplied column name.  If a ColumnDescriptor cannot be found
     * for the desired column name, a ColumnDescriptor for Persistable class is returned.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @return the ColumnDescriptor to be processed.
	 */
	public static ColumnDescriptor getValidColumnDescriptor(ClassInfo info, String colName)
		throws PersistenceException
	{
		ColumnDescriptor descriptor	= null;
		try {
			// A null info yields a null descriptor rather than an exception.
			if (info != null) descriptor = getValidTableInfo(info).getColumnDescriptor(colName);
		} catch (WTIntrospectionException e) {
			// On an introspection failure the column is looked up on Persistable instead, since
			// the identity columns live there; the first exception is the one reported if this
			// also fails.
			try {
				descriptor = getValidTableInfo(WTIntrospector.getClassInfo(Persistable.class)).getColumnDescriptor(colName);
			} catch (WTIntrospectionException e2) {
				throw new PersistenceException(e);
			}
		}
		return descriptor;
	}
	
	/**
	 * Get the ColumnDescriptor for the supplied column name.  If a ColumnDescriptor cannot be found
     * for the desired column name, a ColumnDescriptor for Persistable class is returned.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @return the ColumnDescriptor to be processed.
	 */
	public static ColumnDescriptor getValidColumnDescriptor(Class theClass, String theAttribute)
		throws PersistenceException
	{
		try {
			return  (theClass == null) ?
					null :
					getValidColumnDescriptor(WTIntrospector.getClassInfo(theClass), theAttribute);
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}        
	}

	/**
	 * Get the table name from the TableInfo associated with the ClassInfo object.  If
	 * the class has a view table defined, that will be returned.  The ClassInfo
 	 * or it's supertypes carry the TableInfo object.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info the ClassInfo object.
	 * @return the desired table name.
	 */
	public static String getValidTableName(ClassInfo info)
		throws PersistenceException
	{
		String tableName    = null;
		TableInfo tableInfo = getValidTableInfo(info);
		tableName       = (tableInfo == null) ? null : tableInfo.getTablename() ;
		return tableName;
	}
	
	/**
	 * Get the table name from the TableInfo associated with the ClassInfo object.  If
	 * the class has a view table defined, that will be returned.  The ClassInfo
 	 * or it's supertypes carry the TableInfo object.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param theClass the business object or class.
	 * @return the desired table name.
	 */
	public static String getValidTableName(Class theClass)
		throws PersistenceException
	{
		try {
			return  (theClass == null) ?
					null :
					getValidTableName(WTIntrospector.getClassInfo(theClass));
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}        
	}

	/**
	 * Get the base table name from the TableInfo associated with the ClassInfo object.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info the ClassInfo object.
	 * @return the desired table name.
	 */
	public static String getBaseTableName(ClassInfo info) throws PersistenceException {
		String tableName        = null;
		TableInfo tableInfo     = getBaseTableInfo(info);
		tableName       = (tableInfo == null) ? null : tableInfo.getTablename() ;
		return tableName;
	}

	/**
	 * Get the base table name from the TableInfo associated with the ClassInfo object.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param theClass the business object or class.
	 * @return the desired table name.
	 */
	public static String getBaseTableName(Class theClass) throws PersistenceException {
		try {
			return (theClass == null) ? null : getBaseTableName(WTIntrospector.getClassInfo(theClass));
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}	    
	}

	/**
	 * Get the column name from the TableInfo associated with the ClassInfo object.  If the
	 * view name is defined, it is used.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info the ClassInfo object.
	 * @param classColumnName the class column name.
	 * @return the desired SQL column name.
	 */
	public static String getValidColumnName( ClassInfo info, String classColumnName)
		throws PersistenceException
	{
		TableInfo tInfo;
		String column   = null;
		try {
			// Unlike the other lookups, info must not be null here; a null info throws
			// NullPointerException.
			DatabaseInfo dbInfo = info.getDatabaseInfo();
			DatabaseViewInfo viewInfo   = dbInfo.getViewInfo();
			
			// Views are addressed by their own column names, base tables by the underlying column
			// names.
			if (viewInfo == null) {
				tInfo   = dbInfo.getBaseTableInfo();
				column  = getValidColumnName( tInfo, classColumnName, BASE_TABLE, info);
			} else {
				column  = getValidColumnName( viewInfo, classColumnName, VIEW, info);
			}
		} catch (WTIntrospectionException ex) {
			throw new PersistenceException(ex);
		}
		
		return column;
	}

	/**
	 * Get the column name, either the base column name or the view column name,
	 * depending on whether the column is from a base table.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info the ColumnDescriptor object.
	 * @param isBaseTable true if this is a column from a base table.
	 * @return the desired SQL column name.
	 */
	public static String getValidColumnName(
		ColumnDescriptor info,
		boolean isBaseTable
	) throws PersistenceException {
		String column   = null;
		// True selects the underlying base column name, false the name as exposed by a view.
		if (isBaseTable) {
			column  = info.getBaseColumnName();
		} else {
			column  = info.getColumnName();        
		}
		return column;
	}
	
	/**
	 * Get all the subclass(s) of the class that are both persistable and concrete.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param theParent the parent class.
	 * @return the vector of ClassInfo objects that are valid.
	 */
	public static Vector getValidSubClassInfos(ClassInfo theParent)
		throws PersistenceException
	{
		Vector theIncludes = new Vector();
		ClassInfo[] decendants;
		
		try {
			// The parent itself is included first when it qualifies, so it precedes its
			// descendants in the result.
			if (theParent.isPersistable() && theParent.isConcrete()) {
					theIncludes.addElement(theParent);
			}

			decendants = theParent.getDescendentInfos();
			
			for (int i = 0; i < decendants.length; i++) {
				if ( decendants[i].isPersistable() &&
					decendants[i].isConcrete()
				) {
					theIncludes.addElement( decendants[i] );
				}
			}
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}

		// An empty result is an error rather than an empty vector; some callers depend on this
		// throw as a validity test.
		if (theIncludes.size() == 0) {
			throw new ClassNotConcreteException(theParent.getClassname());
		}
		return theIncludes;
	}

	/**
	 * Get all the subclass(s) of the class that are both persistable and concrete.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param theClass the parent business object or class.
	 * @return the vector of ClassInfo objects that are valid.
	 */
	public static Vector getValidSubClassInfos(Class theClass)
			throws PersistenceException {
		try {
			return getValidSubClassInfos(WTIntrospector
					.getClassInfo(theClass));
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Get the column name from the ColumnDescriptor found in the TableInfo object, either
	 * the base column name or the view column name, depending on isBaseTable.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param tableInfo the TableInfo object.
	 * @param classColumnName the class column name.
	 * @param isBaseTable true if this is a column from a base table.
	 * @param info the ClassInfo which is only used in an error message.
	 * @return the desired SQL column name.
	 */
	public static String getValidColumnName( TableInfo tableInfo,
        String classColumnName,
	boolean isBaseTable,
	ClassInfo info
	) throws PersistenceException
	{
		ColumnDescriptor columnInfo = null;
		String column   = null;
		try {
			columnInfo	= tableInfo.getColumnDescriptor( classColumnName );
			// An unknown column is reported through resource key "14", with the column and class
			// names as arguments.
			if (columnInfo == null) {
				Object[] obj = { classColumnName,
				info.getClassname()
				};
				throw new PersistenceException( RESOURCE, "14", obj );
			}
			column      = getValidColumnName(columnInfo, isBaseTable);
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}
		return  column;
	}

	public static int getMaxAttributeNameSize(Class theClass)
			throws PersistenceException {
		ColumnDescriptor[] columns = getValidColumnDescriptors(getClassInfo(theClass));
		int ret = 0;
		int size = columns.length;

		for (int i = 0; i < size; i++) {
			// Both "." and ">" split a column name, so "a.b>c" counts as 3 parts.
			ret = Math.max(ret, new StringTokenizer(columns[i].getName(),
					ATTRIBUTE_NAME_DELIMITERS).countTokens());
		}

		// Returns column count times the deepest name nesting, e.g. 10 columns whose longest name
		// "a.b>c" splits into 3 tokens gives 30; this is an upper bound on name parts, not a
		// character length.
		return (size * ret);
	}

	/**
	 * Get the ColumnDescriptor for the supplied column name.  If a ColumnDescriptor cannot be found
     * for the desired column name, a ColumnDescriptor for Persistable class is returned.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @return the ColumnDescriptor to be processed.
	 */
	public static ColumnDescriptor getPersistableColumnDescriptor(Class theClass, String theAttribute)
		throws PersistenceException
	{
		ColumnDescriptor descriptor	= null;
		try {
			descriptor	= getValidColumnDescriptor(theClass, theAttribute);
		}
		catch (PersistenceException e) {
			try {
				descriptor	= getValidColumnDescriptor(Persistable.class, theAttribute);
				// Called only for its check: it throws ClassNotConcreteException when neither the
				// class nor any descendant is persistable and concrete, and that throw also sends
				// control back to rethrow the original exception.
				getValidSubClassInfos(theClass);
			} catch (PersistenceException e2) {
				throw e;
			}
		}
		return descriptor;
	}
	
    public static String getPersistableColumnName(Class theClass, String theAttribute) throws PersistenceException {
        String ret;
        try {
            ret = getValidColumnName(getClassInfo(theClass), theAttribute);
        }
        catch (PersistenceException e) {
            try {
                ret = getValidColumnName(getClassInfo(Persistable.class), theAttribute);
                // Same check as in getPersistableColumnDescriptor: the fallback name is only
                // accepted when the class has a persistable concrete subtype.
                getValidSubClassInfos(theClass);
            } catch (PersistenceException e2) {
                // The original exception is rethrown, so the caller's error names the requested
                // class.
                throw e;
            }
        }
        
        return ret;
    }
    
	/**
	 * Get the boolean flag determining if this is a foreign key link.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param theClass the class that is a link class.
	 * @return the true if a foreign key link.
	 */
	public static boolean isForeignKeyLink(Class theClass)
		throws PersistenceException
	{
		try {
			return  isForeignKeyLink(WTIntrospector.getClassInfo(theClass));
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Get the boolean flag determining if this is a foreign key link.
	 * Always returns false if the associated ClassInfo is not a LinkInfo
     * instance.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info the ClassInfo object that is a link class.
	 */
	public static boolean isForeignKeyLink(ClassInfo info)
		throws PersistenceException
	{
		boolean ret	= false;
		// Any ClassInfo that is not a LinkInfo, including null, gives false.
		if (info instanceof LinkInfo) {
			ret = isForeignKeyLink((LinkInfo) info);
		}
		return ret;
	}

	/**
	 * Get the boolean flag determining if this is a foreign key link.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info the LinkInfo object.
	 */
	public static boolean isForeignKeyLink(LinkInfo info) {
		// A link without its own link table is treated as a foreign key link.
		return !info.isLinkTable();
	}

	/**
	 * Return the ClassInfo for the class in the order by information.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param fromClause the from clause
	 * @param theIndex the index into the order by list.
	 * @return the ClassInfo object to be processed.
	 */
	 public static ClassInfo getValidClassInfo(
		FromClause fromClause,
		int theIndex
	 ) throws PersistenceException {
		Class theClass  = null;
		
		TableExpression tExp    = fromClause.getTableExpressionAt(theIndex);
		if (tExp != null) theClass = tExp.getTableClass();
		
		// Either a missing table expression or one with no class is reported under resource key
		// "20" with the index.
		if (theClass == null) {
			Object[] obj    = { new Integer(theIndex) };
			throw new PersistenceException(RESOURCE, "20", obj);
		}
		
		ClassInfo info				= null;
		try {
			info = WTIntrospector.getClassInfo(theClass);
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}
		return info;
	}
	 
	/**
	 * Return the LinkInfo for the class in the order by information.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param fromClause the from clause
	 * @param theIndex the index into the order by list.
	 * @return the LinkInfo object to be processed.
	 */
	 public static LinkInfo getValidLinkInfo(
		FromClause fromClause,
		int theIndex
	 ) throws PersistenceException {
		 ClassInfo info = getValidClassInfo(fromClause, theIndex);
		 
		 // Non-link classes are rejected under resource key "21" with the class name.
		 if (!(info instanceof LinkInfo)) {
			 Object[] obj	= { info.getClassname() };
			 throw new PersistenceException(RESOURCE, "21", obj);
		 }
		 
		 return (LinkInfo) info;		 
	 }

	/**
	 * Get the java class associated with the ColumnExpression
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param theColumn a column expression object
	 * @return the desired java class value.
	 * @throws WTException
	 */
	public static Class getColumnClass(ColumnExpression theColumn)
		throws WTException
	{
		return theColumn.getJavaType();
	}

	/**
	 * Get the java class for a class name, including primitive and array type names.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param theClassName a class name
	 * @return the desired java class value.
	 * @throws WTException
	 */
	public static Class getJavaClass( String theClassName )
		throws WTException
	{            
		// Only one trailing "[]" is removed, so "int[][]" is looked up as "int[]" and fails in
		// Class.forName.
		boolean isArray = theClassName.endsWith("[]");
		
		if (isArray) {
			theClassName    = theClassName.substring(
				0,
				theClassName.length() - "[]".length()
			);
		}
			
		// Primitive names cannot load through Class.forName, so they are mapped to their wrapper
		// classes; an array of "int" therefore becomes Integer[], not int[].
		Class theClass  = (Class) primitiveMap.get( theClassName );
		
		if (theClass == null) {
			try {
				theClass = Class.forName(theClassName);
			} catch (ClassNotFoundException ex) {
				throw new WTException(ex);
			}
		}
		
		if (isArray) {
			// A one-element array instance is created only to obtain its array class.
			theClass= Array.newInstance(theClass, 1).getClass();
		}
		
		return theClass;
	}

	/**
	 * Return true if we can attempt to navigate directly to this table.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info
	 * @return true if this class can be navigated.
	 */
	public static boolean isAutoNavigate(ClassInfo info) throws PersistenceException {
		boolean ret = false;
		
		try {
			DatabaseInfo dbInfo = null;
			if (info != null) dbInfo = info.getDatabaseInfo();	
			if (dbInfo != null) ret = dbInfo.isAutoNavigate();
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}
		
		return ret;
	}
	
	/**
	 * Return true if we can attempt to navigate directly to this table.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param theClass the business object or class.
	 * @return true if this class can be navigated.
	 */
	public static boolean isAutoNavigate(Class theClass)
		throws PersistenceException {
		try {
			return  (theClass == null) ?
					false :
					DatabaseInfoUtilities.isAutoNavigate(WTIntrospector.getClassInfo(theClass));
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}        
	}

	/**
	 * Return the table information needed to process the class.  If
	 * a view table is present, it takes precedence over the base table.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @return the TableInfo to be processed.
	 * @see getValidTableInfo(ClassInfo)
	 */
	public static TableInfo getValidTableInfo(Class theClass)
		throws PersistenceException
	{
		try {
			return  (theClass == null) ?
					null :
					getValidTableInfo(WTIntrospector.getClassInfo(theClass));
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}        
	}
 
	/**
	 * Get the LobLocator object (that is used for the primary key information.)
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @exception wt.pom.DatastoreException Thrown if a non-recoverable Datastore exception is encountered.
	 * @param info the persistable class.
	 * @param attributeName the desired attribute name (that is used for the retrieval.
	 * @return the desired LobLocator object.
	 * @see wt.fc.LobLocator
	 * @see ClassInfo
	 */
	public static LobLocator getLobLocator(ClassInfo info, String attributeName)
		throws DatastoreException
	{
		String tableName                = null;
		String masterKeyName    		= null;
		String attName                  = "";
		ColumnDescriptor descr          = null;
		String columnName               = null;
		
		try {
			String className        		= info.getClassname();
			
			// A name qualified by the class name, as in "Cls.attr", is stripped of the prefix and
			// the one separator character after it.
			if (attributeName.startsWith(className)) {
				attName = attributeName.substring(
					className.length() + 1,
					attributeName.length()
				);
			} else {
				attName = attributeName;
			}
			
			tableName       		= info
									.getDatabaseInfo()
									.getBaseTableInfo()
									.getTablename();
	
			descr					= info
										.getDatabaseInfo()
										.getBaseTableInfo()
										.getColumnDescriptor(attName);
	
			masterKeyName			= info
										.getDatabaseInfo()
										.getBaseTableInfo()
										.getColumnDescriptor("thePersistInfo.theObjectIdentifier.id").getBaseColumnName();
			// The attribute name is rebuilt in the class-qualified form whether or not the caller
			// passed it qualified.
			String columnAttName	= className + "." + descr.getName();
			
			// provide interned values for no duplication (performance/memory)
			return buildLobLocator(
				tableName,
				masterKeyName,
				columnAttName.intern(),
				descr.getBaseColumnName()
			);
		} catch (WTIntrospectionException e) {
			throw new DatastoreException(e);
		}
	}

  /**
   * Build the LobLocator object (that is used for the primary key information.)
   * 
   * <br><B>Supported API: </B>false
   * <br><B>Family:</B>        DYNAMIC QUERY
   * 
   * @param tableName the desired PrimaryKey table.
   * @param masterKeyName  the desired PrimaryKey name.
   * @param attributeName  the desired attribute name.
   * @param columnName     the desired column name.
   * @return the desired LobLocator object.
   * @see wt.fc.LobLocator
   */
  public static LobLocator buildLobLocator(String tableName,
                                           String masterKeyName,
                                           String attributeName,
                                           String columnName)
  {
    LobLocator lobLoc = new LobLocator();

    lobLoc.setPrimaryKeyName(masterKeyName);
    lobLoc.setAttributeName(attributeName);
    lobLoc.setTableName(tableName);
    lobLoc.setColumnName(columnName);
	// The locator starts with no object identifier; it only describes the table, key and column.
	lobLoc.setObjectIdentifier(null);
	return lobLoc;
  }

	/**
	 * Get the string case property (uppercase, lowercase, as is) from the ColumnDescriptor.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param column the ColumnDescriptor object.
	 * @return the desired string case value, null if none.
	 */
	public static String getStringCase(ColumnDescriptor column) throws WTException {
		String ret = null;
		
		PropertyDescriptor pd	= (column == null) ? null : column.getPropertyDescriptor();
		if (pd != null) {
			Object stringCase = pd.getValue("StringCase");
			 // AS_IS is reported as null, the same as no case setting at all.
			 if (stringCase != null && !stringCase.equals(CaseKind.AS_IS)) {
				 ret = stringCase.toString();
			 }
		}
		
		return ret;
	}

	/**
	 * Get the ClassInfo associated with the ClassInfo and query name. For instance,
	 * if the ClassInfo is for Folder and the query name is "subFolders.detailBuffer",
	 * the ClassInfo for DetailBuffer will be returned.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param info the ClassInfo.
	 * @param queryName the query name.
	 * @return the found ClassInfo value.
	 */
	public static ClassInfo getClassInfoFor(ClassInfo info, String queryName)
		throws PersistenceException
	{
		// The recursive step receives the remainder after the matched query name, so a three-level
		// name like "a.b.c" recurses with "b.c".
		ClassInfo found     = null;
		
		try {
			PropertyDescriptor[] descriptors    = info.getPropertyDescriptors();
			
			for (int i = 0; i < descriptors.length; i++) {
				String qn = (descriptors[i].getValue("QueryName") == null) ?
							null : descriptors[i].getValue("QueryName").toString();
				
				if (qn != null) {
					if (queryName.equals(qn)) {
						// The property's declared type, looked up by class name, gives the
						// ClassInfo of the next step in the path.
						found = WTIntrospector.getClassInfo(descriptors[i].getPropertyType().getName());
						break;
					} else if (queryName.startsWith(qn + ".")) {
						found   = WTIntrospector.getClassInfo(descriptors[i].getPropertyType().getName());
						found   = getClassInfoFor(found, queryName.substring(qn.length() + 1));
						break;
					}
				}
			}
		} catch (WTIntrospectionException ex) {
			throw new PersistenceException(ex);
		}
		
		// Null when no property descriptor carries a matching QueryName.
		return found;
	}
	
	/**
	 * Get the ClassInfo for the ObjectMappable object.
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param table the table.
	 * @return the ClassInfo value.
	 */
	public static ClassInfo getClassInfoFor(ObjectMappable table)
		throws PersistenceException
	{
		ClassInfo info          = null;
		String conceptualName   = table.getConceptualClassname();

		try {
			info = WTIntrospector.getClassInfo(conceptualName);
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}
		
		return info;
	}
	
	/**
	 * Get the ClassInfo for the supplied java class.  
	 * 
	 * <br><b>Supported API: </b>false
	 * <br><b>Family:</b>        DYNAMIC QUERY
	 * 
	 * @param theClass the parent business object or class.
	 * @return the ClassInfo object found.
	 */
	private static ClassInfo getClassInfo(Class theClass) throws PersistenceException {
		try {
			return WTIntrospector.getClassInfo(theClass);
		} catch (WTIntrospectionException e) {
			throw new PersistenceException(e);
		}	    
	}
}
