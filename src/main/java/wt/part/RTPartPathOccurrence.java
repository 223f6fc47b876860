package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedList;

import javax.vecmath.Matrix4d;

import wt.epm.occurrence.EPMPathToOccurrenceIdEncoder;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.occurrence.PathToOccurrence;
import wt.occurrence.UsesOccurrenceForeignKey;
import wt.occurrence.UsesOccurrenceReference;

public class RTPartPathOccurrence implements PathToOccurrence, Externalizable {

	static final long serialVersionUID = 1;

	private ObjectReference partReference;
	private UsesOccurrenceReference usesReference;
	private PathToOccurrence subPathToOccurrence;
	private long pathID;
	private Matrix4d transform;

	public RTPartPathOccurrence() {
	}

	public RTPartPathOccurrence(ObjectReference part, UsesOccurrenceReference uo, PathToOccurrence visitation, long pathID, Matrix4d transform) {
		this.partReference = part;
		this.usesReference = uo;
		this.subPathToOccurrence = visitation;
		this.pathID = pathID;
		this.transform = transform;
	}

	public long getPathID() {
		return pathID;
	}

	public String getOccID() {
		if (usesReference == null || usesReference.getKey() == null) {
			return null;
		}
		return String.valueOf(((UsesOccurrenceForeignKey) usesReference.getKey()).getUsesId());
	}

	public String[] getOccIDSequence() {
		LinkedList<String> ids = new LinkedList<String>();
		for (PathToOccurrence path = this; path != null; path = path.getSubPathToOccurrence()) {
			String id = path.getOccID();
			if (id != null) {
				ids.addFirst(id);
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	public String getPathIDString() {
		return EPMPathToOccurrenceIdEncoder.toPathIDString(getOccIDSequence());
	}

	public PathToOccurrence getSubPathToOccurrence() {
		return subPathToOccurrence;
	}

	public void setSubPathToOccurrence(PathToOccurrence subPathToOccurrence) {
		this.subPathToOccurrence = subPathToOccurrence;
	}

	public Matrix4d getTransform() {
		return transform;
	}

	public String getConceptualClassname() {
		return getClass().getName();
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(partReference);
		out.writeObject(usesReference);
		out.writeObject(subPathToOccurrence);
		out.writeLong(pathID);
		out.writeObject(transform);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		partReference = (ObjectReference) in.readObject();
		usesReference = (UsesOccurrenceReference) in.readObject();
		subPathToOccurrence = (PathToOccurrence) in.readObject();
		pathID = in.readLong();
		transform = (Matrix4d) in.readObject();
	}

	public String toString() {
		return "pathID=" + pathID + " occID=" + getOccID() + " part=" + partReference;
	}
}
