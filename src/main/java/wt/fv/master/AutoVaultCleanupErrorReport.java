/*
 * Collects the failures of an automatic vault cleanup run and turns them into JMX open data for
 * reporting. Callers report failures by kind through the report methods: vault size and mount
 * statistics failures are kept per vault as sets holding one entry per cleanup context,
 * dereference and delete-unreferenced failures as one entry per vault, and uncategorized failures
 * in a single set. When another failure of the same context or kind arrives, its message is
 * appended to the existing entry after a ";" instead of adding a new entry. toCompositeData then
 * reads all of these collections to build one table row per vault in error, plus the uncategorized
 * messages.
 */
package wt.fv.master;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;

public class AutoVaultCleanupErrorReport
{
  private static final String EXP_MSG_DELIMITER = ";";



  /**
   * Phase of cleanup in which a failure happened; the contextual failure sets merge entries that
   * share a value, and NULL replaces a null context for uncategorized failures.
   */
  public static enum CleanupContext
  {
    FAIL_PRE_CLEANUP, 
    FAIL_POST_CLEANUP, 
    FAIL_ALWAYS, 
    NULL;




    private CleanupContext() {}
  }




  private String logFilePath = "";
  private Timestamp operationStartTime;
  /**
   * Names of every vault passed to a vault-based report method; each name becomes exactly one row
   * in toCompositeData, so a vault with only a size entry in vaultSizesMap gets no row.
   */
  private Set<String> vaultsInError = new HashSet();








  public AutoVaultCleanupErrorReport(String logFilePath, long startTime)
  {
    this.logFilePath = logFilePath;
    operationStartTime = new Timestamp(startTime);
  }

  /**
   * Base holder for a failure message, which the custom set and map grow by appending further
   * messages.
   */
  private abstract class AutoVaultFailure {
    String exceptionMsg = "";

    private AutoVaultFailure() {}
  }

  private abstract class ContextualAutoVaultFailure extends AutoVaultCleanupErrorReport.AutoVaultFailure { AutoVaultCleanupErrorReport.CleanupContext failType;

    private ContextualAutoVaultFailure() {
      super();
    }

    public AutoVaultCleanupErrorReport.CleanupContext getCleanupContext() { return failType; }
  }

  private class VaultSizeFailure extends AutoVaultCleanupErrorReport.ContextualAutoVaultFailure {
    public VaultSizeFailure(AutoVaultCleanupErrorReport.CleanupContext failType, String exceptionMsg) {
      super();
      this.failType = failType;
      this.exceptionMsg = exceptionMsg;
    }

  }

  private class MountStatsFailure extends AutoVaultCleanupErrorReport.ContextualAutoVaultFailure {
    public MountStatsFailure(AutoVaultCleanupErrorReport.CleanupContext failType, String exceptionMsg) {
      super();
      this.failType = failType;
      this.exceptionMsg = exceptionMsg;
    }

  }

  private class DereferenceFailure extends AutoVaultCleanupErrorReport.AutoVaultFailure {
    public DereferenceFailure(String exceptionMsg) {
      super();
      this.exceptionMsg = exceptionMsg;
    }
  }

  private class DeleteUnrefFailure extends AutoVaultCleanupErrorReport.AutoVaultFailure {
    public DeleteUnrefFailure(String exceptionMsg) {
      super();
      this.exceptionMsg = exceptionMsg;
    }
  }

  /**
   * Unlike the other contextual failures, this one replaces a null context with NULL, so
   * getCleanupContext never returns null for it.
   */
  private class UncatagorizedFailure extends AutoVaultCleanupErrorReport.ContextualAutoVaultFailure
  {
    public UncatagorizedFailure(AutoVaultCleanupErrorReport.CleanupContext failType, String exceptionMsg) {
      super();

      if (failType == null) {
        failType = AutoVaultCleanupErrorReport.CleanupContext.NULL;
      }

      this.failType = failType;
      this.exceptionMsg = exceptionMsg;
    }
  }


  public String getLogFilePath()
  {
    return logFilePath;
  }

  public Timestamp getOperationStartTime() { return operationStartTime; }



  /**
   * The set is fetched or created and then put back, because a newly created set is not yet in the
   * map; the set's add merges a second message with the same context into the existing entry.
   */
  public void reportVaultSizeFailure(AutoVaultCleanupErrorReport.CleanupContext cleanupContext, String exceptionMsg, String vaultName)
  {
    preProcesseReportFailure(vaultName);
    AutoVaultCleanupErrorReport.VaultSizeFailure failure = new AutoVaultCleanupErrorReport.VaultSizeFailure(cleanupContext, exceptionMsg);
    MyHashSet<AutoVaultCleanupErrorReport.ContextualAutoVaultFailure> set = (MyHashSet)vaultSizeFailuresMap.get(vaultName);

    if (set == null) {
      set = new MyHashSet();
    }

    set.add(failure);
    vaultSizeFailuresMap.put(vaultName, set);
  }



  public void reportMountStatsFailure(AutoVaultCleanupErrorReport.CleanupContext cleanupContext, String exceptionMsg, String vaultName)
  {
    preProcesseReportFailure(vaultName);
    AutoVaultCleanupErrorReport.MountStatsFailure failure = new AutoVaultCleanupErrorReport.MountStatsFailure(cleanupContext, exceptionMsg);
    MyHashSet<AutoVaultCleanupErrorReport.ContextualAutoVaultFailure> set = (MyHashSet)mountStatsFailuresMap.get(vaultName);

    if (set == null) {
      set = new MyHashSet();
    }

    set.add(failure);
    mountStatsFailuresMap.put(vaultName, set);
  }




  /**
   * dereferenceFailuresMap is a MyHashMap, so a second failure for the same vault is appended to
   * the first message rather than replacing it.
   */
  public void reportDerefTaskFailure(String exceptionMsg, String vaultName)
  {
    preProcesseReportFailure(vaultName);
    AutoVaultCleanupErrorReport.DereferenceFailure failure = new AutoVaultCleanupErrorReport.DereferenceFailure(exceptionMsg);
    dereferenceFailuresMap.put(vaultName, failure);
  }






  public void reportDeleteUnrefTaskFailure(String exceptionMsg, String vaultName)
  {
    preProcesseReportFailure(vaultName);
    AutoVaultCleanupErrorReport.DeleteUnrefFailure failure = new AutoVaultCleanupErrorReport.DeleteUnrefFailure(exceptionMsg);
    deleteUnrefFailuresMap.put(vaultName, failure);
  }





  /**
   * Does not register a vault name, so uncategorized failures never add a row to the per-vault
   * table.
   */
  public void reportUncategorizedFailure(AutoVaultCleanupErrorReport.CleanupContext cleanupContext, String exceptionMsg)
  {
    AutoVaultCleanupErrorReport.UncatagorizedFailure failure = new AutoVaultCleanupErrorReport.UncatagorizedFailure(cleanupContext, exceptionMsg);
    uncategorizedFailuresSet.add(failure);
  }




  /**
   * Must run before a vault-based failure is stored, because toCompositeData only looks up
   * failures for vaults in this set.
   */
  public void preProcesseReportFailure(String vaultName)
  {
    vaultsInError.add(vaultName);
  }


  private Map<String, MyHashSet<AutoVaultCleanupErrorReport.ContextualAutoVaultFailure>> vaultSizeFailuresMap = new HashMap();
  private Map<String, MyHashSet<AutoVaultCleanupErrorReport.ContextualAutoVaultFailure>> mountStatsFailuresMap = new HashMap();
  private Map<String, AutoVaultCleanupErrorReport.AutoVaultFailure> dereferenceFailuresMap = new MyHashMap();
  private Map<String, AutoVaultCleanupErrorReport.AutoVaultFailure> deleteUnrefFailuresMap = new MyHashMap();
  private MyHashSet<AutoVaultCleanupErrorReport.ContextualAutoVaultFailure> uncategorizedFailuresSet = new MyHashSet();
  /**
   * Vault name to total size text, shown in the report's size column; the setter replaces the
   * whole map rather than merging.
   */
  private Map<String, String> vaultSizesMap = new HashMap();

  public Map<String, String> getVaultSizesMap() {
    return vaultSizesMap;
  }

  public void setVaultSizesMap(Map<String, String> vaultSizesMap) {
    this.vaultSizesMap = vaultSizesMap;
  }


  // Merges failures of the same cleanup context into one entry instead of adding a new one
  private class MyHashSet<E>
    extends HashSet<E>
  {
    public MyHashSet()
    {
      super();
    }


    /**
     * Example: adding FAIL_PRE_CLEANUP "a" to an empty set prefixes "a" with the localized text
     * for key "514" and stores it; adding FAIL_PRE_CLEANUP "b" next finds the match and gives
     * prefix+"a;b", returns false and stores nothing new.
     */
    public boolean add(E fv)
    {
      boolean added = true;
      // Every element is cast to a contextual failure, so the set can hold only those types, and a
      // null context on the incoming failure would fail at the equals call.
      for (AutoVaultCleanupErrorReport.ContextualAutoVaultFailure theFv : (MyHashSet<AutoVaultCleanupErrorReport.ContextualAutoVaultFailure>)(MyHashSet)this) {
        AutoVaultCleanupErrorReport.ContextualAutoVaultFailure failure = (AutoVaultCleanupErrorReport.ContextualAutoVaultFailure)fv;

        if (theFv.getCleanupContext().equals(failure.getCleanupContext())) {
          theFv.exceptionMsg += ";";
          theFv.exceptionMsg += failure.exceptionMsg;
          added = false;
        }
      }

      if (added)
      {


        AutoVaultCleanupErrorReport.ContextualAutoVaultFailure failure = (AutoVaultCleanupErrorReport.ContextualAutoVaultFailure)fv;
        String msgKey = "";

        // Only the pre- and post-cleanup contexts get a localized prefix; FAIL_ALWAYS and NULL
        // keep the message unchanged.
        if (failure.getCleanupContext().equals(AutoVaultCleanupErrorReport.CleanupContext.FAIL_PRE_CLEANUP)) {
          msgKey = "514";
        }
        else if (failure.getCleanupContext().equals(AutoVaultCleanupErrorReport.CleanupContext.FAIL_POST_CLEANUP)) {
          msgKey = "515";
        }
        // If localization throws, the stack trace is printed and the failure is still added
        // without a prefix.
        try {
          if (!msgKey.equals("")) {
            failure.exceptionMsg = (WTMessage.getLocalizedMessage("wt.fv.master.masterResource", msgKey, new Object[0], SessionHelper.getLocale()) + failure.exceptionMsg);
          }




        }
        catch (WTException e)
        {




          e.printStackTrace(System.err);
        }

        super.add(fv);
      }


      return added;
    }
  }




  // Appends the message of a same-typed failure to the existing entry instead of replacing it
  private class MyHashMap<K, V>
    extends HashMap<K, V>
  {
    public MyHashMap()
    {
      super();
    }


    /**
     * Returns the previous value, as HashMap does, but never replaces it: a value of the same
     * class has its message appended, and a value of a different class is ignored.
     */
    public V put(K fv, V value)
    {
      Object obj = get(fv);
      if (obj == null) {
        super.put(fv, value);
      }
      else {
        AutoVaultCleanupErrorReport.AutoVaultFailure auto = (AutoVaultCleanupErrorReport.AutoVaultFailure)obj;

        if (auto.getClass().getName().equals(value.getClass().getName())) {
          auto.exceptionMsg += ";";
          auto.exceptionMsg += ((AutoVaultCleanupErrorReport.AutoVaultFailure)value).exceptionMsg;
        }
      }

      return (V)obj;
    }
  }




  public TabularData toCompositeData()
    throws WTException
  {
    try
    {
      // Snapshot of the vault names; row order follows HashSet iteration and is not defined.
      String[] vaultNames = (String[])vaultsInError.toArray(new String[vaultsInError.size()]);

      String[] rowAttrNames = { "Auto cleanable vault name", "Log file path", "Operation start time", "Error message(s)", "Total vault size" };



      // Each row has five items; the error messages item is a one-dimensional String array so one
      // vault can list several messages.
      CompositeType vaultInfoType = new CompositeType(AutoVaultCleanupErrorReport.class.getName() + ".vaultInfo", "Error info for vaults", rowAttrNames, (String[])rowAttrNames.clone(), new OpenType[] { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, new ArrayType(1, SimpleType.STRING), SimpleType.STRING });








      // Rows are indexed by vault name, which is unique because the names come from a set.
      TabularType vaultsTableType = new TabularType(AutoVaultCleanupErrorReport.class.getName() + ".vaultsTable", "Table for AVC error report", vaultInfoType, new String[] { rowAttrNames[0] });


      TabularData vaultsTable = new TabularDataSupport(vaultsTableType);











      String[] attrNames = { "Uncategorized error messages", "Vault based errors" };




      CompositeType errMsgsType = new CompositeType(AutoVaultCleanupErrorReport.class.getName() + ".errMsgs", "AVC error report", attrNames, (String[])attrNames.clone(), new OpenType[] { new ArrayType(1, SimpleType.STRING), vaultsTableType });









      // The outer table is indexed by the nested vault table column and holds a single row that
      // pairs the uncategorized messages with the vault table.
      TabularType superVaultTableType = new TabularType(AutoVaultCleanupErrorReport.class.getName() + ".errMsgs", "Super Table for AVC error report", errMsgsType, new String[] { attrNames[1] });






      for (String vaultName : vaultNames)
      {
        // Messages are gathered in a fixed order: vault size, mount statistics, dereference, then
        // delete-unreferenced failures.
        List<String> errMsgs = new ArrayList();
        MyHashSet<AutoVaultCleanupErrorReport.ContextualAutoVaultFailure> set = (MyHashSet)vaultSizeFailuresMap.get(vaultName);
        if (set != null)
        {
          for (AutoVaultCleanupErrorReport.ContextualAutoVaultFailure fail : set) {
            errMsgs.add(fail.exceptionMsg);
          }
        }
        set = (MyHashSet)mountStatsFailuresMap.get(vaultName);

        if (set != null)
        {
          for (AutoVaultCleanupErrorReport.ContextualAutoVaultFailure fail : set) {
            errMsgs.add(fail.exceptionMsg);
          }
        }

        AutoVaultCleanupErrorReport.DereferenceFailure derefFail = (AutoVaultCleanupErrorReport.DereferenceFailure)dereferenceFailuresMap.get(vaultName);

        if (derefFail != null) {
          errMsgs.add(derefFail.exceptionMsg);
        }

        AutoVaultCleanupErrorReport.DeleteUnrefFailure delFail = (AutoVaultCleanupErrorReport.DeleteUnrefFailure)deleteUnrefFailuresMap.get(vaultName);

        if (delFail != null) {
          errMsgs.add(delFail.exceptionMsg);
        }

        String totalVaultSize = (String)vaultSizesMap.get(vaultName);

        // A vault with no recorded size is shown as "Unavailable" rather than leaving the item
        // null.
        if (totalVaultSize == null) {
          totalVaultSize = "Unavailable";
        }

        vaultsTable.put(new CompositeDataSupport(vaultInfoType, rowAttrNames, new Object[] { vaultName, logFilePath, operationStartTime
        .toString(), errMsgs
        .toArray(new String[errMsgs
        .size()]), totalVaultSize }));
      }











      TabularData superTable = new TabularDataSupport(superVaultTableType);

      String[] initErrorsFromName = new String[uncategorizedFailuresSet.size()];
      int i = 0;

      // The cast to UncatagorizedFailure[] holds because reportUncategorizedFailure is the only
      // method that adds to this set.
      for (UncatagorizedFailure fail : (UncatagorizedFailure[])uncategorizedFailuresSet.toArray(new UncatagorizedFailure[uncategorizedFailuresSet
        .size()])) {
        initErrorsFromName[i] = fail.exceptionMsg;
        i++;
      }

      superTable.put(new CompositeDataSupport(errMsgsType, attrNames, new Object[] { initErrorsFromName, vaultsTable }));


      return superTable;
    }
    catch (OpenDataException e)
    {
      throw new WTException(e);
    }
    catch (Exception e) {
      throw new WTException(e);
    }
  }
}
