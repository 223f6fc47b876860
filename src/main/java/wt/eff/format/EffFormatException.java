package wt.eff.format;

import wt.fc.ObjectReference;
import wt.util.WTRuntimeException;

public class EffFormatException extends WTRuntimeException {

	static final long serialVersionUID = 1;

	public EffFormatException(String message) {
		super(message);
	}

	public EffFormatException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}

	public static EffFormatException getInstanceForIllegalParameterSpecification(String formatName, String parameterName, ObjectReference contextRef, String reason) {
		return new EffFormatException("Illegal parameter \"" + parameterName + "\" for effectivity format \"" + formatName + "\""
				+ (contextRef == null ? "" : " (context " + contextRef + ")") + ": " + reason);
	}
}
