package wt.inf.template;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;

public interface TemplateFragmentGenerator {

    public void setGenerator(WorklistDrivenTemplateGenerator generator) throws WTException;

    public void setWorkList(TemplateGeneratorWorklist worklist) throws WTException;

    public IxbElement generateFragment(IxbElement element, Exporter exporter) throws WTException;
}
