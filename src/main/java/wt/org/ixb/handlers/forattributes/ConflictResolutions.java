package wt.org.ixb.handlers.forattributes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wt.conflict.ConflictType;
import wt.conflict.ResolutionType;

public class ConflictResolutions implements Serializable {

    private final Map<ConflictType, HashSet<ResolutionType>> resolutions = new HashMap<ConflictType, HashSet<ResolutionType>>();
    private final Map<ConflictType, ResolutionType> defaults = new HashMap<ConflictType, ResolutionType>();

    public ConflictResolutions() {
    }

    public synchronized void setResolutions(ConflictType conflictType, Set allResolutions, ResolutionType defaultResolution) {
        resolutions.put(conflictType, new HashSet<ResolutionType>(allResolutions));
        defaults.put(conflictType, defaultResolution);
    }

    public synchronized HashSet<ResolutionType> getAllResolutions(ConflictType conflictType) {
        HashSet<ResolutionType> all = resolutions.get(conflictType);
        return all == null ? null : new HashSet<ResolutionType>(all);
    }

    public synchronized ResolutionType getDefaultResolution(ConflictType conflictType) {
        return defaults.get(conflictType);
    }
}
