/*
 * Builds the directory context providers that tell a principal search where to look for users,
 * organizations and groups relative to a container. getPublicContextProviders picks a branch by
 * the spec's principal class: users and organizations get a single provider, either a new one for
 * a directory lookup or the container's own; groups start from the lowest container and, when
 * lookup is requested, add providers the container service returns for each ancestor, then append
 * providers named in the ADDITIONAL_CONTEXT_PROVIDERS preference; any other class calls back into
 * this method for users, optionally organizations, then groups, and joins the results.
 * getPublicContextProvider builds one provider for a container, with search and creation base set
 * to the container's subtree when groups or other classes are asked for. The protected
 * getGroupSearchBase and getGroupSearchScope are read by both group paths, so overriding them
 * changes where every group search looks.
 */
package wt.inf.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wt.inf.team.ContainerTeamManaged;
import wt.org.DirectoryContextProvider;
import wt.org.DirectoryInfrastructureNode;
import wt.org.DirectorySubtree;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTUser;
import wt.preference.PreferenceHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class DefaultContextProviderDelegate implements ContextProviderDelegate {

  private final static String RESOURCE = "wt.inf.container.containerResource";
  private final static String CLASSNAME = DefaultContextProviderDelegate.class.getName();


  @SuppressWarnings("unchecked")
  public final DirectoryContextProvider[] getPublicContextProviders(PrincipalSpec principalSpec) throws WTException {

    DirectoryContextProvider[] directoryContextProviders;

    boolean performLookup;

    // if the user class is specified.
    if (WTUser.class.isAssignableFrom(principalSpec.getPrincipalClass())) {
      // look up user directly and ignore the container information in this case.
      DirectoryContextProvider dcp = null;
      // With lookup on, the container is ignored and a provider is built from null service and
      // scope arrays; the (String[]) casts pick the array overload of newDirectoryContextProvider,
      // since a second overload takes a DirectoryInfrastructureNode.
      performLookup = principalSpec.isPerformLookup();
      if (performLookup) {
        dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[]) null, (String[]) null);
      } else {
        // use context provider from container.
        dcp = WTContainerHelper.service.getContextProvider(principalSpec.getContainer());
      }
      //if flag is true, then filter by organization
      boolean filterByOrg = principalSpec.isFilterByOrganization();
      // The organization filter is applied only when the container has an organization; a null
      // organization leaves the provider unfiltered.
      if (filterByOrg) {
        WTOrganization org = WTContainerServerHelper.getOrganizationReadOnly(principalSpec.getContainer());
        if (org != null) {
          DirectoryHelperSvr.filterByOrganization(org, dcp);
        }
      }

      directoryContextProviders = new DirectoryContextProvider[] {dcp};

    }
    // if the organization class is specified.
    else if (WTOrganization.class.isAssignableFrom(principalSpec.getPrincipalClass())) {
      performLookup = principalSpec.isPerformLookup();
      if (performLookup) {
        directoryContextProviders = new DirectoryContextProvider[] {
            OrganizationServicesHelper.manager.newDirectoryContextProvider((String[]) null, (String[]) null) };
      } else {
        directoryContextProviders = new DirectoryContextProvider[] {
            WTContainerHelper.service.getContextProvider(principalSpec.getContainer()) };
      }

    }
    // if the group class is specified.
    else if (WTGroup.class.isAssignableFrom(principalSpec.getPrincipalClass())) {
      // need to supply directory context provider for group searching.
      DirectoryContextProvider[] directoryContextProviders1;
      performLookup = principalSpec.isPerformLookup();
      if (performLookup) {
        WTContainerRef containerRef = principalSpec.getContainerReference();
        // The iterator's first container is the lowest level; only it goes through getGroupContext
        // here, while each ancestor's providers come from the container service.
        ContainerIterator containerIterator = WTContainerHelper.getAncestors(containerRef);
        // getting group from the lowest level
        WTContainer container = containerIterator.nextContainer();

        DirectoryContextProvider dcp = getGroupContext(container, principalSpec);
        appendInternalGroupSearchCriteria(principalSpec, dcp);
        if (containerIterator.hasNext()) {

          // Capacity is only a sizing hint from the configured level count; the list grows if more
          // providers come back.
          List<DirectoryContextProvider> list = new ArrayList<DirectoryContextProvider>(
              ContainerSpecHelper.queryConfig.getMaxLevels());
          list.add(dcp);

          try {
            // The clone lets the container reference and lookup flag be overwritten for each
            // ancestor without changing the caller's spec.
            PrincipalSpec tempPS = (PrincipalSpec) principalSpec.clone();
            tempPS.setPerformLookup(false);
            while (containerIterator.hasNext()) {
              tempPS.setContainerReference(containerIterator.nextContainerRef());
              list.addAll(Arrays.asList(WTContainerHelper.service.getPublicContextProviders(tempPS)));
            }
          } catch (WTPropertyVetoException wpve) {
            throw new WTException(wpve);
          }

          directoryContextProviders1 = list.toArray(new DirectoryContextProvider[list.size()]);
        } else {
          directoryContextProviders1 = new DirectoryContextProvider[] {dcp};
        }
      } else {
        WTContainer container = principalSpec.getContainer();
        DirectoryContextProvider dcp = getGroupContext(container, principalSpec);
        appendInternalGroupSearchCriteria(principalSpec, dcp);
        directoryContextProviders1 = new DirectoryContextProvider[] {dcp};
      }

      //add additional context providers added thru preference
      directoryContextProviders = addAdditionalContextProvider(directoryContextProviders1);
    }
    // all other criteria, we need to start from user.
    else {
      // Cloning keeps setPrincipalClass off the caller's spec. Results are ordered users, then
      // organizations if requested, then groups; the capacity of max levels plus two leaves room
      // for the user and organization entries, for example 3 levels gives 5.
      PrincipalSpec ps = (PrincipalSpec) principalSpec.clone();
      List<DirectoryContextProvider> list = new ArrayList<DirectoryContextProvider>(
          ContainerSpecHelper.queryConfig.getMaxLevels() + 2);

      try {
        ps.setPrincipalClass(WTUser.class);
        // The recursive call with WTUser takes the user branch above, so its filter and lookup
        // rules apply here too.
        list.addAll(Arrays.asList(getPublicContextProviders(ps)));

        if (principalSpec.isIncludeOrganizations()) {
          ps.setPrincipalClass(WTOrganization.class);
          list.addAll(Arrays.asList(getPublicContextProviders(ps)));
        }

        ps.setPrincipalClass(WTGroup.class);
        list.addAll(Arrays.asList(getPublicContextProviders(ps)));
      } catch (WTPropertyVetoException wpve) {
        throw new WTException(wpve);
      }

      directoryContextProviders = list.toArray(new DirectoryContextProvider[list.size()]);
    }

    return directoryContextProviders;
  }

  /**
   * Get the distinguished name used as search base for groups under this container.
   *
   * @param container The container.
   * @return The distinguished name of the container's subtree.
   */
  protected String getGroupSearchBase(WTContainer container) throws WTException {
    return WTContainerHelper.service.getSubtree(container).getDistinguishedName();
  }

  /**
   * The default scope searches one level below the base; subclasses may return another scope.
   */
  protected String getGroupSearchScope(WTContainer container) throws WTException {
    return "onelevel";
  }

  public DirectoryContextProvider getPublicContextProvider(WTContainer container, Class principalClass, boolean filter)
      throws WTException {

    WTContainerRef cref = container.getContainerReference();
    DirectoryContextProvider dcp = null;
    PrincipalSpec principalSpec = new PrincipalSpec(cref, WTGroup.class);
    // Users are searched with subtree scope over all services; with filter set, the container's
    // organization narrows the result.
    if (WTUser.class.isAssignableFrom(principalClass)) {
      // if user will look in subtree only
      dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[]) null,
          new String[] {"subtree"});
      if (filter) {
        WTOrganization org = WTContainerServerHelper.getOrganizationReadOnly(container);
        DirectoryHelperSvr.filterByOrganization(org, dcp);
      }
    } else {
      // Scope, base and service are worked out before the class test because the final base
      // setting below uses them for every non-user class.
      String scope = getGroupSearchScope(container);
      String base = getGroupSearchBase(container);
      String service = OrganizationServicesHelper.manager.getDirectoryServiceOfDn(base);
      if (WTGroup.class.isAssignableFrom(principalClass)) {

        try {
          if (filter) {
            dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider(new String[] {service},
                new String[] {scope});

            // The internal group set follows the container type: exchange containers use the
            // unrestricted organization group, organization containers use all participating
            // members, team-managed containers use "ALL", and any other container gets none.
            if (container instanceof ExchangeContainer) {
              principalSpec.setInternalGroupSet(WTContainerHelper.UNRESTRICTED_ORG_GROUP_NAME);
              dcp.setInternalGroupsSearchCriteria(principalSpec);
            } else if (container instanceof OrgContainer) {
              principalSpec.setInternalGroupSet(WTContainerHelper.ALL_PARTICIPATING_MEMBERS_NAME);
              dcp.setInternalGroupsSearchCriteria(principalSpec);
            } else if (container instanceof ContainerTeamManaged) {
              principalSpec.setInternalGroupSet("ALL");
              dcp.setInternalGroupsSearchCriteria(principalSpec);
            }
          } else {

            // Without filtering, the provider spans all services with subtree scope, then the
            // primary service's scope is narrowed to the container's group scope.
            dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[]) null,
                new String[] {"subtree"});
            principalSpec.setInternalGroupSet("ALL");
            dcp.setInternalGroupsSearchCriteria(principalSpec);
            dcp.setSearchScope(dcp.getPrimaryService(), scope);
          }
        } catch (WTPropertyVetoException wpve) {
          throw new WTContainerException(wpve);
        }
      } else {
        // all other cases. we need to start from user.
        dcp = getPublicContextProvider(container, WTUser.class, filter);
      }

      try {
        // set creation base
        dcp.setCreationBase(service, base);
        dcp.setSearchBase(service, base);
      } catch (WTPropertyVetoException wpve) {
        throw new WTException(wpve);
      }
    }
    return dcp;
  }

  /**
   * Returns null to mean every service, otherwise a one-element array holding the service that
   * owns the container's subtree.
   */
  private final String[] getServices(PrincipalSpec principalSpec) throws WTException {
    String[] includeServices;
    boolean includeAllServices = principalSpec.isIncludeAllServices();
    if (includeAllServices) {
      includeServices = null;
    } else {
      // just the service holding the container's subtree.
      DirectorySubtree dst = WTContainerHelper.service.getSubtree(principalSpec.getContainer());
      includeServices = new String[] {
          OrganizationServicesHelper.manager.getDirectoryServiceOfDn(dst.getDistinguishedName())};
    }
    return includeServices;
  }

  // Get directory service context provider for group under this container.
  // @param container The container.
  // @return The DirectoryContextProvider for the container.
  private final DirectoryContextProvider getGroupContext(WTContainer container, PrincipalSpec principalSpec)
      throws WTException {
    String base = getGroupSearchBase(container);
    String scope = getGroupSearchScope(container);
    String service = OrganizationServicesHelper.manager.getDirectoryServiceOfDn(base);

    DirectoryContextProvider dcp;
    // An exchange container with all services included searches every service and only sets the
    // scope for its own group service; otherwise the provider is limited to that one service.
    if (container instanceof ExchangeContainer && principalSpec.isIncludeAllServices()) {
      dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[]) null, (String[]) null);
      try {
        dcp.setSearchScope(service, scope);
      } catch (WTPropertyVetoException e) {
        throw new WTException(e);
      }
    } else {
      dcp = OrganizationServicesHelper.manager.newDirectoryContextProvider(new String[] {service},
          new String[] {scope});
    }
    // Criteria are attached before the bases so the returned provider carries both the spec's
    // principal filter and the container's subtree as search and creation base.
    dcp.setUserDefinedPrincipalsSearchCriteria(principalSpec);
    try {
      dcp.setSearchBase(service, base);
      dcp.setCreationBase(service, base);
    } catch (WTPropertyVetoException wpve) {
      throw new WTException(wpve);
    }
    return dcp;
  }

  //read preference ADDITIONAL_CONTEXT_PROVIDERS
  private DirectoryContextProvider[] addAdditionalContextProvider(DirectoryContextProvider[] dcps) throws WTException {
    // The preference value is a semicolon-separated list of distinguished names.
    String pref = (String) PreferenceHelper.service.getValue("ADDITIONAL_CONTEXT_PROVIDERS", "WINDCHILL");

    // Null or empty returns the input array itself, not a copy.
    if (pref == null || pref.equalsIgnoreCase("")) {
      // nothing to return
      return dcps;
    }

    // Only the whole value is trimmed, so spaces around a semicolon stay part of an entry and take
    // part in the comparison below.
    String[] priviliegedProviders = pref.trim().split(";");
    List<DirectoryContextProvider> newList = new ArrayList<DirectoryContextProvider>();
    newList.addAll(Arrays.asList(dcps));

    for (int i = 0, len = priviliegedProviders.length; i < len; i++) {
      boolean found = false;
      // Each entry is matched case-insensitively against the search base of every provider's
      // primary service, including providers added for earlier entries; so "dc=a;DC=A" adds only
      // one provider.
      for (DirectoryContextProvider dircp : newList) {
        String svc = dircp.getPrimaryService();
        String base = dircp.getSearchBase(svc);
        if (base.equalsIgnoreCase(priviliegedProviders[i])) {
          found = true;
          break;
        }
      }
      if (!found) {
        //  create a new one
        DirectoryInfrastructureNode ds = new DirectoryInfrastructureNode(priviliegedProviders[i]);
        // A missing entry gets a new provider rooted at that name with subtree scope.
        DirectoryContextProvider dcpr = OrganizationServicesHelper.manager.newDirectoryContextProvider(ds);
        try {
          dcpr.setSearchScope(dcpr.getPrimaryService(), "subtree");
        } catch (WTPropertyVetoException e) {
          throw new WTException(e);
        }
        newList.add(dcpr);
      }
    }

    DirectoryContextProvider[] newdcps = newList.toArray(new DirectoryContextProvider[newList.size()]);
    return newdcps;

  }


  private void appendInternalGroupSearchCriteria(PrincipalSpec principalSpec, DirectoryContextProvider dcp)
      throws WTException {
    try {
      // The caller's spec is changed in place, and only when it has no internal group set: null
      // becomes "ALL", while an existing set is kept.
      if (principalSpec.getInternalGroupSet() == null) {
        principalSpec.setInternalGroupSet(new String[] {"ALL"});
      }
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    dcp.setInternalGroupsSearchCriteria(principalSpec);
  }
}
