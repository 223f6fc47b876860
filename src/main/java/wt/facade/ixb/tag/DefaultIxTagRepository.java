/*
 * Holds a caller-supplied collection of taggable items and answers tag queries over it. It can
 * gather their distinct tags, filter those tags by type, and build narrower repositories holding
 * only the items that carry a given tag or type, or all of a set of tags or types. Every query
 * reads the items through getAllTaggables, so overriding that one method changes what all queries
 * see. Narrower repositories are built by createNewTagRepository over a fresh list, while the add
 * methods write into the collection given to the constructor.
 */
package wt.facade.ixb.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import wt.util.WTException;

/**
 * I'm a Default implementation of {@link IxTagRepository}.
 *
 */
public class DefaultIxTagRepository implements IxTagRepository {
    /** I'm a {@link Collection} of all {@link IxTaggable} I can hold. */
    private Collection<IxTaggable> taggableCol;

    /**
     * The collection is kept by reference, so the add methods change the caller's collection. A
     * null here makes every query and add fail.
     */
    public DefaultIxTagRepository(Collection<IxTaggable> taggableCol) {
        this.taggableCol = taggableCol;
    }

    /** {@inheritDoc} */
    @Override
    public Collection<IxTaggable> getAllTaggables() throws WTException {
        return taggableCol;
    }

    /** {@inheritDoc} */
    @Override
    public Collection<IxTag> getAllTags() throws WTException {
        // A HashSet drops tags shared by several items, using IxTag equality; if two items both
        // carry tag X, X is returned once.
        Collection<IxTag> ixTags = new HashSet<IxTag>();
        Collection<IxTaggable> taggables = getAllTaggables();
        for (IxTaggable taggable : taggables) {
            ixTags.addAll(taggable.getAllTags());
        }
        return ixTags;
    }

    /** {@inheritDoc} */
    @Override
    public Collection<IxTag> getAllTags(IxTagType ixTagType) throws WTException {
        Collection<IxTag> ixTags = new HashSet<IxTag>();
        Collection<IxTag> allTags = getAllTags();
        for (IxTag ixTag : allTags) {
            // A null type disables the filter, so every distinct tag is returned.
            if (ixTagType == null || ixTag.getTagType().equals(ixTagType)) {
                ixTags.add(ixTag);
            }
        }
        return ixTags;
    }

    /** {@inheritDoc} */
    @Override
    public IxTagRepository getSubRepository(IxTag ixTag) throws WTException {
        Collection<IxTaggable> matchingTaggables = new ArrayList<IxTaggable>();
        Collection<IxTaggable> allTaggables = getAllTaggables();
        for (IxTaggable taggable : allTaggables) {
            if (taggable.hasTag(ixTag)) {
                matchingTaggables.add(taggable);
            }
        }
        // No match gives null rather than an empty repository, so callers must check for null.
        if (!matchingTaggables.isEmpty()) {
            return createNewTagRepository(matchingTaggables);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public IxTagRepository getTagTypeSubRepository(IxTagType ixTagType) throws WTException {
        Collection<IxTaggable> matchingTaggables = new ArrayList<IxTaggable>();
        Collection<IxTaggable> allTaggables = getAllTaggables();
        for (IxTaggable taggable : allTaggables) {
            if (taggable.hasTagType(ixTagType)) {
                matchingTaggables.add(taggable);
            }
        }
        if (!matchingTaggables.isEmpty()) {
            return createNewTagRepository(matchingTaggables);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public IxTagRepository getSubRepository(Collection<IxTag> tags) throws WTException {
        Collection<IxTaggable> matchingTaggables = new ArrayList<IxTaggable>();
        Collection<IxTaggable> allTaggables = getAllTaggables();
        for (IxTaggable taggable : allTaggables) {
            Collection<IxTag> taggableTags = taggable.getAllTags();
            // containsAll on an empty tag collection is true, so an empty argument matches every
            // item whose tag collection is non-null.
            if (taggableTags != null && taggableTags.containsAll(tags)) {
                // I'm considered a matching taggable when I contain all of provided tags
                matchingTaggables.add(taggable);
            }
        }
        if (!matchingTaggables.isEmpty()) {
            return createNewTagRepository(matchingTaggables);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public IxTagRepository getTagTypeSubRepository(Collection<IxTagType> tagTypes) throws WTException {
        Collection<IxTaggable> matchingTaggables = new ArrayList<IxTaggable>();
        Collection<IxTaggable> allTaggables = getAllTaggables();
        for (IxTaggable taggable : allTaggables) {
            // Each item's tag types are collected into a set, so an item tagged {A of type T, B of
            // type U} matches the types {T, U}. An empty types argument matches every item.
            Collection<IxTagType> taggableTagTypes = new HashSet<IxTagType>();
            for (IxTag taggableTag : taggable.getAllTags()) {
                taggableTagTypes.add(taggableTag.getTagType());
            }
            if (taggableTagTypes.containsAll(tagTypes)) {
                // I'm considered a matching taggable when I contain all of provided tag types
                matchingTaggables.add(taggable);
            }
        }
        if (!matchingTaggables.isEmpty()) {
            return createNewTagRepository(matchingTaggables);
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean addTaggable(IxTaggable taggable) throws WTException {
        // The result is whatever the backing collection's add returns; a Set-backed repository
        // returns false for a duplicate item.
        return taggableCol.add(taggable);
    }

    /** {@inheritDoc} */
    @Override
    public boolean addTaggable(Collection<IxTaggable> taggables) throws WTException {
        return taggableCol.addAll(taggables);
    }

    /** {@inheritDoc} */
    @Override
    public IxTagRepository createNewTagRepository(Collection<IxTaggable> taggables) throws WTException {
        // Each sub-repository query builds its result here, so overriding this method makes them
        // return a subclass.
        return new DefaultIxTagRepository(taggables);
    }

}
