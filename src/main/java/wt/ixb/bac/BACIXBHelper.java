package wt.ixb.bac;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.WTReference;
import wt.fedInfra.delegate.FedInfraObjLocatorDelegate;
import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.log4j.LogR;
import wt.services.ac.DefaultServices;
import wt.util.WTException;

/**
 * Helper class that contains methods to help BAC IXB related processing.
 */
public class BACIXBHelper {
	
	private static Logger logger = LogR.getLogger(BACIXBHelper.class.getName());
	
	/**
	 * Tells you if the context data in the Importer specifies a BAC operation
	 * 
	 * @param importer input
	 * 
	 * @return is BAC
	 */
	public static boolean isBAC(ExpImporter importer) throws WTException {
		
		boolean result = false;
		
		// Each link in the chain is checked for null, so a missing importer, context data or
		// application context yields false instead of throwing.
		if(importer != null) {
			if(importer.getContextData() != null) {
				if(importer.getContextData().getIXApplicationContext() != null) {

					result = importer.getContextData().getIXApplicationContext().equals(IXApplicationContext.BAC);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Tells you if the context specifies a BAC operation
	 * 
	 * @param context input
	 * 
	 * @return is BAC
	 */
	public static boolean isBAC(IXApplicationContext context)
	throws WTException {
		
		boolean result = false;
		
		// A null context counts as not BAC rather than raising an error.
		if(context != null) {
			result = context.equals(IXApplicationContext.BAC);
		}
		
		return result;
	}
	
	/**
	 * Tells you if the system is synchronized
	 * 
	 * @param importer input
	 * 
	 * @return is synchronized
	 */
	public static boolean isSynchronized(ExpImporter importer)
	throws WTException {
		return isSystemOfType(importer, IXApplicationContext.SYNCHRONIZED);
	}
	
	/**
	 * Tells you if the system is tracked
	 * 
	 * @param importer input
	 * 
	 * @return is tracked
	 */
	public static boolean isTracked(ExpImporter importer)
	throws WTException {
		return isSystemOfType(importer, IXApplicationContext.SELECTIVEMODE);
	}
	
	/**
	 * Tells you if the system is independent
	 * 
	 * @param importer input
	 * 
	 * @return is independent
	 */
	public static boolean isIndependent(ExpImporter importer)
	throws WTException {
		return isSystemOfType(importer, IXApplicationContext.INDEPENDENT_SYSTEM);
	}
	
	/**
	 * Tells you if the sub context of a BAC operation is of the given type
	 * 
	 * @param importer input
	 * @param type expected sub context
	 * 
	 * @return is of the given type
	 */
	private static boolean isSystemOfType(ExpImporter importer, IXApplicationContext type)
	throws WTException {
		
		boolean result = false;
		
		// The sub context is read only after isBAC has passed, so the chain of getters is known to
		// be non-null. A non-BAC import is never reported as synchronized, tracked or independent.
		if(isBAC(importer)) {
			IXApplicationContext subContext = importer.getContextData().getIXApplicationContext().getSubContext();
			
			if(subContext != null) {
				result = subContext.equals(type);
			}
		}
		
		return result;
	}
	
	/**
	 * Given an IxbElement, returns an OID
	 * 
	 * @param elem IxbElement
	 * 
	 * @return OID
	 */
	public static ObjectIdentifier getOIDFromElement(IxbElement elem)
	throws WTException {
		
		ObjectIdentifier result = null;
		
		if(elem != null) {
			String objId = elem.getValue("ObjectID/localId");
			// The object is built from the element's ObjectID/localId value. A null element gives
			// null, but a present element that lacks that value is still passed on.
			result = ObjectIdentifier.newObjectIdentifier(objId);
		}
		
		return result;
	}
	
	/**
	 * Given an ExpImporter, it returns the value for the IXB System Type, once that exists. Otherwise it will return null.
	 * 
	 * @param importer ExpImporter.
	 * 
	 * @return the String value of the IXB System Type.
	 */
	public static String getSystemType(ExpImporter importer)
	throws WTException {
		
		String systemType = null;
		
		// Unlike isBAC, this method does not guard a null importer or null context data; the
		// caller must supply both.
		IXApplicationContext ixContext = importer.getContextData().getIXApplicationContext();
		
		if(ixContext != null) {
			systemType = ixContext.toString();
		}
		
		return systemType;
	}
	
	/**
	 * Finds objects by localId
	 * 
	 * @param localIds The identifiers (as String) of the objects to find
	 * @param importer Importer that provides context information
	 * 
	 * @return Map of input id-s to objects found.
	 */
	public static Map<Object, WTReference> findObjectsByLocalId(HashSet<String> localIds, Importer importer)
	throws WTException {
		
		boolean enabled = logger.isTraceEnabled();
		
		Map<Object, WTReference> result = new HashMap<Object, WTReference>();
		
		// Empty or null input returns an empty mutable map, and no delegate lookup is made.
		if (localIds == null || localIds.size() == 0) return result;
		
		FedInfraObjLocatorDelegate delegate = null;
		
		// A lookup by local id runs only for synchronized BAC imports; in any other mode the map
		// stays empty.
		if (isSynchronized(importer)) {
			delegate = (FedInfraObjLocatorDelegate) DefaultServices.getService(null, FedInfraObjLocatorDelegate.class, "localID_DEFLATE");
			
			logger.trace("Looking for objects using delegate " + delegate);
			
			Map<Object, WTReference> refs = delegate.locateObjects(localIds, importer.getContextData().getLastknownRepository());
			
			// The trace flag is read once, before the loop, so entries are walked only when trace
			// logging is on.
			if (enabled) {
				for (Map.Entry<Object, WTReference> entry : refs.entrySet()) {
					logger.trace(entry);
				}
			}
			
			result.putAll(refs);
		}
		
		return result;
	}
	
	/**
	 * Finds objects by CI external ID
	 * 
	 * @param ciExternalIds The CI external IDs (as String) of the objects to find
	 * @param importer Importer that provides context information
	 * 
	 * @return Map of input id-s to objects found.
	 */
	public static Map<Object, WTReference> findObjectsByCI(HashSet<String> ciExternalIds, Importer importer)
	throws WTException {
		boolean enabled = logger.isTraceEnabled();
		
		Map<Object, WTReference> result = new HashMap<Object, WTReference>();
		
		if (ciExternalIds == null || ciExternalIds.size() == 0) return result;
		
		FedInfraObjLocatorDelegate delegate = null;
		
		// A lookup by CI external id runs for tracked or synchronized imports, which is wider than
		// the local id lookup.
		if (isTracked(importer) || isSynchronized(importer)) {
			delegate = (FedInfraObjLocatorDelegate) DefaultServices.getService(null, FedInfraObjLocatorDelegate.class, "baccollaborationInfo_DEFLATE");
			
			logger.trace("Looking for objects using delegate " + delegate);
			
			Map<Object, WTReference> refs = delegate.locateObjects(ciExternalIds, importer.getContextData().getLastknownRepository());
			
			if (enabled) {
				for (Map.Entry<Object, WTReference> entry : refs.entrySet()) {
					logger.trace(entry);
				}
			}
			
			result.putAll(refs);
		}
		
		return result;
	}
	
	/**
	 * Returns the first present value in this order: name, then groupName, then ufid. A null
	 * element or all three absent gives null.
	 */
	public static String getPrincipalStr(IxbElement fileXML) throws WTException {
		String resolveFailedId = null;
		
		if (fileXML == null) return null;
		
		String name = fileXML.getValue("name");
		
		if (name != null) {
			resolveFailedId = name;
		} else {
			String groupName = fileXML.getValue("groupName");
			
			if (groupName != null) {
				resolveFailedId = groupName;
			} else {
				String ufid = fileXML.getValue("ufid");
				resolveFailedId = ufid;
			}
		}
		
		return resolveFailedId;
	}
	
	/**
	 * The fallback order is the same as getPrincipalStr, and the result always has two entries:
	 * the attribute, then the identifier. The identifier may be null when no field is present.
	 * Unlike getPrincipalStr, a null element here is not guarded.
	 */
	public static String[] getPrincipalNotFoundMsg(IxbElement fileXML, String attribute) throws WTException {
		String name = fileXML.getValue("name");
		String [] paramList = null;
		
		if (name != null) {
			paramList = new String [] { attribute, name };
			
			// The guard keeps fileXML.store from serialising the element unless debug logging is
			// on.
			if (logger.isDebugEnabled()) {
				logger.debug("WTPrincipalReference not found for name: " + name + ". Incoming fileXML: " + fileXML.store(""));
			}
		} else {
			String groupName = fileXML.getValue("groupName");
			String groupType = fileXML.getValue("groupType");
			
			if (groupName != null) {
				paramList = new String [] { attribute, groupName };
				
				if (logger.isDebugEnabled()) {
					logger.debug("WTPrincipalReference not found for groupName: " + groupName + " and groupType: " + groupType + ". Incoming fileXML: " + fileXML.store(""));
				}
			} else {
				String ufid = fileXML.getValue("ufid");
				paramList = new String [] { attribute, ufid };
				
				if (logger.isDebugEnabled()) {
					logger.debug("WTPrincipalReference not found for ufid: " + ufid + ". Incoming fileXML: " + fileXML.store(""));
				}
			}
		}
		
		return paramList;
	}
}
