package wt.filter.common;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.SecurityLabeled;
import wt.access.configuration.SecurityLabelsHelper;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
* The SecurityLabelFilter allows the conditional rejection of security labeled
* objects based upon values of security labels associated with each object.
* The label names and values are collectively defined by the filter spec as
* <code>label=value</code> elements.
* 
* <P>Note: This class is an include filter only.</P>
* 
* <P>When the filter spec is empty, the filter places no restrictions and
* passes <b>all</b> objects.</P>
*/
@GenAsPersistable(superClass = IncludeOrExcludeStringFilter.class)
public class SecurityLabelFilter extends _SecurityLabelFilter
{
	static final long serialVersionUID = 1L;
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	protected static final String LABEL_VALUE_SEPARATOR = "=";
	protected static final String CUSTOM_NO_VALUES = "";
	
	/*
	 * Label names (and possible values) defined in the system, cached once and
	 * never refreshed while the server runs.
	 */
	private static Map<String, Set<String>> cachedSystemDefinedLabelMap = null;
	
	/**
	 * Parsed form of the filter spec, rebuilt lazily by getValidSecurityLabels and dropped by
	 * setFilterSpec so a spec change is never checked against a stale map.
	 */
	private transient Map<String, Set<String>> cachedValidSecurityLabels = null;
	
	
	//******************************************************************
	//
	// Constructors
	//
	//******************************************************************
	
	public SecurityLabelFilter() throws WTException
	{
		super();
		initialize();
	}	
	
	public static SecurityLabelFilter newSecurityLabelFilter() throws WTException
	{
		SecurityLabelFilter instance = new SecurityLabelFilter();
		return instance;
	}
	
	//******************************************************************
	//
	// Initialization
	//
	//******************************************************************
	
	/**
	 * This method is called during creation of this Filter object; it always
	 * defines the filter as an include filter.
	 * 
	 * @throws WTException
	 */
	protected void initialize() throws WTException
	{
		try
		{
			super.initialize();
			// Calls the superclass setter on purpose. The override below only logs and never
			// stores a value, so this is what makes the filter include-only.
			super.setIncludeFilter(true);
		}
		catch(WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
	}
	
	public Class<?> getFilteredObjectRootClass()
	{
		return SecurityLabeled.class;
	}

	
	//******************************************************************
	//
	// Setters / getters
	//
	//******************************************************************
	
	/**
	 * This filter cannot be defined with filterable classes; the value is ignored.
	 */
	public void setClassSpec(String classSpec)
	throws WTPropertyVetoException
	{
		if(classSpec != null && !classSpec.isEmpty())
			logger.error("Error: "+CLASSNAME+" cannot be defined with filterable classes.");
	}

	/**
	 * The first non-matching label name/value makes the object fail the filter.
	 */
	public boolean passesFilter(Object object)
	throws WTException
	{
		if(!isFilterableClass(object))
			return true;

		Map<String, Set<String>> validSecurityLabels = getValidSecurityLabels();
		
		//the filter place no restrictions
		if (validSecurityLabels.isEmpty())
			return true;
		
		// A labeled object with no labels fails whenever the filter names at least one label.
		Map<String, String> objectLabels =  AccessControlHelper.manager.getSecurityLabels((SecurityLabeled)object);
		if(objectLabels == null || objectLabels.isEmpty())
			return false;
		
		// Checked for every object, since objects may carry different label names. Worked example:
		// the filter names {A, B} and the object has {A, C}. C is not named, so the object fails.
		if(!validSecurityLabels.keySet().containsAll(objectLabels.keySet()))
		{
			//if filter does NOT define all labels defined for the object
			//then the object can NEVER, therefore, pass
			return false;
		}
	
		boolean isCustomLabel;
		String labelName, labelValue;
		for(Map.Entry<String, Set<String>> validSecurityLabel : validSecurityLabels.entrySet())
		{
			labelName = validSecurityLabel.getKey();
			labelValue = objectLabels.get( labelName );
			isCustomLabel = SecurityLabelsHelper.isCustomLabel(labelName);
			
			if(labelValue == null)
			{
				//object lacks this label
				return false;
			}	
			else if(isCustomLabel)
			{
				//if the filter allows only "no values", the object's value must be empty
				if( validSecurityLabel.getValue().contains(CUSTOM_NO_VALUES) &&
					!labelValue.equals(CUSTOM_NO_VALUES))
				{
					return false;
				}
			}
			else
			{
				if( !validSecurityLabel.getValue().contains(labelValue) )
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This class cannot be defined as an exclude filter.
	 */
	public void setIncludeFilter(boolean includeOrExclude)
	{
		if(!includeOrExclude)
			logger.error("Error: "+CLASSNAME+" cannot be defined as an exclude filter.");
	}
	
	public void setFilterSpec(String filterSpec)
	throws WTPropertyVetoException
	{
		//Set to force re-caching
		cachedValidSecurityLabels = null;
		super.setFilterSpec(filterSpec);
	}
	
	//sets the filter specs from a map of label names to label values
	public void setFilterSecurityLabels(Map<String, Set<String>> filterSecurityLabels)
	throws WTException
	{
		if(filterSecurityLabels == null || filterSecurityLabels.isEmpty())
		{
			setFilterSpecs(null);			
		}
		else
		{
			Set<String> filterSpecs = new HashSet<String>(filterSecurityLabels.size());
			String tmp;
			for(Map.Entry<String, Set<String>> labelValues : filterSecurityLabels.entrySet())
			{
				tmp = labelValues.getKey() + LABEL_VALUE_SEPARATOR;
				for(String value : labelValues.getValue())
					filterSpecs.add(tmp + value);
			}
			setFilterSpecs(filterSpecs);
		}
	}
	
	/**
	 * This map of valid label value give the names, and associated values, of the security labels
	 * for which an object must contain to be qualified to "pass" this filter.
	 * 
	 * The map is cached until the filter spec changes.
	 * 
	 * @return Map<String, Set<String>>
	 */
	public Map<String, Set<String>> getValidSecurityLabels()
	{
		if(cachedValidSecurityLabels == null)
		{
			Set<String> validFilterSpecs = getValidFilterSpecs();
			cachedValidSecurityLabels = new HashMap<String, Set<String>>(validFilterSpecs.size());

			Set<String> labelValues;
			String[] specParts;
			for(String filterSpec : validFilterSpecs)
			{
				specParts = splitLabelValue(filterSpec);
				if(specParts == null)
					continue;
				
				labelValues = cachedValidSecurityLabels.get(specParts[0]);
				if(labelValues == null)
				{
					labelValues = new HashSet<String>();
					cachedValidSecurityLabels.put(specParts[0], labelValues);
				}

				// A name-only custom spec such as "Proj=" splits to one part and is stored as the
				// empty marker. A name-only spec for a non-custom label was already rejected by
				// splitLabelValue.
				if(specParts.length == 1)
				{
					if( SecurityLabelsHelper.isCustomLabel(specParts[0]) )
						labelValues.add(CUSTOM_NO_VALUES);
				}
				else
				{
					labelValues.add(specParts[1]);
				}
			}
			// Read-only so that callers cannot change the cached map.
			cachedValidSecurityLabels = Collections.unmodifiableMap(cachedValidSecurityLabels);			
		}
		return cachedValidSecurityLabels;
	}
	
	//******************************************************************
	//
	// Utility Methods (private)
	//
	//******************************************************************
	
	private static String[] splitLabelValue(final String labelValue)
	{
		if(labelValue == null)
			return null;
				
		int ind = 0;
		String [] splits = labelValue.split(LABEL_VALUE_SEPARATOR);
	
		// The custom-label check runs on the name before it is trimmed.
		boolean isCustomLabel = SecurityLabelsHelper.isCustomLabel(splits[ind]);

		//trim label name
		splits[ind] = splits[ind].trim();
		
		//name empty
		if(splits[ind].isEmpty())
			return null;
		
		if(!isCustomLabel)
		{
			//only custom labels may be name only (no separators)
			if(splits.length != 2)
				return null;
			//if value empty
			if(splits[ind+1].isEmpty())
				return null;
		}

		//trim label value
		if(splits.length == 2)
			splits[ind+1] = splits[ind+1].trim();
	
		return splits;
	}

	/**
	 * Returns all security label names and values defined in the system.
	 * 
	 * @return
	 */
	private static Map<String, Set<String>> getSystemDefinedLabelMap()
	{
		if(cachedSystemDefinedLabelMap == null)
		{
			cachedSystemDefinedLabelMap = SecurityLabelsHelper.getSecurityLabelsAndValues();
			if(cachedSystemDefinedLabelMap == null)
			{
				cachedSystemDefinedLabelMap = new HashMap<String, Set<String>>(0);
			}
		}
		return cachedSystemDefinedLabelMap;
	}
	
	
	//******************************************************************
	//
	// Remote Method (non-persisted)
	//
	//******************************************************************	
		
	/**
	 * Labels defined in the system but missing from the filter spec are
	 * appended to it with the value NULL.
	 */
	protected Map<String, InvalidFilterElementCode> validateFilterSpecs(Collection<String> filterSpecs)
	{		
		ValidationResult validationResult;
		try
		{
			validationResult = Server.remoteValidateFilterSpecs( filterSpecs );
		
			if(validationResult.missingLabelNames != null)
			{
				//add missing label names to filter spec with NULL as only value
				StringBuilder oldFilterSpec = new StringBuilder(getFilterSpec());
				for(String missingLabelName : validationResult.missingLabelNames)
				{
					if(oldFilterSpec.length() > 0)
						oldFilterSpec.append(getFilterDelimiter());
					// Worked example: the spec is "Level=Low" and Proj is missing. The new spec is
					// "Level=Low" plus the delimiter plus "Proj=NULL".
					oldFilterSpec.append(missingLabelName).append(LABEL_VALUE_SEPARATOR).append("NULL");
				}
				setFilterSpec( oldFilterSpec.toString() );
			}		
		}
		catch(Throwable t)
		{
			logger.error("Error validating filter specs for "+CLASSNAME, t);
			validationResult = null;
		}
		
		return validationResult == null ? null : validationResult.invalidSecurityLabels;
	}
	
	public static final class Server implements RemoteAccess
	{
		private static final String SERVER_CLASS_NAME = Server.class.getName();
		
		/**
		 * Returns the invalid elements of the filterSpecs passed in, each with the
		 * reason for its invalidity, and the system defined label names the
		 * filterSpecs do not mention. Returns null if validation fails.
		 * 
		 * @param filterSpecs
		 * @return
		 */
		public static ValidationResult remoteValidateFilterSpecs(Collection<String> filterSpecs)
		{
			if (filterSpecs == null || filterSpecs.isEmpty())
			{
				return new ValidationResult(null, null);
			}
			
			ValidationResult vr = null;
			try
			{
				if (RemoteMethodServer.ServerFlag)
				{
					Map<String, Set<String>> systemDefinedLabelMap = getSystemDefinedLabelMap();
					
					Set<String> missingLabelNames = new HashSet<String>(systemDefinedLabelMap.keySet());
					Map<String, InvalidFilterElementCode> invalidFilterSpecs = new HashMap<String, InvalidFilterElementCode>(filterSpecs.size());
					
					String[] splits;
					for (String filterSpec : filterSpecs)
					{
						if( filterSpec == null || filterSpec.trim().isEmpty())
						{
							continue;
						}
						splits = splitLabelValue(filterSpec);
						if(splits == null)
						{
							invalidFilterSpecs.put(filterSpec, InvalidFilterElementCode.NON_EXISTENT);
							continue;
						}
							
						//remove the label name from list of possible label names
						missingLabelNames.remove(splits[0]);

						if(!systemDefinedLabelMap.containsKey(splits[0]))
						{
							invalidFilterSpecs.put(filterSpec, InvalidFilterElementCode.NON_EXISTENT);
							continue;
						}
						// splits[1] exists here, because splitLabelValue returns exactly two parts
						// for a non-custom label. Custom labels accept any value.
						if( !SecurityLabelsHelper.isCustomLabel(splits[0]) &&
							
							!systemDefinedLabelMap.get(splits[0]).contains(splits[1]) )
						{
							invalidFilterSpecs.put(filterSpec, InvalidFilterElementCode.NON_EXISTENT);
							continue;
						}	
					}
					vr = new ValidationResult(invalidFilterSpecs, missingLabelNames);
				}
				else
				{
					vr = (ValidationResult) RemoteMethodServer.getDefault().invoke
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
				logger.error("Error validating filter specs for "+CLASSNAME, throwable);
			}
			return vr;
		}
	}
	
	
	/**
	 * Serializable because it is returned across the remote method call.
	 */
	public static final class ValidationResult implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		Map<String, InvalidFilterElementCode> invalidSecurityLabels;
		Set<String> missingLabelNames;
		
		ValidationResult(Map<String, InvalidFilterElementCode> invalidLabels, Set<String> missingNames)
		{
			//empty collections are kept as null
			invalidSecurityLabels = null;
			missingLabelNames = null;
			
			if(invalidLabels != null && !invalidLabels.isEmpty())
				invalidSecurityLabels = invalidLabels;
				
			if(missingNames != null && !missingNames.isEmpty())
				missingLabelNames = missingNames;
		}
	}
	

	
}
