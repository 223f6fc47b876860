package wt.generic;

public class ExternalLogicLink extends _ExternalLogicLink
{
	static final long serialVersionUID = 1;
}
