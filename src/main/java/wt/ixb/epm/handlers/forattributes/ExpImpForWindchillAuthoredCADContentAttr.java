package wt.ixb.epm.handlers.forattributes;

public class ExpImpForWindchillAuthoredCADContentAttr extends ExpImpForEPMContentAttr
{
}
