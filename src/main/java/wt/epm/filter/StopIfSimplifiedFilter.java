package wt.epm.filter;

public class StopIfSimplifiedFilter extends _StopIfSimplifiedFilter {

	static final long serialVersionUID = 1;
}
