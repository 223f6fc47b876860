package wt.representation;

import wt.admin.DomainAdministered;
import wt.content.FormatContentHolder;
import wt.fc.ObjectReference;

public interface Representation extends FormatContentHolder, DomainAdministered {

	public Representable getRepresentable();

	public ObjectReference getRepresentableReference();

	public boolean isDefaultRepresentation();

	public String getName();

	public RepresentationType getRepresentationType();
}
