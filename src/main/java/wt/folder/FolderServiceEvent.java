package wt.folder;

import java.util.Set;

import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;

/**
 * An instance of <CODE>FolderServiceEvent</CODE> contains data associated with a
 * folder service event, and provides getters for that data.
 *
 */
public final class FolderServiceEvent
    extends KeyedEvent
{
    /**
     * Event type names; pass them to generateEventKey to build the key listeners register on.
     */
    public static final String PRE_CHANGE_FOLDER = "PRE_CHANGE_FOLDER";
    public static final String POST_CHANGE_FOLDER = "POST_CHANGE_FOLDER";
    /**
     * Set only by the single-object constructor; null in multi-object events.
     */
    private final Folder sourceFolder;

    private final Folder destinationFolder;

    // Java-level values set at construction time
    private final WTValuedMap targetsToDestinationFolders; // Holds FolderEntries -> Folders

    /**
     * Both target maps are null in single-object events, so the multi-object getters return null
     * there.
     */
    private final WTValuedMap targetsToSourceFolders; // Holds FolderEntries -> Folders

    // Set only for multiple object events
    private WTKeyedMap sourceFoldersToTargets; // Holds Folders -> FolderEntries

    private WTKeyedMap destinationFoldersToTargets; // Holds Folders -> FolderEntries

    /**
     * Constructs a new <CODE>FolderServiceEvent</CODE> object.
     *
     * @param eventType The event type.
     * @param target The target of the event.
     * @param sourceFolder the source folder of the move.
     * @param destinationFolder the destination folder of the move.
     */
    public FolderServiceEvent(String eventType, FolderEntry target, Folder sourceFolder, Folder destinationFolder)
    {
        // In a single-object event the event target is the FolderEntry itself.
        super(eventType, target);
        this.sourceFolder = sourceFolder;
        this.destinationFolder = destinationFolder;
        this.targetsToSourceFolders = null;
        this.targetsToDestinationFolders = null;
    }

    /**
     * Package private constructor for multiple object events.
     *
     * @param eventType The event type.
     * @param targetsToDestinationFolders A relationship of members to their destination folders.
     * @param targetsToSourceFolders A relationship of members to their source folders.
     * @param destinationFoldersToTargets A relationship of destination folders to their targets.
     * @param sourceFoldersToTargets A relationship of source folders to their targets.
     */
    FolderServiceEvent(String eventType, WTValuedMap targetsToDestinationFolders, WTValuedMap targetsToSourceFolders,
        WTKeyedMap destinationFoldersToTargets, WTKeyedMap sourceFoldersToTargets)
    {
        // The event target is the destination map itself. getTargetsToDestinations reads the map
        // back from the event target, not from the field.
        super(eventType, targetsToDestinationFolders);
        this.targetsToDestinationFolders = targetsToDestinationFolders;
        this.targetsToSourceFolders = targetsToSourceFolders;
        this.destinationFoldersToTargets = destinationFoldersToTargets;
        this.sourceFoldersToTargets = sourceFoldersToTargets;
        this.destinationFolder = null;
        this.sourceFolder = null;
    }

    /**
     * Returns the <CODE>FolderEntry</CODE> associated with this
     * <B>single object</B> folder service event.
     *
     * @return The folder entry.
     */
    public FolderEntry getTarget()
    {
        // Throws instead of returning null when called on a multi-object event, whose target is a
        // map.
        Object target = getEventTarget();
        if (target instanceof FolderEntry)
        {
            return (FolderEntry) target;
        }

        throw new java.lang.ClassCastException(
            "Expected object of type FolderEntry. Object event target was type: " + ((target == null) ? null : target.getClass().getName()));
    }

    /**
     * Returns the source folder associated with this <B>single object</B> folder service event.
     *
     * @return The source folder.
     */
    public Folder getSourceFolder()
    {
        return sourceFolder;
    }

    /**
     * Returns the destination folder associated with this <B>single object</B> folder service event.
     *
     * @return The destination folder.
     */
    public Folder getDestinationFolder()
    {
        return destinationFolder;
    }

    /**
     * Generate an event key for the FolderServiceEvent class.
     *
     * @param eventType One of the event types defined in this file.
     * @return The event key.
     */
    public static String generateEventKey(String eventType)
    {
        return generateEventKey(FolderServiceEvent.class.getName(), eventType);
    }

    /**
     * Returns a mapping of target folder entries and their associated destination folders associated
     * with this <B>multiple object</B> folder service event. The map should not be modified directly.
     *
     * @return a mapping of target FolderEntrys to destination Folders.
     */
    public WTValuedMap getTargetsToDestinations()
    {
        Object target = getEventTarget();
        if (target instanceof WTValuedMap)
        {
            return (WTValuedMap) target;
        }

        throw new java.lang.ClassCastException(
            "Expected object of type WTValuedMap. Object event target was type: " + ((target == null) ? null : target.getClass().getName()));
    }

    /**
     * Returns a mapping of target folder entries and their associated source folders associated
     * with this <B>multiple object</B> folder service event. The map should not be modified directly.
     *
     * @return a mapping of target FolderEntrys to source Folders.
     */
    public WTValuedMap getTargetsToSources()
    {
        return targetsToSourceFolders;
    }

    /**
     * Returns a mapping of source folders to their target folder entries associated
     * with this <B>multiple object</B> folder service event. The map should not be modified directly.
     *
     * @return a mapping of source Folders to their target FolderEntrys.
     */
    public WTKeyedMap getSourceFoldersToTargets()
    {
        return sourceFoldersToTargets;
    }

    /**
     * Returns a mapping of destination folders to their target folder entries associated
     * with this <B>multiple object</B> folder service event. The map should not be modified directly.
     *
     * @return a mapping of destination Folders to their target FolderEntrys.
     */
    public WTKeyedMap getDestinationFoldersToTargets()
    {
        return destinationFoldersToTargets;
    }

    @Override
    public KeyedEvent toMultiObjectEvent()
    {
        getEventTarget();
        // Create unmodifiable copies of the limited data we have.
        WTValuedMap targetsToDestinations = new WTValuedHashMap(2);
        targetsToDestinations.put(getTarget(), getDestinationFolder());
        targetsToDestinations = CollectionsHelper.unmodifiableWTValuedMap(targetsToDestinations);
        WTValuedMap targetsToSources = new WTValuedHashMap(2);
        targetsToSources.put(getTarget(), getSourceFolder());
        targetsToSources = CollectionsHelper.unmodifiableWTValuedMap(targetsToSources);
        WTKeyedMap destinationFoldersToTargets = new WTKeyedHashMap(2);
        // The value is the key set of the single-entry map, a one-element set holding the target.
        destinationFoldersToTargets.put(getDestinationFolder(), targetsToDestinations.keySet());
        WTKeyedMap sourceFoldersToTargets = new WTKeyedHashMap(2);
        sourceFoldersToTargets.put(getSourceFolder(), targetsToSources.keySet());
        return new FolderServiceEvent(getEventType(), targetsToDestinations, targetsToSources,
            CollectionsHelper.unmodifiableWTKeyedMap(destinationFoldersToTargets),
            CollectionsHelper.unmodifiableWTKeyedMap(sourceFoldersToTargets));
    }

    @Override
    public KeyedEvent[] toSingleObjectEvents() throws WTException
    {
        // Valid only for multi-object events. Every key of the destination map must also be a key
        // of targetsToSourceFolders, or the lookup below fails with a NullPointerException.
        WTValuedMap m = getTargetsToDestinations();
        KeyedEvent[] subevents = new KeyedEvent[m.size()];
        int i = 0;

        for (WTValuedMap.WTValuedEntry e : (Set<WTValuedMap.WTValuedEntry>) m.entrySet())
        {
            FolderEntry fe = (FolderEntry) e.getKeyAsPersistable();
            Folder destinationFolder = (Folder) e.getValueAsPersistable();
            // Source map values are held as ObjectReferences, so the folder is resolved through
            // getObject rather than read directly.
            Folder sourceFolder = (Folder) ((ObjectReference) targetsToSourceFolders.get(fe)).getObject();

            subevents[i] = new FolderServiceEvent(getEventType(), fe, sourceFolder, destinationFolder);
            i++;
        }

        return subevents;
    }

}
