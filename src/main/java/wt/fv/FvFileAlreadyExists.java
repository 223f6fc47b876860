package wt.fv;

public class FvFileAlreadyExists extends FvException {

	public FvFileAlreadyExists(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
