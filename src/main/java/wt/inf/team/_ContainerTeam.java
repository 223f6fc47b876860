package wt.inf.team;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.access.SecurityLabeled;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.WTStringSet;
import wt.fc.fcResource;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.PropertyDisplayName;
import wt.notify.Notifiable;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.WTRoleHolder2;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class _ContainerTeam extends WTRoleHolder2 implements Notifiable, AdHocControlled, Ownable, DomainAdministered, WTContainedIdentified, PolicyAccessControlled, SecurityLabeled, Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.inf.team.teamResource";
   static final String CLASSNAME = ContainerTeam.class.getName();
   public static final long EXTERNALIZATION_VERSION_UID = 3862259706712240433L;

   public static final String NAME = "name";
   public static final String DESCRIPTION = "description";
   public static final String ENABLED = "enabled";
   public static final String REFRESH_GROUPS = "refreshGroups";
   public static final String SHARED = "shared";
   public static final String EXTENDABLE = "extendable";
   public static final String SHARED_TEAM_INVITATION_MSG = "sharedTeamInvitationMsg";

   String name;
   String description;
   boolean enabled;
   boolean refreshGroups;
   boolean shared;
   boolean extendable;
   String sharedTeamInvitationMsg;
   WTContainerRef containerReference;
   AdminDomainRef domainRef;
   boolean inheritedDomain;
   AclEntrySet entrySet;
   WTStringSet eventSet;
   Ownership ownership;
   SecurityLabels securityLabels;

   public String getName() {
      return name;
   }

   public void setName(String value) throws WTPropertyVetoException {
      nameValidate(value);
      name = value;
   }

   void nameValidate(String value) throws WTPropertyVetoException {
      if (value == null || value.trim().length() == 0) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {new PropertyDisplayName(CLASSNAME, NAME) }, new PropertyChangeEvent(this, NAME, name, value));
      }
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String value) throws WTPropertyVetoException {
      description = value;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isRefreshGroups() {
      return refreshGroups;
   }

   public void setRefreshGroups(boolean value) throws WTPropertyVetoException {
      refreshGroups = value;
   }

   public boolean isShared() {
      return shared;
   }

   public void setShared(boolean value) throws WTPropertyVetoException {
      shared = value;
   }

   public boolean isExtendable() {
      return extendable;
   }

   public String getSharedTeamInvitationMsg() {
      return sharedTeamInvitationMsg;
   }

   public void setSharedTeamInvitationMsg(String value) throws WTPropertyVetoException {
      sharedTeamInvitationMsg = value;
   }

   public WTContainer getContainer() {
      return (containerReference != null) ? (WTContainer) containerReference.getObject() : null;
   }

   public WTContainerRef getContainerReference() {
      return containerReference;
   }

   public void setContainerReference(WTContainerRef value) throws WTPropertyVetoException {
      containerReference = value;
   }

   public String getContainerName() {
      return (containerReference != null) ? containerReference.getName() : null;
   }

   public AdminDomainRef getDomainRef() {
      return domainRef;
   }

   public void setDomainRef(AdminDomainRef value) {
      domainRef = value;
   }

   public boolean isInheritedDomain() {
      return inheritedDomain;
   }

   public void setInheritedDomain(boolean value) throws WTPropertyVetoException {
      inheritedDomain = value;
   }

   public AclEntrySet getEntrySet() {
      return entrySet;
   }

   public void setEntrySet(AclEntrySet value) {
      entrySet = value;
   }

   public WTStringSet getEventSet() {
      return eventSet;
   }

   public void setEventSet(WTStringSet value) {
      eventSet = value;
   }

   public Ownership getOwnership() {
      return ownership;
   }

   public void setOwnership(Ownership value) {
      ownership = value;
   }

   public SecurityLabels getSecurityLabels() {
      return securityLabels;
   }

   public void setSecurityLabels(SecurityLabels value) {
      securityLabels = value;
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(containerReference);
      output.writeObject(description);
      output.writeObject(domainRef);
      output.writeBoolean(enabled);
      output.writeObject(entrySet);
      output.writeObject(eventSet);
      output.writeBoolean(extendable);
      output.writeBoolean(inheritedDomain);
      output.writeObject(name);
      output.writeObject(ownership);
      output.writeBoolean(refreshGroups);
      output.writeObject(securityLabels);
      output.writeBoolean(shared);
      output.writeObject(sharedTeamInvitationMsg);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long sUID = input.readLong();
      readVersion((ContainerTeam) this, input, sUID, false, false);
   }

   protected void super_readExternal_ContainerTeam(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
      output.setString(DESCRIPTION, description);
      output.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
      output.setBoolean(ENABLED, enabled);
      output.setInlineObject("entrySet", "blob$entrySet", entrySet);
      output.setString("eventSet", eventSet == null ? null : eventSet.toString());
      output.setBoolean(EXTENDABLE, extendable);
      output.setBoolean("inheritedDomain", inheritedDomain);
      output.setString(NAME, name);
      output.writeObject("ownership", ownership, Ownership.class, true);
      output.setBoolean(REFRESH_GROUPS, refreshGroups);
      output.writeObject("securityLabels", securityLabels, SecurityLabels.class, true);
      output.setBoolean(SHARED, shared);
      output.setString(SHARED_TEAM_INVITATION_MSG, sharedTeamInvitationMsg);
   }

   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      containerReference = (WTContainerRef) input.readObject("containerReference", containerReference, WTContainerRef.class, true);
      description = input.getString(DESCRIPTION);
      domainRef = (AdminDomainRef) input.readObject("domainRef", domainRef, AdminDomainRef.class, true);
      enabled = input.getBoolean(ENABLED);
      entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
      eventSet = new WTStringSet(input.getString("eventSet"));
      extendable = input.getBoolean(EXTENDABLE);
      inheritedDomain = input.getBoolean("inheritedDomain");
      name = input.getString(NAME);
      ownership = (Ownership) input.readObject("ownership", ownership, Ownership.class, true);
      refreshGroups = input.getBoolean(REFRESH_GROUPS);
      securityLabels = (SecurityLabels) input.readObject("securityLabels", securityLabels, SecurityLabels.class, true);
      shared = input.getBoolean(SHARED);
      sharedTeamInvitationMsg = input.getString(SHARED_TEAM_INVITATION_MSG);
   }

   boolean readVersion3862259706712240433L(ObjectInput input, long sUID, boolean localOnly) throws IOException, ClassNotFoundException {
      if (!localOnly) {
         super.readExternal(input);
      }
      containerReference = (WTContainerRef) input.readObject();
      description = (String) input.readObject();
      domainRef = (AdminDomainRef) input.readObject();
      enabled = input.readBoolean();
      entrySet = (AclEntrySet) input.readObject();
      eventSet = (WTStringSet) input.readObject();
      extendable = input.readBoolean();
      inheritedDomain = input.readBoolean();
      name = (String) input.readObject();
      ownership = (Ownership) input.readObject();
      refreshGroups = input.readBoolean();
      securityLabels = (SecurityLabels) input.readObject();
      shared = input.readBoolean();
      sharedTeamInvitationMsg = (String) input.readObject();
      return true;
   }

   protected boolean readVersion(ContainerTeam thisObject, ObjectInput input, long sUID, boolean passSuper, boolean localOnly) throws IOException, ClassNotFoundException {
      if (sUID == EXTERNALIZATION_VERSION_UID) {
         return readVersion3862259706712240433L(input, sUID, localOnly);
      }
      if (sUID == 5288566619551614243L) {
         return ((ContainerTeam) this).readVersion5288566619551614243L(input, sUID, localOnly);
      }
      if (sUID == -7196138111638914278L) {
         return ((ContainerTeam) this).readVersion_7196138111638914278L(input, sUID, localOnly);
      }
      boolean r = readOldVersion(input, sUID, passSuper, localOnly);
      if (input instanceof PDSObjectInput) {
         wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return r;
   }

   boolean readOldVersion(ObjectInput input, long sUID, boolean passSuper, boolean localOnly) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + sUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
