/*
 * Serializable result of an export or import, holding an outcome flag, object count, conflict
 * elements, failure message, streamer, a list of user messages and messages grouped by key. Plain
 * messages collect in a Vector through addMessage and addMessages, and grouped ones in a map
 * through addDetailedStatus. The JAXB object is transient and is null after deserialization.
 */
package wt.ixb.clientAccess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.conflict.ConflictElement;
import wt.util.LocalizableMessage;
import wt.util.WTPropertyVetoException;

public class IXBExpImpStatus implements Serializable {
  private static final long serialVersionUID = 1L;
  private boolean outcome;
  private IXBCommonStreamer streamer;
  /**
   * Raw Vector: addMessages(Vector) appends elements of any type. getMessages returns this live
   * Vector, so callers' changes show up here.
   */
  private Vector userStatus = new Vector();
  private int objectCount;
  private ConflictElement[] ixbConflictElements;
  /**
   * Each key maps to its messages in insertion order. setDetailedStatus replaces the whole map,
   * and addDetailedStatus then writes into the new one.
   */
  private Map<String, List<LocalizableMessage>> detailedStatus = new HashMap();
  private transient Object jaxbObject;
  private String failureMessage;

  public IXBCommonStreamer getStreamer()
  {
    return this.streamer;
  }

  public void setStreamer(IXBCommonStreamer streamer) throws WTPropertyVetoException
  {
    this.streamer = streamer;
  }

  public void addMessage(String userStatus)
  {
    this.userStatus.addElement(userStatus);
  }

  /**
   * Writes the size before adding, and each message, to standard output. A null array throws
   * NullPointerException at the length read.
   */
  public void addMessages(String[] sa) {
    PP(" addMessages size=" + this.userStatus.size());
    int i = sa.length;
    for (int j = 0; j < i; j++) {
      PP("     addMessage si=<" + sa[j] + ">");
      addMessage(sa[j]);
    }
  }

  public void addMessages(Vector us) {
    PP(" addMessages size=" + this.userStatus.size());
    // The size is logged even when the argument is null; a null Vector then adds nothing.
    if (us == null) return;

    this.userStatus.addAll(us);
  }

  public Vector getMessages()
  {
    return this.userStatus;
  }

  private static void PP(String s) {
    System.out.println("IXBExpImpStatus: " + s);
  }

  public void setOutcome(boolean outcome)
  {
    this.outcome = outcome;
  }

  public boolean getOutcome()
  {
    return this.outcome;
  }

  public void setObjectCount(int objectCount) {
    this.objectCount = objectCount;
  }

  public int getObjectCount() {
    return this.objectCount;
  }

  public ConflictElement[] getConflictElements() {
    return this.ixbConflictElements;
  }

  public void setConflictElements(ConflictElement[] ixbConflictElements) {
    this.ixbConflictElements = ixbConflictElements;
  }

  public Map<String, List<LocalizableMessage>> getDetailedStatus() {
    return this.detailedStatus;
  }

  public void setDetailedStatus(Map<String, List<LocalizableMessage>> detailedStatus) {
    this.detailedStatus = detailedStatus;
  }

  /**
   * Creates the list on first use of a key. Repeated values for the same key are all kept in call
   * order.
   */
  public void addDetailedStatus(String key, LocalizableMessage value) {
    List msgs = (List)this.detailedStatus.get(key);
    if (msgs == null) {
      msgs = new ArrayList();
      this.detailedStatus.put(key, msgs);
    }
    msgs.add(value);
  }

  public Object getJaxbObject()
  {
    return this.jaxbObject;
  }

  public void setJaxbObject(Object jaxbObject) {
    this.jaxbObject = jaxbObject;
  }

  public String getFailureMessage() {
    return this.failureMessage;
  }

  public void setFailureMessage(String failureMessage) {
    this.failureMessage = failureMessage;
  }
}
