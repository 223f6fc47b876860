package wt.access;

import java.io.Serializable;

import wt.events.KeyedEvent;
import wt.org.WTPrincipal;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * This class represents an access control event.
 * Each event consists of an event type, source object,
 * user (principal), permission and a message.
 */
public class AccessControlEvent extends KeyedEvent implements Serializable {

  //types of events for which AccessControlEvent should be created
  public static final String MODIFY_SECURITY_LABELS = "MODIFY_SECURITY_LABELS";
  public static final String DELETE_POLICY_RULE = "DELETE_POLICY_RULE";
  public static final String NOT_AUTHORIZED = "NOT_AUTHORIZED";

  private WTPrincipal user;
  private AccessPermission permission;
  private String message;
  private static final String FC_RESOURCE = "wt.fc.fcResource";

  public WTPrincipal getUser() {
    return user;
  }

  public void setUser(WTPrincipal user) {
    this.user = user;
  }

  public AccessPermission getPermission() {
    return permission;
  }

  public void setPermission(AccessPermission permission) {
    this.permission = permission;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Returns unique key for this event type.
   * @param eventType type of event.
   * @return event key for certain event type
   */
  public static String generateEventKey(String eventType) {
    // Any type other than the three constants throws WTRuntimeException here, so keys are only
    // ever built for those types.
    checkEventType(eventType);
    return generateEventKey(AccessControlEvent.class.getName(), eventType);
  }

  /**
   * Creates AccessControlEvent for certain event type
   * @param eventType type of event.
   * @param source event source object.
   */
  public AccessControlEvent(String eventType, Object source) {
    // The event type is not checked here; it is checked only when a key is generated or when the
    // event is split or merged.
    super(eventType, source);
  }

  /**
   * Converts event to single object events
   *
   * @return KeyedEvent array
   * @throws WTException
   */
  @Override
  public KeyedEvent[] toSingleObjectEvents() throws WTException {
    String eventType = getEventType();
    // these event types cannot be split into single object events
    if (eventType.equals(MODIFY_SECURITY_LABELS) || eventType.equals(DELETE_POLICY_RULE)) {
      // The event type is passed as the single message argument for entry "44" of the FC_RESOURCE
      // bundle.
      throw new AccessControlException(null, FC_RESOURCE, "44", new Object[]{eventType});
    }

    // add the ACL properties to the single object event
    KeyedEvent[] e = super.toSingleObjectEvents();
    int l = e.length;
    // Several parts only log a warning; every part still receives the same user, permission and
    // message below.
    if (l > 1) {
      System.out.println(
          "WARNING: AccessControlEvent doesn't support multi-object events yet");
    }
    for (int i = 0; i < l; i++) {
      // The cast relies on the superclass producing AccessControlEvent instances for each part.
      AccessControlEvent ace = (AccessControlEvent) e[i];
      ace.setUser(user);
      ace.setPermission(permission);
      ace.setMessage(message);
    }
    return e;
  }

  /**
   * Converts event to multi-object event.
   * @return KeyedEvent
   * @throws WTRuntimeException if the event is the invalid type for general conversion.
   */
  @Override
  public KeyedEvent toMultiObjectEvent() {
    String eventType = getEventType();
    // Only NOT_AUTHORIZED events can be merged; every other type throws, including the two that
    // cannot be split.
    if (!eventType.equals(NOT_AUTHORIZED))
      throw new WTRuntimeException(
          "AccessControlEvent: Unexpected single object event: " +
          eventType);

    AccessControlEvent ace = (AccessControlEvent) super.toMultiObjectEvent();

    //add the ACL properties to the multi-object event
    ace.setUser(user);
    ace.setPermission(permission);
    ace.setMessage(message);

    return ace;
  }

  /**
   * A null eventType throws NullPointerException, since equals is called on it.
   */
  private static void checkEventType(String eventType) {
    if (!eventType.equals(NOT_AUTHORIZED) && !eventType.equals(MODIFY_SECURITY_LABELS) &&
        !eventType.equals(DELETE_POLICY_RULE)) {
      throw new WTRuntimeException(
          "AccessControlEvent: Invalid event type: " + eventType);
    }
  }
}
