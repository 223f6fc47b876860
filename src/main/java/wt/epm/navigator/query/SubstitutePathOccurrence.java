package wt.epm.navigator.query;

import wt.epm.structure.EPMMemberLink;
import wt.util.WTException;

/**
 * A path occurrence that stands in for another one: the same parent path, through the substitute member link.
 */
public class SubstitutePathOccurrence extends PathOccurrence
{
    static final long serialVersionUID = 1L;

    public static SubstitutePathOccurrence newSubstitutePathOccurrence(PathOccurrence path, EPMMemberLink occurrence, long id)
            throws WTException
    {
        SubstitutePathOccurrence pathOcc = new SubstitutePathOccurrence();
        pathOcc.initialize(path.parent, occurrence, id);
        return pathOcc;
    }

    @Override
    public boolean isSubstitute()
    {
        return true;
    }
}
