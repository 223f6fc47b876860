package wt.fv;

public class FvFileCanNotBeStored extends FvException {

	public FvFileCanNotBeStored(Throwable nestedThrowable) {
		super(nestedThrowable);
	}

	public FvFileCanNotBeStored(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}

	public FvFileCanNotBeStored(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
	}
}
