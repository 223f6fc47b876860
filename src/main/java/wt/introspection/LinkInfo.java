package wt.introspection;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class LinkInfo extends ClassInfo {

	public static final long externalizationVersionUID = 2013041500L;
	static final long serialVersionUID = 1;

	private RoleDescriptor roleA;
	private RoleDescriptor roleB;
	private String[] aliasesRoleA;
	private String[] aliasesRoleB;
	private boolean linkTable;
	private boolean derived;
	private boolean attributed;
	private String referenceName;
	private String referenceType;

	public LinkInfo() {
	}

	public LinkInfo(String interfaces[], String parentClassname, String classname, String concreteClassname,
			DatabaseInfo dbInfo, boolean persistable, AttributeDescriptor[] myAttributes,
			String standardIcon, String openIcon, boolean localizable, DatastoreElementType datastoreElementType,
			DataType dataType, boolean removeEventParticipant, HashMap extendedValues,
			RoleDescriptor roleA, RoleDescriptor roleB, boolean linkTable, boolean derived, boolean attributed) {
		super(interfaces, parentClassname, classname, concreteClassname, dbInfo, persistable, myAttributes,
				standardIcon, openIcon, localizable, datastoreElementType, dataType, removeEventParticipant,
				extendedValues);
		this.roleA = roleA;
		this.roleB = roleB;
		this.linkTable = linkTable;
		this.derived = derived;
		this.attributed = attributed;
	}

	public RoleDescriptor getRoleA() {
		return roleA;
	}

	public RoleDescriptor getRoleB() {
		return roleB;
	}

	public String[] getAliasesRoleA() {
		return aliasesRoleA;
	}

	public String[] getAliasesRoleB() {
		return aliasesRoleB;
	}

	/**
	 * @return the role with the given name or alias, or null when the link has no such role.
	 */
	public RoleDescriptor getRole(String roleName) {
		if (isRoleA(roleName)) {
			return roleA;
		}
		if (isRoleB(roleName)) {
			return roleB;
		}
		return null;
	}

	public RoleDescriptor getOtherRole(RoleDescriptor role) {
		if (roleA.equals(role)) {
			return roleB;
		}
		if (roleB.equals(role)) {
			return roleA;
		}
		return null;
	}

	public boolean isRoleA(String roleName) {
		return roleA.getName().equals(roleName) || contains(aliasesRoleA, roleName);
	}

	public boolean isRoleB(String roleName) {
		return roleB.getName().equals(roleName) || contains(aliasesRoleB, roleName);
	}

	private static boolean contains(String[] aliases, String roleName) {
		if (aliases != null) {
			for (int i = 0; i < aliases.length; i++) {
				if (aliases[i].equals(roleName)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isLinkTable() {
		return linkTable;
	}

	public boolean isDerived() {
		return derived;
	}

	public boolean isAttributed() {
		return attributed;
	}

	public String getReferenceName() {
		return referenceName;
	}

	public String getReferenceType() {
		return referenceType;
	}

	void setReference(String referenceName, String referenceType) {
		this.referenceName = referenceName;
		this.referenceType = referenceType;
	}

	@Override
	void setAbsoluteDir(String moflet) {
		super.setAbsoluteDir(moflet);
		roleA.setAbsoluteDir(moflet);
		roleB.setAbsoluteDir(moflet);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		in.readLong();
		roleA = (RoleDescriptor) in.readObject();
		roleB = (RoleDescriptor) in.readObject();
		aliasesRoleA = (String[]) in.readObject();
		aliasesRoleB = (String[]) in.readObject();
		linkTable = in.readBoolean();
		derived = in.readBoolean();
		attributed = in.readBoolean();
		referenceName = (String) in.readObject();
		referenceType = (String) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeLong(externalizationVersionUID);
		out.writeObject(roleA);
		out.writeObject(roleB);
		out.writeObject(aliasesRoleA);
		out.writeObject(aliasesRoleB);
		out.writeBoolean(linkTable);
		out.writeBoolean(derived);
		out.writeBoolean(attributed);
		out.writeObject(referenceName);
		out.writeObject(referenceType);
	}
}
