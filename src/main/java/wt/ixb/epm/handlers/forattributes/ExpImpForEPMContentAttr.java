package wt.ixb.epm.handlers.forattributes;

import wt.ixb.handlers.forattributes.ExpImpForContentAttr;

public class ExpImpForEPMContentAttr extends ExpImpForContentAttr
{
}
