/*
 * Resolves conflicts on principal reference attributes met during import. Outside BAC, the default
 * and offered resolutions come from overrides given by ExpImpForWTPrincipalReferenceAttr for the
 * current conflict type, falling back to skipping the object; in BAC, retry is the default and
 * skip is offered only for tracked imports. The resolve methods mostly edit the principal
 * reference element passed in arg[0] under the key PRINCIPAL_REF_ELEMENT, pointing it at the
 * session user or a replicated user, or marking it to be cleared or skipped, and return true.
 */
package wt.ixb.conflictFramework.conflictResolution.resolver;

import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.conflict.ResolutionType;
import wt.facade.ixb.IxbElement;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.PrincipalStatus;
import wt.org.PrincipalsIXHelper;
import wt.org.WTUser;
import wt.org.ixb.handlers.forattributes.ConflictResolutions;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

public class PrincipalReferenceConflictResolver extends
    IXMultiObjectConflictResolver
{
  /**
   * Starts with skip-object as both the default and the only offered resolution, used whenever no
   * override applies.
   */
  public PrincipalReferenceConflictResolver()
  {
    super();

    DEFAULT_RESOLUTION = IXBConflictResolution.SKIP_OBJECT_IMPORT;
    AVAILABLE_RESOLUTION.add(IXBConflictResolution.SKIP_OBJECT_IMPORT);
  }

  private static final Logger logger = LogR
      .getLogger(PrincipalReferenceConflictResolver.class.getName());
  /**
   * Resource bundle for the exception messages thrown when the principal name is unusable.
   */
  private static final String IXB_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";

  @Override
  public ResolutionType getDefaultResolution(Importer importer)
      throws WTException
  {
    // The conflict type is read before the context check, so it is looked up even in BAC, where it
    // is not used.
    IXBConflictType conflictType = ExpImpForWTPrincipalReferenceAttr
        .getConflictType(importer);

    IXApplicationContext ixApplicationContext = importer.getContextData()
        .getIXApplicationContext();

    // BAC always defaults to retry, ignoring both overrides and DEFAULT_RESOLUTION.
    if (IXApplicationContext.BAC.equals(ixApplicationContext))
    {
      return (IXBConflictResolution.RETRY_IMPORT);
    }
    else
    {
      ConflictResolutions or = ExpImpForWTPrincipalReferenceAttr
          .getOverriddenResolutions(importer);

      ResolutionType defaultResolution = null;
      if (or != null)
      {
        // An override set without a default for this conflict type falls back to
        // DEFAULT_RESOLUTION, as does having no overrides at all.
        defaultResolution = or.getDefaultResolution(conflictType);

        if (defaultResolution == null)
        {
          defaultResolution = DEFAULT_RESOLUTION;
        }
      }
      else
      {
        defaultResolution = DEFAULT_RESOLUTION;
      }

      if (logger.isDebugEnabled())
      {
        String drString = (defaultResolution != null)
            ? defaultResolution.toString()
            : "null";
        logger.debug("getDefaultResolution returned <" + drString + ">");
      }

      return defaultResolution;
    }
  }

  @Override
  public HashSet<ResolutionType> getAllResolutions(Importer importer)
      throws WTException
  {
    IXApplicationContext ixApplicationContext = importer.getContextData()
        .getIXApplicationContext();

    if (IXApplicationContext.BAC.equals(ixApplicationContext))
    {
      // In BAC the shared set is rebuilt and returned directly, so retry is always present and
      // skip only for tracked imports.
      AVAILABLE_RESOLUTION.clear();
      AVAILABLE_RESOLUTION.add(IXBConflictResolution.RETRY_IMPORT);

      if (BACIXBHelper.isTracked(importer))
      {
        AVAILABLE_RESOLUTION.add(IXBConflictResolution.SKIP_OBJECT_IMPORT);
      }

      return AVAILABLE_RESOLUTION;
    }
    else
    {
      // Outside BAC a fresh set is built on each call, leaving AVAILABLE_RESOLUTION untouched.
      HashSet<ResolutionType> allResolutions = new HashSet<ResolutionType>();

      IXBConflictType conflictType = ExpImpForWTPrincipalReferenceAttr
          .getConflictType(importer);
      ConflictResolutions or = ExpImpForWTPrincipalReferenceAttr
          .getOverriddenResolutions(importer);

      if (or != null)
      {
        HashSet<ResolutionType> overriddenResolutions = or
            .getAllResolutions(conflictType);

        // An override with no entries for this conflict type counts as none, so skip-object alone
        // is offered.
        if ((overriddenResolutions != null) && !overriddenResolutions.isEmpty())
        {
          allResolutions = overriddenResolutions;
        }
        else
        {
          allResolutions.add(IXBConflictResolution.SKIP_OBJECT_IMPORT);
        }
      }
      else
      {
        allResolutions.add(IXBConflictResolution.SKIP_OBJECT_IMPORT);
      }

      if (logger.isDebugEnabled())
      {
        logger.debug("getAllResolutions returned <"
            + ((allResolutions != null)
                ? Integer.valueOf(allResolutions.size())
                : "null")
            + "> results");

        for (ResolutionType rt : allResolutions)
        {
          String res = (rt != null) ? rt.toString() : "null";
          logger.debug("resolution in getAllResolutions <" + res + ">");
        }
      }

      return allResolutions;
    }
    
  }

  /**
   * Dispatches on the resolution: change-object-attribute and retry return true without edits,
   * skip-object goes to the parent, and any resolution not listed returns false.
   */
  @Override
  public Object resolve(ResolutionType resolution, IxbElement ixbElement,
      Importer importer, Object[] arg)
      throws WTException
  {
    if (IXBConflictResolution.SET_CURRENT_USER.equals(resolution))
    {
      return setCurrentUserResolution(ixbElement, importer, arg);
    }
    else if (IXBConflictResolution.CREATE_REPLICATED_USER.equals(resolution))
    {
      return createReplicatedUserResolution(ixbElement, importer, arg);
    }
    else if (IXBConflictResolution.CHANGE_OBJECT_ATTRIBUTE.equals(resolution))
    {
      return Boolean.TRUE;
    }
    else if (IXBConflictResolution.CLEAR_ATTRIBUTE.equals(resolution))
    {
      return clearAttributeResolution(ixbElement, importer, arg);
    }
    else if (IXBConflictResolution.SKIP_ATTRIBUTE_IMPORT.equals(resolution))
    {
      return skipAttributeResolution(ixbElement, importer, arg);
    }
    else if (IXBConflictResolution.SKIP_OBJECT_IMPORT.equals(resolution))
    {
      return super.resolve(resolution, ixbElement, importer, arg);
    }
    else if (IXBConflictResolution.RETRY_IMPORT.equals(resolution))
    {
      // Retry needs no change to the element, as in the BAC resolvers.
      return Boolean.TRUE;
    }

    return Boolean.FALSE;
  }

  /**
   * Points the reference at the session user; arg[0] must be a map holding the element under
   * PRINCIPAL_REF_ELEMENT, and the session principal must be a WTUser or the cast fails.
   */
  protected Object setCurrentUserResolution(IxbElement ixbElement,
      Importer importer, Object[] arg)
      throws WTException
  {
    WTUser sessionUser = (WTUser) SessionHelper.getPrincipal();

    String sessionUserUfid = IxbHndHelper.getUfidOfObject(sessionUser);

    Map<String, IxbElement> options = (Map<String, IxbElement>) arg[0];

    IxbElement attributeIxbElement = (IxbElement) options
        .get("PRINCIPAL_REF_ELEMENT");

    // Descriptive fields go in as attributes while ufid is written as a value, so the reference
    // now identifies the session user.
    attributeIxbElement.addAttribute("isInternal",
        Boolean.toString(sessionUser.isInternal()));
    attributeIxbElement.addAttribute("disabled",
        Boolean.toString(sessionUser.isDisabled()));
    attributeIxbElement.setValue("ufid", sessionUserUfid);
    attributeIxbElement.addAttribute("classType",
        sessionUser.getClass().getName());
    attributeIxbElement.addAttribute("fullName", sessionUser.getFullName());
    attributeIxbElement.addAttribute("surname", sessionUser.getLast());
    attributeIxbElement.addAttribute("userEmail", sessionUser.getEMail());

    attributeIxbElement.addAttribute("name", sessionUser.getName());

    // A name child element, when present, is overwritten too so it agrees with the name attribute.
    if (attributeIxbElement.getElement("name") != null)
    {
      attributeIxbElement
          .setValue("name", sessionUser.getName());
    }

    // This is resolution for the WTUser only

    /* Cleaning optional elements */
    IxbElement groupNameElement = attributeIxbElement
        .getElement("groupName");

    // Group elements are dropped since the reference now names a user rather than a group.
    if (groupNameElement != null)
    {
      attributeIxbElement.removeChildElement(groupNameElement);
    }

    IxbElement groupTypeElement = attributeIxbElement
        .getElement("groupType");

    if (groupTypeElement != null)
    {
      attributeIxbElement.removeChildElement(groupTypeElement);
    }

    return Boolean.TRUE;
  }

  /**
   * Hands the reference's user details to PrincipalsIXHelper for replicated-user handling and
   * marks the reference as replicated; principal status and internality come from the outer
   * element, not the reference.
   */
  protected Object createReplicatedUserResolution(IxbElement ixbElement,
      Importer importer, Object[] arg)
      throws WTException
  {
    Map<String, IxbElement> options = (Map<String, IxbElement>) arg[0];

    IxbElement attributeIxbElement = (IxbElement) options
        .get("PRINCIPAL_REF_ELEMENT");

    String userName = attributeIxbElement.getAttribute("name");
    String userNameField = attributeIxbElement.getValue("name");
    String userFullName = attributeIxbElement.getAttribute("fullName");
    String userSurname = attributeIxbElement.getAttribute("surname");
    String userEmail = attributeIxbElement.getAttribute("userEmail");
    String disabled = attributeIxbElement.getAttribute("disabled");
    String anchorPrincipalStatus = ixbElement.getAttribute("principalStatus");
    // Internality is evaluated from IXBElement
    String isInternal = ixbElement.getAttribute("isInternal");

    // The name attribute wins when non-empty; otherwise the name element's value is used, which
    // may also be null.
    String principalName = (userName != null && !userName.isEmpty())
        ? userName
        : userNameField;

    // A blank name, or the literal text (Secured information), stops the resolution with an
    // exception before any user is handled.
    if (principalName == null || principalName.trim().isEmpty())
    {
      throw new WTInvalidParameterException(null, IXB_RESOURCE,
          "null_argument", new Object[]
          { "name" });
    }
    else if ("(Secured information)".equals(principalName))
    {
      throw new WTInvalidParameterException(null, IXB_RESOURCE,
          "action_needed_for_secured_info", new Object[]
          { "name" });
    }

    String userReplicatedName = principalName;
    // Boolean.valueOf yields false for null or any text other than true, ignoring case, so missing
    // attributes mean enabled and external.
    Boolean disabledBoolean = Boolean.valueOf(disabled);
    Boolean internalBoolean = Boolean.valueOf(isInternal);

    // The cut happens after the first occurrence of that character; if it is absent, indexOf gives
    // -1 and the substring starts at 0, keeping the whole name.
    if (disabledBoolean
        && principalName.contains(WTUser.class.getName()))
    {
      // Keep only the part after the last character of DISABLED_USER_PATTERN
      userReplicatedName = principalName.substring(
          principalName.indexOf(
              OrganizationServicesHelper.DISABLED_USER_PATTERN.substring(
                  OrganizationServicesHelper.DISABLED_USER_PATTERN.length()
                      - 1))
              + 1);
    }

    // The user is handled before the element changes, so an exception here leaves the reference
    // untouched.
    PrincipalsIXHelper.performReplicatedUserResolution(userReplicatedName,
        userFullName, userSurname, userEmail, anchorPrincipalStatus,
        internalBoolean, disabledBoolean);

    attributeIxbElement.addAttribute("principalStatus",
        PrincipalStatus.REPLICATED.toString());
    // isInternal is forced to true regardless of the value read above, and the source ufid is
    // removed below.
    attributeIxbElement.addAttribute("isInternal", true
        + "");

    IxbElement ufidElm = attributeIxbElement.getElement("ufid");

    if (ufidElm != null)
    {
      attributeIxbElement.removeChildElement(ufidElm);
    }

    return Boolean.TRUE;
  }

  /**
   * Records the choice as a WTPrincipalReferenceResolution value on the reference instead of
   * clearing anything here; the same arg[0] map lookup as above applies.
   */
  protected Object clearAttributeResolution(IxbElement ixbElement,
      Importer importer, Object[] arg)
      throws WTException
  {
    Map<String, IxbElement> options = (Map<String, IxbElement>) arg[0];
    IxbElement attributeIxbElement = (IxbElement) options
        .get("PRINCIPAL_REF_ELEMENT");

    attributeIxbElement.addValue("WTPrincipalReferenceResolution",
        "CLEAR_ATTRIBUTE");

    return Boolean.TRUE;
  }

  /**
   * Same marker approach as clearing, with the skip-attribute name as the value.
   */
  protected Object skipAttributeResolution(IxbElement ixbElement,
      Importer importer, Object[] arg)
      throws WTException
  {
    Map<String, IxbElement> options = (Map<String, IxbElement>) arg[0];

    IxbElement attributeIxbElement = (IxbElement) options
        .get("PRINCIPAL_REF_ELEMENT");

    attributeIxbElement.addValue("WTPrincipalReferenceResolution",
        "SKIP_ATTRIBUTE_IMPORT");

    return Boolean.TRUE;
  }

}
