package wt.fc;

public abstract class ObjectToObjectLink extends _ObjectToObjectLink
{
	static final long serialVersionUID = 1;
}
