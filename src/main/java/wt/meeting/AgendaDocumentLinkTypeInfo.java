/*
 * Concrete type-info class whose factory builds the instance and calls initialize before returning
 * it. Externalization and introspection are inherited from the abstract parent.
 */
package wt.meeting;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(serializable=Serialization.EXTERNALIZABLE_BASIC, properties={})
public class AgendaDocumentLinkTypeInfo extends _AgendaDocumentLinkTypeInfo {
	static final long serialVersionUID = 1;
	public static final int STRING_COLUMN_SIZE = 500;

	// Callers should prefer this to the constructor, because only the factory runs the initialize
	// hook.
	public static AgendaDocumentLinkTypeInfo newAgendaDocumentLinkTypeInfo() throws WTException {
		AgendaDocumentLinkTypeInfo instance = new AgendaDocumentLinkTypeInfo();
		instance.initialize();
		return instance;
	}

	protected void initialize() throws WTException {
	}
}
