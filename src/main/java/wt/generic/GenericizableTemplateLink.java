package wt.generic;

public class GenericizableTemplateLink extends _GenericizableTemplateLink
{
	static final long serialVersionUID = 1;
}
