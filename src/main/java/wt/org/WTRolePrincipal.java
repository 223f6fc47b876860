/*
 * Represents a role principal whose display identifier combines the role's localized text, an
 * organization-role or context-team-role label, and the name of the container that owns its
 * administrative domain. getUniqueDisplayIdentifier checks read access first on the principal and
 * then on that container, putting a localized secured-information message in place of whatever the
 * user may not read. getDisplayName turns a role ending in "_ORG" into the name of the
 * organization whose numeric id comes before that suffix, again subject to read access. The
 * attribute-map and copy hooks inherited from WTPrincipal are overridden with empty bodies or null
 * returns.
 */
package wt.org;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.Serialization;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.accessResource;
import wt.admin.AdministrativeDomain;
import wt.fc.ObjectIdentifier;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.project.Role;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Role principal that contains information on the contributed role and in which context its
 * contributed.
 **/
@GenAsPersistable(
    superClass = WTPrincipal.class,
    serializable = Serialization.EXTERNALIZABLE_BASIC,
    properties = {
        @GeneratedProperty(
                name="role",
                type=Role.class,
                javaDoc = "The role associated to the role principal."
                )
  }
)
public class WTRolePrincipal extends _WTRolePrincipal
{

  static final long serialVersionUID = 1L;

  /**
   * The name of the resource bundle for the wt.access messages.
   */
  private static final String accessRESOURCE = "wt.access.accessResource";

  /**
   * Method to instantiate a WTRolePrincipal object
   *
   * @return WTRolePrincipal
   */
  public static WTRolePrincipal newWTRolePrincipal() throws WTException
  {
    // Construction is followed by initialize before the object is returned, so callers of this
    // factory get an initialized instance.
    WTRolePrincipal wtrolepricinpale = new WTRolePrincipal();
    wtrolepricinpale.initialize();
    return wtrolepricinpale;
  }

  // Returns null for any key, as do getFieldValueMap and getAdditionalAttributesKey below;
  // mapAttributes and copyAttributes do nothing.
  @Override
  public HashMap getAttributeMap(String s) throws WTException
  {
    return null;
  }

  @Override
  public HashMap getFieldValueMap() throws WTException
  {
    return null;
  }

  @Override
  public void mapAttributes(HashMap hashmap) throws WTException, WTPropertyVetoException
  {

  }

  @Override
  protected void copyAttributes(WTPrincipal wtprincipal) throws WTException, WTPropertyVetoException
  {

  }

  @Override
  protected String getAdditionalAttributesKey() throws WTException
  {
    return null;
  }

  @Override
  public String getUniqueDisplayIdentifier() throws WTException
  {
    String identifier = null;

    // Without read access to the principal, the whole identifier becomes the first localized
    // secured-information message, and no domain, container or role lookup happens.
    if (!AccessControlHelper.manager.hasAccess(this, AccessPermission.READ)) {
        identifier = WTMessage.getMessages(accessRESOURCE, accessResource.SECURED_INFORMATION, new Object[] {})[0]
                .getLocalizedMessage();
    } else {
        WTContainer container = null;
        String container_name = null;
        String display_role = null;

        // Fetch the AdminDomain
        AdministrativeDomain domain = (AdministrativeDomain) this.getDomainRef().getObject();
        // The principal's context is taken from the container reference of its administrative
        // domain, not from the principal itself.
        WTContainerRef containerRef = (WTContainerRef) domain.getContainerReference();
        if (AccessControlHelper.manager.hasAccess(containerRef, AccessPermission.READ)) {
            if (containerRef != null)
                container = (WTContainer) containerRef.getObject();
        } else {
            container_name = WTMessage.getMessages(accessRESOURCE, accessResource.SECURED_INFORMATION, new Object[] {})[0]
                    .getLocalizedMessage();
        }

        Locale locale = WTContext.getContext().getLocale();
        // The role's display text comes from the context locale, and the next step may replace it.
        display_role = getRole().getDisplay(locale);
        // If SessionHelper.getLocale throws, the localized role text is dropped and the
        // principal's own name is used instead.
        try {
            SessionHelper.getLocale();
        } catch (WTException wte) {
            display_role = getName();
        }

        if (container_name == null && container != null)
            container_name = container.getName();

        ResourceBundle bundle = ResourceBundle.getBundle("wt.org.orgResource", WTContext
                .getContext().getLocale());
        String orgRole = bundle.getString("ORGANIZATION_ROLE") + " ";
        String contextRole = bundle.getString("CONTEXT_TEAM_ROLE") + " ";
        // A display role containing "_ORG" anywhere gets the organization label, and any other
        // gets the context-team label; both labels already end in a space.
        String orgOrContextRole = display_role.contains("_ORG") ? orgRole : contextRole;

        // Example: display_role "1234_ORG", organization 1234 readable and named "Org A",
        // container "Lib" gives "Org A (<org label>  - Lib)".
        identifier = getDisplayName(display_role) + " (" + orgOrContextRole + " - "
                + container_name + ")";
    }
    return identifier;
  }

  // Role names without the "_ORG" suffix are returned unchanged; for the rest, the four-character
  // suffix is removed and the remainder is looked up as an organization id.
  public static String getDisplayName(String role) throws WTException
  {
    if (!role.endsWith("_ORG")) {
        return role;
    }
    WTOrganization obj = null;
    Locale locale = WTContext.getContext().getLocale();
    try {
        // get the role to the object. get organization bean and then do getName.
        String id = role.substring(0, role.length() - 4);
        // "1234_ORG" becomes 1234, but a non-numeric prefix such as "SALES_ORG" throws
        // NumberFormatException here; it is printed, and obj stays null.
        long o_id = Long.parseLong(id);
        ObjectIdentifier org_ref = ObjectIdentifier.newObjectIdentifier(WTOrganization.class, o_id);
        obj = (WTOrganization) OrganizationServicesHelper.manager.getPrincipal(org_ref);
    } catch (WTException wte) {
        wte.printStackTrace();
    } catch (NumberFormatException ne) {
        ne.printStackTrace();
    }
    // A failed parse or lookup leaves obj null, which gives the access bundle's message under key
    // "18" rather than an exception.
    if (obj != null) {
        String canAccessTo = checkAccessToObject(obj, locale);
        if (canAccessTo != null)
            return canAccessTo;
        else
            return obj.getName();
    } else {
        return ResourceBundle.getBundle(accessRESOURCE, locale).getString("18"); // get the "you do not have
                                                      // permission to access any
                                                      // information..."
    }
  }

  // Returns null when the current user may read the organization, and the caller takes that null
  // as the signal to show the organization's name.
  private static String checkAccessToObject(WTOrganization obj, Locale locale) throws WTException
  {
    String message = null;
    if (!AccessControlHelper.manager.hasAccess(obj, AccessPermission.READ))
        message = ResourceBundle.getBundle(accessRESOURCE, locale).getString("18");
    return message;
  }

}
