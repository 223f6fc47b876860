package wt.folder.history;

public class ObjectTheLocationChangeRecord extends _ObjectTheLocationChangeRecord
{
	static final long serialVersionUID = 1;
}
