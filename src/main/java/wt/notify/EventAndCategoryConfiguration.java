/*
 * Loads notification subscription settings from one or more XML files and answers queries about
 * which events and event categories apply to an object type, plus their localized display text.
 * parseSubscriptionMappings reads every configured file into raw maps for types, categories,
 * overrides, excludes and subscription kinds, then derives type-to-category, event-to-category and
 * resource maps from them. The query methods only read those derived maps, except
 * getEventCategoriesInformation(ArrayList, int), which then filters each type's categories through
 * checkOverrideExcludeAndSubscriptionType. One shared instance is built lazily through a holder
 * class, and its constructor runs the parse.
 */
package wt.notify;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import wt.fc.WTStringSet;
import wt.log4j.LogR;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.xml.XMLParser;

public class EventAndCategoryConfiguration implements Serializable {
	
	/**
	 * Lazy initialization holder class that creates the single EventAndCategoryConfiguration instance.
	 */
	private static class EventAndCategoryConfigurationHolder {
		
		/**
		 * Assigned once by the JVM's class initialization, which runs on the first getInstance
		 * call and is guarded against concurrent first calls.
		 */
		private static final EventAndCategoryConfiguration INSTANCE;
		
		static {
			try {
				INSTANCE = new EventAndCategoryConfiguration();
			} catch (WTException e) {
				System.err.println("Error initializing " + CLASSNAME);
				e.printStackTrace(System.err);
				// A failed parse makes this first access fail with ExceptionInInitializerError;
				// later accesses to the holder then fail with NoClassDefFoundError instead of
				// retrying.
				throw new ExceptionInInitializerError(e);
			}
		}
	}
	
	/**
	 * returns the cached singleton EventAndCategoryConfiguration instance
	 */
	public static EventAndCategoryConfiguration getInstance() {
		return EventAndCategoryConfigurationHolder.INSTANCE;
	}

	private static final String RESOURCE = "wt.notify.notifyResource";
	private static final String CLASSNAME = EventAndCategoryConfiguration.class.getName();
	/**
	 * Type name to the Set of EventCategoryInformation reachable through that type's events; this
	 * is built last from typeToEventsMap and eventToCategoriesMap.
	 */
	private HashMap typeToCategoriesMap;
	/**
	 * Event name to the Set of EventCategoryInformation for every category that lists the event.
	 */
	private HashMap eventToCategoriesMap;
	/**
	 * Type name to the Set of event names declared under that type's elements.
	 */
	private HashMap typeToEventsMap;
	/**
	 * Category name to resource bundle name, filled only for categories that are reachable from
	 * some type.
	 */
	private HashMap categoryToResourceMap; 
	private HashMap eventToResourceMap;
	/**
	 * Category name to the Set of type names given in its override elements; the category then
	 * applies only to those types and their subtypes.
	 */
	private HashMap overrideCategoryToTypeMap;
	/**
	 * Category name to the Set of type names given in its exclude elements; the category is
	 * dropped for those types and their subtypes.
	 */
	private HashMap excludeCategoryToTypeMap;
	/**
	 * Category name to the raw subscription type string, compared case-insensitively with "Object"
	 * or "Context".
	 */
	private HashMap categoryToSubscriptionTypeMap;
	
	public static final int CONTEXT_BASED = 1;
	public static final int OBJECT_BASED = 0;
	/**
	 * Shared by every caller because the instance is a singleton; the filtering method takes its
	 * own subscriptionType argument and does not read this field.
	 */
	private int subscriptionType = OBJECT_BASED;
	/**
	 * Fallback bundle for any event or category that has no configured resource, and the default
	 * for a category that has no resource element.
	 */
	private String DefaultResourceLocation = "wt.events.eventsResource";
	private static Logger log = null;

	static {
		try {
			log = LogR.getLogger(CLASSNAME);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public int getSubscriptionType() {
		return subscriptionType;
	}

	/** Proper usage of method:
	 * 
	 * EventAndCategoryConfiguration configuration = EventAndCategoryConfiguration.getInstance();
	 * configuration.setSubscriptionType(EventAndCategoryConfiguration.CONTEXT_BASED);
	 */ 
	public void setSubscriptionType(int type)
		throws WTPropertyVetoException {
		// Any int is stored without a check; only CONTEXT_BASED is treated specially by the
		// filter, and every other value acts as object based there.
		subscriptionType = type;
	}
	
	public WTStringSet getEventCategories(String event) throws WTException {
		// An unknown event yields an empty set rather than null.
		WTStringSet returnEventCategories = new WTStringSet();
		Set eventCategoriesSet = getEventCategoriesInformation(event);

		if ( eventCategoriesSet != null ) {
			for ( Iterator i = eventCategoriesSet.iterator(); i.hasNext(); )
				returnEventCategories.add( ((EventCategoryInformation) i.next()).getEventCategory() );
		}
		return returnEventCategories;
	}

	public Set<EventCategoryInformation> getEventCategoriesInformation(ArrayList<String> inTypes, int subscriptionType) throws WTException {
		// Collects the filtered set produced for each matching configured type; these sets are
		// merged into one result at the end.
		ArrayList categoryHolder = new ArrayList(2);
		Set eventCategoryInformation = new HashSet();
		String parentTypeString = null;
		int count = 0;
		String testString = null;
		// A null or empty list skips the loop and returns an empty set.
		if ( inTypes != null && !inTypes.isEmpty() ) {
	
			for ( Iterator initer = inTypes.iterator(); initer.hasNext(); ) {
				parentTypeString = (String)initer.next();
				if ( parentTypeString != null ) {
					// ALL_TYPES returns every category of every configured type at once, ignoring
					// the remaining list entries and skipping the override, exclude and
					// subscription filtering.
					if ( parentTypeString.equalsIgnoreCase("ALL_TYPES") )
						return getAllEventCategoriesInformation();
					
					for ( Iterator iter = typeToCategoriesMap.keySet().iterator();  iter.hasNext(); ) {
						testString = (String) iter.next();
						// A configured type matches when TypedUtility reports the input type as an
						// instance of it, so categories configured on a parent type also apply to
						// its subtypes.
						if ( TypedUtility.isInstanceOf( parentTypeString, testString) )  {
							log.debug("EventAndCategoryConfiguration.getEventCategoriesInformation notifyType: " + testString + " and targetType: " + parentTypeString);
							eventCategoryInformation.addAll((Set) typeToCategoriesMap.get( testString ) );
							// The filter removes entries from the set it is given and returns that
							// same object; the set keeps collecting for this input type, so the
							// holder can hold one object several times, and the final union
							// removes the repeats.
							categoryHolder.add(checkOverrideExcludeAndSubscriptionType( parentTypeString, eventCategoryInformation, subscriptionType) );
						}
					}
					// Starts a new accumulator so that the next input type is filtered against
					// only its own categories.
					eventCategoryInformation = new HashSet();
					count++;
				}
			}
		}
		for ( int j = 0; j < categoryHolder.size(); j++ )
			eventCategoryInformation.addAll((Set) categoryHolder.get(j) );

		return eventCategoryInformation;
	}

	public Set<EventCategoryInformation> getEventCategoriesInformation(String event) throws WTException {
		// Returns the set held inside the map itself, or null for an unknown event, so a caller
		// that modifies it changes the configuration.
		Set eventCategoryInformation = (Set) eventToCategoriesMap.get(event);
		return eventCategoryInformation;
	}
	
	private Set<EventCategoryInformation> getAllEventCategoriesInformation() throws WTException {
		String eventCategoryName;
		Set returnEventCategoryInformation = new HashSet();

		// Keys here are type names, and each value set is merged in, so a category shared by
		// several types appears once if its objects are equal.
		for ( Iterator iter = typeToCategoriesMap.keySet().iterator(); iter.hasNext(); ) {
			eventCategoryName = (String) iter.next();
			for ( Iterator i = ((Set) typeToCategoriesMap.get(eventCategoryName)).iterator(); i.hasNext(); ) {
				log.debug("EventAndCategoryConfiguration.getAllEventCategoriesInformation EventCategoryInformation type: " + eventCategoryName);
				returnEventCategoryInformation.add((EventCategoryInformation) i.next() );
			}
		}
		return returnEventCategoryInformation;
	}

	public WTStringSet getRelevantEvents(Object obj) throws WTException {
		// Matches on the object's persisted type; events come from every configured type that this
		// type is an instance of.
		String typeName = TypedUtility.getPersistedType(obj);
		WTStringSet relevantEvents = new WTStringSet();

		for (Iterator iter = typeToEventsMap.keySet().iterator(); iter.hasNext();) {
			String tempName = (String) iter.next();
			if (TypedUtility.isInstanceOf(typeName, tempName)) {
				// the map holds a set of event names per type
				for (Iterator i = ((Set) typeToEventsMap.get(tempName)).iterator(); i.hasNext();)
					relevantEvents.add((String) i.next());
			}
		}
		return relevantEvents;
	}

	public WTStringSet getAllEvents() throws WTException {
		WTStringSet returnAllEvents = new WTStringSet();
		String eventStringSet = null;
		
		// Only events listed under type elements appear here; an event named only inside a
		// category is not included.
		for ( Iterator iter = typeToEventsMap.keySet().iterator(); iter.hasNext(); ) {
			eventStringSet = (String) iter.next();
			for( Iterator i = ((Set) typeToEventsMap.get(eventStringSet)).iterator(); i.hasNext();  )
				returnAllEvents.add((String) i.next());
		}
		return returnAllEvents;
	}

	public String getCategoryResource(String category) throws WTException {
		String categoryResource = (String) categoryToResourceMap.get(category);
		return categoryResource;
	}
	
	public String getEventResource(String eventName) {
		String eventResource = (String)eventToResourceMap.get(eventName);
		return eventResource;
	}
	
	// The method returns a null if the key is not found.
	public String getLocalizedEventResourceKey(String event, Locale locale) {
		boolean retry = false;
		// The bundle is chosen with the original event name, before any rewrite.
		String eventResource = getEventResource(event);
		if (eventResource == null) {
			eventResource = DefaultResourceLocation;
		}
		while (true) {
			try {
				// The message text is discarded; the call serves only to check that the key
				// exists.
				WTMessage.getLocalizedMessage(eventResource, event, null, locale);
			} catch (MissingResourceException mre) {
				if( retry==false )      // this is our retry
				{
					retry=true;
					// As our last chance try to convert the bad */ to **
					event= event.replace("*/","**");
					log.debug("event not found -- trying again with: "+ event);
					continue;
				} else {
					event = null;
				}
			}
			break;
		}
	  log.debug("getLocalizedEventResourceKey returning: " + event);
		return event;
	}
			
	public String getLocalizedEvent(String event, Locale locale) {
		// Same bundle and single-retry lookup as getLocalizedEventResourceKey, but it returns the
		// message text, or null if both keys are missing.
		String eventResource = (String)eventToResourceMap.get(event);
		if (eventResource == null) {
			eventResource = DefaultResourceLocation;
		}
		String localizedEvent = null;
		boolean retry = false;
		while (true) {
			try {
				localizedEvent = WTMessage.getLocalizedMessage(eventResource, event, null, locale);
			} catch (MissingResourceException mre) {
				// The rewrite runs on every failure, but the retry flag allows only one more
				// attempt before breaking out with the null result.
				event = event.replace("*/","**");
				if( (retry==false) )      // this is our retry
				{
					retry=true;
					log.debug("event not found -- trying again with: "+ event);
					continue;
				}
			}
			break;
		}
	  log.debug("getLocalizedEvent returning: " + localizedEvent);
		return localizedEvent;
	}

	public String getLocalizedCategory(String category, Locale locale) {
		String categoryResource = (String)categoryToResourceMap.get(category);
		if (categoryResource == null) {
			categoryResource = DefaultResourceLocation;
		}
		String localizedCategory = null;
		boolean retry = false;
		log.debug("getLocalizedCategory called with category: "+ category);
		while (true) {
			try {
				localizedCategory = WTMessage.getLocalizedMessage(categoryResource, category, null, locale);
			} catch (MissingResourceException mre) {
				category = category.replace("*/","**");
				if( (retry==false) )      // this is our retry
				{
					retry=true;
					log.debug("category not found -- trying again with: "+ category);
					continue;
				}
			}
			break;
		}
	  log.debug("getLocalizedCategory returning: " + localizedCategory);
		return localizedCategory;
	}

	/**
	 * Every call replaces all eight maps, so the constructor's parse can be repeated to rebuild
	 * the configuration; readers in the middle of a rebuild may see partly filled maps.
	 */
	public void parseSubscriptionMappings() throws WTException {
		ArrayList documentAL = new ArrayList(2);
		// Holds each category's EventCategoryInformation (name plus resource) mapped to its event
		// names; it is local and only feeds the derived maps below.
		HashMap catEventMap = null;
		
		catEventMap = new HashMap(20);
		typeToCategoriesMap = new HashMap(20);
		eventToCategoriesMap = new HashMap(20);
		typeToEventsMap = new HashMap(20);
		categoryToResourceMap = new HashMap(20);
		eventToResourceMap = new HashMap(20);
		overrideCategoryToTypeMap = new HashMap(20);
		excludeCategoryToTypeMap = new HashMap(20);
		categoryToSubscriptionTypeMap = new HashMap(20);

		try {
			WTProperties wp = WTProperties.getLocalProperties();
			// Both the parser class and the file list come from the local properties, each with a
			// default value when the property is absent.
			XMLParser parser = XMLParser.newXMLParser(wp.getProperty("wt.transfer.deglegate.TransferDelegate.XMLParser","wt.util.xml.NonValidatingXML4jAdapter"));
			String subscriptionConfigFileNames = wp.getProperty("wt.notify.subscriptionConfigFiles","wt.notify.subscriptionConfig.xml");
			StringTokenizer fileNameST = new StringTokenizer(subscriptionConfigFileNames,",");
			while ( fileNameST.hasMoreTokens() ) {
				// Entries are trimmed, so "a.xml, b.xml" yields "a.xml" and "b.xml".
				String subscriptionFilePath = new String(fileNameST.nextToken().trim());
				Document subscriptionDoc = readFile(parser, subscriptionFilePath);
				documentAL.add( subscriptionDoc );
			}
		} catch (Throwable e) {
			System.err.println("Error initializing " + CLASSNAME);
			e.printStackTrace(System.err);
			throw new ExceptionInInitializerError(e);
		} 

		// parse the entire xml file
		for (int i = 0; i < documentAL.size(); i++) {
			Document document = (Document) documentAL.get(i);
			Element root = (Element) document.getDocumentElement();
			
			// populate the typeToEvents map
			NodeList typeNodes = root.getElementsByTagName("type");
			for (int j = 0; j < typeNodes.getLength(); j++) {
				Element element = (Element) typeNodes.item(j);
				String type = element.getAttribute("name");
				NodeList eventNodes = element.getElementsByTagName("event");
				for (int k = 0; k < eventNodes.getLength(); k++) {
					Element elem = (Element) eventNodes.item(k);
					String eventType = elem.getAttribute("name");
					// A type that appears in several elements or files gets its events merged into
					// one set.
					Set tempEvents = (Set) typeToEventsMap.get(type);
					if ( tempEvents == null ) 
						tempEvents = new HashSet();
					tempEvents.add(eventType);
					typeToEventsMap.put(type, tempEvents);
				}
			}
	
			// populate the category to events map
			NodeList categoryNodes = root.getElementsByTagName("category");
			for (int l = 0; l < categoryNodes.getLength(); l++) {
				Element element = (Element) categoryNodes.item(l);
				String category = element.getAttribute("name");  // get the category name
				NodeList eventNodes = element.getElementsByTagName("event");
				Set mappedEvents = new HashSet();
				// A category name already seen, compared case-insensitively, takes over its
				// earlier event set, and the old key is removed so that the category is re-keyed
				// with the resource found now.
				for ( Iterator iterator = catEventMap.keySet().iterator(); iterator.hasNext(); ) {
					EventCategoryInformation testECI = (EventCategoryInformation) iterator.next();
					if ( category.equalsIgnoreCase( testECI.getEventCategory() ) ) {
						log.debug("EventAndCategoryConfiguration.parseSubscriptionMapping category " + category + " currently exists. Appending events.");
						mappedEvents = (Set) catEventMap.get(testECI);
						catEventMap.remove(testECI);
						break;
					} 
				}
				String categoryResourcePathname = null;
				// Reset for each category element, so a resource never carries over from the
				// previous category.
				categoryResourcePathname = DefaultResourceLocation;
					int m;
					for (m = 0; m < eventNodes.getLength(); m++) {
						Element elem = (Element) eventNodes.item(m);
						String eventType = elem.getAttribute("name");
						
						// get Category resource
						NodeList resourceNodes = element.getElementsByTagName("resource");
						if ( ( resourceNodes != null ) && ( resourceNodes.item(0) != null ) ) {
							Element resourceElement = (Element) resourceNodes.item(0);
							categoryResourcePathname = (String) resourceElement.getAttribute("name");
						}
						mappedEvents.add(eventType);
					}
				// The key is a new object built from name and resource; the lookups later in this
				// method rely on EventCategoryInformation equality to find it again.
				catEventMap.put(new EventCategoryInformation(category,categoryResourcePathname) /*category */,mappedEvents /*events*/);
			
				int n;
				Element tempElement;
				
				// populate the override category
				NodeList overrideNodes = element.getElementsByTagName("override");
				for (n = 0; n < overrideNodes.getLength(); n++ ) {
					tempElement = (Element) overrideNodes.item(n);
					String overrideType = tempElement.getAttribute("type");
					Set currentOverrideTypes = (Set) overrideCategoryToTypeMap.get(category);
					if ( currentOverrideTypes == null )
						currentOverrideTypes = new HashSet();
					currentOverrideTypes.add(overrideType);
					// Override and exclude types are keyed by the category name exactly as
					// written, with no case folding, unlike the merge above.
					overrideCategoryToTypeMap.put(category, currentOverrideTypes);
				}
			
				// populate the exclude category
				NodeList excludeNodes = element.getElementsByTagName("exclude");
				for (n = 0; n < excludeNodes.getLength(); n++ ) {
					tempElement = (Element) excludeNodes.item(n);
					String excludeType = tempElement.getAttribute("type");
					Set currentExcludeTypes = (Set) excludeCategoryToTypeMap.get(category);
					if ( currentExcludeTypes == null )
						currentExcludeTypes = new HashSet();
					currentExcludeTypes.add(excludeType);
					excludeCategoryToTypeMap.put(category, currentExcludeTypes);
				}
	
				// populate the subscription type to category map
				NodeList subscriptionNodes = element.getElementsByTagName("subscription");
				for (n = 0; n < subscriptionNodes.getLength(); n++ ) {
					tempElement = (Element) subscriptionNodes.item(n);
					String subscriptionType = tempElement.getAttribute("type");
					// With several subscription elements, the last one in document order wins.
					categoryToSubscriptionTypeMap.put(category, subscriptionType);
				}
			} // finish parsing the entire xml file
		}
	
		log.debug("EventAndCategory.parseSubscriptionMappings overrideToCategory Mapping:");
		for (Iterator iter = overrideCategoryToTypeMap.keySet().iterator(); iter.hasNext(); ) {
			String overrideName = (String) iter.next();
			log.debug(" >> override name: " + overrideName);
			Set overrideSet = (Set) overrideCategoryToTypeMap.get( overrideName );
			log.debug(" >>> override types: " + overrideSet);
		}
	
		log.debug("EventAndCategory.parseSubscriptionMappings excludeToCategory Mapping:");
		for (Iterator iter = excludeCategoryToTypeMap.keySet().iterator(); iter.hasNext(); ) {
			String excludeName = (String) iter.next();
			log.debug(" >> exclude name: " + excludeName);
			Set excludeSet = (Set) excludeCategoryToTypeMap.get( excludeName );
			log.debug(" >>> exclude types: " + excludeSet);
		}
	
		log.debug("EventAndCategory.parseSubscriptionMappings categoryToSubscriptionType Mapping:");
		for (Iterator iter = categoryToSubscriptionTypeMap.keySet().iterator(); iter.hasNext(); ) {
			String subscriptionTypeName = (String) iter.next();
			log.debug(" >> subscription Type name: " + subscriptionTypeName);
			String subscriptionType = (String) categoryToSubscriptionTypeMap.get( subscriptionTypeName );
			log.debug(" >>> subscription type: " + subscriptionType);
		}
	
		log.debug("EventAndCategory.parseSubscriptionMappings categoryToEvents Mapping:");
		// Inverts catEventMap: each event gets a new EventCategoryInformation with the same name
		// and path for every category that lists it.
		for (Iterator iter = catEventMap.keySet().iterator(); iter.hasNext(); ) {
			EventCategoryInformation eventCategoryInfo = (EventCategoryInformation) iter.next();
			String categoryName = eventCategoryInfo.getEventCategory();
			String categoryPath = eventCategoryInfo.getResourcePathname();
			log.debug(">> category: " + categoryName);
			log.debug(">> category Resource: " + categoryPath);
			Set events = (Set) catEventMap.get(eventCategoryInfo);
			Set categorys = new HashSet();
			for ( Iterator i = events.iterator(); i.hasNext(); ) {
				String eventName = (String) i.next();
				log.debug(" >>> event: " + eventName);
				EventCategoryInformation eci = new EventCategoryInformation(categoryName,categoryPath);
				Set eventCategories = (Set) eventToCategoriesMap.get(eventName);
				if ( eventCategories == null ) 
					eventCategories = new HashSet();
				eventCategories.add(eci);
				eventToCategoriesMap.put( eventName, eventCategories );
			}
		}
	
		log.debug("EventAndCategory.parseSubscriptionMappings typeToEvents Mapping:");
		// A type gets the categories of each of its events; events with no category add nothing,
		// so a type whose events are all uncategorized has no entry.
		for ( Iterator iterator = typeToEventsMap.keySet().iterator(); iterator.hasNext(); ) {
			String typeName = (String) iterator.next();
			log.debug(">> type: " + typeName);
			Set eventsSet = (Set) typeToEventsMap.get(typeName);
			log.debug(">>> event: " + eventsSet);
			String eventName = null;
			for ( Iterator iter = eventsSet.iterator(); iter.hasNext(); ) {
				eventName = (String) iter.next();
				// For example, if type T lists event E and categories C1 and C2 both list E, T
				// maps to both C1 and C2.
				Set eventCategoryInformation = (Set) eventToCategoriesMap.get(eventName);
				if ( eventCategoryInformation != null ) {
					Set tempSet = (Set) typeToCategoriesMap.get( typeName );
					if ( tempSet == null )
						tempSet = new HashSet();
					for ( Iterator i = eventCategoryInformation.iterator(); i.hasNext(); ) {
						EventCategoryInformation eci = (EventCategoryInformation) i.next();
						tempSet.add(eci);
					}
					typeToCategoriesMap.put(typeName, tempSet );
				}
			}
		}
	
		log.debug("EventAndCategoryConfiguration.parseSubscriptionMappings eventToCategories Mapping:");
		for ( Iterator iterator = eventToCategoriesMap.keySet().iterator(); iterator.hasNext(); ) {
			String eventName = (String) iterator.next();
			log.debug("> event: " + eventName);
			Set eventCategoryInformationSet = (Set) eventToCategoriesMap.get(eventName);
				for ( Iterator i = eventCategoryInformationSet.iterator(); i.hasNext(); ) {
					EventCategoryInformation tempECI = (EventCategoryInformation) i.next();
					log.debug(">>> category name: " + tempECI.getEventCategory() );
					log.debug(">>> category Resource: " + tempECI.getResourcePathname() );
				}
		}
	
		log.debug("EventAndCategoryConfiguration.parseSubscriptionMappings typeToCategories Mapping:");
		for ( Iterator iterator = typeToCategoriesMap.keySet().iterator(); iterator.hasNext(); ) {
			String typeName = (String) iterator.next();
			String categoryName = null;
			String categoryResource = null;
			log.debug("> type: " + typeName );
			Set typeToCategorySet = (Set) typeToCategoriesMap.get(typeName);
			for ( Iterator j = typeToCategorySet.iterator(); j.hasNext(); ) {
				EventCategoryInformation eci = (EventCategoryInformation) j.next();
				categoryName = eci.getEventCategory();
				categoryResource = eci.getResourcePathname();
				// Resources are recorded only for categories reached through some type; an event
				// listed in several categories keeps the resource of whichever category is visited
				// last.
				categoryToResourceMap.put( categoryName, categoryResource );
				// The set member is a different object from the catEventMap key, so this lookup
				// depends on EventCategoryInformation treating equal name and path as equal.
				Set events = (Set) catEventMap.get(eci);
			
				for ( Iterator e = events.iterator(); e.hasNext(); ) {
					String eventName = (String) e.next();
					eventToResourceMap.put( eventName, categoryResource );
					log.debug(">>> event name: " + eventName);
					log.debug(">>> event Resource: " + categoryResource);
				}
				log.debug(">>>>  category name: " + categoryName);
				log.debug(">>>>  category Resource: " + categoryResource);
			}
		}
	}
	
	/**
	 * Removes from the given set, in place, the categories that do not apply to parentTypeString,
	 * and returns that same set.
	 */
	private Set<EventCategoryInformation> checkOverrideExcludeAndSubscriptionType(String parentTypeString, Set<EventCategoryInformation> eventCategoriesInfo, int subscriptionType) {
		
		String testString = null;
		Set overrideCategoriesToRemove = new HashSet(5);
		Set excludeCategoriesToRemove = new HashSet(5);
		Set subscriptionCategoriesToRemove = new HashSet(5);
		String objectBased = "Object";
		String contextBased = "Context";
		String typeString = objectBased;
		// Any value other than CONTEXT_BASED compares as "Object"; for example, 1 gives "Context",
		// and a category configured as "object" is then removed.
		if ( subscriptionType == this.CONTEXT_BASED )
			typeString = contextBased;
		
		if ( eventCategoriesInfo != null ) {
			for ( Iterator category = eventCategoriesInfo.iterator(); category.hasNext(); ) {
				EventCategoryInformation eci = (EventCategoryInformation) category.next();
				String currentCategory = eci.getEventCategory();
				Set override_set = (Set)overrideCategoryToTypeMap.get( currentCategory );
				Set exclude_set = (Set)excludeCategoryToTypeMap.get( currentCategory );
				String subscriptionType_set = (String)categoryToSubscriptionTypeMap.get( currentCategory );
	
				if ( override_set != null ) {
					log.debug("override set for: " + currentCategory + " for targetType: " + parentTypeString);
					// An override set keeps the category only for listed types or their subtypes;
					// removeIt is cleared when any listed type matches, and otherwise the category
					// is removed.
					if ( !override_set.contains( parentTypeString ) ) {
						int removeIt = 1;
						testString = null;
						for ( Iterator ExcludeType = override_set.iterator(); ExcludeType.hasNext(); ) {
							String overrideType = (String) ExcludeType.next();
							if ( TypedUtility.isInstanceOf(parentTypeString, overrideType) ) {
								removeIt = 0;
							} else 
								testString = overrideType;
						}
	
						if ( removeIt != 0 ) {
							log.debug("removing category from returning list due to override " + testString + " is instance of " + parentTypeString + ": " + currentCategory);
							log.debug(">>> override_set: " + override_set);
							overrideCategoriesToRemove.add(eci);
						} else 
							log.debug("not removing override category since override set contains parent/child relationship to targetType:" + override_set );
					}
				}
				if ( exclude_set != null ) {
					log.debug("exclude set for: " + currentCategory);
					// Exclusion applies to a listed type directly or to any subtype of a listed
					// type.
					if ( exclude_set.contains( parentTypeString ) ) {
						log.debug("removing category from returning list due to exclude: " + currentCategory);
						log.debug(">>> exclude_set: " + exclude_set);
						excludeCategoriesToRemove.add(eci);
					} else {
						for ( Iterator ExcludeType = exclude_set.iterator(); ExcludeType.hasNext(); ) {
							testString = (String) ExcludeType.next();
							if ( TypedUtility.isInstanceOf(parentTypeString, testString) ) {
								log.debug("removing category from returning list due to exclude " + testString + " is instance of " + parentTypeString + ": " + currentCategory);
								log.debug(">>> exclude_set: " + exclude_set);
								excludeCategoriesToRemove.add(eci);
							} 
						}
					}
				}
				if ( subscriptionType_set != null ) {
					log.debug("subscription type set for: " + currentCategory);
					log.debug(">>> subscriptionType is: " + subscriptionType_set + ".");
					log.debug(">> incoming subscription Type is: " + typeString + ".");
					// Categories with no subscription element pass whichever kind is requested.
					if ( subscriptionType_set.compareToIgnoreCase(typeString) != 0 ) {
						subscriptionCategoriesToRemove.add(eci);
					}
				}
			}
		}
		// Removal happens after the loop, because removing from the set while iterating it would
		// throw ConcurrentModificationException.
		eventCategoriesInfo.removeAll( overrideCategoriesToRemove );
		eventCategoriesInfo.removeAll( excludeCategoriesToRemove );
		eventCategoriesInfo.removeAll( subscriptionCategoriesToRemove );
		return eventCategoriesInfo;
	}
	

	private Document readFile(XMLParser parser, String fileName) throws WTException, FileNotFoundException {
		Document doc = null;
		
		File file = new File(fileName);
		// A path that is not an existing file is loaded as a classpath resource by its bare file
		// name, resolved relative to this class's package.
		doc = parser.createDOMDocument(new BufferedInputStream(file.isFile() ? new FileInputStream(file)
				: EventAndCategoryConfiguration.class.getResourceAsStream(file.getName())), true);
		return doc;
	}


	// Private constructor; the single instance is created by the holder class.
    private EventAndCategoryConfiguration() throws WTException {
   		// The parse runs once, when the holder creates the instance, and any failure stops the
   		// instance from being created.
   		parseSubscriptionMappings();		
    }
}
