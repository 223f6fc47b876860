package wt.epm.familytable;

import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.pds.StandardACProcessor;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public final class FamilyTableAccessController
{
   private FamilyTableAccessController()
   {
   }

   public static WTSet checkAccess(WTSet familyTables, StandardACProcessor processor) throws WTException
   {
      WTSet accessible = new WTHashSet();
      if (familyTables == null || familyTables.isEmpty())
         return accessible;
      QuerySpec qs = new QuerySpec(EPMSepFamilyTable.class);
      qs.appendWhere(new SearchCondition(EPMSepFamilyTable.class, "thePersistInfo.theObjectIdentifier.id", familyTables.toIdArray()), new int[] { 0 });
      QueryResult result = PersistenceServerHelper.manager.query(qs, processor);
      while (result.hasMoreElements())
         accessible.add((Persistable) result.nextElement());
      return accessible;
   }
}
