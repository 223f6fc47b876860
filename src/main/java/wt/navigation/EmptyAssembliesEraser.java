package wt.navigation;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentType;
import wt.fc.Persistable;
import wt.filter.FilteredStatus;
import wt.occurrence.PathToOccurrence;
import wt.util.WTException;

/**
 * Marker that hides CAD assemblies in a structure while recording the status of other CAD paths.
 */
public class EmptyAssembliesEraser implements NavigationMarker{

    private static final EPMDocumentType CADASSEMBLY = EPMDocumentType.toEPMDocumentType("CADASSEMBLY");

    /**
     * Default constructor
     */
    public EmptyAssembliesEraser(){}

    /**
     * Marks the occurrence paths of units ending on an EPM document.
     * Unfiltered paths ending on a CAD assembly are filtered and tagged with a question mark;
     * unfiltered paths ending on other EPM documents are tagged with their current filtered status.
     */
    public <T extends NavigationUnit> void mark(Collection<T> units,NavigationMarkerCache cache) throws WTException {
        Iterator<T> iter = units.iterator();
        while(iter.hasNext()){
            NavigationUnit unit = iter.next();
            Persistable endNode = unit.getEndNode();
            if( !(endNode instanceof EPMDocument))
                continue;
            // The true flag is passed through to the unit's element lookup; units without
            // occurrence paths are skipped.
            Set paths = unit.getElements(PathToOccurrence.class,true);
            if(paths== null || paths.isEmpty())
                continue;
            boolean isCadAssembly = ((EPMDocument)endNode).getDocType().equals(CADASSEMBLY);
            Iterator<PathToOccurrence> iter2 = paths.iterator();
            while(iter2.hasNext()){
                PathToOccurrence path = iter2.next();
                FilteredStatus status = unit.getFilteredStatus(path);
                // Paths that are already filtered are left untouched, so a second pass does not
                // re-tag them.
                if(status.equals(FilteredStatus.FILTERED))
                    continue;
                if(isCadAssembly){
                    // Setting the filtered status before adding the tag keeps the tag on a path
                    // that is already hidden.
                    unit.setFilteredStatus(path,FilteredStatus.FILTERED,null);
                    unit.addTag(path,new QuestionMarkTag());
                }
                else
                    unit.addTag(path,new EmptyAssembliesEraserUpdatePathTag(status));
            }
        }
    }

    public NavigationMarkerCache newMarkerCache(){
        return new EmptyAssembliesEraserCache();
    }

    /**
     * We do ask nothing from collector
     */
    public String[] getRequiredCollectionModifiers(){
        // Null means this marker asks no extra modifiers from the collector.
        return null;
    }

    /**
     * The whole structure must be expanded.
     */
    public boolean requiresExpandAll(){
        return true;
    }

    public void setNavigationMarkerInstruction(NavigationMarkerInstruction instruction){}

    public void updateCacheForReMark(NavigationMarkerCache navigationmarkercache) throws WTException{}

    public void registerNavigationChangeUnitListener(NavigationUnitChangeListener listener) throws WTException{}

    public void registerTagHandler(TagHandler taghandler){}

    public void navigationUnitChange(Object obj, NavigationUnit navigationunit) throws WTException{}

}
