package wt.fc.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.QueryKey;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.requireddata.LinkQueryData;
import wt.fc.requireddata.RequiredDataServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionForeignKey;

/**
 * This is the delegate that will process QueryLinkExistenceSingleRoleDirectives.
 *
 * @see wt.fc.manifest.QueryLinkExistenceSingleRoleDirective
 * @see AbstractDirective
 * @see Directive
 * @see DirectiveDelegate
 **/

public class
  QueryLinkExistenceSingleRoleDirectiveDelegate extends
  QueryLinkExistenceDirectiveDelegate implements Serializable {

  /** Resource name for presentation. */
  private static final String RESOURCE = "wt.fc.manifest.manifestResource";

  /** This Class name, qualified. */
  private static final String CLASSNAME = QueryLinkExistenceSingleRoleDirectiveDelegate.class.
      getName();


  /**
   * Process the pre-validated directives. <br>
   * This delegate executes QueryLinkExistenceSingleRoleDirectives.
   * <br><br><b>Note:</b>The results are placed in the array of directives
   * that are passed in.
   * @param directives directives containing EXISTENCE criteria for QueryLink one-sided queries.
   */
  public void processDirectives(Directive[] directives) throws WTException {

    //For each directive in directives, iterate over the criteria, sort it, and query.
    for (int i = 0; i < directives.length; i++) {
      //Use casts to tighten the type of directives to this type.
      QueryLinkExistenceSingleRoleDirective directive =
          (QueryLinkExistenceSingleRoleDirective) directives[i];

      // Each type names one criteria bucket; the criteria key pairs the directive's class name
      // with that type.
      String[] types = directive.getTypes();

      //Iterate through each type and sort/query the criteria for existence.
      //Lists to hold the LQDs.
      ArrayList roleALqdsList = new ArrayList();
      ArrayList roleBLqdsList = new ArrayList();

      // Use the types to get the criteria. Iterate through the criteria getting
      // the linkQueryData objects. If the criteria says to query roleA,
      // add it to roleALqds, else add it to roleBLqds.
      for (int j = 0; j < types.length; j++) {
        //criteria
        DirectiveCriteria[] criteria =
            directive.getDirectiveCriteria(new DirectiveCriteriaKey(directive.
            getClass().getName(), types[j]));

        if (AbstractDirective.VERBOSE) {
          System.out.println(
              "@@@ QueryLinkExistenceSingleRoleDirectiveDelegate.processDirectives -> criteria.length = " +
              criteria.length);
        }

        //Iterate criteria, get linkQueryData object, and place it in
        //the appropriate return array; roleALqds or roleBLqds.
        for (int k = 0; k < criteria.length; k++) {
          LinkExistenceSingleRoleCriteria crit =
              (LinkExistenceSingleRoleCriteria) criteria[k];
          // Every criterion becomes its own LinkQueryData, so n criteria give n query descriptors
          // split between the two role lists.
          LinkQueryData lqd = getLinkQueryData(crit);
          if (crit.isQueryRoleA()) {
            roleALqdsList.add(lqd);
          }
          else {
            roleBLqdsList.add(lqd);
          }
        } //for(k...
      } //for(j...

      LinkQueryData[] roleALqds = (LinkQueryData[]) roleALqdsList.toArray(new
          LinkQueryData[roleALqdsList.size()]);
      LinkQueryData[] roleBLqds = (LinkQueryData[]) roleBLqdsList.toArray(new
          LinkQueryData[roleBLqdsList.size()]);

      if (AbstractDirective.VERBOSE) {
        System.out.println(
                "@@@ QueryLinkExistenceSingleRoleDirectiveDelegate.processDirectives -> roleALqds.length = " +
                roleALqds.length +
                ", roleBLqds.length = " + roleBLqds.length);
        if (roleALqds.length > 0) {
          System.out.println("@@@ QueryLinkExistenceSingleRoleDirectiveDelegate.processDirectives -> roleALqds[0] = " +
                           roleALqds[0]);
        }

        if (roleBLqds.length > 0) {
          System.out.println("@@@ QueryLinkExistenceSingleRoleDirectiveDelegate.processDirectives -> roleBLqds[0] = " +
                           roleBLqds[0]);
        }
      }


      //Now query these LQDs, return the results
      WTKeyedMap roleAResult = null;
      WTKeyedMap roleBResult = null;

      // A role with no criteria skips the service call, and its result stays null; the sizes below
      // treat null as zero.
      if (roleALqds.length > 0) {
        roleAResult = RequiredDataServerHelper.service.
            queryLinks(roleALqds, true);
      }

      if (roleBLqds.length > 0) {
        roleBResult = RequiredDataServerHelper.service.
            queryLinks(roleBLqds, false);
      }

      //Now gather up each result and stuff it in a ExistenceDirectiveResult
      int roleASize = (roleAResult == null) ? 0 : roleAResult.size();
      int roleBSize = (roleBResult == null) ? 0 : roleBResult.size();
      // Sized to the sum of both results; keys shared by both roles make the final map smaller
      // than this.
      WTKeyedMap netResult = new WTKeyedHashMap(roleASize + roleBSize);

      //Put roleA results into the net results one by one,
      //each value wrapped in a list.
      if (roleASize > 0) {
        Set roleAEntries = roleAResult.entrySet();
        Iterator roleAIterator = roleAEntries.iterator();
        while (roleAIterator.hasNext()) {
          WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) roleAIterator.next();
          //wrap the value in an ArrayList and add the key and value to the netResult.
          List list = new ArrayList(1);
          list.add(entry.getValue());
          netResult.put(entry.getKeyAsQueryKey(), list);
        }
      }

      if (roleBSize > 0) {
        Set roleBEntries = roleBResult.entrySet();
        Iterator roleBIterator = roleBEntries.iterator();
        while (roleBIterator.hasNext()) {
          WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) roleBIterator.next();

          QueryKey valKey = entry.getKeyAsQueryKey();
          QueryKey entVal = (QueryKey) entry.getValue();
          Object removedObj = null;
          // The appended-to list exists only when role A already produced that key; a key seen
          // only on role B is stored as a bare QueryKey, so readers of the result must handle both
          // a List and a QueryKey.
          if (netResult.get(valKey) != null) {
            //existing key; get the value, add it to the value.
            List list = (List) netResult.get(valKey);
            list.add(entVal);
            netResult.put(valKey, list);
          }
          else {
            //put the entry in the netResults.
            netResult.put(valKey, entVal);
          }
        }

      }

      if (AbstractDirective.VERBOSE) {
        System.out.println(
            "@@@ QueryLinkExistenceSingleRoleDirectiveDelegate.processDirectives -> netResult.size() = " +
            netResult.size() +
            ", roleAResult.size() = " +
            roleASize + ", roleBResult.size() = " +
            roleBSize);
      }

      try {
        //Place these in a ExistenceDirective result.
        directives[i].setResult( (DirectiveResult) new ExistenceDirectiveResult(
            netResult));
      }
      catch (WTPropertyVetoException wtproveExc) {
        // Veto exceptions are rethrown as WTException so the method only declares WTException; the
        // directives before this one keep their results.
        throw new WTException(wtproveExc);
      }
    }
  }//processDirectives()


  /**
   * Utility method to create a LinkQueryData object from a
   * LinkExistenceCriteria object.
   * @exception wt.util.WTException if there is a logic problem.
   */
  protected LinkQueryData getLinkQueryData(LinkExistenceCriteria crit) throws
      WTException {

    //Get the concrete link class from the criteria's LinkInfo.
    Class linkTypeClass =
        crit.getRoleDescriptor().getLinkInfo().getConcreteClass();

    boolean isRoleA = crit.getRoleDescriptor().getLinkInfo().isRoleA(crit.
        getRoleDescriptor().getName());

    //--------------------------------------------------
    // Extract the ids from the QueryKeys.
    //--------------------------------------------------
    QueryKey[] queryKeys = crit.getQueryKeys();
    // Keys that are neither ObjectIdentifier nor VersionForeignKey leave 0 at their slot, so the
    // id array always matches the key count.
    long tmp[] = new long[queryKeys.length];
    for (int i = 0; i < queryKeys.length; i++) {
      if (queryKeys[i] instanceof ObjectIdentifier) {
        tmp[i] = ( (ObjectIdentifier) queryKeys[i]).getId();
      }
      else if (queryKeys[i] instanceof VersionForeignKey) {
        // Version foreign keys are matched by branch id, not object id.
        tmp[i] = ( (VersionForeignKey) queryKeys[i]).getBranchId();
      }
    }

    // Only the side the role descriptor names gets ids; the other side is passed as null.
    long[] roleA = null, roleB = null;
    if (isRoleA) {
      roleA = tmp;
    }
    else {
      roleB = tmp;
    }

    return LinkQueryData.newInstance(linkTypeClass, roleA, roleB);
  } //getLinkQueryData()

}
