package wt.fc;

public abstract class ForeignKeyLink extends _ForeignKeyLink
{
	static final long serialVersionUID = 1;
}
