package wt.filter.common;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.type.runtime.server.TypeModel;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.type.ClientTypedUtility;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * <P> This filter allows the conditional rejection of objects that are instances of the {@link wt.type.Typed} interface,
 * based on the type names given as filter specs. An object matches when its type is one of those types or a subtype
 * of one of them.</P>
 * 
 * <P> The match result for each persisted type is cached until the filter spec changes.</P>
 */
@GenAsPersistable(superClass = IncludeOrExcludeStringFilter.class)
public class TypeFilter extends _TypeFilter
{
	//------------------------------------------------------------
	//
	//     Static attributes
	//
	//------------------------------------------------------------	
	static final long serialVersionUID = 1L;
	private static final String WCTYPE = "WCTYPE|";
	
	//------------------------------------------------------------
	//
	//     Non-Persistent (transient) attributes
	//
	//------------------------------------------------------------	
	private transient Map<String, Boolean> cachedPersistedTypeMap = null;
	
	
	//------------------------------------------------------------
	//
	//     Constructors
	//
	//------------------------------------------------------------	
		
	public TypeFilter()
	throws WTException
	{
		super();
		initialize();
	}

	/**
	 * Static "factory" method for this class.
	 * 
	 * @return
	 * @throws WTException
	 */
	public static TypeFilter newTypeFilter()
	throws WTException
	{
		TypeFilter tf = new TypeFilter();
		return tf;
	}
	
	//------------------------------------------------------------
	//
	//     Accessor (setters & getters) methods
	//
	//------------------------------------------------------------	
	
	public Class<?> getFilteredObjectRootClass()
	{
		return Typed.class;
	}
	
	
	/**
	 * Objects whose type cannot be resolved pass the filter.
	 */
	public boolean passesFilter(Object object)
	throws WTException
	{
		//If nothing to do, default behavior of super implementation
		if(!isFilterableClass(object))
			return true;
		
		try
		{
			final TypeIdentifier typeId = getTypeIdentifier(object);
			//if null, TypeFilter cannot report success or failure of includes or excludes
			if(typeId == null)
				return true;
			
			final String persistedType = ClientTypedUtility.getPersistedType(typeId);
			if(persistedType == null)
				return true;
	
			Map<String, Boolean> validPersistedTypes = getPersistedTypeMap();
			
			Boolean valid = validPersistedTypes.get(persistedType);
			if(valid == null)
			{
				//not cached yet: look for a listed type this type is an instance of
				valid = false;
				// The map holds the listed types and also the results cached for earlier types,
				// whether true or false. Only keys mapped to true are considered; any such key that
				// this type is an instance of decides the result.
				for(String validPersistedType : validPersistedTypes.keySet())
				{	
					if( !Boolean.TRUE.equals(validPersistedTypes.get(validPersistedType))
						|| !ClientTypedUtility.isInstanceOf(persistedType, validPersistedType) ) 
						continue;
					//we found a filter for the ancestor of this type
					valid = true;
					break;
				}
				//update cache
				cacheValidPersistedType(persistedType,valid);
			}
			// The cached value means "matches a listed type". An exclude filter inverts it.
			return isIncludeFilter() ? valid.booleanValue() : !valid.booleanValue();
		}
		catch(Exception e)
		{
			// Runtime failures from the type lookups are wrapped, so callers see only WTException.
			throw e instanceof WTException ? (WTException)e : new WTException(e);
		}
	}
	
	/**
	 * Names that do not resolve to a type identifier are left out, so the result can be smaller
	 * than the spec set.
	 */
	public Set<TypeIdentifier> getValidTypeIds()
	throws WTException
	{
		final Set<String> typeNames =getValidFilterSpecs(); 
		final Set<TypeIdentifier> typeIds = new HashSet<TypeIdentifier>(typeNames.size());
		
		TypeIdentifier typeId;
		for(String typeName : typeNames)
		{
			typeId = getTypeIdentifier(typeName);
			if(typeId != null)
				typeIds.add(typeId);
		}
		return typeIds;
	}  
	
	/**
	 * Clears the persisted type cache before setting the filter spec.
	 */
	public void setFilterSpec(String filterSpec)
	throws WTPropertyVetoException
	{
		cachedPersistedTypeMap = null;
		super.setFilterSpec(filterSpec);
	}
	
	
	/**
	 * A null or empty collection clears the specs. Types are stored by their type name, and
	 * getTypeIdentifier adds the WCTYPE prefix back when they are resolved.
	 */
	public void setFilterTypeIds(Collection<TypeIdentifier> filterTypeIds)
	throws WTException
	{
		Set<String> filterSpecs = null;
		//clear persisted type cache
		cachedPersistedTypeMap = null;
		
		if(filterTypeIds != null && !filterTypeIds.isEmpty())
		{
			filterSpecs = new HashSet<String>(filterTypeIds.size());
			
			//pass the filters as type names
			for(TypeIdentifier typeId : filterTypeIds)
				filterSpecs.add(typeId.getTypename());
		}	
		setFilterSpecs(filterSpecs);
	}
	
	
	
	//------------------------------------------------------------
	//
	//     Utility Methods
	//
	//------------------------------------------------------------
	

	/**
	 * Maps the persisted types of the valid filter specs, resolved through {@link ClientTypedUtility}, to true.
	 * Specs that cannot be resolved are skipped.
	 * 
	 * @return
	 */
	private Map<String, Boolean> getPersistedTypeMap()
	{
		if(cachedPersistedTypeMap == null)
		{
			Set<String> validTypeNames = getValidFilterSpecs(); 
			
			// Must be assigned before the loop, because cacheValidPersistedType writes into this
			// field.
			cachedPersistedTypeMap = new HashMap<String, Boolean>( validTypeNames.size() );
	
			String persistedName;
			for(String typeName : validTypeNames)
			{
				try
				{
					TypeIdentifier typeId = getTypeIdentifier(typeName);
					if(typeId == null)
						continue;
					
					persistedName = ClientTypedUtility.getPersistedType(typeId);
					cacheValidPersistedType(persistedName, true);
				}
				catch(Throwable e)
				{ continue; }
				
			}
		}
		return cachedPersistedTypeMap;		
	}
	
	private void cacheValidPersistedType(String persistedName, boolean flag)
	{
		// Null or empty persisted names are never stored, so they cannot shadow real entries.
		if(persistedName == null || persistedName.isEmpty())
			return;

		cachedPersistedTypeMap.put(persistedName, flag);
	}

	
	/**
	 * Resolves a type identifier, prefixing type names with the WCTYPE marker when missing.
	 * Returns null if the specification cannot be resolved.
	 * @param specification
	 * @return
	 */
	protected static TypeIdentifier getTypeIdentifier(final Object specification)
	{
		try
		{
			final Object spec;
			// Only strings lacking the prefix are changed, e.g. "Part" becomes "WCTYPE|Part".
			// Other objects are passed through unchanged. Any failure yields null.
			if(specification instanceof String && !((String) specification).startsWith(WCTYPE))
				spec = WCTYPE + (String) specification;
			else
				spec = specification;
			
			return ClientTypedUtility.getTypeIdentifier(spec);
		}
		catch(Throwable t)
		{ return null; }
	}
	
	
	//------------------------------------------------------------
	//
	//      Remote Methods (non-persistable)
	//
	//-----------------------------------------------------------		
	protected Map<String, InvalidFilterElementCode> validateFilterSpecs(Collection<String> filterSpecs)
	{
		return Server.remoteValidateFilterSpecs( filterSpecs );		
	}
	
	public static final class Server implements RemoteAccess
	{
		private static final String SERVER_CLASS_NAME = Server.class.getName();
		
		/**
		 * Returns a Map containing name value pair <String, InvalidFilterElementCode> 
		 * where the String is an invalid element of the filterSpecs passed in and the 
		 * InvalidFilterElementCode element explains the reason for the invalidity.
		 * 
		 * @param filterSpecs
		 * @return
		 */
		public static Map<String, InvalidFilterElementCode> remoteValidateFilterSpecs(Collection<String> filterSpecs)
		{
			if (filterSpecs == null || filterSpecs.isEmpty())
				return null;
			
			Map<String, InvalidFilterElementCode> invalidFilterSpecs = null;
			
			try
			{
				if (RemoteMethodServer.ServerFlag)
				{
					invalidFilterSpecs = new HashMap<String, InvalidFilterElementCode>(filterSpecs.size());
					TypeIdentifier typeId;
					TypeModel typeModel = (TypeModel) DefaultServiceProvider.getService(TypeModel.class, null);
					
					for (String filterSpec : filterSpecs)
					{
						if( filterSpec == null || filterSpec.trim().isEmpty())
							continue;
						
						filterSpec = filterSpec.trim();
						
						boolean isValid = false;
						try
						{
							typeId = getTypeIdentifier(filterSpec);
							// Any failure while resolving or looking up counts as invalid rather
							// than aborting the whole validation.
							isValid = typeId == null ? false : typeModel.contains(typeId);
						}
						catch(Throwable t)
						{ 
						}
						
						if ( !isValid )
							invalidFilterSpecs.put(filterSpec, InvalidFilterElementCode.NON_EXISTENT);
					}
				}
				else
				{
					invalidFilterSpecs = (Map<String, InvalidFilterElementCode>) RemoteMethodServer.getDefault().invoke
					(
						"remoteValidateFilterSpecs",
						SERVER_CLASS_NAME,
						null,
						new Class[] { Collection.class },
						new Object[] { filterSpecs }
					);
				}
			}
			catch (Throwable throwable)
			{
			}
			return invalidFilterSpecs;
		}
	}
	
	
}
