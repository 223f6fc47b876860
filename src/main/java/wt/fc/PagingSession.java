package wt.fc;

public class PagingSession extends _PagingSession
{
	static final long serialVersionUID = 1;
}
