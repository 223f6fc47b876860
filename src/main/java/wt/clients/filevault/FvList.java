package wt.clients.filevault;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.fv.FvPolicyRule;
import wt.fv.Vault;
import wt.lifecycle.State;
import wt.util.WTContext;

/** FvList - this class provides the functionality needed for managing the
  list of files paramaters associated with a listobject.
  The class maintains two static <em>Vectors</em> to keep consistent, an
  accurate list of the file vault policy rules.  These vectors are made
  available to any users of this class by providing and <em>getRule()</em>
  method.
  */
public
class FvList	{
  /**
   * Loaded once per class load with the locale in effect at that time.
   */
  static ResourceBundle RB=
  ResourceBundle.getBundle("wt.clients.filevault.filevaultResource",
			                   WTContext.getContext().getLocale());
  /** This is a local vector that keeps track of FvPoliccRules set for a rule */
  private static Vector localRuleList = new Vector();
  /** This is a local vector that keeps track of FvPoliccRules defined for
  remote FILE VAULTS */
  private static Vector remoteRuleList = new Vector();

  /** A constant to identify that an item was not found.
   */
  public static final int NOT_FOUND = -1;

  /** Retreives an FvPolicy rule from the index based on an indicator
    *    of <em>Local</em> or <em>Remote</em>
    *
    * @param index   The index in the <em>Vector</em> to find the rule
    * @param ruleType  An indicator whether the rule is <b>Local</b> or
    *          <b>Remote</b>
    * @return FvPolicyRule - the rule stored at the index
    *
    */
  public static FvPolicyRule getRule(int index, int ruleType) {
    // Any ruleType other than LOCAL_FILEVAULT_RULE selects the remote list.
    if (ruleType == fv.LOCAL_FILEVAULT_RULE) {
      return(FvPolicyRule)localRuleList.elementAt(index);
    } else {
      return(FvPolicyRule)remoteRuleList.elementAt(index);
    }
  }
  /** Retrieves a block of FvListEntry objects from the vector and formats
    *     them into multi-column text format in an array of String objects.
    *
    * @param fvList  The list of entries
    * @return String[]  An array of formatted list strings
    *
    */

  public static String[] formatMultiList(Vector fvList) {
    // Every element must be an FvListEntry, or the cast throws ClassCastException.
    String[] formattedList = new String[fvList.size()];
    Enumeration e = fvList.elements();
    int ii = 0;
    while(e.hasMoreElements()) {
      FvListEntry entry = (FvListEntry)e.nextElement();
      formattedList[ii] = entry.listFormat();
      ii++;
    }
    return formattedList;
  }

  /** Populates a <em>Vector</em> with all formatted file vault listings.
    *
    * @param ruleID The policy rule id from the the query
    * @param mm The mount info used to look up the site of a remote vault
    * @param ruleType An indicator whether the rule is <b>Local</b> or <b>Remote</b>
    * @return Vector - the vector filled with all entries
    * @throws Exception
    */

  public static Vector populate(String ruleID, FvMountInfoMaster mm,
                                int ruleType) throws Exception {
    Vector returnedVector = new Vector();
    Object item;
    item = null;

    FvPolicyRule policyRule;
    String development, className, vaultName, vaultSiteName;
    className = null;
    development = null;
    vaultName = null;
    vaultSiteName = null;

    // The static rule list is cleared before the query, so a null result leaves it empty and
    // returns an empty vector.
    if (ruleType == fv.LOCAL_FILEVAULT_RULE) {
      localRuleList.removeAllElements();
      FvPolicyRule[] policyRules = null;
      policyRules = fv.getAllPolicyRules(ruleID);

      if(policyRules == null) {
	return returnedVector;
      }
      int count = policyRules.length;
      for (int ii = 0; ii < count; ii++) {
	policyRule = policyRules[ii];
	localRuleList.addElement(policyRule);
	className = (String) policyRule.getSelector().getTypeId();
	development = policyRule.getSelector().getStateName();
	// The "ALL" state has no State constant, so it is shown with a localized label instead of
	// being passed to State.toState.
	if (development.equals("ALL")) {
	  development = (String) RB.getString("361");
	} else {
	  development = (String) State.toState(development).getDisplay();
	}
	vaultName =
	      ((Vault)policyRule.getVaultReference().getObject()).getName();
	FvListEntryInfo data = new FvListEntryInfo(
	      className, development, vaultName );
	data.setRule(policyRule);
        item = new FvRuleListEntry(data);
	returnedVector.addElement((FvRuleListEntry)item);
      }

    } else {
      remoteRuleList.removeAllElements();
      FvPolicyRule[] policyRules = null;
      policyRules = fv.getAllRemotePolicyRules(ruleID);
      if(policyRules == null) {
        return returnedVector;
      }

      int count = policyRules.length;
      Vault vlt = null;
      for (int ii = 0; ii < count; ii++) {
	policyRule = policyRules[ii];
	// Null rules are skipped in both the rule list and the returned vector, so their indices stay
	// aligned.
	if (policyRule != null) { // must check to make sure...it happens!
	  remoteRuleList.addElement(policyRule);
	  className = (String) policyRule.getSelector().getTypeId();
	  development = policyRule.getSelector().getStateName();
	  if (development.equals("ALL")) {
	    development = (String) RB.getString("361");
	  } else {
	    development = (String) State.toState(development).getDisplay();
	  }

	  vlt = (Vault) policyRule.getVaultReference().getObject();
	  vaultName = vlt.getName();
	  // mm is used only on the remote path, so it may be null for local rules.
	  vaultSiteName = mm.getVaultSite(vlt).getName();
	  FvListEntryInfo data = new FvListEntryInfo(
	       className, development, vaultName );
	  data.setSiteName(vaultSiteName);
	  data.setRule(policyRule);
          item = new RemoteVaultListEntry(data);
	  returnedVector.addElement((RemoteVaultListEntry)item);
	}
      }
    }

    return returnedVector;
  }

  /** Returns an indicator for where in the <em>Vector</em> an entry
   *  was found.
   * @param currentList the <em>Vector</em> that is the current list.
   * @param item the item to look for
   * @return a <em>non negative integer index</em> of an element in the list
   *                OR a <b>-1</b> if not found
   */

  private static int whereIs(Vector currentList, FvListEntry item) {
    // With a null list this returns -1, but refreshList then uses currentList and fails on it,
    // even for inserts.
    if (currentList == null)
      return -1;

    int position = 0;
    Enumeration e = currentList.elements();
    while(e.hasMoreElements()) {
      Object test = (Object) e.nextElement();
      if(item.isEquivalent((FvListEntry) test)) {
        return position;
      } else {
        position++;
      }
    }
    return -1;
  }

  /** This method applies the changes and retains the changes from an
   * <em>FvListEntry</em>
   * and both the controling <em>Vector</em> and policyRule <em>Vector</em>.
   * This is a synchronized method.
   *
   * @param currentList the <em>Vector</em> that is the current list
   * @param item the item to modify the <em>Vector</em> with
   * @param ruleType  An indicator whether the rule is <b>Local</b> or
   *           <b>Remote</b>
   *
   * @return a <em>Vector</em>
   *
   */

  public synchronized static Vector refreshList(
                            Vector currentList,
                            FvListEntry item,
                            int ruleType) {

    int whereObjIs= whereIs( currentList, item );

    // Action codes: 0 inserts, 1 replaces, 3 deletes. Any other code leaves both lists unchanged.
    // A change or delete whose entry is not found does nothing.
    switch(item.getAction())  { // ACTION
      case 0 : // inserted
        currentList.addElement(item);
        if(ruleType == fv.LOCAL_FILEVAULT_RULE) {
          localRuleList.addElement(item.getRule());
        } else {
          remoteRuleList.addElement(item.getRule());
	}
        break;

      case 1 : // changed
        if(whereObjIs != NOT_FOUND) {
          // The index comes from currentList and is applied unchecked to the rule list, which
          // relies on the two being in step; otherwise this throws ArrayIndexOutOfBoundsException.
          currentList.setElementAt(item, whereObjIs);
          if(ruleType == fv.LOCAL_FILEVAULT_RULE) {
            localRuleList.setElementAt(item.getRule(), whereObjIs);
          } else {
            remoteRuleList.setElementAt(item.getRule(), whereObjIs);
	  }
        }
        break;

      case 3 : // deleted
        if(whereObjIs != NOT_FOUND) {
	  if( ruleType == fv.LOCAL_FILEVAULT_RULE )	{
	    // The size checks keep a delete from throwing when the two lists have drifted out of step,
	    // but the lists then stay misaligned.
	    if (currentList.size() > whereObjIs)
	      currentList.removeElementAt(whereObjIs);
	    if (localRuleList.size() > whereObjIs)
	      localRuleList.removeElementAt(whereObjIs);
	  } else	{
            if (currentList.size() > whereObjIs)
	      currentList.removeElementAt(whereObjIs);
	    if (remoteRuleList.size() > whereObjIs)
	      remoteRuleList.removeElementAt(whereObjIs);
	  }
	}
        break;

      default :
        break;
    } // end switch

    return currentList;
  }

  /** This method applies the changes and retains the changes from an
   * <em>FvListEntry</em>
   * and both the controling <em>Vector</em> and policyRule <em>Vector</em>.
   * This is a synchronized method.
   *
   * @param currentList the <em>Vector</em> that is the current list
   * @param item the item to modify the <em>Vector</em> with
   * @param whereObjIs an integer index to be passed directly
   * @param ruleType  An indicator whether the rule is <b>Local</b> or
   *          <b>Remote</b>
   * @return a <em>Vector</em>
   *
   */
  public synchronized static Vector refreshList(
                             Vector currentList,
                             FvListEntry item,
                             int whereObjIs,
                             int ruleType) {

    // The caller supplies the index, so it must point at the same entry in currentList and in the
    // matching static rule list.
    switch(item.getAction())  { // ACTION
      case 0 : // inserted
        currentList.addElement(item);
        if(ruleType == fv.LOCAL_FILEVAULT_RULE) {
          localRuleList.addElement(item.getRule());
        } else {
          remoteRuleList.addElement(item.getRule());
        }
        break;

      case 1 : // changed
        if(whereObjIs != NOT_FOUND) {
          currentList.setElementAt(item, whereObjIs);
          if(ruleType == fv.LOCAL_FILEVAULT_RULE) {
            localRuleList.setElementAt(item.getRule(), whereObjIs);
          } else {
            remoteRuleList.setElementAt(item.getRule(), whereObjIs);
          }
        }
        break;

      case 3 : // deleted
        if(whereObjIs != NOT_FOUND) {
	  if (currentList.size() > whereObjIs)
            currentList.removeElementAt(whereObjIs);
          if(ruleType == fv.LOCAL_FILEVAULT_RULE) {
	    if (localRuleList.size() > whereObjIs)
              localRuleList.removeElementAt(whereObjIs);
          } else {
	    if (remoteRuleList.size() > whereObjIs)
              remoteRuleList.removeElementAt(whereObjIs);
          }
        }
        break;

      default :
        break;
    } // end switch

    return currentList;
  }

  /** This method applies the changes and retains the changes from an
   * <em>FvListEntry</em> and the controling <em>HashMap</em>.
   * This is a synchronized method.
   *
   * @param currentList the <em>HashMap</em> keyed by class name and state
   * @param item the item to modify the <em>HashMap</em> with
   * @param ruleType  An indicator whether the rule is <b>Local</b> or
   *          <b>Remote</b>
   *
   */
  public synchronized static void refreshMap( HashMap<String, FvListEntry> currentList,
                                          FvListEntry item,
                                          int ruleType) {

    int action = item.getAction();
    // The key joins class name and state with no separator, so different pairs whose text joins
    // the same way share a key.
    String key = item.getClassName() + item.getState();

    switch (action) {

      // Insert replaces any entry already under the key; change only replaces an existing one.
      case 0: // inserted
        currentList.put(key,item);
        break;

      case 1: // changed
        if (currentList.containsKey(key)) {
          currentList.put(key,item);
        }
        break;

      case 3: // deleted
        if (currentList.containsKey(key)) {
          currentList.remove(key);
        }
        break;
    }
  }

  /** This method rebuilds the local or remote policyRule <em>Vector</em>
   * from the rules of the entries in a list.
   * This is a synchronized method.
   *
   * @param currentList the <em>Vector</em> of <em>FvListEntry</em> objects
   * @param rt  An indicator whether the rules are <b>Local</b> or
   *          <b>Remote</b>
   *
   */
  public synchronized static void populate(Vector currentList,
                                           int rt){

    // Creating a new Vector, instead of clearing the old one, means a caller holding the old list
    // no longer sees updates. The list is rebuilt in the order of currentList so the indices
    // match.
    if(rt == fv.LOCAL_FILEVAULT_RULE) {
	    localRuleList = new Vector();
    } else {
    	remoteRuleList = new Vector();
    }
    for (FvListEntry entry : (Iterable<FvListEntry>) currentList) {
		if(rt == fv.LOCAL_FILEVAULT_RULE) {
	    	localRuleList.add(entry.getRule());
		} else {
	    	remoteRuleList.add(entry.getRule());
		}
    }
    return;
  }
}
