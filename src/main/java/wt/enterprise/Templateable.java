package wt.enterprise;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface Templateable extends Persistable {

    public TemplateInfo getTemplate();

    public void setTemplate(TemplateInfo template) throws WTPropertyVetoException;
}
