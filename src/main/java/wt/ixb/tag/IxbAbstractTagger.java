package wt.ixb.tag;

import java.util.Arrays;

import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.tag.IxSingleObjectTaggerIfc;
import wt.facade.ixb.tag.IxTag;
import wt.facade.ixb.tag.IxTagType;
import wt.facade.ixb.tag.IxTaggable;
import wt.util.WTException;

public abstract class IxbAbstractTagger implements IxSingleObjectTaggerIfc {

    private final IxTagType[] supportedTagTypes;
    private final String taggerName;

    protected IxbAbstractTagger(IxTagType[] supportedTagTypes, String taggerName, int taggerPriority,
            IxTaggerContext taggingContext) {
        this.supportedTagTypes = supportedTagTypes;
        this.taggerName = taggerName;
    }

    protected IxbDocument getDocument(IxTaggable taggable) throws WTException {
        if (!(taggable instanceof IxbDocument)) {
            throw new WTException(taggerName + ": " + taggable.getIdentity() + " is no document");
        }
        return (IxbDocument) taggable;
    }

    protected void checkAndApplyTag(IxTaggable taggable, IxTag tag) throws WTException {
        if (!Arrays.asList(supportedTagTypes).contains(tag.getTagType())) {
            throw new WTException(taggerName + " does not apply tags of type " + tag.getTagType());
        }
        taggable.addTag(tag);
    }
}
