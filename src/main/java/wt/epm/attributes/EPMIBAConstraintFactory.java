package wt.epm.attributes;

public class EPMIBAConstraintFactory {

	public static class EditFileBasedAttributes implements java.io.Serializable {

		static final long serialVersionUID = 1;
	}
}
