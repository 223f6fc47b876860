package wt.epm.structure;

public class LinkObject extends _LinkObject
{
    static final long serialVersionUID = 1L;
}
