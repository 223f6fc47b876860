package wt.change2;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.EnumeratedTypeUtil;
import wt.type.TypeDefinitionInfo;
import wt.util.WTInvalidParameterException;

@GenAsPersistable(foreignKeys = @GeneratedForeignKey(
		foreignKeyRole = @ForeignKeyRole(name = "master", type = WTChangeIssueMaster.class, cascade = false, constraints = @PropertyConstraints(required = true)),
		myRole = @MyRole(name = "iteration", cascade = false)))
public class WTChangeIssue extends _WTChangeIssue {

	static final long serialVersionUID = 1;

	public TypeDefinitionInfo getTypeDefinitionInfo() {
		return null;
	}

	public Object getValue() {
		return null;
	}

	public void setValue(String key, String value) {
	}

	public String getFlexTypeIdPath() {
		return null;
	}

	boolean readVersion1591932579490818023L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_WTChangeIssue(input);
		}
		theConfirmationAudit = (ConfirmationAudit) input.readObject();
		String category = (String) input.readObject();
		try {
			theConfirmationCategory = (ConfirmationCategory) EnumeratedTypeUtil.toEnumeratedType(category);
		} catch (WTInvalidParameterException e) {
			theConfirmationCategory = ConfirmationCategory.toConfirmationCategory(category);
		}
		return true;
	}

	boolean readVersion1286821023030838339L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_WTChangeIssue(input);
		}
		return true;
	}

	boolean readVersion_899059503475807949L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_WTChangeIssue(input);
		}
		return true;
	}
}
