package wt.epm.navigator.query;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.epm.occurrence.EPMPathToOccurrence;
import wt.epm.structure.Transform;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.occurrence.PathToOccurrence;
import wt.util.Evolvable;

public abstract class _PathOccurrence implements EPMPathToOccurrence, Evolvable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = PathOccurrence.class.getName();

	public static final String MEMBER_LINK = "memberLink";
	public static final String UNIQUE_NDID = "uniqueNDId";
	public static final String COMPONENT_ID = "componentId";
	public static final long EXTERNALIZATION_VERSION_UID = 3884595515806198310L;
	static final long OLD_EXTERNALIZATION_VERSION_UID = -576795034494711652L;

	PathOccurrence parent;
	long identifier;
	ObjectReference memberLink;
	String uniqueNDId;
	long componentId;
	Transform transform;

	public ObjectReference getMemberLink() {
		return memberLink;
	}

	public String getUniqueNDId() {
		return uniqueNDId;
	}

	public long getComponentId() {
		return componentId;
	}

	public PathToOccurrence getSubPathToOccurrence() {
		return parent;
	}

	public long getPathID() {
		return identifier;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeLong(componentId);
		output.writeLong(identifier);
		output.writeObject(memberLink);
		output.writeObject(parent);
		output.writeObject(transform);
		output.writeObject(uniqueNDId);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		PathOccurrence occurrence = (PathOccurrence) this;
		if (version == EXTERNALIZATION_VERSION_UID) {
			occurrence.readVersion3884595515806198310L(input, version, false);
		} else if (version == OLD_EXTERNALIZATION_VERSION_UID) {
			occurrence.readVersion_576795034494711652L(input, version, false);
		} else {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
	}
}
