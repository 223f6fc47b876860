package wt.fv;

public class FvFileDoesNotExist extends FvException {

	public FvFileDoesNotExist(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
