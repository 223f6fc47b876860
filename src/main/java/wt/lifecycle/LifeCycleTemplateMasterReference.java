package wt.lifecycle;

public class LifeCycleTemplateMasterReference extends _LifeCycleTemplateMasterReference
{
	static final long serialVersionUID = 1;
}
