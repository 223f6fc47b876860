package wt.epm.attributes;

public abstract class EPMParameterData extends _EPMParameterData {

	static final long serialVersionUID = 1;
}
