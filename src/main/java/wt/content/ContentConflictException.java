package wt.content;

import wt.conflict.ConflictElement;
import wt.conflict.ConflictException;

public class ContentConflictException extends ConflictException {

	public ContentConflictException(ConflictElement[] conflictElements) {
		super(conflictElements);
	}
}
