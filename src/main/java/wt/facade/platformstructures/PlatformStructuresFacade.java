package wt.facade.platformstructures;

import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.LicenseGroups;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.session.SessionHelper;
import wt.util.InstalledProperties;
import wt.util.WTException;

/**
 * Facade giving access to the Platform Structures module and its user licensing checks.
 */
public class PlatformStructuresFacade {
	
	/**
     * Returns whether the Platform Structures module is installed.
     * 
     * @return <code>true</code> if the Platform Structures module is installed.
     */
	public static boolean isInstalled() {
		return InstalledProperties.isInstalled("Windchill.PlatformStructures");
	}
	/**
	 * Shortcut for isPlatformStructuresUser(SessionHelper.getPrincipal())
	 * 
	 * @see #isPlatformStructuresUser(WTPrincipal)
	 */
	public static boolean isPlatformStructuresUser() throws WTException {
		return isPlatformStructuresUser(SessionHelper.getPrincipal());
	}
	
	/**
	 * Returns <code>true</code> if the module is installed and the principal is either a site administrator
	 * or a member of the Platform Structures license group.
	 * 
	 * @param principal	the login principal
	 * @return <code>true</code> if the user may use Platform Structures
	 * @throws WTException
	 */
	public static boolean isPlatformStructuresUser(WTPrincipal principal) throws WTException {
		// The install check comes first, so without the module even a site administrator gets
		// false.
		if (!isInstalled()) {
			return false;
		}
		// Site administrators are allowed without being in the license group.
		if (isSiteAdmin(principal)) {
			return true;
		}
		return OrganizationServicesHelper.manager.isMember(LicenseGroups.PLATFORM_STRUCTURES, principal);
	}
	/**
	 * Returns <code>true</code> if the principal is an administrator of the exchange (site) container.
	 * 
	 * @param principal	the login principal
	 * @return <code>true</code> if the user is a site administrator
	 * @throws WTException
	 */
	public static boolean isSiteAdmin(WTPrincipal principal) throws WTException {
		boolean isSiteAdmin = false;
		WTContainerRef siteContainerRef = WTContainerHelper.service.getExchangeRef();
		// With no exchange container there is nothing to administer, so the answer is false rather
		// than an error.
		if (siteContainerRef != null) {
			isSiteAdmin = WTContainerHelper.service.isAdministrator(siteContainerRef, principal);
		}
		return isSiteAdmin;
	}
}
