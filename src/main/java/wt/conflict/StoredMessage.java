package wt.conflict;

import wt.fc.EnumeratedType;
import wt.fc.ObjectReference;

public class StoredMessage extends _StoredMessage {

	static final long serialVersionUID = 1;

	public static StoredMessage newStoredMessage(ObjectReference affectedObjectReference, MessageElement messageElement) {
		StoredMessage message = new StoredMessage();
		message.affectedObjectReference = affectedObjectReference;
		message.code = codeOf(messageElement.getCode());
		message.messageElement = messageElement;
		return message;
	}

	static String codeOf(Object code) {
		if (code == null) {
			return null;
		}
		return code.getClass().getName() + "." + (code instanceof EnumeratedType ? ((EnumeratedType) code).getStringValue() : code.toString());
	}
}
