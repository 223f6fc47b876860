/*
 * Static helpers for exporting and importing change-link attributes: they turn date and timestamp
 * strings into Timestamps, resolve Ufids read from import XML into persisted objects and
 * references, and keep named caches of QueryKeys. The caches live in the map returned by
 * Transaction.getSharedMap under a name the caller picks. They are created on first access, so one
 * handler can record keys that another reads later through the same shared map. Ufid resolution
 * flows from element values through getUfid to getObjectsForUfids, which does one batched lookup
 * that the other lookup methods wrap. addPendingChangeItems creates and registers a pending-change
 * listener once and feeds it items.
 */
package wt.change2.ixb.attr;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.change2.RelatedProductData;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.EnumeratedType;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTStandardDateFormat;
import wt.vc.Iterated;
import wt.vc.VersionReference;

@ExportableType(handlerType = "Attribute", className = RelatedProductData.class, generateCode = false)
abstract public class ExpImpChangeHelper extends _ExpImpChangeHelper {

	/**
	 * Used both as the key that holds the listener in the shared map and as the class name loaded
	 * reflectively in addPendingChangeItems.
	 */
	private static final String PENDING_CHANGE_TRANSACTION_LISTENER_CLASS_NAME 
	= "wt.change2.listeners.PendingChangeTransactionListener";

	private static final Logger logger = LogR.getLogger(ExpImpChangeHelper.class.getName());

	/**
	 * Cache name for the set of QueryKeys written by setExistingObject and read by
	 * isExistingObject.
	 */
	private static String EXISTING_QUERY_KEYS = "EICH_HANDLER_EXISTING_OBJECT_IDENTIFIERS";

	public static final String LOGGING_EXPORT_PREFIX = "Exporting change link: ";
	public static final String LOGGING_IMPORT_PREFIX = "Importing change link: ";
	public static final String LOGGING_UPDATE_PREFIX = " Updating change link: ";
	public static final String LOGGING_ATTR_PREFIX = "                     : ";


	public static final String EXPORT_PROFILE_PREFIX = "ProfAction_CME_";
	public static final String IMPORT_PROFILE_PREFIX = "ProfAction_CMI_";

	/**
	 * Profile action prefix; getObjectsForUfids appends its own method name.
	 */
	private static final String PROFILE_PREFIX = "ProfAction_" + ExpImpChangeHelper.class.getSimpleName() + "_";

	/**
	 * The six suffixes below are matched case-sensitively by getDateFromFormat, so only these
	 * three spellings of "day ago" and "days ago" are recognised.
	 */
	private static String day_ago = "day ago";

	private static String days_ago = "days ago";

	private static String Day_Ago = "Day Ago";

	private static String Days_Ago = "Days Ago";

	private static String DAY_AGO = "DAY AGO";

	private static String DAYS_AGO = "DAYS AGO";


	/**
	 * True only when obj resolves to a QueryKey already in the existing-objects cache; null and
	 * unsupported types give false.
	 */
	public static boolean isExistingObject(Object obj) throws WTException {
		QueryKey key = getObjectQueryKey(obj);

		if ( key == null ) {
			return false;
		}

		Set<QueryKey> existingKeys = getCachedSet(EXISTING_QUERY_KEYS);

		return existingKeys == null ? false : existingKeys.contains(key);
	}

	/**
	 * Objects that resolve to no key are ignored rather than cached.
	 */
	public static void setExistingObject(Object obj) throws WTException {
		QueryKey key = getObjectQueryKey(obj);

		if ( key == null ) {
			return;
		}

		addObjectsToFinalizeCache(EXISTING_QUERY_KEYS, obj);
	}

	/**
	 * Persistables give their object identifier, references give their key and QueryKeys pass
	 * through; anything else is logged as an error and yields null.
	 */
	private static QueryKey getObjectQueryKey(Object obj) {

		if ( obj == null ) {
			return null;
		}

		if ( obj instanceof Persistable) {
			return PersistenceHelper.getObjectIdentifier((Persistable)obj);
		}
		else if ( obj instanceof WTReference) {
			return ((WTReference)obj).getKey();
		}
		else if ( obj instanceof QueryKey) {
			return (QueryKey)obj;
		}
		else {
			logger.error( "getObjectQueryKey : Unable to get QueryKey for " + obj);
		}

		return null;
	}
	
	/**
	 * Picks a parse rule from the separators the text holds, checked in order: dash with colon,
	 * dash alone, slash with colon, slash alone, a day-ago suffix, and last a raw millisecond
	 * count. Example: "3 days ago" takes "3", the text before the first space, parses "-3" and
	 * subtracts three days from the current time.
	 */
	public static Timestamp getDateFromFormat(String value)throws ParseException, Exception {
		if( value == null ) {
			return null;
		}
		logger.trace(" ExpImpChangeHelper getDateFromFormat value : " + value);
		Timestamp ts = null;
		Date dateObject = null;
		Calendar calendar  = null;
		long milliseconds = 0L;
		String days  = null;

		if( value.contains("-") && value.contains(":") ) {
			//2014-12-04 16:25:26.0
			dateObject = WTStandardDateFormat.parse( value  , 25);
			ts = new Timestamp( dateObject.getTime());
			logger.trace("ExpImpChangeHelper getDateFromFormat ts : " + ts);
		}else if( value.contains("-") && !value.contains(":") ) {
			//2014-12-04
			dateObject = WTStandardDateFormat.parse( value  , "yyyy-MM-dd");
			ts = new Timestamp( dateObject.getTime());
			logger.trace("ExpImpChangeHelper getDateFromFormat ts : " + ts);
		}else if( value.contains("/") && value.contains(":") ) {
			//12/04/2014 16:28:12
			dateObject = WTStandardDateFormat.parse( value  , "MM/dd/yyyy HH:mm:ss");
			ts = new Timestamp( dateObject.getTime());
			logger.trace("ExpImpChangeHelper getDateFromFormat ts : " + ts);
		}else if( value.contains("/") && !value.contains(":") ) {
			//12/04/2014
			dateObject = WTStandardDateFormat.parse( value  , 22);
			ts = new Timestamp( dateObject.getTime());
			logger.trace("ExpImpChangeHelper getDateFromFormat ts : " + ts);
		}else if( value.endsWith( day_ago ) || value.endsWith( days_ago )
				|| value.endsWith( Day_Ago ) || value.endsWith( Days_Ago )
				|| value.endsWith( DAY_AGO ) || value.endsWith( DAYS_AGO )){
			//2, days ago, Days Ago
			calendar = Calendar.getInstance();
			// The count must be the first space-delimited token; "days ago" with no leading number
			// makes Integer.valueOf throw NumberFormatException.
			days = value.substring(0,value.indexOf(" "));
			logger.trace("ExpImpChangeHelper getDateFromFormat days : " + days);
			calendar.add(Calendar.DATE, Integer.valueOf("-"+days));
			ts = new Timestamp(calendar.getTimeInMillis());
		}else{
			logger.trace("ExpImpChangeHelper Long value provided ");
			// A millisecond count has the local zone offset subtracted; text that matches no
			// earlier branch and is not numeric throws NumberFormatException here.
			milliseconds = offsetTimeZone(Long.parseLong(value), false);
			ts = new Timestamp(milliseconds);
		}	
		return ts;
	}
	
	/**
	 * The offset is the zone offset plus the DST offset at the given instant, so it changes across
	 * DST boundaries. Example: in a zone one hour ahead of UTC with DST active the offset is
	 * 7,200,000 ms, and value 0 with localToISO false returns -7,200,000.
	 */
	public static long offsetTimeZone( long value, boolean  localToISO ) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis( value );
		int offset = calendar.get( Calendar.ZONE_OFFSET ) + calendar.get( Calendar.DST_OFFSET );
		return localToISO ? value + offset : value - offset;
	}


	/**
	 * The flag is passed as localToISO, so true adds the zone offset and false subtracts it; a
	 * non-numeric string throws NumberFormatException.
	 */
	public static Timestamp convertToTimestamp( String value, boolean useOffset ) {
		return value == null ? null : new Timestamp( offsetTimeZone( Long.parseLong( value ), useOffset ));
	}

	/**
	 * Uses the same offset direction as convertToTimestamp, so a round trip needs opposite flags,
	 * and it is exact only when the offset is the same at both instants.
	 */
	public static String convertToString( Timestamp value, boolean useOffset ) {
		return value == null ? null : Long.toString( offsetTimeZone( value.getTime(), useOffset ));
	}

	/**
	 * useValue picks getStringValue over toString.
	 */
	public static String convertToString( EnumeratedType enumType, boolean useValue ) {
		return enumType == null ? null : useValue ? enumType.getStringValue() : enumType.toString();
	}

	public static String convertToString( Object o ) {
		return o == null ? null : o.toString();
	}

	/**
	 * Any non-null string other than "true", in any case, gives FALSE; only null gives null.
	 */
	public static Boolean convertToBoolean( String booleanString ) {
		return booleanString == null ? null : Boolean.valueOf( booleanString );
	}

	/**
	 * A null oid gives null rather than a reference.
	 */
	public static WTPrincipalReference convertToPrincipalRef( String oid ) throws WTException {
		return oid == null ? null : WTPrincipalReference.newWTPrincipalReference( ObjectIdentifier.newObjectIdentifier( oid ));
	}

	/**
	 * A WTException from the lookup counts as absence, so callers cannot tell a failed lookup from
	 * a missing child.
	 */
	public static boolean exists( IxbElement element, String childName ) {
		try {
			IxbElement childElement = element.getElement( childName );
			return childElement == null ? false : true;
		}
		catch ( WTException e ) {
			return false;
		}
	}


	/**
	 * Elements whose field yields no Ufid are left out, so the map may be smaller than the input;
	 * null or empty input gives an empty map.
	 */
	public static Map<IxbElement, Ufid> getUfids( Collection<IxbElement> elements, String fieldName ) throws WTException {

		if ( elements == null || elements.isEmpty() ) {
			return new HashMap<>( 0 );
		}

		Map<IxbElement, Ufid> ufids = new HashMap<>( elements.size() );
		for ( IxbElement elem : elements ) {
			Ufid ufid = getUfid( elem, fieldName );

			if ( ufid != null ) {
				ufids.put( elem, ufid );
			}
		}

		return ufids;
	}

	/**
	 * Returns null when the element is null, the field is absent, or the helper builds no Ufid
	 * from the XML image.
	 */
	public static Ufid getUfid( IxbElement element, String fieldName ) throws WTException {

		if ( element == null ) {
			return null;
		}

		String xmlValue = element.getValue( fieldName );
		Ufid ufid = xmlValue == null ? null : IxbHndHelper.getUfidOfUfidXmlImage( xmlValue );

		if ( ufid == null && logger.isDebugEnabled() ) {
			logger.debug( "getUfid: Ufid could not be created from XML value: " + xmlValue );
		}

		return ufid;
	}

	/**
	 * Does one batched lookup through getObjectsForUfids, and Ufids with no matching object are
	 * absent from the result. isVersion selects VersionReference, so every object found must then
	 * be Iterated or the cast throws ClassCastException.
	 */
	public static Map<Ufid, WTReference> getReferencesForUfids( Collection<Ufid> ufids, boolean isVersion, boolean deflate ) throws WTException {

		if ( ufids == null || ufids.isEmpty() ) {
			return new HashMap<>( 0 );
		}

		// An existing Set is used as it is; other collections are copied to drop duplicates.
		Set<Ufid> ufidSet = ufids instanceof Set ? (Set<Ufid>)ufids : new HashSet<>(ufids);
		Map<Ufid, Federatable> fedMap = getObjectsForUfids(ufidSet);

		int expectedSize = isVersion ? 2 : 1;
		// The set is built only so deflate can run over all the references together, and it is not
		// returned. Its second constructor argument is 2 for version references and 1 otherwise.
		WTSet set = deflate ? new WTHashSet( fedMap.size(), expectedSize ) : null;
		Map<Ufid, WTReference> map = new HashMap<>( fedMap.size() );

		for ( Map.Entry<Ufid, Federatable> entry : fedMap.entrySet() ) {
			Federatable fed = entry.getValue();
			WTReference ref = isVersion ? VersionReference.newVersionReference( (Iterated)fed ) : ObjectReference.newObjectReference( fed );
			map.put( entry.getKey(), ref );

			if ( deflate ) {
				set.add( ref );
			}
		}

		if ( deflate ) {
			set.deflate();
		}

		return map;
	}


	/**
	 * Duplicates are dropped before the lookup, and a null service result becomes an empty map.
	 * The Ufids that were not found are listed only when debug logging is on.
	 */
	public static Map<Ufid, Federatable> getObjectsForUfids( Collection<Ufid> ufids )
			throws WTException {
		if ( ufids == null || ufids.isEmpty() ) {
			return new HashMap<>( 0 );
		}

		// Try-with-resources closes the profile point on every exit, including exceptions.
		try ( ProfilePoint point = ProfilePoint.profileAction( PROFILE_PREFIX + "getObjectsForUfids" ) ) {

			Set<Ufid> ufidSet = ufids instanceof Set ? (Set<Ufid>)ufids : new HashSet<>(ufids);
			Map<Ufid, Federatable> fedMap = FederatableServerHelper.service.findCorrespondingObjectSet( new Vector<>( ufidSet ));

			if ( fedMap == null ) {
				fedMap = new HashMap<>( 0 );
			}

			if ( fedMap.size() != ufidSet.size() && logger.isDebugEnabled() ) {
				Set<Ufid> notFedSet = new HashSet<>( ufidSet );
				notFedSet.removeAll( fedMap.keySet() );

				if ( !notFedSet.isEmpty() ) {
					StringBuilder msg = new StringBuilder( "getObjectsByUfids: Federatable objects not found for the following Ufids:\n" );

					for ( Ufid ufid : notFedSet ) {
						msg.append( ufid ).append( '\n' );
					}

					logger.debug( msg );
				}
			}

			return fedMap;
		}
	}

	/**
	 * Wraps the batch lookup for a single Ufid and returns null when no object matches.
	 */
	public static Federatable getObjectForUfid( Ufid ufid ) throws WTException {

		Collection<Ufid> list = new ArrayList<>();
		list.add( ufid );

		Map<Ufid, Federatable> map = getObjectsForUfids( list );

		return map.get( ufid );
	}

	/**
	 * Returns the Ufids that resolved to objects, in a new set the caller may change.
	 */
	public static Set<Ufid> objectsForUfidsExist( Collection<Ufid> ufids ) throws WTException {
		Map<Ufid, Federatable> map = getObjectsForUfids( ufids );
		return new HashSet<>( map.keySet() );
	}


	/**
	 * A null alternateLogger falls back to this class's logger; the message is built even when
	 * debug is off and is logged at debug.
	 */
	public static void logAttribute( Logger alternateLogger,
			IxbElement element,
			String attrName )
					throws WTException {

		Logger tempLogger = alternateLogger == null ? logger : alternateLogger;

		StringBuilder msg = new StringBuilder( ExpImpChangeHelper.LOGGING_ATTR_PREFIX );
		msg.append( attrName ).append( " = " );
		msg.append( exists( element, attrName ) ? element.getValue( attrName ) : "(value not specified in import file)" );
		tempLogger.debug( msg.toString());
	}



	/**
	 * Each element must be a WTReference or a ClassCastException is thrown; the elements' keys go
	 * into the named set, which is created if needed.
	 */
	public static void addObjectsToFinalizeCache(
			final String cacheName,
			WTCollection objs )
					throws WTException {

		Set<QueryKey> cachedVals = getCachedSet(cacheName);

		for (Iterator<?> i=objs.iterator(); i.hasNext();) {
			WTReference aRef = (WTReference)i.next();

			cachedVals.add(aRef.getKey());
		}

	}

	public static void addObjectsToFinalizeCache(
			final String cacheName,
			Object obj )
					throws WTException {

		Set<QueryKey> cachedVals = getCachedSet(cacheName);
		cachedVals.add( getObjectQueryKey(obj) );
	}


	public static void addObjectsToFinalizeCache(
			final String cacheName,
			WTValuedMap wtVM )
					throws WTException {

		// Both keys and values go through getObjectQueryKey, so each may be a Persistable, a
		// reference or a QueryKey.
		Map<QueryKey, QueryKey> vals = getCachedMap(cacheName);

		for (Object  key : wtVM.keySet()) {
			vals.put( getObjectQueryKey(key), getObjectQueryKey(wtVM.get(key)) );
		}

	}


	/**
	 * Kept in the transaction shared map under cacheName and created on first use, backed by a
	 * ConcurrentHashMap. A name used here must not also be used with getCachedMap, since the cast
	 * there would fail.
	 */
	@SuppressWarnings("unchecked")
	private static Set<QueryKey> getCachedSet(String cacheName) throws WTException {

		Map<Object, Object> cache = Transaction.getSharedMap();

		if ( cache.get(cacheName) == null ) {
			cache.put(cacheName, Collections.newSetFromMap(new ConcurrentHashMap()) );
		}

		return (Set<QueryKey>) cache.get(cacheName);
	}

	@SuppressWarnings("unchecked")
	private static Map<QueryKey, QueryKey> getCachedMap(String cacheName) throws WTException {

		Map<Object, Object> cache = Transaction.getSharedMap();

		if ( cache.get(cacheName) == null ) {
			cache.put(cacheName, new ConcurrentHashMap<>() );
		}

		// Throws ClassCastException if the name already holds a set created by getCachedSet.
		return (ConcurrentHashMap<QueryKey, QueryKey>) cache.get(cacheName);
	}


	/**
	 * Returns a fresh copy, so changes to it do not reach the cache.
	 */
	public static WTHashSet getCachedWTCollection(
			final String cacheName )
					throws WTException {

		Set<QueryKey> cachedVals = getCachedSet(cacheName);
		WTHashSet wtCol = new WTHashSet();
		wtCol.addAll(cachedVals);
		return wtCol;
	}

	/**
	 * Also a copy; the cached map itself is never handed out.
	 */
	public static WTValuedMap getCachedWTValuedMap(
			final String cacheName)
					throws WTException {

		Map<QueryKey,QueryKey> cache = getCachedMap(cacheName);
		WTValuedMap wtVM = new WTValuedHashMap();
		wtVM.putAll(cache);

		return wtVM;
	}


	/**
	 * Once the entry is removed, the next access under this name recreates it empty.
	 */
	public static void clearCacheForKey(final String cacheName) throws WTException {

		Map<Object, Object> cache = Transaction.getSharedMap();

		if (cache.get(cacheName) != null){
			cache.remove(cacheName);
		}
	}

	/**
	 * The listener is stored in the shared map under its class name, so it is created and
	 * registered with Transaction once, and later calls reuse it. It is only loaded and called by
	 * name, so this class has no compile-time dependency on it. Any failure to load, create or
	 * invoke it is rethrown as WTException.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void addPendingChangeItems(WTCollection changeItems) throws WTException {
		if(changeItems == null) {
			logger.debug("changeItems was null.");
			return;
		}

		Map<Object, Object> transObject = Transaction.getSharedMap();
		TransactionListener pendingChangeTransactionListener = (TransactionListener)((Map) transObject).get(PENDING_CHANGE_TRANSACTION_LISTENER_CLASS_NAME);
		if(pendingChangeTransactionListener == null) {
			try {
				pendingChangeTransactionListener = (TransactionListener)Class.forName(PENDING_CHANGE_TRANSACTION_LISTENER_CLASS_NAME).newInstance();
				transObject.put(PENDING_CHANGE_TRANSACTION_LISTENER_CLASS_NAME, pendingChangeTransactionListener);
				Transaction.addTransactionListener(pendingChangeTransactionListener);
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				logger.debug("Unable to create new pending change transaction listener instance.");
				throw new WTException(e);
			}
		}

		Class<?> pendingChangeTransactionListenerClass = pendingChangeTransactionListener.getClass();
		try {
			// Looked up by name with a single WTCollection parameter; a failure inside the
			// listener arrives as InvocationTargetException and is rethrown as WTException too.
			Method addPendingChangeItemsMethod = pendingChangeTransactionListenerClass.getMethod("addPendingChangeItems", WTCollection.class);
			addPendingChangeItemsMethod.invoke(pendingChangeTransactionListener, changeItems);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			logger.debug("Unable to add Change Items to the pending change transaction listener.");
			throw new WTException(e);
		}
	}
}
