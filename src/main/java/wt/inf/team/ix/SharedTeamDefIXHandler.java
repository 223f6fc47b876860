/*
 * Moves shared container teams between the server and import/export XML elements tagged
 * SharedTeamDef. exportSharedTeam writes a shared team's full definition: name, description,
 * owner, invitation text, role and guest members, flags, domain rules and ad hoc ACL entries.
 * exportSharedTeamDef writes only the name of the shared team linked to the source container. On
 * import, createObject links an existing team to a team-managed container,
 * importSharedTeamFromFile creates a new team in an organization container, and importSharedTeam
 * fills an existing team with members, a domain and rules. Reads of team data switch access
 * enforcement off and restore the previous setting in finally blocks.
 */
package wt.inf.team.ix;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

import wt.access.ixb.handlers.forattributes.ExpImpForAdHocAclEntrySetAttr;
import wt.access.ixb.handlers.forclasses.ExpImpForAccessControlRule;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeam;
import wt.inf.team.ContainerTeamHelper;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamReference;
import wt.ixb.handlers.netmarkets.NMImportProperties;
import wt.ixb.handlers.netmarkets.NMIxResources;
import wt.ixb.handlers.netmarkets.ProjectIXUtils;
import wt.ixb.handlers.netmarkets.TeamExportHolder;
import wt.ixb.handlers.netmarkets.TeamExportHolderHandler;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.ownership.OwnershipHelper;
import wt.project.Role;
import wt.session.SessionServerHelper;
import wt.team.TeamCategory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Registered as the exportable handler for ContainerTeam, with SharedTeamDef as the root tag of
 * its documents.
 */
@ExportableType(handlerType = "Class", className = ContainerTeam.class, generateCode = false, rootTag = "SharedTeamDef")
public class SharedTeamDefIXHandler
  extends _SharedTeamDefIXHandler
{
  private static final String RESOURCE = "wt.ixb.handlers.netmarkets.NMIxResources";
  private static Logger logger = LogR.getLogger(SharedTeamDefIXHandler.class.getName());
  public static final int TYPE_LEVEL = 1;
  public static final int OBJECT_LEVEL = 2;
  
  /**
   * Only the name reference is written, through exportSharedTeamDef. That method writes nothing
   * when the source container is not team-managed or has no shared team, but the document is
   * stored either way.
   */
  public void exportObject(Object object, Exporter exporter)
    throws WTException
  {
    ContainerTeam obj = (ContainerTeam)object;
    IxbDocument document = IxbHelper.newIxbDocument();
    IxbElement rootElement = document.createRootElement("SharedTeamDef");
    exportSharedTeamDef(obj, rootElement, exporter);
    exporter.storeDocument(document);
  }
  
  public static void exportSharedTeam(ContainerTeam team, IxbElement parentElement, Exporter exporter)
    throws WTException
  {
    // Non-shared teams produce no output. The same happens when the source container is neither
    // team-managed nor an organization container.
    if (!team.isShared()) {
      return;
    }
    WTContainer container = exporter.getSourceContainerRef().getReferencedContainer();
    if (((container instanceof ContainerTeamManaged)) || ((container instanceof OrgContainer)))
    {
      IxbElement teamElement = parentElement;
      String teamTag = "SharedTeamDef";
      // The parent is reused when it is already a SharedTeamDef element; otherwise a child element
      // with that tag is added, which prevents two nested SharedTeamDef levels.
      if (!teamElement.getTag().equals(teamTag)) {
        teamElement = parentElement.addElement(teamTag);
      }
      teamElement.addValue("sharedTeamRef", team.getName());
      teamElement.addValue("sharedTeamDescription", team.getDescription());
      
      IxbElement ownerElem = null;
      // The owner element is written only when the team has an owner. importSharedTeamFromFile
      // reads it back from sharedTeamOwner/WTPrincipalReference and uses a null owner when it is
      // missing.
      WTPrincipalReference owner = OwnershipHelper.getOwnerReference(team);
      if (owner != null)
      {
        ownerElem = teamElement.addElement("sharedTeamOwner");
        IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, owner, ownerElem, exporter);
      }
      teamElement.addValue("sharedTeamInvitation", team.getSharedTeamInvitationMsg());
      
      // Role membership is gathered by getTeamHolder without access checks, so every member of
      // each role is included.
      TeamExportHolder teamHolder = getTeamHolder(team);
      TeamExportHolderHandler.exportTeamHolder(teamHolder, teamElement, exporter);
      
      exportSharedTeamGuestMembers(team, teamElement, exporter);
      
      // importSharedTeamFromFile reads these two values back with a case-insensitive comparison
      // against "true".
      teamElement.addValue("enabled", team.isEnabled());
      teamElement.addValue("extendable", team.isExtendable());
      
      exportSharedTeamAccessControlRules(team, teamElement, exporter);
      
      IxbHndHelper.exportAttribute(ExpImpForAdHocAclEntrySetAttr.class, team, teamElement, exporter);
    }
  }
  
  private static void exportSharedTeamAccessControlRules(ContainerTeam sharedTeam, IxbElement teamElement, Exporter exporter)
    throws WTException
  {
    AdminDomainRef adminDomainRef = null;
    // Domain rules are exported only when the team has a shared domain; a null domain reference
    // adds no rules.
    adminDomainRef = ContainerTeamHelper.service.getSharedDomainRef(sharedTeam);
    if (adminDomainRef != null) {
      ExpImpForAccessControlRule.exportDomainRules(adminDomainRef, teamElement, exporter);
    }
  }
  
  public static void exportSharedTeamDef(ContainerTeam team, IxbElement element, Exporter exporter)
    throws WTException
  {
    // The method returns without writing anything when the source container is not team-managed or
    // has no shared team reference.
    WTContainer container = exporter.getSourceContainerRef().getReferencedContainer();
    ContainerTeamManaged teamManaged;
    if ((container instanceof ContainerTeamManaged)) {
      teamManaged = (ContainerTeamManaged)container;
    } else {
      return;
    }
    ContainerTeamReference ctr = teamManaged.getContainerTeamManagedInfo().getSharedTeamId();
    if (ctr != null)
    {
      ObjectIdentifier teamId = (ObjectIdentifier)ctr.getKey();
      ContainerTeam containerTeam = null;
      if (team != null)
      {
        // A team that is passed in must be the container's own shared team, compared by object
        // identifier. On a mismatch an error is logged and nothing is written.
        if (!teamId.equals(PersistenceHelper.getObjectIdentifier(team)))
        {
          logger.error(" Invalid Export, sharedTeam " + team.getName() + " is not associated with the current exporter context container " + container.getContainerName());
          return;
        }
        containerTeam = team;
      }
      else
      {
        // With no team given, a new reference is built from the stored identifier and the team is
        // read with access enforcement off. The previous setting is restored even if the read
        // fails.
        ctr = ContainerTeamReference.newContainerTeamReference(teamId);
        if (ctr != null)
        {
          boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
          try {
            containerTeam = (ContainerTeam)ctr.getReadOnlyObject();
          }
          finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
          }
        }
      }
      if (containerTeam.isShared())
      {
        IxbElement defElement = element;
        String defTag = "SharedTeamDef";
        // If the exporter lacks access to the team, the placeholder text "(Secured information)"
        // is written instead of the real name.
        boolean hasAccess = IxbHndHelper.hasAccess(containerTeam, exporter);
        if (!defElement.getTag().equals(defTag)) {
          defElement = element.addElement(defTag);
        }
        defElement.addValue("sharedTeamRef", hasAccess ? containerTeam.getName() : "(Secured information)");
      }
    }
  }
  
  /**
   * Acts only when the element names a team and the target container is team-managed; in every
   * other case it returns null. The team is looked up by name in the target's organization
   * container. If it is missing, the error is logged and a WTException carrying
   * CANT_FIND_THE_REFERENCED_SHAREDTEAM is thrown.
   */
  public Object createObject(IxbElement element, Importer importer)
    throws WTException
  {
    ProjectIXUtils.checkTag(element, "SharedTeamDef");
    
    WTContainer targetContainer = importer.getTargetContainerRef().getReferencedContainer();
    String teamName = element.getValue("sharedTeamRef");
    
    if ((teamName != null) && (teamName.length() > 0) && ((targetContainer instanceof ContainerTeamManaged)))
    {
      ContainerTeam persistedTeam = null;
      
      OrgContainer containerOrg = WTContainerHelper.service.getOrgContainer(targetContainer);
      persistedTeam = ContainerTeamHelper.service.getSharedTeamByName(containerOrg, teamName);
      if (persistedTeam == null)
      {
        StringBuilder builder = new StringBuilder();
        builder.append(SharedTeamDefIXHandler.class.getName() + ": ");
        builder.append("The shared team " + teamName + " could not be found.");
        logger.error(builder.toString());
        Object[] args2 = { teamName };
        throw new WTException("wt.ixb.handlers.netmarkets.NMIxResources", NMIxResources.CANT_FIND_THE_REFERENCED_SHAREDTEAM, args2);
      }
      try {
        ContainerTeamManaged mgdContainer = (ContainerTeamManaged)targetContainer;
        
        // The team is assigned and the container updated only when the container has no shared
        // team yet and the found team is enabled. Otherwise the found team is returned and the
        // container is left unchanged.
        if ((mgdContainer.getContainerTeamManagedInfo().getSharedTeamId() == null) && (persistedTeam.isEnabled()))
        {
          ContainerTeamReference ctr = ContainerTeamReference.newContainerTeamReference(persistedTeam);
          mgdContainer = ContainerTeamHelper.assignSharedTeamToContainer(mgdContainer, ctr, false);
          PersistenceServerHelper.manager.update(mgdContainer);
        }
      }
      catch (WTPropertyVetoException e)
      {
        // A property veto raised during assignment is rethrown wrapped in a WTException.
        throw new WTException(e);
      }
      
      return persistedTeam;
    }
    return null;
  }
  
  /**
   * Creates a team only in an organization container; a non-empty name is also required, and
   * otherwise the method returns null. If a shared team with the same name already exists, it
   * throws FOUND_IDENTICAL_SHAREDTEAM. Importing the same file twice therefore fails instead of
   * merging.
   */
  public static Object importSharedTeamFromFile(IxbElement element, Importer importer)
    throws WTException
  {
    ProjectIXUtils.checkTag(element, "SharedTeamDef");
    
    WTContainer targetContainer = importer.getTargetContainerRef().getReferencedContainer();
    if ((targetContainer instanceof OrgContainer))
    {
      String teamName = element.getValue("sharedTeamRef");
      if ((teamName != null) && (teamName.length() > 0))
      {
        ContainerTeam persistedTeam = null;
        
        persistedTeam = ContainerTeamHelper.service.getSharedTeamByName((OrgContainer)targetContainer, teamName);
        if (persistedTeam == null)
        {
          String description = element.getValue("sharedTeamDescription");
          
          WTPrincipalReference owner = null;
          IxbElement childElement = element.getElement("sharedTeamOwner");
          if (childElement != null)
          {
            IxbElement owners = childElement.getElement("WTPrincipalReference");
            if (owners != null)
            {
              owner = (WTPrincipalReference)IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, owners, importer);
            }
          }
          String invitationMsg = element.getValue("sharedTeamInvitation");
          
          // Each flag is true only for a case-insensitive "true": for example "TRUE" gives true,
          // while "yes" or "1" gives false.
          String enabled = element.getValue("enabled");
          String extendable = element.getValue("extendable");
          boolean enabledBool = false;
          boolean extendedBool = false;
          if (enabled.compareToIgnoreCase("true") == 0) {
            enabledBool = true;
          }
          if (extendable.compareToIgnoreCase("true") == 0) {
            extendedBool = true;
          }
          TeamCategory category = TeamCategory.getTeamCategoryDefault();
          
          // The team is created with the default team category, using the description, owner,
          // invitation text and parsed flags read above.
          ContainerTeamReference ctr = ContainerTeamHelper.service.createContainerTeam(teamName, (OrgContainer)targetContainer, description, category, true, enabledBool, extendedBool, invitationMsg, owner);
          persistedTeam = (ContainerTeam)ctr.getObject();
          
          // Role members and guests are added only after creation, because they are attached to
          // the persisted team that ctr.getObject() returns.
          IxbElement roleMemberMapElement = element.getElement("ExportedRoleMemberMap");
          if (roleMemberMapElement != null) {
            TeamExportHolderHandler.importSharedTeamRoleMemberMap(persistedTeam, roleMemberMapElement, importer);
          }
          importSharedTeamGuestMembers(persistedTeam, element, importer);
          
          return persistedTeam;
        }
        Object[] args = { persistedTeam.getName() };
        throw new WTException("wt.ixb.handlers.netmarkets.NMIxResources", NMIxResources.FOUND_IDENTICAL_SHAREDTEAM, args);
      }
    }
    
    return null;
  }
  
  /**
   * Returns null unless the target is an organization container and a team is supplied. Otherwise
   * it adds role members and guests to the team. It then builds a domain named after the team
   * under the organization's default domain and imports the ad hoc ACL entries. Finally it saves
   * the team and the domain, links them, and imports the exported access rules.
   */
  public static Object importSharedTeam(ContainerTeam persistedTeam, IxbElement element, Importer importer)
    throws WTException
  {
    ProjectIXUtils.checkTag(element, "SharedTeamDef");
    WTContainer targetContainer = importer.getTargetContainerRef().getReferencedContainer();
    
    if (((targetContainer instanceof OrgContainer)) && (persistedTeam != null))
    {
      IxbElement roleMemberMapElement = element.getElement("ExportedRoleMemberMap");
      if (roleMemberMapElement != null) {
        TeamExportHolderHandler.importSharedTeamRoleMemberMap(persistedTeam, roleMemberMapElement, importer);
      }
      importSharedTeamGuestMembers(persistedTeam, element, importer);
      
      WTContainerRef containerRef = importer.getTargetContainerRef();
      OrgContainer orgContainer = (OrgContainer)containerRef.getObject();
      
      AdminDomainRef adminDomainRef = orgContainer.getDefaultDomainReference();
      
      AdministrativeDomain dummySharedDomain = AdministrativeDomain.newAdministrativeDomain(persistedTeam.getName(), adminDomainRef, containerRef);
      
      // The object returned by the ACL import replaces persistedTeam, and that returned object is
      // what gets saved and linked next.
      persistedTeam = (ContainerTeam)IxbHndHelper.importAttribute(ExpImpForAdHocAclEntrySetAttr.class, persistedTeam, element, importer);
      
      PersistenceHelper.manager.save(persistedTeam);
      PersistenceHelper.manager.save(dummySharedDomain);
      
      // The link is made only after both the team and the new domain have been saved.
      ContainerTeamHelper.service.setSharedDomain(persistedTeam, dummySharedDomain);
      
      // The team name stays in the method context under sharedTeamName while the rules are
      // imported. The finally block removes it, so later work in the same context does not see it.
      MethodContext mc = MethodContext.getContext();
      mc.put("sharedTeamName", persistedTeam.getName());
      try {
      
      Enumeration ruleElements = element.getElements("AccessControlRule");
      if (ruleElements != null) {
        while (ruleElements.hasMoreElements())
        {
          IxbElement ruleElement = (IxbElement)ruleElements.nextElement();
          IxbElement dname = ruleElement.getElement("domainName");
          // rules exported against the placeholder domain are moved to the team's own domain
          if (dname.getValue().equalsIgnoreCase("/SharedTeamDummyDomain"))
          {
            // For a team named Eng, the domain name becomes /Default/Eng. The new element replaces
            // the old domainName child of the rule.
            IxbElement newdname = dname.setValue("domainName", new StringBuilder().append("/Default/").append(persistedTeam.getName()).toString());
            ruleElement.removeChildElement(dname);
            ruleElement.addElement(newdname);
          }
          // Every rule is imported, whether or not its domain name was rewritten.
          importer.importElement(ruleElement);
        }
      }
      } finally {
        mc.remove("sharedTeamName");
      }
      
      return persistedTeam;
    }
    
    return null;
  }
  
  public int getImportPriority()
    throws WTException
  {
    return 42;
  }
  
  /**
   * Persistence is handled in createObject and the import methods, so this method returns null.
   */
  public Object storeObject(Object persistedObject, IxbElement element, Importer importer)
    throws WTException
  {
    return null;
  }
  
  /**
   * Collects, for each role of the team, all principals assigned to that role, with access
   * enforcement off so that members hidden from the current user are included. The previous
   * setting is restored in finally.
   */
  private static TeamExportHolder getTeamHolder(ContainerTeam team)
    throws WTException
  {
    List localRoles = null;
    
    localRoles = team.getRoles();
    int len = localRoles.size();
    
    TeamExportHolder holder = new TeamExportHolder();
    boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
    try
    {
      for (int i = 0; i < len; i++)
      {
        Role role = (Role)localRoles.get(i);
        List rolePrincipals = team.getAllPrincipalsForTarget(role);
        holder.addMembersToRole(role, rolePrincipals);
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(enforce); }
    return holder;
  }
  
  /**
   * The ExportedGuestMembers element is added even when the GUEST group has no members, so an
   * empty element can appear. The group is found and its members listed with access enforcement
   * off. Each member is then exported as a principal reference.
   */
  private static void exportSharedTeamGuestMembers(ContainerTeam team, IxbElement teamElement, Exporter exporter)
    throws WTException
  {
    IxbElement guestsElem = teamElement.addElement("ExportedGuestMembers");
    Enumeration guestEnum = null;
    boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      WTGroup guestGroup = ContainerTeamHelper.service.findContainerTeamGroup(team, "GUEST", "GUEST");
      
      guestEnum = OrganizationServicesHelper.manager.members(guestGroup, false);
    }
    finally {
      SessionServerHelper.manager.setAccessEnforced(enforce);
    }
    if (guestEnum != null) {
      while (guestEnum.hasMoreElements())
      {
        WTPrincipal guest = (WTPrincipal)guestEnum.nextElement();
        IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class, WTPrincipalReference.newWTPrincipalReference(guest), guestsElem, exporter);
      }
    }
  }
  
  /**
   * Does nothing when the element has no ExportedGuestMembers child. Each exported reference is
   * resolved to a principal and added to the team's GUEST group. References or principals that
   * resolve to null are skipped. When VERBOSE is set, progress is printed to standard output.
   */
  private static void importSharedTeamGuestMembers(ContainerTeam persistedTeam, IxbElement teamElement, Importer importer)
    throws WTException
  {
    IxbElement guestsElement = teamElement.getElement("ExportedGuestMembers");
    if (guestsElement != null)
    {
      if (NMImportProperties.VERBOSE) {
        System.out.println("=> importGuestMembers");
      }
      ProjectIXUtils.checkTag(guestsElement, "ExportedGuestMembers");
      WTGroup guestGroup = ContainerTeamHelper.service.findContainerTeamGroup(persistedTeam, "GUEST", "GUEST");
      Enumeration memberElements = guestsElement.getElements("WTPrincipalReference");
      if (NMImportProperties.VERBOSE)
      {
        System.out.println(new StringBuilder().append("   WTPrincipalReference, has elements = ").append(memberElements.hasMoreElements()).toString());
      }
      
      while (memberElements.hasMoreElements()) {
        IxbElement memberElement = (IxbElement)memberElements.nextElement();
        
        WTPrincipalReference ref = null;
        ref = (WTPrincipalReference)IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, null, memberElement, importer);
        if (ref != null)
        {
          WTPrincipal member = null;
          member = ref.getPrincipal();
          if (member != null)
          {
            guestGroup.addMember(member);
          }
        }
      }
      
      if (NMImportProperties.VERBOSE) {
        System.out.println("<= importGuestMembers");
      }
    }
  }
}
