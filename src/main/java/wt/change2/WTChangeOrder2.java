package wt.change2;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.ObjectInput;
import java.sql.Timestamp;

import wt.fc.EnumeratedTypeUtil;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

@GenAsPersistable(superClass = ChangeOrder2.class, properties = {
		@GeneratedProperty(name = "description", type = String.class, constraints = @PropertyConstraints(upperLimit = 4000)) },
		foreignKeys = @GeneratedForeignKey(
		foreignKeyRole = @ForeignKeyRole(name = "master", type = WTChangeOrder2Master.class, cascade = false, constraints = @PropertyConstraints(required = true)),
		myRole = @MyRole(name = "iteration", cascade = false)))
public class WTChangeOrder2 extends _WTChangeOrder2 {

	static final long serialVersionUID = 1;

	public static WTChangeOrder2 newWTChangeOrder2() throws WTException {
		WTChangeOrder2 instance = new WTChangeOrder2();
		instance.initialize();
		return instance;
	}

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

	boolean readVersion4065653265209886236L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		readOrderFields(input, superRead);
		typeDefinitionReference = (TypeDefinitionReference) input.readObject();
		return true;
	}

	boolean readVersion3379713975629216131L(ObjectInput input, long readSerialVersionUID, boolean superRead) throws IOException, ClassNotFoundException {
		readOrderFields(input, superRead);
		return true;
	}

	private void readOrderFields(ObjectInput input, boolean superRead) throws IOException, ClassNotFoundException {
		if (!superRead) {
			super_readExternal_WTChangeOrder2(input);
		}
		cycleTime = (Timestamp) input.readObject();
		description = (String) input.readObject();
		resolutionDate = (Timestamp) input.readObject();
		String complexity = (String) input.readObject();
		try {
			theChangeNoticeComplexity = (ChangeNoticeComplexity) EnumeratedTypeUtil.toEnumeratedType(complexity);
		} catch (WTInvalidParameterException e) {
			theChangeNoticeComplexity = ChangeNoticeComplexity.toChangeNoticeComplexity(complexity);
		}
	}
}
