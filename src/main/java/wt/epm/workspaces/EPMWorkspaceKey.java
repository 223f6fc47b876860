/*
 * Semantic key for a workspace built from a name: newEPMWorkspaceKey creates an empty key and sets
 * its name through the superclass initialize.
 */
package wt.epm.workspaces;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.SemanticKey;
import wt.util.WTException;

@GenAsPersistable(superClass = SemanticKey.class, versions = -1778671484283654361L)
public class EPMWorkspaceKey extends _EPMWorkspaceKey {
	
	static final long serialVersionUID = 1;

	public static EPMWorkspaceKey newEPMWorkspaceKey(String name) throws WTException {
		EPMWorkspaceKey precedentKey = new EPMWorkspaceKey();
		precedentKey.initialize(name);
		return precedentKey;
	}


	@Override
	protected void initialize(String name) throws WTException {
		super.initialize(name);
	}


	@Override
	boolean readVersion_1778671484283654361L(ObjectInput input, long readSerialVerUID, boolean hasCustomizedVersion)
			throws IOException, ClassNotFoundException {
		// Without a customized version the superclass fields are read directly; it always returns
		// true.
		if (!hasCustomizedVersion) {
			super_readExternal_EPMWorkspaceKey(input);
		}
		return true;
	}

}
