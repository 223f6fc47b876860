package wt.facade.ixb.tag;

import wt.util.WTException;

public interface IxSingleObjectTaggerIfc {

    public IxTagType[] getDependentOnTags();

    public IxTaggerType getTaggerType();

    public Boolean isTaggerEnable();

    public IxTaggingStatus applyTag(IxTaggable taggable) throws WTException;
}
