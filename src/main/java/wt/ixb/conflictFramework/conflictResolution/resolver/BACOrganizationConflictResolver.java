/*
 * Resolves organization conflicts during BAC imports. Retry is the BAC default; in selective mode
 * the options grow to skip and, when exactly one organization container exists and the user can
 * read it, to using that container. Choosing that option rewrites the element's
 * objectContainerPath to the container's path, found by a container query run with access
 * enforcement briefly turned off.
 */
package wt.ixb.conflictFramework.conflictResolution.resolver;

import java.util.HashSet;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.conflict.ResolutionType;
import wt.facade.ixb.IxbElement;
import wt.fc.QueryResult;
import wt.inf.container.ContainerSpec;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.log4j.LogR;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Handler for WT Organization
 */
public class BACOrganizationConflictResolver extends
    BACConflictResolver
{
  private static final String CLASSNAME = BACOrganizationConflictResolver.class
      .getName();
  private static final Logger logger = LogR.getLogger(CLASSNAME);

  /*
   * (non-Javadoc)
   *
   * @see
   * wt.ixb.conflictFramework.conflictResolution.resolver.BACConflictResolver
   * #getDefaultResolution()
   */
  @Override
  public ResolutionType getDefaultResolution(Importer importer)
      throws WTException
  {
    IXApplicationContext ixApplicationContext = importer.getContextData()
        .getIXApplicationContext();

    if (IXApplicationContext.BAC.equals(ixApplicationContext))
    {
      // Unlike the parent, the sub-context is ignored here, so selective mode still defaults to
      // retry.
      DEFAULT_RESOLUTION = IXBConflictResolution.RETRY_IMPORT;
    }

    return getDefaultResolution();
  }

  @Override
  public HashSet<ResolutionType> getAllResolutions(Importer importer)
      throws WTException
  {
    IXApplicationContext ixApplicationContext = importer.getContextData()
        .getIXApplicationContext();

    if (IXApplicationContext.BAC.equals(ixApplicationContext))
    {
      AVAILABLE_RESOLUTION.clear();
      AVAILABLE_RESOLUTION.add(IXBConflictResolution.RETRY_IMPORT);

      // Synchronized and other sub-contexts offer retry alone.
      if ((IXApplicationContext.SELECTIVEMODE.equals(ixApplicationContext
          .getSubContext())))
      {
        AVAILABLE_RESOLUTION.add(IXBConflictResolution.SKIP_OBJECT_IMPORT);

        // Runs a container query on each call, so the option follows the current containers and
        // the user's read access.
        if (isSingleOrgCotainer())
        {
          AVAILABLE_RESOLUTION.add(IXBConflictResolution.USE_DEFAULT_ORGANIZATION);
        }

      }

    }

    return getAllResolutions();
  }

  /**
   * True only when getDefaultOrgContainer finds a path; a failed query also yields false.
   */
  private boolean isSingleOrgCotainer()
  {
    return getDefaultOrgContainer() != null;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * wt.ixb.conflictFramework.conflictResolution.resolver.BACConflictResolver
   * #resolve(wt.conflict.ResolutionType, wt.facade.ixb.IxbElement,
   * wt.ixb.publicforapps.Importer, java.lang.Object[])
   */
  @Override
  public Object resolve(ResolutionType resolution, IxbElement ixbElement,
      Importer importer, Object[] arg)
      throws WTException
  {
    if (IXBConflictResolution.RETRY_IMPORT.equals(resolution))
    {
      return Boolean.TRUE;
    }
    else if (IXBConflictResolution.USE_DEFAULT_ORGANIZATION.equals(resolution))
    {
      // Reports success even when no path was found and the element was left unchanged.
      resolveByDefaultOrg(ixbElement, importer, arg);
      return Boolean.TRUE;
    }
    else
    {
      return super.resolve(resolution, ixbElement, importer, arg);
    }
  }

  /**
   * Changes object container path with default organization container
   *
   * @param ixbElement
   * @param importer
   * @param args
   * @throws WTException
   */
  private void resolveByDefaultOrg(IxbElement ixbElement, Importer importer,
      Object[] args)
      throws WTException
  {
    OrgContainer orgContainer = null;

    // A null element or a missing default container path leaves the element as it is.
    if (ixbElement != null)
    {
      String path = getDefaultOrgContainer();

      if (path != null)
      {
        IxbElement oposEle = (IxbElement) ixbElement
            .getElement("objectContainerPath");

        // Sets the existing value, or adds one when the element has none, so the path appears
        // once.
        if (oposEle != null)
        {
          ixbElement.setValue("objectContainerPath", path);
        }
        else
        {
          ixbElement.addValue("objectContainerPath", path);
        }
      }
    }
  }

  /**
   * Returns the path of the single organization container the current user can read, or null when
   * there are none, several, no read access, or the query fails.
   */
  private String getDefaultOrgContainer()
  {
    OrgContainer orgContainer = null;

    try
    {
      ContainerSpec orgContainerSpec = new ContainerSpec(OrgContainer.class);
      QueryResult orgContainer_QR = null;

      // Turning enforcement off lets the query see every organization container; the finally block
      // restores the earlier flag even if the query throws.
      boolean enf = SessionServerHelper.manager.setAccessEnforced(false);

      try
      {
        orgContainer_QR = WTContainerHelper.service
            .getContainers(orgContainerSpec);
      }
      finally
      {
        SessionServerHelper.manager.setAccessEnforced(enf);
      }

      if (orgContainer_QR.size() == 1)
      {
        orgContainer = (OrgContainer) orgContainer_QR.nextElement();

        // Read access is checked after enforcement is restored, so a container hidden from the
        // user is not offered.
        if (AccessControlHelper.manager.hasAccess(orgContainer,
            AccessPermission.READ))
        {
          return WTContainerHelper.getPath(orgContainer.getContainerReference());
        }
      }
    }
    catch (WTException wte)
    {
      // Errors are logged rather than thrown, so the caller simply sees no default container.
      logger.error(wte);
    }
    return null;
  }
}
