package wt.ixb.epm.handlers.forattributes;

public class ExpForPLMFTContentAttr extends ExpImpForEPMContentAttr
{
}
