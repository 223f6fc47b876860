package wt.representation;

import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

/**
 * The major purpose of this class is to handle the view event happens on the content item of the RepresentationId object
 */

public class ViewEvent
        extends KeyedEvent
{
  private static final String RESOURCE = "wt.representation.representationResource";
  private static final String CLASSNAME = ViewEvent.class.getName();

  /**
   * EventType
   */
  public static final String VIEW = "VIEW";

  private String representationName = null;

  public String getRepresentationName()
  {
    return representationName;
  }

  public void setRepresentationName(String representationName)
  {
    this.representationName = representationName;
  }

  private String contentFilename = null;

  public String getContentFilename()
  {
    return contentFilename;
  }

  public void setContentFilename(String filename)
  {
    contentFilename = filename;
  }

  public ViewEvent(final String eventType, final Object eventTarget, String representationName, String contentFilename)
  {
    super(eventType, eventTarget);
    this.representationName = representationName;
    this.contentFilename = contentFilename;
  }

  /**
   * Constructs an instance of <code>ViewEvent</code> with the specified event
   * type and multiobject representing involved objects in the event.
   * 
   * @param eventType
   *          the String representing the event type.
   * @param multiObject
   *          the <code>WTKeyedMap</code> representing the multiobject.
   */
  public ViewEvent(final String eventType, final WTKeyedMap multiObject)
  {
    super(eventType, multiObject);
  }

  @Override
  public KeyedEvent toMultiObjectEvent()
  {
    if (getEventTarget() != null)
    {
      // The single target becomes the one key, mapped to a two-element array of representation
      // name then content filename; toSingleObjectEvents reads the array back in that order.
      final WTKeyedMap map = new WTKeyedHashMap();
      map.put(getEventTarget(), new String[] { getRepresentationName(), getContentFilename() });
      return new ViewEvent(getEventType(), map);
    }
    else
    {
      // With no single target the event is already in multi-object form, so it is returned
      // unchanged.
      return this;
    }
  }

  @Override
  public KeyedEvent[] toSingleObjectEvents()
      throws WTException
  {
    // A WTKeyedMap target, as built by toMultiObjectEvent, gives one event per entry.
    if (getEventTarget() instanceof WTKeyedMap)
    {
      final Iterator iterator = ((WTKeyedMap) getEventTarget()).entrySet().iterator();
      final KeyedEvent[] events = new KeyedEvent[((WTKeyedMap) getEventTarget()).size()];
      for (int i = 0; i < events.length; i++)
      {
        final WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iterator.next();
        final Persistable keyAsPersistable = entry.getKeyAsPersistable();
        // Index 0 is the representation name and index 1 the content filename, matching the order
        // toMultiObjectEvent stores them in.
        final String values[] = (String[]) entry.getValue();
        events[i] = new ViewEvent(getEventType(), keyAsPersistable, values[0], values[1]);
      }
      return events;
    }
    else
    {
      // A single target, or none, leaves nothing to split, so the event itself is the only
      // single-object event.
      return new KeyedEvent[] { this };
    }
  }

  /**
   * The key is derived from this class name plus the given content item name, so listeners keyed
   * on ViewEvent can filter per content item.
   */
  public static String generateEventKey(String comItemName)
  {
    return generateEventKey(ViewEvent.class.getName(), comItemName);
  }
}
