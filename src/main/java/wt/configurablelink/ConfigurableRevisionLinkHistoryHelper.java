/*
 * Records and reads back a trail of ConfigurableRevisionLink events. The three protected
 * addHistoryBy methods turn each link in a collection into a ConfigurableRevisionLinkHistory
 * through createRevisionLinkHistory, tagged Create, Modify or Delete, and save them in one batch.
 * getRevisionLinkHistory first checks read permission on the ConfigurableRevisionLink class, then
 * reads the rows for the object's branch. Both paths map working copies to originals: no row is
 * built when role A is a working copy, and a read for a working copy checked out by the caller
 * queries the original's branch.
 */
package wt.configurablelink;

import com.ptc.core.meta.server.TypeIdentifierUtility;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class ConfigurableRevisionLinkHistoryHelper
{
  private static final Logger log = LogR.getLogger(ConfigurableRevisionLinkHistoryHelper.class.getName());

  /**
   * Delegates to ConfigurableRevisionLinkHistory's own factory; createRevisionLinkHistory uses it
   * and then sets the remaining attributes.
   */
  public static ConfigurableRevisionLinkHistory newConfigurableRevisionLinkHistory(Iterated aObject, Iterated bObject)
    throws WTException
  {
    return ConfigurableRevisionLinkHistory.newConfigurableRevisionLinkHistory(aObject, bObject);
  }

  public static WTCollection getRevisionLinkHistory(Iterated originObj)
    throws WTException
  {
    // A caller without READ on ConfigurableRevisionLink in the object's domain gets an empty list
    // rather than an exception.
    if (!hasConfigurableRevisionLinkReadAccess(originObj)) {
      return new WTArrayList();
    }

    // A working copy checked out by the current principal is replaced by its original copy, so the
    // branch id queried is the original's; createRevisionLinkHistory never writes rows whose role
    // A is a working copy.
    if (originObj instanceof Workable) {
      if ((WorkInProgressHelper.isCheckedOut((Workable)originObj, SessionHelper.getPrincipal())) && 
        (WorkInProgressHelper.isWorkingCopy((Workable)originObj)))
      {
        originObj = (Iterated)WorkInProgressHelper.service.originalCopyOf((Workable)originObj);
      }

    }

    long branchId = originObj.getBranchIdentifier();

    QuerySpec qs = new QuerySpec(ConfigurableRevisionLinkHistory.class);

    // Matches history rows whose role A version reference lies on this branch; the int array
    // selects the class at from-index 0, the history class.
    qs.appendWhere(new SearchCondition(ConfigurableRevisionLinkHistory.class, "roleAVerRef.key.branchId", "=", branchId), new int[] { 0 });

    // Selecting the creation stamp as an extra column makes every result row an Object[] with the
    // history object at index 0; the same attribute drives the ordering.
    ClassAttribute creationDate = new ClassAttribute(WTObject.class, "thePersistInfo.createStamp");
    try
    {
      // The alias is set before the attribute is selected; a property veto from the alias is
      // rethrown as WTException.
      creationDate.setColumnAlias("CREATESTAMPA2");
      qs.appendSelect(creationDate, true);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }

    qs.appendOrderBy(new OrderBy(creationDate, true), new int[] { 0 });

    QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
    WTCollection collection = new WTArrayList(qr.size());
    // Keeps only element 0 of each row; the extra creation-stamp column is dropped.
    while (qr.hasMoreElements()) {
      Object[] obj = (Object[])(Object[])qr.nextElement();
      collection.add((ConfigurableRevisionLinkHistory)obj[0]);
    }

    return collection;
  }

  /**
   * Precondition: the object, or its original for a working copy, must be DomainAdministered and
   * WTContained, or the casts throw ClassCastException.
   */
  private static boolean hasConfigurableRevisionLinkReadAccess(Persistable indObj)
    throws WTException
  {
    if ((indObj instanceof Workable) && (
      WorkInProgressHelper.isWorkingCopy((Workable)indObj))) {
      indObj = (Persistable)WorkInProgressHelper.service.originalCopyOf((Workable)indObj);
    }

    AdminDomainRef domainRef = ((DomainAdministered)indObj).getDomainRef();
    // Objects without a domain reference of their own fall back to their container's default
    // domain.
    if (domainRef == null)
    {
      domainRef = ((WTContained)indObj).getContainer().getDefaultDomainReference();
    }

    String resourceClassName = ConfigurableRevisionLink.class.getName();

    // Permission is checked for the session principal on the ConfigurableRevisionLink class name
    // in that domain, not on the object itself.
    boolean hasReadPermission = AccessControlHelper.manager.hasAccess(SessionHelper.getPrincipal(), resourceClassName, domainRef, null, AccessPermission.READ);

    if (!hasReadPermission)
    {
      log.debug("Read permission on ConfigurableRevisionLink not available for user");
    }

    return hasReadPermission;
  }

  /**
   * Returns null when role A is a working copy, and each addHistory method treats null as skip.
   * Role A's reference must be a VersionReference. It is stored as roleAVerRef, the field
   * getRevisionLinkHistory filters by branch.
   */
  private static ConfigurableRevisionLinkHistory createRevisionLinkHistory(ConfigurableRevisionLink revLink, String eventType) throws WTException {
    Iterated aObject = (Iterated)revLink.getRoleAObject();
    if ((aObject instanceof Workable) && (
      WorkInProgressHelper.isWorkingCopy((Workable)aObject))) {
      return null;
    }

    Iterated bObject = (Iterated)revLink.getRoleBObject();

    VersionReference aObjectver = (VersionReference)revLink.getRoleAObjectRef();

    ConfigurableRevisionLinkHistory revLinkHis = newConfigurableRevisionLinkHistory(aObject, bObject);
    try
    {
      revLinkHis.setRoleAVerRef(aObjectver);

      revLinkHis.setEventType(eventType);

      // Stores the session principal and the link's type identifier in external form, so each row
      // shows who acted and which type the link had.
      revLinkHis.setPrincipal(WTPrincipalReference.newWTPrincipalReference(SessionHelper.getPrincipal()));

      revLinkHis.setLinkType(TypeIdentifierUtility.getTypeIdentifier(revLink).toExternalForm());
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }

    return revLinkHis;
  }

  /**
   * Null or empty input saves nothing. Each element is read as an ObjectReference and resolved to
   * its link, and all resulting history objects go to the database in one save call.
   */
  protected static void addHistoryByAddOperation(WTCollection links) throws WTException {
    if ((links == null) || (links.isEmpty())) {
      return;
    }
    WTCollection revLinkHisToBeSaved = new WTArrayList(links.size());
    for (ObjectReference objRef : (Iterable<ObjectReference>)links) {
      ConfigurableRevisionLink revLink = (ConfigurableRevisionLink)objRef.getObject();

      ConfigurableRevisionLinkHistory revLinkHis = createRevisionLinkHistory(revLink, "Create");

      if (revLinkHis != null) {
        revLinkHisToBeSaved.add(revLinkHis);
      }
    }
    PersistenceHelper.manager.save(revLinkHisToBeSaved);
  }

  /**
   * Same flow as addHistoryByAddOperation, with event type Modify.
   */
  protected static void addHistoryByModifyOperation(WTCollection links) throws WTException {
    if ((links == null) || (links.isEmpty())) {
      return;
    }
    WTCollection revLinkHisToBeSaved = new WTArrayList(links.size());
    for (ObjectReference objRef : (Iterable<ObjectReference>)links) {
      ConfigurableRevisionLinkHistory revLinkHis = createRevisionLinkHistory((ConfigurableRevisionLink)objRef.getObject(), "Modify");
      if (revLinkHis != null) {
        revLinkHisToBeSaved.add(revLinkHis);
      }
    }
    PersistenceHelper.manager.save(revLinkHisToBeSaved);
  }

  /**
   * Same flow with event type Delete; each reference must still resolve to its link when this
   * runs.
   */
  protected static void addHistoryByDeleteOperation(WTCollection links) throws WTException {
    if ((links == null) || (links.isEmpty())) {
      return;
    }
    WTCollection revLinkHisToBeSaved = new WTArrayList(links.size());
    for (ObjectReference objRef : (Iterable<ObjectReference>)links) {
      ConfigurableRevisionLink revLink = (ConfigurableRevisionLink)objRef.getObject();

      ConfigurableRevisionLinkHistory revLinkHis = createRevisionLinkHistory(revLink, "Delete");

      if (revLinkHis != null) {
        revLinkHisToBeSaved.add(revLinkHis);
      }
    }
    PersistenceHelper.manager.save(revLinkHisToBeSaved);
  }
}
