package wt.fv;

public class FvMountValidatorLock extends _FvMountValidatorLock
{
	static final long serialVersionUID = 1;
}
