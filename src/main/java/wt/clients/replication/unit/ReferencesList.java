/*
 * Keeps a part's document references as ReferenceItem elements and records edits so that they can
 * be written back later. The constructor loads the current links through PartHelper.getReferences.
 * While a frame is open, addElementDoc and removeElementAt also record additions and removals in
 * side lists. saveFrame then deletes the removed items, creates the added ones, updates every item
 * still in the list and opens a new frame. The side lists are null until startFrame or endFrame
 * runs, so one of them must be called before saveFrame.
 */
package wt.clients.replication.unit;

import java.util.Vector;

import wt.doc.WTDocumentMaster;
import wt.util.WTException;

public class ReferencesList extends Vector
{
  /**
   * When this is false, adds and removes change only the visible list and nothing is queued for
   * saveFrame.
   */
  protected boolean frameStarted = false;
  protected Vector removedReference; //object references that need to be removed from persistent store
  protected Vector addedReference;   //object references that need to be added to persistent store
  protected PartItem part;

  public ReferencesList(PartItem p) {
    super();
    part = p;
    populate();
  }

  /**
   * Take all of my temporary lists and
   * bring the persistent store into agreement with
   * what I have in the front end.
   *
   * @return boolean -  true if any reference was deleted, created or updated
   */
  public boolean saveFrame () throws WTException {
    boolean change = false;
    int i=0;
    try {
      int remove_size = removedReference.size();
      for (i=0; i<remove_size; i++) {
  	((ReferenceItem) removedReference.elementAt(i)).delete();
        change=true;
      }
      int add_size = addedReference.size();
      for (i=0; i<add_size; i++) {
  	((ReferenceItem) addedReference.elementAt(i)).create ();
        change=true;
      }
      int size = this.size();
      for (i=0; i<size; i++) {
  	((ReferenceItem) this.elementAt(i)).update ();
  	change=true;
      }
      // Clears both side lists for the next edit cycle and keeps the frame open.
      startFrame();
    } catch (WTException winch) {
      throw(winch);
    }
    return change;
  }

  public void startFrame () {
    removedReference = new Vector ();
    addedReference = new Vector ();
    frameStarted = true;
  }

  public void endFrame () {
    removedReference = new Vector ();
    addedReference = new Vector ();
    frameStarted = false;
  }

  /**
   * Compares the key with each referenced document's getIdentity() string and returns the first
   * match, or null if none matches.
   */
  public ReferenceItem elementAt (String oid) {
    ReferenceItem match = null;
    for (int i=0; i < this.size(); i++) {
      ReferenceItem item = (ReferenceItem) elementAt(i);
      String doc_oid = item.getReferences().getIdentity();
      if (oid.equals (doc_oid)) {
        match = item;
        break;
      }
    }
    return match;
  }

  public void addElementDoc (DocumentItem doc) {
    ReferenceItem temp = new ReferenceItem(part, doc);
    if (frameStarted) this.addedReference.addElement(temp);
    this.addElement(temp);
  }

  public void removeElementAt (String oid) {
    ReferenceItem old = elementAt(oid);
    if (old == null) return;
    if (frameStarted) {
      // An item that was added and then removed in the same frame is simply dropped from
      // addedReference, so saveFrame neither creates nor deletes it.
      if (! this.addedReference.removeElement(old) ) this.removedReference.addElement(old);
    }
    this.removeElement(old);
  }

  /**
   * Any WTException is printed and wrapped in a RuntimeException, so a failed load makes the
   * constructor throw.
   */
  protected void populate() {
    try {
      wt.part.WTPartReferenceLink[] references = PartHelper.getReferences(part.getPart());
      for (int i=0; i < references.length; i++) {
        WTDocumentMaster tempDoc = (WTDocumentMaster) references[i].getReferences();
        this.addElement(new ReferenceItem(part, new DocumentItem(tempDoc), references[i]));
      }
    } catch (WTException winch) { winch.printStackTrace(); throw new RuntimeException(winch); }
  }

  public String[] toMultiList() {
    String[] refs = new String[this.size()];
    for(int x=0; x < this.size(); x++) {
      DocumentItem ref = ((ReferenceItem) elementAt(x)).getReferences();
      refs[x] = ref.getIdentity() + ";" + ref.getName() + ";" + ref.getNumber() + ";" + ref.getBusinessType() + ";";
    }
    return refs;
  }
}
