package wt.representation;

import wt.content.FormatContentHolder;
import wt.fc.ObjectReference;

public interface Representation extends FormatContentHolder {

	public Representable getRepresentable();

	public ObjectReference getRepresentableReference();

	public boolean isDefaultRepresentation();

	public String getName();
}
