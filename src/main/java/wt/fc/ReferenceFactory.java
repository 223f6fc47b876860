package wt.fc;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;

public class ReferenceFactory
{
	private static final String RESOURCE = "wt.fc.fcResource";
	private static final String OBJECT_REFERENCE_PREFIX = "OR:";
	private static final String VERSION_REFERENCE_PREFIX = "VR:";

	public ReferenceFactory()
	{
	}

	public ObjectReference getReference(Persistable obj) throws WTException
	{
		ObjectReference ref = newReference(obj == null ? null : obj.getClass(), null);
		ref.setObject(obj);
		return ref;
	}

	public WTReference getReference(String referenceString) throws WTException
	{
		if (referenceString != null && referenceString.startsWith(VERSION_REFERENCE_PREFIX)) {
			int colon = referenceString.lastIndexOf(':');
			return VersionReference.newVersionReference(VersionForeignKey.newVersionForeignKey(
				referenceString.substring(VERSION_REFERENCE_PREFIX.length(), colon), Long.parseLong(referenceString.substring(colon + 1))));
		}
		String oid = (referenceString != null && referenceString.startsWith(OBJECT_REFERENCE_PREFIX))
			? referenceString.substring(OBJECT_REFERENCE_PREFIX.length())
			: referenceString;
		ObjectIdentifier key = ObjectIdentifier.newObjectIdentifier(oid);
		return newReference(key.getReferencedClass(), key);
	}

	private static ObjectReference newReference(Class referenced, ObjectIdentifier key) throws WTException
	{
		if (referenced != null && WTContainer.class.isAssignableFrom(referenced))
			return WTContainerRef.newWTContainerRef(key);
		if (referenced != null && WTPrincipal.class.isAssignableFrom(referenced))
			return WTPrincipalReference.newWTPrincipalReference(key);
		if (referenced != null && AdministrativeDomain.class.isAssignableFrom(referenced))
			return AdminDomainRef.newAdminDomainRef(key);
		return ObjectReference.newObjectReference(key);
	}

	public String getReferenceString(Persistable obj) throws WTException
	{
		return getReferenceString(getReference(obj));
	}

	public String getReferenceString(WTReference ref) throws WTException
	{
		QueryKey key = ref.getKey();
		if (key == null)
			throw new WTException(RESOURCE, fcResource.INVALID_OBJECT_IDENTIFIER, new Object[] { ref });
		return (ref instanceof VersionReference ? VERSION_REFERENCE_PREFIX : OBJECT_REFERENCE_PREFIX) + key.getClassname() + ":" + key.getId();
	}
}
