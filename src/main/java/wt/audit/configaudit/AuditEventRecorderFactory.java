/*
 * Builds a registry, when the class loads, that maps audit event keys (optionally qualified by a
 * target class name) to recorder instances read from the XML audit configuration file, and sends
 * keyed events to those recorders. The static initializer creates the single instance and the
 * do-nothing recorder, then parses the file. KeyEntry elements mark multi-object keys, and
 * ConfigEntry children register handlers for a class and its concrete descendants, with the most
 * specific declared class winning. recordEvent resolves a recorder per target, falling back to the
 * bare event key and then to the do-nothing recorder; multi-object targets are batched and grouped
 * by recorder.
 */
package wt.audit.configaudit;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.audit.AuditHelper;
import wt.events.KeyedEvent;
import wt.events.summary.SummaryEventFactory;
import wt.facade.ixb.IxbCommonHelper;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.introspection.ClassInfo;
import wt.introspection.InfoNotFoundException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.meeting.actionitem.DiscreteActionItem;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.workflow.forum.DiscussionPosting;

/**
 * Registration state is built once by the static initializer; afterwards only auditHandlerMap
 * (fallback entries from getRecorder) and getNameMap (getObjectName cache) change at runtime,
 * which is why those two maps are synchronized wrappers.
 */
public class AuditEventRecorderFactory implements Externalizable {

  /**
   * Bundle for the message "2" thrown by getHandlerObject when a handler class cannot be found.
   */
  private static final String RESOURCE = "wt.audit.configaudit.configauditResource";
  private static final String CLASSNAME = AuditEventRecorderFactory.class.getName();

  /**
   * The single instance of this class.
   **/
  public static final AuditEventRecorderFactory instance;

  static final long serialVersionUID = 1;
  /**
   * Written by writeExternal and treated by readVersion as the current format;
   * OLD_FORMAT_VERSION_UID is also accepted, but it asks for a rewrite.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  protected static final long OLD_FORMAT_VERSION_UID = -3690418549924924412L;

  /**
   * Collection of Keys for multiObject events.
   **/
  private HashSet multiObjectKeySet = new HashSet();

  /**
   * Map key = event key, value = registered event recorder.
   **/
  private Map auditHandlerMap;

  /**
   * Map key = event key, value = the token.
   **/
  private Map eventMap = new HashMap();

  /**
   * Map of classes to their name getter method, or a marker when there is none.
   **/
  private Map getNameMap = Collections.synchronizedMap(new HashMap());

  /**
   * Map key = handler class, value - an instance of the class.
   **/
  private Map instanceMap = new HashMap();

  /**
   * Map key = the full event key, value = the type of the key target object.
   **/
  private Map keyClassMap = new HashMap();

  /**
   * The do nothing recorder.
   **/
  private static final AuditEventRecorder NULL_HANDLER_RECORDER;

  /**
   * Empty parameter types list.
   **/
  private static final Class[] DEF_CLASS_PARAMS = new Class[0];
  private static final Logger logger = LogR.getLogger("wt.audit.configaudit");
  /**
   * Shared non-null value stored for every registered event key, so isRegistered only has to test
   * for null.
   */
  private static final Object TOKEN = new Object();
  private static final Object nameMapLock = new Object();
  /**
   * Empty argument list for the reflective, parameterless name getters used in getObjectName.
   */
  private static final Object[] GET_ARGS = new Object[] {
  };
  /**
   * Sentinel cached in getNameMap; getObjectName treats any String value as "class has no name
   * getter" and returns "".
   */
  private static final String NO_GET_METHOD = "NO_GET_NAME_METHOD";

  static {
    // instance must exist before loadHandlerMap runs, because loading fills that instance's
    // eventMap, multiObjectKeySet, keyClassMap and instanceMap. Any failure, including an
    // unreadable or invalid config file, becomes ExceptionInInitializerError and leaves the class
    // unusable.
    try {
      instance = new AuditEventRecorderFactory();
      NULL_HANDLER_RECORDER = (AuditEventRecorder)Class.forName("wt.audit.configaudit.NullAuditEventRecorder").newInstance();
      // Wrapped because getRecorder adds fallback entries while events are being recorded.
      instance.auditHandlerMap = Collections.synchronizedMap(instance.loadHandlerMap());
    } catch (Throwable t) {
      t.printStackTrace(System.err);
      throw new ExceptionInInitializerError(t);
    }
  }

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    // Only the version id is written; the object has no serialized fields.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }

  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long version_uid = input.readLong();
    // Any returned rewrite flag is discarded here.
    readVersion(this, input, version_uid, false, false);
  }

  protected boolean readVersion(AuditEventRecorderFactory object, ObjectInput input, long version_uid, boolean skipID, boolean triggered) throws IOException, ClassNotFoundException {
    int i = 1;
    { // [BEGIN readVersion method]
      if (version_uid == EXTERNALIZATION_VERSION_UID) {
        // The current format carries no further data to read.
        return readVersion957977401221134810L(input, version_uid, triggered);
      } else {
        boolean rewriteNeeded = readOldVersion(input, version_uid, skipID, triggered);
        // An old-format blob read through the persistence layer is flagged for rewriting in the
        // current format.
        if (input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return rewriteNeeded;
      }
    } // [END readVersion method]
  }

  private boolean readOldVersion(ObjectInput input, long version_uid, boolean skipID, boolean triggered) throws IOException, ClassNotFoundException {
    boolean rewriteNeeded = true;
    // Only the two known ids are accepted; anything else is rejected as incompatible.
    if (version_uid != OLD_FORMAT_VERSION_UID) {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + version_uid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    } else {
    }
    return rewriteNeeded;
  }

  /**
   * This method will get the handler for an event key and pass the event to it, if the object is single object. If the
   * object is multiObject this will group them by the handler and fire a multi-object event to the handlers. Targets
   * that are not inflated are inflated in batches of at most the maximum number of inflated target objects.
   **/
  public final void recordEvent(KeyedEvent event, boolean isMultiObject) throws WTException {

    boolean debug = logger.isDebugEnabled();
    boolean info = logger.isInfoEnabled();
    if (debug)
      logger.debug("=> recordEvent: " + (event == null ? "null" : event.getEventKey()));

    // A null event is ignored after the debug trace.
    if (event == null) return;

    Object target = event.getEventTarget();
    if (info)
      logger.info("   target class = " + (target == null ? "null" : target.getClass().getName()));

    // The target may be null here; getRecorder then uses only the bare event key.
    if (!isMultiObject) {
      String eventKey = event.getEventKey();
      AuditEventRecorder recorder = getRecorder(eventKey, target);
      if (info) {
        logger.info("   single-object event: " + event);
        logger.info("   ...with key: " + eventKey);
        logger.info("   ...and target: " + target);
        logger.info("   ...and type: " + event.getEventType());
        logger.info("   ...and recorder: " + recorder.getClass().getName());
      }
      recorder.recordEvent(event);
    } else {
      WTCollection targetCollection = AuditHelper.getTargetCollection(target);
      if (debug)
        logger.debug("   target size = " + targetCollection.size());
      // Batch limit. For example, with a limit of 100 and 250 uninflated references, two batches
      // of 100 fire as they fill and the last 50 fire after the loop; inflated and uninflated
      // targets are never mixed in one batch.
      int iter = SummaryEventFactory.getMaxInflatedTargetObjects();
      if (targetCollection.size() > 0) {
        // Fast path: a small, already inflated collection is recorded in one call without copying.
        if (targetCollection.size() <= iter && CollectionsHelper.isInflated(targetCollection)) {
          recordMultiObjectEvent(event, targetCollection);
        } else {
          WTCollection inflatedCollection = new WTArrayList();
          WTCollection referenceCollection = new WTArrayList();
          Iterator it = targetCollection.referenceIterator();
          while (it.hasNext()) {
            ObjectReference objectReference = (ObjectReference)it.next();
            if (objectReference.isObjectInflated()) {
              inflatedCollection.add(objectReference.getObject());
              if (inflatedCollection.size() == iter) {
                recordMultiObjectEvent(event, inflatedCollection);
                inflatedCollection.clear();
              }
            } else {
              referenceCollection.add(ObjectReference.newObjectReference(objectReference));
              if (referenceCollection.size() == iter) {
                // The batch is inflated only for the call and deflated again before being cleared,
                // so at most one batch of loaded objects is held at a time.
                CollectionsServerHelper.inflate(referenceCollection);
                recordMultiObjectEvent(event, referenceCollection);
                referenceCollection.deflate();
                referenceCollection.clear();
              }
            }
          }
          // Flush the partial batches left after the loop; each non-empty kind gets one final
          // call.
          if (inflatedCollection.size() > 0) {
            recordMultiObjectEvent(event, inflatedCollection);
          }
          if (referenceCollection.size() > 0) {
            CollectionsServerHelper.inflate(referenceCollection);
            recordMultiObjectEvent(event, referenceCollection);
            referenceCollection.deflate();
          }
        }
      }
    }
  }

  /**
   * Record multi-object event to handlers.
   **/
  private void recordMultiObjectEvent(KeyedEvent event, WTCollection targetCollection) throws WTException {

    boolean info = logger.isInfoEnabled();
    String eventKey = event.getEventKey();
    // Groups targets by recorder instance. getHandlerObject shares one instance per handler class,
    // so targets of different classes mapped to the same handler class go to it in a single call.
    // Targets with no registration fall under the do-nothing recorder.
    HashMap handlerTargetMap = new HashMap();

    AuditEventRecorder recorder;
    Iterator it = targetCollection.persistableIterator();
    while (it.hasNext()) {
      Object object = it.next();
      if (info)
        logger.info("   target = " + getOid(object));
      recorder = getRecorder(eventKey, object);
      if (handlerTargetMap.containsKey(recorder)) {
        ((WTArrayList)handlerTargetMap.get(recorder)).add(object);
      } else {
        WTArrayList list = new WTArrayList();
        list.add(object);
        handlerTargetMap.put(recorder, list);
      }
    }

    if (info) {
      logger.info("   multi-object event: " + event);
      logger.info("   ...with key: " + eventKey);
      logger.info("   ...and targets: " + targetCollection);
      logger.info("   ...and type: " + event.getEventType());
      it = handlerTargetMap.keySet().iterator();
      while (it.hasNext()) {
        recorder = (AuditEventRecorder)it.next();
        logger.info("   ...and recorder: " + recorder.getClass().getName());
      }
    }

    // One call per distinct recorder; the order follows HashMap iteration and is unspecified.
    it = handlerTargetMap.keySet().iterator();
    while (it.hasNext()) {
      recorder = (AuditEventRecorder)it.next();
      recorder.recordMultiObjectEvent(event, (WTArrayList)handlerTargetMap.get(recorder));
    }
  }

  public final void tearDown() throws WTException {
    AuditLoggerFactory.tearDown();
  }

  /**
   * Reads and parses the config file again on each call instead of using the state loaded at
   * startup; the root enabled attribute must trim to exactly "true" (case-sensitive).
   */
  public final boolean needListeners() throws WTException {

    // enabled: true top-level event auditing flag, needed for auditing to
    // be operational. If
    // value is false, auditing is NOT operational.

    String topEnabled = getHandlerDoc().getRootElement().getAttribute("enabled");
    if (topEnabled != null && topEnabled.trim().length() != 0 && topEnabled.trim().equals("true"))
      return true;
    else
      return false;
  }

  public boolean isRegistered(String eventKey) {
    // True for any key that produced a handler registration, explicit or generated; keys named
    // only in KeyEntry elements are not included.
    return eventMap.get(eventKey) != null;
  }

  /**
   * returns true if handled event is multiObject.
   **/
  public boolean isMultiObject(String eventKey) {
    // Membership comes from KeyEntry elements with multiObject="true", regardless of any enabled
    // flags.
    if (multiObjectKeySet.contains(eventKey))
      return true;
    else
      return false;
  }

  /**
   * returns all the registered eventKeys.
   **/
  public QueryResult getEventKeys() {
    // Keys are copied out in HashMap iteration order, so the result order is unspecified.
    Vector vector = new Vector();
    Iterator it = eventMap.keySet().iterator();
    while (it.hasNext()) {
      vector.add(it.next());
    }
    // Create a wrapper for it
    ObjectVector vec = new ObjectVector(vector);
    // Create the query result object
    QueryResult qr = new QueryResult(vec);
    return qr;
  }

  //
  // Private methods
  //
  private boolean readVersion957977401221134810L(ObjectInput input, long version_uid, boolean triggered) throws IOException, ClassNotFoundException {
    { // [BEGIN readVersion method]
    } // [END readVersion method]
    return true;
  }

  /**
   * Get the AuditEventRecorder handling the specified KeyedEvent.
   **/
  private AuditEventRecorder getRecorder(String eventKey, Object target) throws WTException {
    AuditEventRecorder recorder = null;
    AuditEventRecorderKey key = null;
    // Tries the key qualified by the target's runtime class name first, since registerTags
    // registers each concrete class by its own name.
    if (target != null) {
      key = getRegistryKey(eventKey, target.getClass().getName());
      if (logger.isDebugEnabled())
        logger.debug("   full event key = " + key);
      recorder = (AuditEventRecorder)auditHandlerMap.get(key);
    }
    if (recorder == null) {
      key = new AuditEventRecorderKey(eventKey);
      recorder = (AuditEventRecorder)auditHandlerMap.get(key);
      // With no match either way, the do-nothing recorder is cached under the bare key so later
      // events with this key resolve directly.
      if (recorder == null) {
        recorder = NULL_HANDLER_RECORDER;
        auditHandlerMap.put(key, recorder);
      }
    }
    return recorder;
  }

  /**
   * Load in the event and handler map from the handler doc. Need the AuditEventRecorderKey
   **/
  private Map loadHandlerMap() throws WTException {

    logger.debug("=> loadHandlerMap");

    // maps event key to the handler object. The key includes the class name
    // if the entry was made for a specific class.
    Map returnMap = new HashMap();
    IxbDocument doc = getHandlerDoc();

    logger.debug("   Loading in the audit entries");

    IxbElement element = doc.getRootElement();

    // top enabled = true. Only if true are handlers registered.
    boolean topEnabled = false;
    // Even when disabled, both registration passes still run: multi-object keys are recorded, but
    // registerTags registers no handlers.
    String enabled = element.getAttribute("enabled");
    if (enabled != null && enabled.trim().length() != 0 && enabled.trim().equals("true")) {
      topEnabled = true;
      logger.info("Event Auditing: enabled");
    } else
      logger.info("Event Auditing: disabled");

    // KeyEntry elements are processed before the ConfigEntry handler registrations.
    registerEventKeys(element);
    returnMap = registerAllTags(returnMap, element, topEnabled);

    if (logger.isDebugEnabled())
      logger.debug("   loadHandlerMap - OUT: events:\n" + showEvents(eventMap) + "\nhandlers:\n" + showHandlers(returnMap));

    return returnMap;
  }

  /**
   * Register all of the multiObject event keys to a set so that we can quickly detect if an event is multiObject.
   **/
  private void registerEventKeys(IxbElement element) throws WTException {

    logger.debug("=> registerEventKeys");
    Enumeration enumer = element.getElements("KeyEntry");
    while (enumer.hasMoreElements()) {
      IxbElement node = (IxbElement)enumer.nextElement();
      String key = node.getAttribute("eventKey");

      String multiObject = node.getAttribute("multiObject");
      if (multiObject != null && multiObject.trim().length() > 0 && multiObject.trim().equals("true"))
        multiObjectKeySet.add(key);
    }
    if (logger.isDebugEnabled())
      logger.debug("   registerEventKeys - OUT: " + showMultiObjectKeys());
  }

  /**
   * Using a siphoning pattern here with map being returned.
   **/
  private Map registerAllTags(Map map, IxbElement element, boolean topEnabled) throws WTException {

    if (logger.isDebugEnabled())
      logger.debug("=> registerAllTags: top enabled = " + topEnabled);

    boolean enabledBool;
    Enumeration enumer = element.getElements("ConfigEntry");
    while (enumer.hasMoreElements()) {
      IxbElement node = (IxbElement)enumer.nextElement();
      // Each ConfigEntry contributes its class name and its own enabled flag; the same map is
      // passed through and returned each time.
      String className = node.getAttribute("class");
      String enabled = node.getAttribute("enabled");

      enabledBool = false;
      if (enabled != null && enabled.trim().length() > 0 && enabled.trim().equals("true"))
        enabledBool = true;

      map = registerAllTypes(map, node, topEnabled, enabledBool, className);
    }

    logger.debug("   registerAllTags - OUT");
    return map;
  }

  private Map registerAllTypes(Map map, IxbElement element, boolean topEnabled, boolean enabledBool, String className) throws WTException {

    if (logger.isDebugEnabled())
      logger.debug("=> registerAllTypes: top enabled = " + topEnabled + ", type enabled = " + enabledBool + ", object type = " + className);

    Enumeration enumer;
    // KeyedEventEntry children are registered first, then each tag named in TYPE_LIST in that
    // list's order.
    enumer = element.getElements("KeyedEventEntry");
    while (enumer.hasMoreElements()) {
      map = registerTags(map, (IxbElement)enumer.nextElement(), className, "KeyedEventEntry", topEnabled, enabledBool);
    }

    String[] elementKeys = EventAuditConstants.TYPE_LIST;

    for (int curr = 0; curr < elementKeys.length; curr++) {
      enumer = element.getElements(elementKeys[curr]);
      while (enumer.hasMoreElements()) {
        map = registerTags(map, (IxbElement)enumer.nextElement(), className, elementKeys[curr], topEnabled, enabledBool);
      }
    }

    logger.debug("   registerAllTypes - OUT");
    return map;
  }

  /**
   * this method registers all of the handlers for the specific tag. The object being audited in the event is based on
   * the classname.
   **/
  private Map registerTags(Map map, IxbElement element, String className, String elementKey, boolean topEnabled, boolean enabledBool) throws WTException {

    if (logger.isDebugEnabled())
      logger.debug("=> registerTags: object type = '" + className + "'\n" + "      tag = " + elementKey + ", top enabled = " + topEnabled + ", type enabled = " + enabledBool);

    // if tag is enabled then set the key/handler map for the given class
    // of the the tag
    boolean enabled = Boolean.parseBoolean(element.getAttribute("enabled"));
    String handler = null;
    // A handler is read only when the root, the ConfigEntry and this tag are all enabled.
    if (enabledBool && topEnabled && enabled)
      handler = element.getAttribute("handler");

    // whenever the handler name is null, we will not audit the event.
    if (handler == null) {
      logger.debug("   registerTags - OUT: no handler");
      return map;
    }

    if (logger.isInfoEnabled())
      logger.info("   handler = " + handler);
    // Instantiating here means an unknown or non-instantiable handler class fails the whole load.
    Object oHandler = getHandlerObject(handler);
    try {
      ClassInfo classInfo = WTIntrospector.getClassInfo(className);
      // Keys are made for the named class if concrete and for each concrete descendant, but
      // updateMap always gets the declaring className so precedence compares declared classes, not
      // descendants.
      if (classInfo.isConcrete()) {
        AuditEventRecorderKey eKey = constructRegistryKey(element.getTag(), element, className);
        if (logger.isInfoEnabled())
          logger.info("   key = " + eKey);
        updateMap(map, eKey, oHandler, className);
      }
      ClassInfo[] info = classInfo.getDescendentInfos();
      int size = info.length;
      String tmp = null;
      for (int i = 0; i < size; i++) {
        if (info[i].isConcrete()) {
          tmp = info[i].getClassname();
          AuditEventRecorderKey eKey = constructRegistryKey(element.getTag(), element, tmp);
          if (logger.isInfoEnabled())
            logger.info("   key = " + eKey);
          updateMap(map, eKey, oHandler, className);
        }
      }
    } catch (InfoNotFoundException e) {
      AuditEventRecorderKey eKey = constructRegistryKey(element.getTag(), element, className);
      if (logger.isInfoEnabled())
        logger.info("   key = " + eKey);
      updateMap(map, eKey, oHandler, className);
    }

    logger.debug("   registerTags - OUT");
    return map;
  }

  /**
   * this will make sure that the most specific audit handler for an event is always stored in the map. The supertype
   * will never override the subtype for a specific key.
   **/
  private void updateMap(Map map, AuditEventRecorderKey eKey, Object handler, String className) throws WTException {

    if (logger.isDebugEnabled())
      logger.debug("=> updateMap: key = " + eKey + "\n      class = '" + className + "'");

    Object oldHandler = map.get(eKey);
    if (logger.isDebugEnabled())
      logger.debug("   old handler = " + oldHandler);

    Class oldClass = null;
    Class newClass = null;
    // The first entry for a key is stored along with the class that declared it.
    if (oldHandler == null) {
      map.put(eKey, handler);
      keyClassMap.put(eKey, className);
    } else {
      try {
        newClass = Class.forName(className);
        String oldName = (String)keyClassMap.get(eKey);
        try {
          oldClass = Class.forName(oldName);
          // Keeps the existing entry when the new declared class is the same as, or a supertype
          // of, the old one. For example, with an old handler declared on subclass B and a new one
          // on its parent A, A.isAssignableFrom(B) is true, so B stays. In the reverse order B
          // replaces A. On equal classes the first wins; for unrelated classes the later wins.
          if (newClass.isAssignableFrom(oldClass)) {
          } else {
            map.put(eKey, handler);
            keyClassMap.put(eKey, className);
          }
        } catch (ClassNotFoundException e) {
          map.put(eKey, handler);
          keyClassMap.put(eKey, className);
        }
      } catch (ClassNotFoundException e) {
      }
    }

    if (logger.isDebugEnabled())
      logger.debug("   updateMap - OUT: old = " + oldClass + ", new = " + newClass);
  }

  private Object getHandlerObject(String name) throws WTException {
    Class objectClass;
    Object object = null;

    try {
      objectClass = Class.forName(name);
      // One instance per handler class, shared by every key it handles; the class needs an
      // accessible no-argument constructor.
      object = instanceMap.get(objectClass);

      if (object == null) {
        Object newObject = objectClass.newInstance();
        instanceMap.put(objectClass, newObject);
        object = instanceMap.get(objectClass);
      }
    } catch (ClassNotFoundException cnfe) {
      // Reports the missing handler class name together with the config file path.
      Object args[] = {name, AuditLogProperties.AUDIT_CONFIG_FILE};
      throw new WTException(RESOURCE, "2", args);
    } catch (InstantiationException ie) {
      throw new WTException(ie);
    } catch (IllegalAccessException ia) {
      throw new WTException(ia);
    }
    return object;
  }

  private AuditEventRecorderKey constructRegistryKey(String elementKey, IxbElement element, String targetClassName) throws WTException {
    String eventKey = element.getAttribute("eventKey");
    // Without an explicit eventKey, a key is generated from the tag name, the eventType attribute
    // and this target class, so each descendant class can get a different generated key.
    if (eventKey == null || eventKey.trim().length() == 0) {
      eventKey = EventAuditConstants.generateTypeEventKey(elementKey, element.getAttribute("eventType"), targetClassName);
    }
    // Recording the key here is what makes it visible to isRegistered and getEventKeys.
    eventMap.put(eventKey, TOKEN);
    AuditEventRecorderKey key = getRegistryKey(eventKey, targetClassName);
    return key;
  }

  /**
   * Get the audit handler Doc, used to remap how events are handled. It is read from the configured audit file.
   **/
  private IxbDocument getHandlerDoc() throws WTException {
    try {
      String filename;

      filename = AuditLogProperties.AUDIT_CONFIG_FILE;

      if (logger.isDebugEnabled())
        logger.debug("Opening auditFile " + filename);

      // Opens the configured path afresh on each call; an IOException is rethrown as WTException.
      IxbDocument retDoc = IxbCommonHelper.newIxbDocument(new FileInputStream(filename), true);
      logger.info("Audit file was successfully loaded and it was valid");
      return retDoc;
    } catch (IOException ioe) {
      throw new WTException(ioe);
    }
  }

  /**
   * Returns the name of the object via getName (getItemName for action items, getSubject for discussion postings), or
   * an empty string if there is no such method.
   **/
  public final String getObjectName(Object target) throws WTException {
    // target must be non-null, since getClass is called on it.
    Class targetClass = target.getClass();
    Object value = getNameMap.get(targetClass);
    // Cached String sentinel means the class has no name getter.
    if (value instanceof String)
      return "";
    else if (value instanceof Method) {
      try {
        // Failures, including a ClassCastException when the getter returns a non-String, are
        // wrapped in WTException.
        String name = (String)((Method)value).invoke(target, GET_ARGS);
        return name;
      } catch (Throwable t) {
        throw new WTException(t);
      }
    } else if (value == null) {
      try {
        Method method = null;
        // The getter is chosen by instanceof in this order, and the Method is cached per runtime
        // class.
        if (target instanceof DiscreteActionItem)
          method = targetClass.getMethod("getItemName", DEF_CLASS_PARAMS);
        else if (target instanceof DiscussionPosting)
          method = targetClass.getMethod("getSubject", DEF_CLASS_PARAMS);
        else
          method = targetClass.getMethod("getName", DEF_CLASS_PARAMS);

        // Every access goes through the synchronized map; this put also holds nameMapLock.
        synchronized (nameMapLock) {
          getNameMap.put(targetClass, method);
        }
        String name = (String)method.invoke(target, GET_ARGS);
        return name;
      } catch (NoSuchMethodException nsme) {
        // A missing getter is cached so that the lookup fails only once per class.
        getNameMap.put(targetClass, NO_GET_METHOD);
        return "";
      } catch (Throwable t) {
        throw new WTException(t);
      }
    } else
      return "";
  }

  private AuditEventRecorderKey getRegistryKey(String eventKey, String objectClass) throws WTException {
    AuditEventRecorderKey key = null;
    // A null or blank class name gives the bare key, the same form getRecorder uses as its
    // fallback.
    if (objectClass == null || objectClass.trim().length() == 0)
      key = new AuditEventRecorderKey(eventKey);
    else
      key = new AuditEventRecorderKey(eventKey, objectClass);
    return key;
  }

  private String showHandlers(Map map) {
    StringBuffer buffer = new StringBuffer();
    AuditEventRecorderKey key;
    Iterator iterator = map.keySet().iterator();
    while (iterator.hasNext()) {
      key = (AuditEventRecorderKey)iterator.next();
      buffer.append("      " + key.getEventKey() + " -> " + map.get(key).getClass().getName() + "\n");
    }
    return buffer.toString();
  }

  private String showEvents(Map map) {
    StringBuffer buffer = new StringBuffer();
    Iterator iterator = map.keySet().iterator();
    while (iterator.hasNext()) {
      buffer.append("      " + iterator.next() + "\n");
    }
    return buffer.toString();
  }

  private String showMultiObjectKeys() {
    // Produces text such as "[a, b]" for debug logging.
    StringBuffer buffer = new StringBuffer("[");
    Iterator iterator = multiObjectKeySet.iterator();
    while (iterator.hasNext()) {
      buffer.append(iterator.next());
      if (iterator.hasNext())
        buffer.append(", ");
    }
    buffer.append("]");
    return buffer.toString();
  }

  private ObjectIdentifier getOid(Object object) throws WTException {
    // Non-null targets must be Persistable, or the cast fails.
    return object == null ? null : PersistenceHelper.getObjectIdentifier((Persistable)object);
  }

}
