package wt.facade.ixb.tag;

import java.util.Collection;

import wt.util.WTException;

public interface IxTagRepository {

    public Collection<IxTaggable> getAllTaggables() throws WTException;

    public Collection<IxTag> getAllTags() throws WTException;

    public Collection<IxTag> getAllTags(IxTagType ixTagType) throws WTException;

    public IxTagRepository getSubRepository(IxTag ixTag) throws WTException;

    public IxTagRepository getTagTypeSubRepository(IxTagType ixTagType) throws WTException;

    public IxTagRepository getSubRepository(Collection<IxTag> tags) throws WTException;

    public IxTagRepository getTagTypeSubRepository(Collection<IxTagType> tagTypes) throws WTException;

    public boolean addTaggable(IxTaggable taggable) throws WTException;

    public boolean addTaggable(Collection<IxTaggable> taggables) throws WTException;

    public IxTagRepository createNewTagRepository(Collection<IxTaggable> taggables) throws WTException;
}
