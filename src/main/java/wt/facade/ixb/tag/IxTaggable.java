package wt.facade.ixb.tag;

import java.util.Collection;

import wt.util.WTException;

public interface IxTaggable {

    public Collection<IxTag> getAllTags() throws WTException;

    public IxTag getTag(IxTagType tagType) throws WTException;

    public boolean hasTag(IxTag tag) throws WTException;

    public boolean hasTagType(IxTagType tagType) throws WTException;

    public boolean addTag(IxTag tag) throws WTException;

    public boolean addTags(Collection<IxTag> tags) throws WTException;

    public boolean removeTag(IxTag tag) throws WTException;

    public boolean removeTags(Collection<IxTag> tags) throws WTException;

    public boolean removeTagOfType(IxTagType tagType) throws WTException;

    public boolean removeTagsOfType(Collection<IxTagType> tagTypes) throws WTException;

    public Collection<IxTag> getApplicableTags() throws WTException;

    public void removeAllTags() throws WTException;

    public String getIdentity() throws WTException;
}
