package wt.notify.templateProcessor;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.facade.netmarkets.NetmarketsCommand;
import wt.facade.netmarkets.NetmarketsHref;
import wt.facade.netmarkets.NetmarketsType;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.folder.Folder;
import wt.htmlutil.HtmlUtil;
import wt.htmlutil.StringOutputStream;
import wt.htmlutil.TemplateOutputStream;
import wt.httpgw.EncodingConverter;
import wt.inf.container.WTContained;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.meeting.actionitem.DiscreteActionItem;
import wt.notify.EventCategoryInformation;
import wt.notify.NotificationHelper;
import wt.notify.NotificationServerHelper;
import wt.notify.NotificationSubscription;
import wt.pds.PDSObjectInput;
import wt.session.SessionServerHelper;
import wt.util.Evolvable;
import wt.util.HTMLEncoder;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.workflow.forum.DiscussionPosting;

/**
 * This class contains the script methods used by notification templates.
 */
public class BasicNotificationTemplateProcessor implements NotificationTemplateProcessor, Evolvable {

  private static final String RESOURCE = "wt.notify.templateProcessor.templateProcessorResource";
  private static final String CLASSNAME = BasicNotificationTemplateProcessor.class.getName();

  private TemplateProcessorState theState;

  static final long serialVersionUID = 1;

  public static final long EXTERNALIZATION_VERSION_UID = 6938485487694863464L;

  //old version for backward compat:
  protected static final long OLD_FORMAT_VERSION_UID = -7904136058232249815L;

  protected static boolean VERBOSE;

  protected static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.TemplateProcessor");
  public static final String DEFAULT_CHARSET = "utf-8";

  private static final String MANAGER_KEY = "MANAGER";
  private static final String OWNER_KEY = "OWNER";

  static {
    try {

      VERBOSE = WTProperties.getLocalProperties().getProperty("wt.notify.templateProcessor.verbose", false);

      // The verbose property forces the logger to DEBUG. If debug is already enabled, VERBOSE is
      // set to true so that the two stay consistent.
      if (VERBOSE && !NOTIFY_LOGGER.isDebugEnabled()) {
        NOTIFY_LOGGER.setLevel(Level.DEBUG);
      } else if (NOTIFY_LOGGER.isDebugEnabled()) {
        VERBOSE = NOTIFY_LOGGER.isDebugEnabled();
      }
    } catch (Throwable ex) {
      System.err.println("Error initializing " + BasicNotificationTemplateProcessor.class.getName());
      ex.printStackTrace(System.err);
      // Any failure during setup stops the class from loading, instead of leaving VERBOSE half
      // set.
      throw new ExceptionInInitializerError(ex);
    }
  }

  public BasicNotificationTemplateProcessor() {
  }

  /**
   * The stream layout is a version long followed by the state object, and readVersion must read
   * them in the same order.
   */
  public void writeExternal(ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(theState);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long ver = input.readLong();
    readVersion(this, input, ver, false, false);
  }

  protected boolean readVersion(BasicNotificationTemplateProcessor thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
      throws IOException, ClassNotFoundException {

    boolean preCheckForWarningInputStream = true;
    // Known current formats read only the state. Any other version goes through readOldVersion,
    // which accepts only OLD_FORMAT_VERSION_UID and otherwise throws InvalidClassException.
    if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
      preCheckForWarningInputStream = readVersion6938485487694863464L(input, readSerialVersionUID, superDone);
    } else if (readSerialVersionUID == 957977401221134810L) {
      preCheckForWarningInputStream = readVersion957977401221134810L(input, readSerialVersionUID, superDone);
    } else {
      preCheckForWarningInputStream = readOldVersion(input, readSerialVersionUID, passThrough, superDone);

      // A blob read from persistent storage in the old format is marked for rewrite, so that it is
      // stored in the current format afterwards.
      if (input instanceof PDSObjectInput)
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return preCheckForWarningInputStream;
  }

  private boolean readOldVersion(ObjectInput in, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {

    boolean preCheckForWarningInputStream = true;

    if (version != OLD_FORMAT_VERSION_UID) {
      String message = "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID;
      throw new InvalidClassException(CLASSNAME, message);
    }

    theState = (TemplateProcessorState) in.readObject();

    return preCheckForWarningInputStream;
  }

  public TemplateProcessorState getState() {
    // The state is created lazily, so getState never returns null. setState, in contrast, rejects
    // null.
    if (null == theState) {
      theState = new TemplateProcessorState();
    }

    return theState;
  }

  /**
   * Attribute: Object theState
   *
   * @param newTemplateProcessorState
   */

  public void setState(TemplateProcessorState newTemplateProcessorState) throws WTPropertyVetoException {
    theStateValidate(newTemplateProcessorState);
    theState = newTemplateProcessorState;
  }

  private void theStateValidate(TemplateProcessorState arg)
      throws WTPropertyVetoException {

    if (null == arg) {
      Object[] _args = new Object[1];
      _args[0] = new PropertyDisplayName(CLASSNAME, "theState");
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", _args, new PropertyChangeEvent(this, "theState", theState, arg));
    }
  }

  /**
   * @param the  event that uniquely defines the Event.
   *
   * @return String the event name.
   */
  public String eventToString(String event) {
    if (null == event)
      return "";

    // The event key is shortened to its last path segment. For example, "a/b/Modify" gives
    // "Modify". A key that ends in "/" is returned unchanged, and a key without "/" is returned
    // whole, because lastIndexOf gives -1 and the substring starts at 0.
    int lastSeparator = event.lastIndexOf("/");
    int fullLength = event.length();

    return (lastSeparator == fullLength - 1) ? event : event.substring(lastSeparator + 1, fullLength);
  }

  /**
   * Script method
   * Get the charset that the message is encoded in for this text part.
   * utf-8 is used by default.
   * The value can be overridden with the property wt.mail.mime.charset, for example:
   *   wt.mail.mime.charset=ISO-2022-JP
   * An override can also be made by locale.  A locale specific value takes precedence.
   * Append the locale name to the name of the property.  For example:
   *   wt.mail.mime.charset.ja=ISO-2022-JP
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getCharsetEncoding(Properties env,
                                 Locale locale,
                                 OutputStream out) {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getCharsetEncoding() - IN");
    }

    String charsetKeyDefault = "wt.mail.mime.charset";
    // The locale suffix comes from Locale.toString, so for example a Japan locale looks up
    // "wt.mail.mime.charset.ja_JP". The locale-specific value overrides the general one, which in
    // turn overrides utf-8. Any failure while reading properties keeps the value found so far.
    String charsetKeyByLocale = charsetKeyDefault + "." + locale;

    // use the default charset encoding by default.
    String charsetEncoding = DEFAULT_CHARSET;

    try {
      WTProperties wtproperties = WTProperties.getLocalProperties();
      charsetEncoding = wtproperties.getProperty(charsetKeyDefault, DEFAULT_CHARSET);
      charsetEncoding = wtproperties.getProperty(charsetKeyByLocale, charsetEncoding);
    } catch (Throwable th) {
      // ignore
    }
    writeLine(out, locale, charsetEncoding, false, false);

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getCharsetEncoding() - OUT");
    }

  }

  /**
   * Script method
   * Get the name of the Container of the object being updated.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getContainerName(Properties env,
                               Locale locale,
                               OutputStream out) throws WTException {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getContainerName() - IN");
    }

    String containerName = null, containerType = null;
    String containerLabel = "", containerNameTypeLine = "";

    // get the localized name of the container.
    containerType = getContainerType();
    // The context object may be a single delegate, a list of delegates (only the first is used),
    // or template attributes (only the first info entry is used). For anything else the name comes
    // from the resolved target.
    Object contextObj = getContextObj();
    if (contextObj instanceof StandardEventNotificationDelegate) {
      containerName = ((StandardEventNotificationDelegate) contextObj).getApplicationContainerName();
    } else if (contextObj instanceof ArrayList) {
      // Elements of the list are cast to the delegate type, so the list must hold delegates.
      containerName = ((StandardEventNotificationDelegate) ((ArrayList) contextObj).get(0)).getApplicationContainerName();
    } else if (contextObj instanceof TemplateNotificationAttributes) {
      containerName = ((ObjectInfo) (((TemplateNotificationAttributes) contextObj).getInfoList().elementAt(0))).getContainerName();
    } else {
      WTObject target = getTarget();
      if (null != target && (target instanceof WTContained)) {
        containerName = ((WTContained) (target)).getContainerReference().getReferencedContainer().getName();
      }
    }

    // suppress the container name and type line if there is no type
    if (null != containerType && containerType.trim().length() != 0) {
      ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(RESOURCE, locale);
      // get the label for the container type.

      try {
        containerLabel = RESOURCE_BUNDLE.getString(containerType.toUpperCase() + "_NAME");
      } catch (MissingResourceException e) {
        containerLabel = WTMessage.getLocalizedMessage(RESOURCE, "12", null, locale);
      }

      if (null != containerName) {
        containerName = HTMLEncoder.encodeForHTMLContent(containerName);
      }

      containerNameTypeLine = "<tr><td align=\"right\" valign=\"top\"><b>" + containerLabel + "</b></td>" +
          "<td align=\"left\" valign=\"top\">" + containerName + " </td></tr>";

      writeLine(out, locale, containerNameTypeLine, false, false);
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getContainerName() - OUT");
    }

  }

  protected String getContainerType() {
    WTObject target;
    String containerType = "";

    Object contextObj = getContextObj();
    Locale locale = WTContext.getContext().getLocale();

    if (contextObj instanceof StandardEventNotificationDelegate) {
      containerType =
          ((StandardEventNotificationDelegate) contextObj).getApplicationContainerType().getLocalizedMessage(locale);
    } else if (contextObj instanceof TemplateNotificationAttributes) {
      ObjectInfo info =
          (ObjectInfo) (((TemplateNotificationAttributes) contextObj).getInfoList().elementAt(0));
      if (info.getContainerType() != null) {
        containerType = info.getContainerType().getLocalizedMessage(locale);
      }
    } else {
      target = getTarget();
      if (null != target && (target instanceof WTContained)) {
        containerType = ((WTContained) (target)).getContainerReference().getReferencedContainer().getDisplayType().getLocalizedMessage(locale);
      }
    }

    return containerType;

  }

  public String getContextAction() {
    String action = null;

    try {
      action = getState().getContextAction();
    } catch (NullPointerException e) {
      action = null;
    }

    return action;
  }

  public String getContextClassName() {
    String className = null;

    try {
      className = getState().getContextClassName();
    } catch (NullPointerException e) {
      className = null;
    }

    return className;
  }

  public Object getContextObj() {
    Object obj = null;

    try {
      obj = getState().getContextObj();
    } catch (NullPointerException e) {
      obj = null;
    }

    return obj;
  }

  /**
   * Script method
   * getEvent() writes the name of the event that caused this notification.
   *
   * @param Properties the java.util.Properties object that all script fragments
   * must possess.
   * @param Locale the java.util.Locale to be used to render the script
   * fragment.
   * @param OutputStream the PrintWriter that the template processor will use
   * to write the script fragment to.
   */
  public void getEvent(Properties env,
                       Locale locale,
                       OutputStream out) {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getEvent() - IN");
    }

    String event = getEvent(locale);
    if (null != event) {
      writeLine(out, locale, event, false, false);
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getEvent() - OUT");
    }
  }

  protected String getEvent(Object contextObj) {
    String eventName = null;

    if (contextObj instanceof StandardEventNotificationDelegate) {
      eventName = ((StandardEventNotificationDelegate) contextObj).getHeader().getEventKey();
    } else if (contextObj instanceof ArrayList) {
      eventName = ((StandardEventNotificationDelegate) ((ArrayList) contextObj).get(0)).getHeader().getEventKey();
    } else if (contextObj instanceof TemplateNotificationAttributes) {
      WTMessage event = ((TemplateNotificationAttributes) contextObj).getEventKey();
      Locale locale = WTContext.getContext().getLocale();
      if (null != event) {
        try {
          eventName = event.getLocalizedMessage(locale);
        } catch (MissingResourceException e) {
          eventName = "";
        }
      }
    }

    return eventName;
  }

  protected String getEvent(Locale locale) {
    String event = "";
    WTMessage eventLabel = null;

    Object contextObj = getContextObj();
    event = getEvent(contextObj);
    if (contextObj instanceof StandardEventNotificationDelegate) {
      eventLabel = ((StandardEventNotificationDelegate) contextObj).getHeader().getEventLabel();
    } else if (contextObj instanceof ArrayList) {
      eventLabel = ((StandardEventNotificationDelegate) ((ArrayList) contextObj).get(0)).getHeader().getEventLabel();
    } else if (contextObj instanceof TemplateNotificationAttributes) {
      eventLabel = ((TemplateNotificationAttributes) contextObj).getEventLabel();
    }

    return getLocalizedEvent(eventLabel, event, locale);
  }

  public String getLocalizedEvent(WTMessage evtLabel, String event, Locale l) {
    String eventTranslation = "";

    // A null locale gives an empty translation even when an event key is present.
    if (l == null) {
      return "";
    }

    // The event label has priority. If its resource is missing, the code falls through to the
    // manager lookup by event key, and then to the key's last segment.
    if (null != evtLabel) {
      try {
        eventTranslation = evtLabel.getLocalizedMessage(l);
        return eventTranslation;
      } catch (MissingResourceException e) { }
    }

    if (null != event && event.trim().length() > 0) {
      eventTranslation = NotificationServerHelper.manager.getLocalizedEvent(event, l);

      if (null == eventTranslation || "".equals(eventTranslation)) {
        eventTranslation = eventToString(event);
      }
    }

    return eventTranslation;
  }

  /**
   * Script method
   * getEventCategory() writes the names of the categories set on this Event.
   * An Event can have more than 1 category.  A category is a grouping of related Events.
   *
   * This method relies on the Event that causes the Notification to be fired to be available.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getEventCategory(Properties env, Locale locale, OutputStream out) throws WTException {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getEventCategory() - IN");
    }

    Set categories = null;
    String finalCategoryMsg = null;

    Object contextObject = getContextObj();

    String event = getEvent(contextObject);
    if (null != event && event.trim().length() != 0) {
      categories = NotificationHelper.manager.getEventCategoriesInformation(event);
      if (null != categories && !categories.isEmpty()) {
        finalCategoryMsg = null;
        Iterator categoryIterator = categories.iterator();
        EventCategoryInformation categoryInfo;
        String categoryMsg = null;

        for (; categoryIterator.hasNext();) {
          categoryInfo = (EventCategoryInformation) (categoryIterator.next());
          categoryMsg = WTMessage.getLocalizedMessage(categoryInfo.getResourcePathname(), categoryInfo.getEventCategory(), null, locale);
          if (null != categoryMsg && categoryMsg.trim().compareTo("") != 0) {
            // Categories are joined with ", " and blank translations are skipped, so "A", "" and
            // "B" give "A, B". If every translation is blank, no row is written.
            if (null == finalCategoryMsg || finalCategoryMsg.trim().compareTo("") == 0) {
              finalCategoryMsg = categoryMsg;
            } else {
              finalCategoryMsg = finalCategoryMsg + ", " + categoryMsg;
            }
          }
        }

        if (null != finalCategoryMsg && finalCategoryMsg.trim().length() > 0) {
          // get the category heading, write the row to the stream
          String catHeading = WTMessage.getLocalizedMessage(RESOURCE, "18", null, locale);
          String categoryWholeMsg = "<tr><td align=\"right\" valign=\"top\"><b>" + catHeading + "</b></td>" +
              "<td align=\"left\" valign=\"top\">" + finalCategoryMsg + "</td></tr>";

          writeLine(out, locale, categoryWholeMsg, false, false);
        }
      }
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getEventCategory() - OUT");
    }
  }

  /**
   * Script method
   * getEventCausedBy() writes the name of the event initiator.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getEventCausedBy(Properties env,
                               Locale locale,
                               OutputStream out) {

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getEventCausedBy() - IN");
    }

    String eventCausedBy = "";

    Object contextObj = getContextObj();
    if (contextObj instanceof StandardEventNotificationDelegate) {
      eventCausedBy = ((StandardEventNotificationDelegate) contextObj).getHeader().getUserName();
    } else if (contextObj instanceof ArrayList) {
      eventCausedBy = ((StandardEventNotificationDelegate) ((ArrayList) contextObj).get(0)).getHeader().getUserName();
    } else if (contextObj instanceof TemplateNotificationAttributes) {
      eventCausedBy = ((TemplateNotificationAttributes) contextObj).getEventInitiator();
    }

    if (null != eventCausedBy && eventCausedBy.trim().length() > 0) {
      String causedByHeadingTitleMessage = "<tr><td align=\"right\" valign=\"top\"><b>" + WTMessage.getLocalizedMessage(RESOURCE, "3", null, locale) + "</b></td>" +
          "<td align=\"left\" valign=\"top\">" + HTMLEncoder.encodeForHTMLContent(eventCausedBy) + " </td></tr>";

      writeLine(out, locale, causedByHeadingTitleMessage, false, false);

    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getEventCausedBy() - OUT");
    }
  }

  /**
   * getEventSubject is a script method.  When processing a default subject it appends
   * the event to the subject set so far.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getEventSubject(Properties env,
                              Locale locale,
                              OutputStream out) {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getEventSubject() - IN");
    }

    String action = getContextAction();

    // This method acts only while a default-subject subtemplate is running, because
    // processSubTemplate sets one of these two actions. In any other context it writes and changes
    // nothing.
    if (action != null &&
        (action.compareTo("NotifyDefaultSubject") == 0 ||
            action.compareTo("NotifyMultiObjDefaultSubject") == 0)) {

      // First, get the "Action:" part of the subject line.
      String event = getEvent(locale);
      if (null != event) {

        String eventPart = WTMessage.getLocalizedMessage(RESOURCE, "62",
            new String[] {event},
            locale);

        // check state to see if the subject has been set by someone
        // if it has then append the event part to the subject.

        WTMessage subject = getState().getSubject();
        String set = "";

        if (subject == null) {
          set = eventPart;
        } else {
          String subj = subject.getLocalizedMessage(locale);
          set = subj + eventPart;
        }

        // The trailing space separates this part from whatever the next subject method appends.
        setSubject(set + " ");

      }
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getEventSubject() - OUT");
    }
  }

  /**
   * Script method
   * getEventTimestamp() writes the timestamp of the Event.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getEventTimestamp(Properties env,
                                Locale locale,
                                OutputStream out) {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getEventTimestamp() - IN");
    }

    // Only a delegate context carries an event time. For every other context the current time is
    // shown.
    Timestamp timestampValue = new Timestamp(System.currentTimeMillis());

    Object contextObj = getContextObj();
    if (contextObj instanceof StandardEventNotificationDelegate) {
      timestampValue = ((StandardEventNotificationDelegate) contextObj).getHeader().getDateTime();
    }

    Date timestamp = new Date();
    timestamp.setTime(timestampValue.getTime());

    // get the timestamp format
    String dateTimeFormat = WTMessage.getLocalizedMessage(RESOURCE, "36", null, locale);

    SimpleDateFormat form = new SimpleDateFormat(dateTimeFormat, locale);

    writeLine(out, locale, form.format(timestamp), false, false);

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getEventTimestamp() - OUT");
    }
  }

  /**
   * Script method
   * Writes the folder to the stream.
   * If the element has no path then it will not write anything to the stream.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getFolderPath(Properties env,
                            Locale locale,
                            OutputStream out) throws WTException {

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getFolderPath() - IN");
    }

    // get the folder from the target.
    String pathDisplay;

    pathDisplay = getFolderPath(true);

    if (pathDisplay != null && pathDisplay.trim().length() != 0) {
      String folderHeadingTitleMessage = WTMessage.getLocalizedMessage(RESOURCE, "26", null, locale);
      String folderPathWholeMessage = "<tr><td align=\"right\" valign=\"top\"><b>" + folderHeadingTitleMessage + "</b></td>" + "<td align=\"left\" valign=\"top\">" + pathDisplay + " </td></tr>";

      writeLine(out, locale, folderPathWholeMessage, false, false);
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getFolderPath() - OUT");
    }
  }

  private String getFolderPath(boolean add_href) {
    String pathDisplay = null;
    ObjectIdentifier folderID = null;
    Folder folder = null;
    NetmarketsHref netmarketsHref = null;
    String objectName = null;
    Object contextObj = getContextObj();

    if (contextObj instanceof StandardEventNotificationDelegate) {
      pathDisplay = ((StandardEventNotificationDelegate) contextObj).getFolderPath();
      folderID = ((StandardEventNotificationDelegate) contextObj).getFolderID();
      objectName = ((StandardEventNotificationDelegate) contextObj).getObjectName();
    } else if (contextObj instanceof ArrayList) {
      StandardEventNotificationDelegate delegate = (StandardEventNotificationDelegate) ((ArrayList) contextObj).get(0);
      pathDisplay = delegate.getFolderPath();
      folderID = delegate.getFolderID();
      objectName = delegate.getObjectName();

    } else if (contextObj instanceof TemplateNotificationAttributes) {
      pathDisplay = ((ObjectInfo) (((TemplateNotificationAttributes) contextObj).getInfoList().elementAt(0))).getFolderPath();
    }

    // The path includes the object's own name, which is stripped here. With objectName
    // "fileName.txt", "javatmp/default/fileName.txt" becomes "javatmp/default", and the -1 drops
    // the separating slash. Without a name, or when the path does not end with it, everything from
    // the last "/" onward is removed.
    if (null != pathDisplay && pathDisplay.trim().length() > 0) {

      /*
        pathDisplay ends with the object name, i.e. "javatmp/default/fileName.txt".
        The object name is stripped off.
        */

      if (null != objectName && objectName.trim().length() > 0
          && pathDisplay.endsWith("/" + objectName)) {
        pathDisplay = pathDisplay.substring(0, pathDisplay.length() - objectName.length() - 1);
      } else {
        // remove the last token
        int sIndex = pathDisplay.lastIndexOf("/");
        pathDisplay = pathDisplay.substring(0, sIndex);
      }

      if (add_href) {
        // The folder can be looked up only through a delegate's folder ID. Template attributes
        // give no ID, so their path is written as encoded text without a link.
        if (null == folder && null != folderID) {
          try {
            folder = (Folder) PersistenceHelper.manager.refresh(folderID);
          } catch (WTException e) {
            folder = null;
          }
        }
        if (null != folder) {
          try {
            netmarketsHref = new NetmarketsHref(folder);
            String href = netmarketsHref.getHref();
            pathDisplay = "<A HREF=\"" + href + "\">" + HTMLEncoder.encodeForHTMLContent(pathDisplay) + "</A>";
          } catch (WTException e) {
            // If the link cannot be built, the path is blanked, and the caller then suppresses the
            // folder row.
            pathDisplay = "";
          }
        } else {
          pathDisplay = HTMLEncoder.encodeForHTMLContent(pathDisplay);
        }
      }
    }
    return (pathDisplay);
  }

  /**
   * Script method
   * When processing a default subject, appends the folder path to the subject.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getFolderSubject(Properties env,
                               Locale locale,
                               OutputStream out) {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getFolderSubject() - IN");
    }

    String action = getContextAction();

    if (action != null &&
        (action.compareTo("NotifyDefaultSubject") == 0 ||
            action.compareTo("NotifyMultiObjDefaultSubject") == 0)) {

      // First, get the "Folder:" part of the subject line.
      String path = getFolderPath(false);
      if (null != path && path.trim().length() != 0) {

        // eventToString keeps the text after the last "/", so only the innermost folder name goes
        // into the subject. For example, "javatmp/default" gives "default". With add_href false
        // the path is plain text here, and the subject is HTML-encoded when it is written.
        String folderPart = WTMessage.getLocalizedMessage(RESOURCE, "65",
            new String[] {eventToString(path)},
            locale);

        // check state to see if the subject has been set by someone
        // if it has then append the folder part to the subject.

        WTMessage subject = getState().getSubject();
        String set = "";

        if (subject == null) {
          set = folderPart;
        } else {
          String subj = subject.getLocalizedMessage(locale);
          set = subj + folderPart;
        }

        setSubject(set + " ");
      }
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getFolderSubject() - OUT");
    }
  }

  /**
   * Script method
   * Starts a default subject line with the subscription state message,
   * appended to any subject already set.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getInitSubject(Properties env,
                             Locale locale,
                             OutputStream out) {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getInitSubject() - IN");
    }

    String stateMessageLead = "";
    String state = null;

    // Manager and owner subscriptions get their own state message,
    // subscriptions without a key get the default one.

    if (getState().getSubscriptionKey() != null &&
        getState().getSubscriptionKey().trim().length() != 0) {

      if (MANAGER_KEY.equals(getState().getSubscriptionKey())) {
        state = WTMessage.getLocalizedMessage(RESOURCE, "373", null, locale);
      } else if (OWNER_KEY.equals(getState().getSubscriptionKey())) {
        state = WTMessage.getLocalizedMessage(RESOURCE, "374", null, locale);
      }

    } else {
      state = WTMessage.getLocalizedMessage(RESOURCE, "60", null, locale);
    }

    // check state to see if the lead subject has been set by someone

    WTMessage subject = getState().getSubject();
    String lead = null;

    String message = null;

    if (subject != null) {
      lead = subject.getLocalizedMessage(locale);
    }

    // When a lead subject is already set, the state message is appended directly after it, with no
    // separator added here.
    if (lead == null || lead.trim().length() == 0) {
      message = state;
    } else {
      message = lead + state;
    }

    setSubject(message);

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getInitSubject() - OUT");
    }
  }

  /**
   * Script method
   * Writes the localized message named by the resourceKey and resourceClass properties,
   * using the paramN properties as its arguments.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getLocalizedMessage(Properties env, Locale locale, OutputStream out) {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getLocalizedMessage() - IN");
    }

    String resourceKey = env.getProperty("resourceKey");
    String resourceClass = env.getProperty("resourceClass");
    // A line break is written unless newLine is exactly "false". unicodeEscaped is checked first,
    // so byteEncoded is ignored when both are "true".
    boolean newLine = "false".equals(env.getProperty("newLine")) ? false : true;
    boolean escape = "true".equals(env.getProperty("unicodeEscaped"));
    boolean byteEncoded = "true".equals(env.getProperty("byteEncoded"));

    // The TreeMap sorts arguments by numeric index, not by key text, so param2 comes before
    // param10. Gaps are closed up: param0, param2 and param10 give a three-element array in that
    // order, and {2} in the message then refers to param10.
    TreeMap map = new TreeMap();
    Enumeration e = env.keys();
    String t;

    // Every property whose key starts with "param" becomes a message argument, and the rest of the
    // key must parse as an integer. A key such as "paramX", or a bare "param", throws
    // NumberFormatException here.
    while (e.hasMoreElements()) {
      t = (String) e.nextElement();
      if (t.startsWith("param")) {
        String index = t.substring("param".length());
        map.put(new Integer(index), env.getProperty(t));
      }
    }

    // Without any param keys the message is formatted with null arguments rather than an empty
    // array.
    Object[] params = (map.size() > 0 ? new Object[map.size()] : null);
    if (null != params) {
      Iterator it = map.values().iterator();
      for (int i = 0; i < params.length; i++)
        params[i] = it.next();
    }

    String resultString;
    try {
      resultString = getStringFromResourceBundle(resourceKey, resourceClass, params, locale);

      if (escape) {
        resultString = EncodingConverter.unicodeToAscii(resultString);
      } else if (byteEncoded) {
        EncodingConverter ec = new EncodingConverter();
        resultString = ec.encode(resultString, "UTF8");
      }

      if (NOTIFY_LOGGER.isDebugEnabled())
        NOTIFY_LOGGER.debug("byteEncoded=" + byteEncoded + "\nescape=" + escape + "\nString Result=" + resultString);

      PrintWriter pw = getPrintWriter(out, locale);

      if (newLine) {
        pw.println(resultString);
      } else {
        pw.print(resultString);
      }

      pw.flush();
    } catch (WTException wt) {
      wt.printStackTrace();
      return;
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getLocalizedMessage() - OUT");
    }
  }

  /**
   * Script method
   * Get the additional message from the producer.
   * This message will written out on a new line.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getMessage(Properties env,
                         Locale locale,
                         OutputStream out) {

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getMessage() - IN");
    }

    String message = null;
    WTMessage messageToken = getState().getMessage();

    if (messageToken != null) {
      // The producer's message is encoded and formatted before it is placed in the row, so line
      // breaks in it stay visible in the HTML.
      message = HTMLEncoder.encodeAndFormatForHTMLContent(messageToken.getLocalizedMessage(locale));
    }

    if (message != null && message.trim().length() != 0) {
      String msgHeadingTitleMessage = WTMessage.getLocalizedMessage(RESOURCE, "7", null, locale);
      String msgWholeMessage = "<tr><td align=\"right\" valign=\"top\"><b>" + msgHeadingTitleMessage + "</b></td>" +
          "<td align=\"left\" valign=\"top\">" + message + " </td></tr>";

      writeLine(out, locale, msgWholeMessage, false, false);

    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getMessage() - OUT");
    }
  }

  /**
   * Return a mailto HyperText link for the specified principal's email address.
   *
   * @param personName
   * @param personEmail
   *
   * @return the String HyperText link.
   */
  protected String getPrincipalEmailLink(String personName, String personEmail) {
    String personEmailLink = "";

    if (personName != null) {
      if (personEmail != null && personEmail.length() > 0) {
        personEmailLink = HtmlUtil.createLink("mailto:" + personEmail, null, personName);
      } else {
        // no email, just the name
        personEmailLink = personName;
      }
    }

    return personEmailLink;
  }

  /**
   * Provides to the caller the PrintWriter used to write to the given stream.
   *
   * @param ostream
   * @param loc
   *
   * @see wt.htmlutil.TemplateOutputStream
   */
  public PrintWriter getPrintWriter(OutputStream ostream, Locale loc) {
    return TemplateOutputStream.getPrintWriter(ostream, loc);
  }

  private String getStringFromResourceBundle(String resourceKey, String resourceClass, Object[] params, Locale locale) throws WTException {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getStringFromResourceBundle() - IN");
    }

    /**
     * Load the lookup class
     */
    Class resourceBundleClass = null;
    Field attributeField = null;
    try {
      resourceBundleClass = Class.forName(resourceClass);
    } catch (ClassNotFoundException e) {
      if(resourceKey == null || resourceKey.length()==0)
        resourceKey="<resource key null or blank>";
      if(resourceClass == null || resourceKey.length()==0)
        resourceClass= "<resource class null or blank>";

      String[] objStrArr={resourceKey,resourceClass};
      throw new WTException(e);
    }

    // get the attribute key of the resource bundle
    try {
      attributeField = resourceBundleClass.getField(resourceKey);
    } catch (NoSuchFieldException e) {
      if(resourceKey == null || resourceKey.length()==0)
        resourceKey="<resource key null or blank>";
      if(resourceClass == null || resourceKey.length()==0)
        resourceClass= "<resource class null or blank>";

      String[] objStrArr={resourceKey,resourceClass};
      throw new WTException(e);
    }

    if (NOTIFY_LOGGER.isDebugEnabled())
      NOTIFY_LOGGER.debug("  attributeField -> " + attributeField);

    /**
     * Get the message
     */
    String attrName = null;
    try {
      // The named field is read statically (null receiver), so resourceKey must name a public
      // static String field of resourceClass. Its value, not the field name, is the key looked up
      // in the bundle.
      attrName = (String) attributeField.get(null);
    } catch (IllegalAccessException e) {
      throw new WTException(e);
    }
    if (NOTIFY_LOGGER.isDebugEnabled())
      NOTIFY_LOGGER.debug("  attrName -> " + attrName);

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getStringFromResourceBundle() - OUT");
    }

    // resourceClass serves both as the class that holds the key constants and as the bundle name
    // passed to WTMessage.
    return WTMessage.getLocalizedMessage(resourceClass, attrName, params, locale);
  }

  /**
   * Script method
   * The subject line.  Writes the subject; if nothing is set yet, the default
   * subject subtemplate is processed first.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getSubject(Properties env,
                         Locale locale,
                         OutputStream out) throws WTException {

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getSubject() - IN");
    }

    WTMessage subject = getState().getSubject();
    String message = null;
    boolean multiObj = false;

    if (subject != null) {
      message = subject.getLocalizedMessage(locale);
    }

    // The default subject is built only when no subject, or only a blank one, is set. The
    // subtemplate is expected to call getInitSubject, getEventSubject and getFolderSubject, which
    // append to the state's subject. The state is read again afterwards.
    if (message == null || message.trim().length() == 0) {
      Object contextObj = getContextObj();
      String action;
      String actionClass = getTargetClassName();

      if (env == null) {
        env = new Properties();
      }

      // More than one info entry or list element selects the multi-object default subject. A
      // single delegate always selects the single-object subject.
      if (contextObj instanceof TemplateNotificationAttributes) {
        if (((TemplateNotificationAttributes) contextObj).getInfoList().size() > 1) {
          multiObj = true;
        }

      } else if (contextObj instanceof ArrayList) {
        // A list of delegates counts as multi-object only when it has more than one element.
        if (((ArrayList) contextObj).size() > 1) {
          multiObj = true;
        }
      }

      if (multiObj) {
        action = "NotifyMultiObjDefaultSubject";
      } else {
        action = "NotifyDefaultSubject";
      }

      // These entries are added to the caller's Properties object itself, not to a copy, whenever
      // one was passed in.
      env.put("ACTION", action);
      env.put("ACTION_CLASS", actionClass);
      processSubTemplate(env, locale, out);

      // check again to see if the subject has been set now.
      subject = getState().getSubject();
      if (subject != null) {
        message = subject.getLocalizedMessage(locale);
      }
    }

    if (message != null && message.trim().length() != 0) {
      // Only the subject is written with verbose=true, which makes writeLine HTML-encode it. The
      // other script methods pass false and write their HTML rows unchanged.
      writeLine(out, locale, message, true, false);
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getSubject() - IN");
    }

  }

  /**
   * Script method
   * Get the owner of the subscription
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getSubscriptionOwner(Properties env, Locale locale, OutputStream out) throws WTException {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getSubscriptionOwner() - IN");
    }
    // The link is built from the owner name and email stored by setSubscription. If no owner name
    // was stored, an empty line is written.
    writeLine(out, locale, this.getPrincipalEmailLink(getState().getSubscriptionOwnerName(), getState().getSubscriptionOwnerEmail()), false, false);
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getSubscriptionOwner() - IN");
    }
  }

  /**
   * @return the object (WTObject) that is subscribed to.
   */
  public WTObject getTarget() {

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getTarget() - IN");
    }

    WTObject object = null;
    Object contextObj = getContextObj();

    if (contextObj != null) {
      boolean isAccessEnforced = false;

      try {
        // Access enforcement is switched off so that the target can be read whatever the
        // recipient's rights. The previous setting is kept and put back in the finally block,
        // which also runs on the early return below.
        isAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);

        if (contextObj instanceof StandardEventNotificationDelegate) {

          // get the objectID and convert to WTObject
          ObjectIdentifier targetOID = ((StandardEventNotificationDelegate) contextObj).getObjectID();
          try {
            object = (WTObject) PersistenceHelper.manager.refresh(targetOID);
          } catch (ObjectNoLongerExistsException e) {
            // A deleted target gives null, not an exception. Other lookup failures also leave the
            // result null and are only logged when debug is on.
            return null;
          } catch (WTException e) {
            if (NOTIFY_LOGGER.isDebugEnabled()) {
              NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor getTarget() - Unable to get target object.");
              e.printStackTrace();
            }
          }

        } else if (contextObj instanceof TemplateNotificationAttributes) {
          Vector targetRefList = ((TemplateNotificationAttributes) contextObj).getTargetObjectList();

          // A target is resolved only when exactly one object is listed. With several targets, or
          // none, the result is null, and callers that depend on getTarget write nothing.
          if (targetRefList.size() == 1) {
            // get the first target in the list.
            ObjectReference objRef = (ObjectReference) targetRefList.elementAt(0);
            try {
              object = (WTObject) objRef.getObject();
            } catch (WTRuntimeException e) {
              // Could not find the target object
              if ((Object) e instanceof ObjectNoLongerExistsException) {
                // do nothing.  The object has been deleted.
                object = null;
              } else {
                if (NOTIFY_LOGGER.isDebugEnabled()) {
                  NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor getTarget() - Unable to get target object.");
                  e.printStackTrace();
                }
              }
            }
          }
        }
      } finally {
        SessionServerHelper.manager.setAccessEnforced(isAccessEnforced);
      }
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getTarget() - OUT");
    }

    return object;
  }

  protected String getTargetClassName() throws WTException {
    String className = null;

    Object contextObj = getContextObj();
    if (contextObj instanceof StandardEventNotificationDelegate) {
      className = ObjectReference.newObjectReference(((StandardEventNotificationDelegate) contextObj).getObjectID()).getReferencedClass().getName();
    } else if (contextObj instanceof ArrayList) {
      className = ObjectReference.newObjectReference(((StandardEventNotificationDelegate) ((ArrayList) contextObj).get(0)).getObjectID()).getReferencedClass().getName();
    } else if (contextObj instanceof TemplateNotificationAttributes) {
      className = ((ObjectInfo) (((TemplateNotificationAttributes) contextObj).getInfoList().elementAt(0))).getTargetReference().getReferencedClass().getName();
    } else {
      WTObject target = getTarget();
      if (null != target) {
        className = target.getClass().getName();
      }
    }

    return className;
  }

  protected String getTargetDisplayName(WTObject target, Locale l) throws WTException {
    String targetDisplay = null;

    if (target != null) {
      // try to get the name of target if it has one.
      try {
        // getName is called through reflection when the target declares a public getName. Only
        // when no such method exists are the type-specific fallbacks below used.
        Method getName = target.getClass().getMethod("getName", (Class[]) null);
        if (Modifier.isPublic(getName.getModifiers())) {
          targetDisplay = (String) getName.invoke(target, (Object[]) null);
        }
      } catch (NoSuchMethodException e) {
        // These fallbacks apply only when the target has no getName method.
        if (target instanceof DiscussionPosting) {
          targetDisplay = ((DiscussionPosting) target).getSubject();
        } else if (target instanceof DiscreteActionItem) {
          targetDisplay = ((DiscreteActionItem) target).getItemName();
        } else {
          targetDisplay = target.getDisplayIdentity().getLocalizedMessage(l);
        }
      } catch (IllegalAccessException e) {
        throw new WTException(e);
      } catch (InvocationTargetException e) {
        throw new WTException(e);
      }
    }

    return targetDisplay;
  }

  protected String getTargetURL(WTObject target, Locale l) throws WTException {
    // The display name is encoded before it is wrapped in the anchor, and the href is inserted as
    // returned.
    String targetDisplay = getTargetDisplayName(target, l);
    if (null != targetDisplay) {
      targetDisplay = HTMLEncoder.encodeForHTMLContent(targetDisplay);
    }
    NetmarketsHref netmarketsHref = null;

    // build the url
    netmarketsHref = new NetmarketsHref(target);
    String href = netmarketsHref.getHref();
    targetDisplay = "<A HREF=\"" + href + "\">" + targetDisplay + "</A>";

    return targetDisplay;
  }

  /**
   * Script method
   * Print the description of all the transactions.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void getTransactionDescription(Properties env,
                                        Locale locale,
                                        OutputStream out) {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.getTransactionDescription() - IN");
    }

    int totalTransactions;
    String transactionDescrList = "";
    ArrayList transactionDescription = null;

    Object contextObj = getContextObj();

    if (contextObj instanceof StandardEventNotificationDelegate) {
      transactionDescription = ((StandardEventNotificationDelegate) contextObj).getHeader().getTransactionDescription();
    } else if (contextObj instanceof ArrayList) {
      transactionDescription = ((StandardEventNotificationDelegate) ((ArrayList) contextObj).get(0)).getHeader().getTransactionDescription();
    } else if (contextObj instanceof TemplateNotificationAttributes) {
      WTMessage trxDescr = ((TemplateNotificationAttributes) contextObj).getTrxDescription();
      if (null != trxDescr) {
        transactionDescription = new ArrayList();
        transactionDescription.add(trxDescr);
      }
    }

    if (transactionDescription != null && !transactionDescription.isEmpty()) {
      totalTransactions = transactionDescription.size();

      // get the transactionHeadingMessage
      String transactionHeadingMessage = WTMessage.getLocalizedMessage(RESOURCE, "4", null, locale);
      // The heading cell spans one row per transaction. With 3 transactions the output is: heading
      // plus the first description, then "</tr><tr><td>" twice for the remaining ones.
      String transactionHeadingTitleMessage = "<tr><td ROWSPAN=" + totalTransactions + " align=\"right\" valign=\"top\"><b>" + transactionHeadingMessage + "</b></td>";

      transactionDescrList = transactionDescrList + transactionHeadingTitleMessage;

      //for as many as transactions, i.e. activities, print their description
      //using a table.
      transactionDescrList = transactionDescrList + "<td>";
      WTMessage object;
      for (int transactionIndex = 0; transactionIndex < totalTransactions; transactionIndex++) {
        object = (WTMessage) transactionDescription.get(transactionIndex);
        if (null != object) {
          transactionDescrList = transactionDescrList + HTMLEncoder.encodeForHTMLContent(object.getLocalizedMessage(locale)) + "</td>";
          if (transactionIndex != totalTransactions - 1) {
            transactionDescrList = transactionDescrList + "</tr><tr><td>";
          }
        }

      }
      transactionDescrList = transactionDescrList + "</tr>";

      writeLine(out, locale, transactionDescrList, false, false);
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("getTransactionDescription() - OUT");
    }
  }

  /**
   * processSubTemplate processes the subtemplate selected by the ACTION and ACTION_CLASS properties,
   * using a NotificationSubTemplateService.  The context action and class are restored afterwards.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * It must specify the action and action class of the subtemplate.
   *
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void processSubTemplate(Properties env, Locale locale, OutputStream out) throws WTException {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.processSubTemplate() - IN");
    }

    String action = null;
    String actionClass = null;

    PrintWriter pw = getPrintWriter(out, locale);

    // Missing parameters are reported both to standard error and into the rendered output, and no
    // subtemplate runs.
    if (env == null) {
      System.err.println("the action parameter is required to use this Script Call");
      pw.println("the action parameter is required to use this Script Call");
      return;
    }

    action = env.getProperty("ACTION");
    actionClass = env.getProperty("ACTION_CLASS");

    if (NOTIFY_LOGGER.isDebugEnabled())
      NOTIFY_LOGGER.debug("ACTION is " + action);

    if (NOTIFY_LOGGER.isDebugEnabled())
      NOTIFY_LOGGER.debug("ACTION_CLASS is " + actionClass);

    if (action == null) {
      System.err.println("Specify the action parameter.");
      pw.println("Specify the action parameter.");
      return;
    }
    if (actionClass == null) {
      System.err.println("Specify the action class parameter.");
      pw.println("Specify the action class parameter.");
      return;
    }

    // back up old info
    String oldAction = getContextAction();
    String oldClass = getContextClassName();

    setContextAction(action);
    setContextClassName(actionClass);

    //Use the wt.notify.templateProcessor.NotificationSubTemplateService
    NotificationSubTemplateService fullSvc =
        new NotificationSubTemplateService(env, locale, out);
    // The subtemplate works on this same state object, so subjects and messages it sets are
    // visible to the caller as soon as it returns.
    fullSvc.processTemplate(getState());

    setContextAction(oldAction);
    setContextClassName(oldClass);

    try {
      out.flush();
    } catch (IOException e) {
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("processSubTemplate() - OUT");
    }
  }

  public void setContextAction(String a) {
    getState().setContextAction(a);
  }

  public void setContextClassName(String c) {
    getState().setContextClassName(c);
  }

  public void setContextObj(Object o) {
    getState().setContextObj(o);
  }

  /**
   * Setter script method
   * Set the message made by the producer.
   */
  public void setMessage(String message) {
    if (null != message) {
      // The text is wrapped as an argument of message "51" so it can be stored as a WTMessage. A
      // null message leaves the current one in place.
      setMessage(RESOURCE, "51", new String[] {message});
    }
  }

  /**
   * Setter script method
   * Set the message made by the producer.
   */
  public void setMessage(String resourceBundle, String messageKey, Object[] args) {
    WTMessage wtMessage = new WTMessage(resourceBundle, messageKey, args);
    getState().setMessage(wtMessage);
  }

  /**
   * Setter script method
   * Set the subject made by the producer.  This is the first part of the subject.
   */
  public void setSubject(String subject) {
    // A null subject clears the stored subject instead of wrapping it.
    if (null != subject) {
      setSubject(RESOURCE, "51", new String[] {subject});
    } else {
      getState().setSubject(null);
    }
  }

  /**
   * Setter script method
   * Set the subject made by the producer.  This is sort of like a message.
   *
   */
  public void setSubject(String resourceBundle, String messageKey, Object[] args) {
    WTMessage wtMessage = new WTMessage(resourceBundle, messageKey, args);
    getState().setSubject(wtMessage);
  }

  public void setSubscription(NotificationSubscription subscription) throws WTException {
    TemplateProcessorState tpstate = getState();

    // setMessage ignores a null message, but setSubject(null) clears any subject already in the
    // state.
    setMessage(subscription.getMessage());
    setSubject(subscription.getSubject());
    tpstate.setSubscriptionKey(subscription.getSubscriptionKey());
    tpstate.setSubscriptionOwnerName(subscription.getOwnership().getOwner().getUniqueDisplayIdentifier());
    tpstate.setSubscriptionOwnerEmail(subscription.getOwnership().getOwner().getEMail());
    tpstate.setSubscriptionRef(ObjectReference.newObjectReference(subscription));
  }

  public void setSubscriptionKey(String key) {
    getState().setSubscriptionKey(key);
  }

  public void setSubscriptionOwnerEmail(String email) {
    getState().setSubscriptionOwnerEmail(email);
  }

  public void setSubscriptionOwnerName(String name) {
    getState().setSubscriptionOwnerName(name);
  }

  public void setSubscriptionRef(ObjectReference objRef) {
    getState().setSubscriptionRef(objRef);
  }

  /**
   * Script method
   * viewSubscription will print out a text link that a user can use to get to
   * the subscription.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void viewSubscription(Properties env, Locale locale, OutputStream out) throws WTException {
    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("BasicNotificationTemplateProcessor.viewSubscription() - IN");
    }

    ObjectReference subscriptionRef = getState().getSubscriptionRef();

    // A link is written only when both the subscription and its target can still be read. Lookup
    // failures write nothing.
    if (null != subscriptionRef) {

      NotificationSubscription subscription = null;

      try {
        subscription = (NotificationSubscription) subscriptionRef.getObject();
      } catch (WTRuntimeException e) {
        subscription = null;
      }

      if (subscription != null) {
        WTObject target = getTarget();

        try {
          if (target != null) {
            String restLink = null;
            String displayMessage = WTMessage.getLocalizedMessage(RESOURCE, "21", null, locale);

            NetmarketsHref netmarketsHref = new NetmarketsHref(NetmarketsType.object, NetmarketsCommand.view, subscription);
            restLink = netmarketsHref.getHref();
            displayMessage = "<A HREF = \"" + restLink + "\">" + displayMessage + "</A>";

            writeLine(out, locale, displayMessage, false, false);
          }
        } catch (WTException e) {
          e.printStackTrace();
        }
      }
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("viewSubscription() - IN");
    }

  }

  private boolean readVersion6938485487694863464L(ObjectInput objectInput, long version, boolean superDone)
      throws IOException, ClassNotFoundException {

    boolean preCheckForWarningInputStream = true;

    theState = (TemplateProcessorState) objectInput.readObject();
    return preCheckForWarningInputStream;
  }

  private boolean readVersion957977401221134810L(ObjectInput objectInput, long version, boolean superDone)
      throws IOException, ClassNotFoundException {

    boolean preCheckForWarningInputStream = true;

    theState = (TemplateProcessorState) objectInput.readObject();

    return preCheckForWarningInputStream;
  }

  /**
   * Marks the beginning of a subject.  It does nothing for this particular implementation of a TemplateProcessor.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void beginSubject(Properties env, Locale locale, OutputStream out) {

    if (NOTIFY_LOGGER.isDebugEnabled())
      NOTIFY_LOGGER.debug("beginSubject");
  }

  /**
   * Marks the end of a subject.  If no subject is set yet, the text written to the
   * stream is set as the subject in the state.
   *
   * @param Properties the java.util.Properties object that all script fragments must possess.
   * @param Locale the java.util.Locale to be used to render the script fragment.
   * @param OutputStream the PrintWriter that the template processor will use to write the script fragment to.
   */
  public void endSubject(Properties env, Locale locale, OutputStream out) {
    if (NOTIFY_LOGGER.isDebugEnabled())
      NOTIFY_LOGGER.debug("endSubject");

    // only set the subject if no one else has set it already
    if (getState().getSubject() == null) {
      // strip line breaks and tabs from the written text
      String subject = ((StringOutputStream)out).getStringBuffer().toString().replaceAll("(\\r|\\n)", "").replaceAll("\\t", "").trim();


      setSubject(subject);
    }

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("endSubject() - OUT");
    }
  }

  /**
   * When verbose is true the value is HTML-encoded, and wordwrap additionally formats line breaks.
   * When verbose is false the value is written exactly as given, so callers must encode any user
   * text themselves.
   */
  protected void writeLine(OutputStream out, Locale locale, String value, boolean verbose, boolean wordwrap) {

    PrintWriter out_writer = getPrintWriter(out, locale);

    if (verbose && wordwrap) {
      value = HTMLEncoder.encodeAndFormatForHTMLContent(value);
    } else if (verbose && !wordwrap) {
      value = HTMLEncoder.encodeForHTMLContent(value);
    }

    out_writer.println(value);
    out_writer.flush();

    return;
  }


}
