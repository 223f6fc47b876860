package wt.inf.team;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.access.SecurityLabeled;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.IdentificationObject;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainerRef;
import wt.notify.Notifiable;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.project.Role;
import wt.team.WTRoleHolder2;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * The composite unique index covers container id, name and the markForDelete flag. Two live teams
 * in one container therefore cannot share a name. The versions array lists the serialized forms
 * that the readVersion methods below accept.
 */
@GenAsPersistable(superClass = WTRoleHolder2.class,
interfaces = { Notifiable.class, AdHocControlled.class, Ownable.class, DomainAdministered.class,
		     WTContainedIdentified.class,
		     PolicyAccessControlled.class,SecurityLabeled.class},
properties = {
		@GeneratedProperty(name = "name",
				type = String.class,
				constraints = @PropertyConstraints(upperLimit = 300)),
		@GeneratedProperty(name = "description", type = String.class),
		@GeneratedProperty(name = "enabled", type = boolean.class),
		@GeneratedProperty(name = "refreshGroups", type = boolean.class),
		@GeneratedProperty(name = "shared", type = boolean.class),
		@GeneratedProperty(name = "extendable", type = boolean.class,
								javaDoc = "The extendable attribute indicates whether or not the shared team can be extended locally (only available for shared teams)."
								),
		@GeneratedProperty(name = "sharedTeamInvitationMsg", type = String.class,
		                   javaDoc = "The invitation message sent to members of a shared team when the team is first created.  (Only allowed to be set on shared teams).",
						    constraints= @PropertyConstraints(upperLimit=4000) )
	  }, versions = { 5288566619551614243L, -7196138111638914278L },
	  
	  tableProperties= @TableProperties(compositeUnique1="containerReference.key.id+name+ thePersistInfo.markForDelete" ),
	  iconProperties = @IconProperties( standardIcon="netmarkets/images/shared_team.gif"
           )

)


/**
 * A team of <code>WTPrincipal</code> references and a set of <code>AuthenticatedRole</code>s. This team
 * is associated with a <code>WTContainer</code>, and it may be shared across multiple containers.
 */
public class ContainerTeam extends _ContainerTeam implements wt.team.RoleHolder2 {

	/**
	 * Used by <code>PDSObjectOutput</code> and <code>PDSObjectInput</code> to calculate object
	 * size and perform conversion from proprietary to Java format.
	 */
	static final long            serialVersionUID = 1;

	public static final String   LEFTPAREN        = " (";
	public static final String   RIGHTPAREN       = ")";

	/**
	 * The setter method for the <code>enabled</code> attribute. This method is used to enable
	 * or disable this team.
	 * @param Boolean enabled  value of boolean true=enabled, false=disabled
	 * @see #getEnabled()
	 */
	public void setEnabled(boolean enabled) throws WTPropertyVetoException {
		this.enabled = enabled;
	}
	
	/**
	 * The setter method for the <code>extendable</code> attribute. This method is used to enable
	 * local or no extenstion after it is shared
	 * @param Boolean Extendable  value of boolean true=enabled, false=disabled
	 * @see #getExtendable()
	 */
	public void setExtendable(boolean extendable) throws WTPropertyVetoException {

		// Calls on teams that are not shared are silently ignored. newContainerTeam sets shared
		// before extendable for this reason: setting extendable first would have no effect.
		if(!this.isShared())
		{
			return;
		}

		boolean oldExtendable = this.extendable;
		this.extendable = extendable;
		try{
		// Only a persisted team has containers to extend. A newly built team just records the
		// flag.
		if(PersistenceHelper.getObjectIdentifier(this)!= null)
		{
			// The service result is cast to Vector, so any other List implementation would throw
			// ClassCastException here.
			Vector vec = (Vector)ContainerTeamHelper.service.findContainersForTeam(this);

			Vector vec1 = new Vector();
			for(int i=0; i<vec.size(); i++)
			{
				vec1.add((ContainerTeamManaged)vec.get(i));
			}
			// Runs whatever the new value is, including false. Any WTException restores the
			// previous flag and is passed on unchecked.
			ContainerTeamHelper.service.createExtendedTeams(vec1);
		}
		}catch(WTException e)
		{
			this.extendable = oldExtendable;
			throw new WTRuntimeException(e);
		}

  }
	
	/**
	 * This method is the setter method for the identity object of this Container Team
     * @param String the name to set the underlying identity transfer object's name to.
     * @throws WTException if the setting of the name fails due to <code>WTPropertyVetoException</code>
	 * the property veto exception is wrapped in a wt exception and returned.
	 * @see ContainerTeamIdentity
	 */
	public void setContainerTeamIdentity(String name) throws WTException {

		// Works on a fresh identity object built by getIdentificationObject; the name change only
		// takes effect through IdentityHelper.setIdentity.
		ContainerTeamIdentity identity = (ContainerTeamIdentity) getIdentificationObject();

		try {
			identity.setName(name);
		} catch (WTPropertyVetoException wpve) {
			throw new WTException(wpve);
		}

		IdentityHelper.setIdentity(this, identity);

	}

	/**
	 * This method is used to set the location of the container team.
	 * At present this method only looks up the folder and returns this team.
	 * @param String the folder path of the folder ie:/wBase/Default
     * @throws WTException if any errors occur.
     * @return Returns this instance of ContainerTeam
	 */
	public ContainerTeam setContainerTeamLocation(String path) throws WTException {
		// The folder is looked up and the result thrown away. An unknown path may surface as an
		// exception, but no location is stored on the team.
		FolderHelper.service.getFolder(path);
		return this;
	}

	/**
	 * This method is used to add a member to the given role.
	 *
	 * @param Role
	 *            construct for this ContainerTeam to first create role groups in
	 *            this ContainerTeam
	 *
	 * @param WTPrincipal
	 *            principal to be added to the role
	 *
	 * <BR>
	 * <BR>
	 * <B>Supported API: false
	 */
	public void addPrincipal(final Role r, final WTPrincipal p) throws WTException {
		ContainerTeamHelper.service.addMember(this, r, p);
	}




	/**
	 * adds principals to this team
	 * @param list a list of strings that represent <code>WTPrincipal</code> objects
	 * @return returns true if the add succeeded
	 * @throws WTException
	 */
	public boolean addPrincipals(final Role r, final List<WTPrincipal> list) throws WTException {
		return ContainerTeamHelper.service.addMembers(this, r, list);
	}

	public void deletePrincipalTarget(final Role role, final WTPrincipal principal) throws WTException {
		ContainerTeamHelper.service.removeMember(this, role, principal);
	}

	public void removeMembersFromRoles(HashMap roleLookUp) throws WTException {

		 // Each key must be a Role and each value a List of members for that role; any other type
		 // throws ClassCastException.
		 Set keys = roleLookUp.keySet();

		 keys.iterator();

		 Iterator iter =  keys.iterator();

		 while(iter.hasNext())
		 {
			 Role role = (Role)iter.next();
			 List lst = (List)roleLookUp.get(role);
			 ContainerTeamHelper.service.removeMembers(this, role, lst);
		 }

	}



	/**
	 * deletes a given <code>Role</code> from this team.
	 * @param role the role to remove
	 */
	public void deleteRole(Role role) throws WTException {
		ContainerTeamHelper.service.removeRole(this, role);
	}

	/**
	 * gets a vector of roles this team implements
	 * @return returns a vector of roles
	 * @throws WTException
	 */
	public Vector getRoles() throws WTException {

		Vector rtnV = new Vector();
		Enumeration enu = ContainerTeamHelper.service.findContainerTeamGroups(this, "roleGroups");
		while (enu.hasMoreElements()) {

			WTGroup g = (WTGroup) enu.nextElement();
			// Role names come from the role group names, so each group name must be a valid Role
			// key.
			rtnV.add(Role.toRole(g.getName()));
		}

		return rtnV;
	}



	/**
	 * returns a list of principal references for a given TeamRole.
	 * @param teamRole a teamRole <code>Role</code>
	 * @return a list of the principal references for the role.
	 * @throws WTException
	 */
	public ArrayList getAllPrincipalsForTarget(Role teamRole) throws WTException {

		ArrayList rtnArraylist = new ArrayList();
		WTGroup gp = null;
		gp = ContainerTeamHelper.service.findContainerTeamGroup(this, "roleGroups", teamRole.toString());
		if (gp != null) { // there be members
			WTPrincipalReference rr = null;
			WTPrincipal cc = null;
			// Recursive membership (third argument true) is used, so principals inside nested
			// groups are listed too.
			Enumeration members = OrganizationServicesHelper.manager.members(gp, false, true);
			while (members.hasMoreElements()) {
				cc = (WTPrincipal) members.nextElement();
				rr = newWTPrincipalReference(cc);
				// Leaves out groups that only mirror a role of the shared team, so those entries
				// are not reported as members.
				if (isGroupSharedTeamRole(rr)) {
					continue;
				}
				rtnArraylist.add(rr);
			}
		}
		return rtnArraylist;
	}



	/**
	 * returns a map of every WTPrincipalReference that has any role in this team to the list of its roles.
	 * @return <code>HashMap</code> of WTPrincipalReferences to their roles in this team.
	 * @throws WTException
	 */
	public HashMap getAllMembers() throws WTException {
		Enumeration enu = ContainerTeamHelper.service.findContainerTeamGroups(this, "roleGroups");
		HashMap rtnMap = new HashMap();
		while (enu.hasMoreElements()) {
			WTGroup g = (WTGroup) enu.nextElement();
			Enumeration enm = OrganizationServicesHelper.manager.members(g, false, true);
			ArrayList tmpList = null;
			while (enm.hasMoreElements()) {
				WTPrincipalReference prin = newWTPrincipalReference((WTPrincipal) enm.nextElement());
				// skip shared teams & null prins
				if (isGroupSharedTeamRole(prin) == true || prin == null) {
					continue;
				}
				// A principal found in several role groups gathers one Role entry per group. For
				// example, membership in two role groups maps to a list of two roles.
				if (rtnMap.get(prin) == null) {
					tmpList = new ArrayList();

				}
				else {
					tmpList = (ArrayList)rtnMap.get(prin);
				}
				tmpList.add(Role.toRole(g.getName()));
				rtnMap.put(prin, tmpList);
			}
		}

		return rtnMap;
	}

	/**
	 * gets a vector of the members of all roles of this team
	 * @return a vector
	 * @throws WTException
	 */
	public Vector getMembers() throws WTException {
		return getMembers(false);
	}

	/**
	 * returns a new instance of this team with its enabled state set to <code>enabled</code>
	 * @param shared  is the <code>ContainerTeam</code> a shared team
	 * @param enabled   is the <code>ContainerTeam</code> enabled
	 * @param extendable   is the <code>ContainerTeam</code> extendable
	 * @return returns a new <code>ContainerTeam</code> with specified settings.
	 * @throws WTException
	 */
	public static ContainerTeam newContainerTeam(boolean shared, boolean enabled, boolean extendable) throws WTException {
		ContainerTeam obj = new ContainerTeam();
		obj.initialize();
		try {
			obj.setShared(shared);
			obj.setEnabled(enabled);
			// Depends on setShared having run first, because setExtendable ignores the value on
			// teams that are not shared.
			obj.setExtendable(extendable);
		} catch (WTPropertyVetoException wpve) {
			// A veto here is only printed, so the team can come back with some flags still at
			// their defaults.
			wpve.printStackTrace();
		}
		return obj;
	}

	/**
	 * returns a new instance of this team with default state of <code>enabled</code> and is not <code>shared</code>.
	 * @return returns a new container team.
	 * @throws WTException
	 */
	public static ContainerTeam newContainerTeam() throws WTException {
		return newContainerTeam(false, true, false);
	}

	/**
	 * used by the infrastructure to get the <code>IdentificationObject</code>
	 * for this object.
	 */
	public IdentificationObject getIdentificationObject() throws WTException {
		return ContainerTeamIdentity.newContainerTeamIdentity(this);
	}

	/**
	 * read the version of the serializable form for this persistent class
	 */
    boolean readVersion5288566619551614243L(ObjectInput input, long version, boolean readSuper)
            throws IOException, ClassNotFoundException {
        if (!readSuper) {
            // readSuper is true when the superclass fields have already been read, so they are not
            // read twice.
            super_readExternal_ContainerTeam(input);
        }
        // Fields must be read in exactly the written order. This form stores securityLabels as an
        // object; the other version stores it as a string.
        this.containerReference = (WTContainerRef) input.readObject();
        this.description = (String) input.readObject();
        this.domainRef = (AdminDomainRef) input.readObject();
        this.enabled = input.readBoolean();
        this.entrySet = (AclEntrySet) input.readObject();
        this.eventSet = (WTStringSet) input.readObject();
        this.extendable = input.readBoolean();
        this.inheritedDomain = input.readBoolean();
        this.name = (String) input.readObject();
        this.ownership = (Ownership) input.readObject();
        this.refreshGroups = input.readBoolean();

        this.securityLabels = (SecurityLabels) input.readObject();

        this.shared = input.readBoolean();
        this.sharedTeamInvitationMsg = (String) input.readObject();
        return true;
    }
    
    /**
     * read the version of the serializable form for this persistent class
     */
    boolean readVersion_7196138111638914278L(ObjectInput input, long version, boolean readSuper)
            throws IOException, ClassNotFoundException {
        if (!readSuper) {
            super_readExternal_ContainerTeam(input);
        }
        this.containerReference = (WTContainerRef) input.readObject();
        this.description = (String) input.readObject();
        this.domainRef = (AdminDomainRef) input.readObject();
        this.enabled = input.readBoolean();
        this.entrySet = (AclEntrySet) input.readObject();
        this.eventSet = (WTStringSet) input.readObject();
        this.extendable = input.readBoolean();
        this.inheritedDomain = input.readBoolean();
        this.name = (String) input.readObject();
        this.ownership = (Ownership) input.readObject();
        this.refreshGroups = input.readBoolean();
        try {
			// This form stores the labels as a String that is parsed here. A parse failure becomes
			// an unchecked WTRuntimeException.
			this.securityLabels = SecurityLabels.newSecurityLabels((String) input.readObject());
		} catch (WTException e) {
			throw new WTRuntimeException(e);
		} 
        this.shared = input.readBoolean();
        this.sharedTeamInvitationMsg = (String) input.readObject();
        
        // Non-PDS streams carry one extra SecurityLabels object after the fields. It must be read
        // to keep the stream position right, even though its value is thrown away.
        if (!(input instanceof PDSObjectInput)) {
            SecurityLabels tempLabels = (SecurityLabels) input.readObject();
            
        }
        return true;
    }


	/**
	 * initializes various attributes of the team. It is called
	 * when the object is created with the newContainerTeam() API.
	 */
	protected void initialize() throws WTException {
		super.initialize();
		try {
			// New teams take their access domain from their context by default.
			setInheritedDomain(true);
		} catch (WTPropertyVetoException wpve) {
			throw new WTException(wpve);
		}
	}

	/**
	 * returns the key which is the container team name
	 * @return String the key of the team is the container team's name.
	 */
	protected String getKey() {
		return name;
	}

	/**
	 * returns the key which is the container team name
	 * @return String the key of the team is the container team's name.
	 */
	public String getIdentity() {
		return getKey();
	}

	private boolean isGroupSharedTeamRole(WTPrincipalReference princinalRef) {

		boolean rtnVal = false;
		WTPrincipal wtPrin = (WTPrincipal) princinalRef.getObject();

		// Only groups inside teams that are not shared are checked. The test uses the first
		// container found for this team; a team with no container is not treated as a
		// shared-team role.
		if ((wtPrin instanceof WTGroup) && !this.shared) {

			try {

				List containers = ContainerTeamHelper.service.findContainersForTeam(this);
				if (containers.isEmpty()) {
					return rtnVal;
				}
				ContainerTeamManaged ctManaged =(ContainerTeamManaged)containers.get(0);
				ContainerTeam sharedContainerTeam = ContainerTeamHelper.service.getContainerTeam(ctManaged, true);

				if (sharedContainerTeam == null) {

					return rtnVal;
				}

				WTGroup wtgroup = ContainerTeamHelper.service.findContainerTeamGroup(
						sharedContainerTeam, "roleGroups",
						wtPrin.getName());

				if (wtgroup == null) {
					return rtnVal;
				}

				// A match means this group is the shared team's own role group of the same name,
				// so callers treat it as coming from the shared team rather than as a direct
				// member.
				if (wtPrin.equals(wtgroup))
					return true;
			}

			catch (WTException e) {
				e.printStackTrace();
			}

		}

		return rtnVal;
	}

	/**
	 * protected method for getting team members, usually
	 * called by API's in the subclasses of this team.
	 *
	 * @param recursive if true recurse into nested groups.
	 */
	protected Vector getMembers(boolean recursive) throws WTException {
		// A principal that holds several roles is listed once. Service errors are passed on to the
		// caller.
		HashSet hset = new HashSet(); // use a set so that there are no duplicates
		Enumeration enu = null;
		try {
			enu = ContainerTeamHelper.service.findContainerTeamGroups(this, "roleGroups");
			while (enu.hasMoreElements()) {
				WTGroup g = (WTGroup) enu.nextElement();
				Enumeration enm = OrganizationServicesHelper.manager.members(g, false, recursive);
				while (enm.hasMoreElements()) {
					hset.add(WTPrincipalReference.newWTPrincipalReference((WTPrincipal) enm.nextElement()));
				}
			}
		} catch (WTException wte) {
			throw wte;
		}

		return new Vector(hset);
	}

	/**
	 * returns a map containing the members for this container team
	 * @return the map containg the members
	 * @throws WTException
	 */
	public Map<WTGroup, Set<WTPrincipalReference>> getMembersMap() throws WTException {
		return ContainerTeamHelper.service.getMembersMap(this);
	}

	/**
	 * returns references to the enabled members of the given role.
	 *
	 * @param teamRole the role.
	 */
	public Enumeration<WTPrincipalReference> getPrincipalTarget(Role teamRole) throws WTException {
		if (teamRole == null) {
			// A null role gives a null Enumeration, not an empty one, so callers must check for
			// it.
			return null;
		}

		WTPrincipalReference mref = null;
		WTGroup gp = null;
		WTPrincipal mm = null;
		Vector v = new Vector();

		gp = findContainerTeamGroup(this, "roleGroups", teamRole.toString());
		if (gp != null) {
			// there be members
			Enumeration members = members(gp, false);
			while (members.hasMoreElements()) {
				mm = (WTPrincipal) members.nextElement();
				if (!mm.isDisabled()) {
					mref = newWTPrincipalReference(mm);
					v.add(mref);
				}
			}
		}

		return v.elements();
	}


	 private WTGroup findContainerTeamGroup(ContainerTeam team, String groupType, String name)throws WTException{
		 return  ContainerTeamHelper.service.findContainerTeamGroup(team, groupType, name);
	 }

	 private Enumeration<WTPrincipal> members(WTGroup gp, boolean b)throws WTException{
		 return OrganizationServicesHelper.manager.members(gp, b);
	 }

	 private WTPrincipalReference newWTPrincipalReference(WTPrincipal m)throws WTException{
		 return WTPrincipalReference.newWTPrincipalReference(m);
	 }

}
