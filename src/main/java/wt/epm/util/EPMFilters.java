/*
 * Filters a collection of persistable objects, or of references to them, into a new collection of
 * the same kind that holds only the elements passing a test. Most filters build their result
 * through Collector, which tries to create an empty instance of the input's own class and, for
 * WTCollection inputs, links each kept element to the input through connect. Each filter walks the
 * input with EPMHelper.getIterator, tests each element and adds the ones that pass.
 * MultiStageFilter chains filters in order, and PreferredSolution is built from NoTerminal and
 * InSolution. The constants hold shared instances of the filters that have no fields.
 */
package wt.epm.util;

import java.lang.reflect.InvocationTargetException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class EPMFilters {

    public static final EPMFilter NO_WORKING = new NoWorking();
    public static final EPMFilter ONLY_WORKING = new OnlyWorking();
    public static final EPMFilter IN_PDM = new InPDM();
    public static final EPMFilter LATEST = new Latest();
    public static final EPMFilter NO_TERMINAL = new NoTerminal();
    public static final EPMFilter ONLY_FAMILY_MEMBERS = new OnlyFamilyMembers();

    /**
     * Holds the source collection next to an empty target of matching type, so that add and addAll
     * can choose between connecting to the source and adding plainly.
     */
    public static class Collector {
        Collection originalCollection;
        Collection collection;
        /**
         * Set once in the constructor. When true, the target was created from a WTCollection
         * source, and add casts both collections to WTCollection.
         */
        boolean isWTCollection;

        public Collector(Collection originalCollection) throws WTException {
            isWTCollection = originalCollection instanceof WTCollection;
            this.originalCollection = originalCollection;
            this.collection = newEmptyCollection(originalCollection);
        }

        /**
         * Tries a reflective copy of the input's class first; if that throws for any reason, falls
         * back to a hash set for Set inputs and an array list otherwise, passing on the key mask
         * for WTCollection inputs. For example, a LinkedList input has no public int constructor,
         * so the copy fails and an ArrayList sized to the input is returned.
         */
        public static Collection newEmptyCollection(Collection collection) {
            // lets try to re-construct the same
            try {
                // The empty catch lets any reflection failure drop through to the fallback.
                return duplicate(collection);
            } catch (Exception e) {}
            // can't or didn't work - lets try something new
            AbstractCollection newCollection = null;
            if (collection instanceof Set) {
                newCollection = collection instanceof WTCollection ? new WTHashSet(collection.size(), ((WTCollection) collection).getKeyMask()) : new HashSet(collection.size());
            } else {
                newCollection = collection instanceof WTCollection ? new WTArrayList(collection.size(), ((WTCollection) collection).getKeyMask()) : new ArrayList(collection.size());
            }
            return newCollection;
        }

        /**
         * Needs a public constructor taking (int) for plain collections, or (int, int) for
         * WTCollection, which gets the size as capacity and then the key mask. The new instance is
         * empty, because no elements are copied.
         */
        private static Collection duplicate(Collection collection) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
            Class[] definition = new Class[(collection instanceof WTCollection) ? 2 : 1];
            Object[] parameters = new Object[definition.length];
            definition[0] = int.class;
            parameters[0] = new Integer(collection.size());
            if (collection instanceof WTCollection) {
                definition[1] = int.class;
                parameters[1] = new Integer(((WTCollection) collection).getKeyMask());
            }
            return (Collection) collection.getClass().getConstructor(definition).newInstance(parameters);
        }

        /**
         * For WTCollection results the element is passed to connect with the source collection
         * rather than added directly.
         */
        public void add(Persistable obj) {
            if (isWTCollection)
                ((WTCollection) collection).connect(obj, (WTCollection) originalCollection);
            else
                collection.add(obj);
        }

        /**
         * Three cases. If both collections are WTCollections, each reference is connected to the
         * source. If only the argument is a WTCollection, its persistables are read through
         * EPMHelper.getIterator and added one by one. Otherwise plain addAll is used, and this
         * also covers a WTCollection target given an ordinary collection.
         */
        public void addAll(Collection col) {
            if (isWTCollection && col instanceof WTCollection) {
                for (WTReference ref : (Collection<WTReference>)col)
                    ((WTCollection) collection).connect(ref, (WTCollection) originalCollection);
            } else if (!isWTCollection && (col instanceof WTCollection)) {
            	Iterator it = EPMHelper.getIterator(col);
            	while (it.hasNext()) {
            		add((Persistable)it.next());
            	}
            } else {
                collection.addAll(col);
            }
        }

        public Collection getCollection() {
            return collection;
        }

    }

    public static class NoWorking implements EPMFilter {
        private NoWorking() {
        }

        /**
         * Keeps objects that are not Workable, plus Workables that are not working copies.
         */
        public Collection filter(Collection collection) throws WTException {
            final Collector result = new Collector(collection);
            final Iterator it = EPMHelper.getIterator(collection);
            while (it.hasNext()) {
                final Persistable p = (Persistable) it.next();
                boolean toBeAdded = true;
                if (p instanceof Workable && WorkInProgressHelper.isWorkingCopy((Workable) p))
                    toBeAdded = false;
                if (toBeAdded)
                    result.add(p);
            }
            return result.getCollection();
        }
    }

    public static class OnlyWorking implements EPMFilter {
        /**
         * Keeps only Workable objects that are working copies; anything not Workable is dropped.
         */
        public Collection filter(Collection collection) throws WTException {
            final Collector result = new Collector(collection);
            final Iterator it = EPMHelper.getIterator(collection);
            while (it.hasNext()) {
                final Persistable p = (Persistable) it.next();
                boolean toBeAdded = false;
                if (p instanceof Workable) {
                    final Workable w = (Workable) p;
                    if (WorkInProgressHelper.isWorkingCopy(w))
                        toBeAdded = true;
                }
                if (toBeAdded)
                    result.add(p);
            }
            return result.getCollection();
        }
    }

    public static class InPDM implements EPMFilter {
        private InPDM() {
        }

        /**
         * A contained object is kept only if its container reference is a PDMLink container or a
         * classic reference. Objects that are not WTContained always pass.
         */
        public Collection filter(Collection collection) throws WTException {
            Collector result = new Collector(collection);
            Iterator it = EPMHelper.getIterator(collection);
            while (it.hasNext()) {
                Persistable obj = (Persistable) it.next();
                if (obj instanceof WTContained) {
                    WTContained contained = (WTContained) obj;
                    WTContainerRef ref = contained.getContainerReference();
                    if (EPMContainerHelper.isPDMLinkContainer(ref) || WTContainerHelper.isClassicRef(ref))
                        result.add(obj);
                } else
                    result.add(obj);
            }
            return result.getCollection();
        }
    }

    public static class Latest implements EPMFilter {
        private Latest() {
        }

        /**
         * Objects with versions (Iterated or Mastered) are gathered into a plain list and reduced
         * in one call to selectLatestIteration. Every other object is added at once, so it comes
         * before the latest iterations in ordered results.
         */
        public Collection filter(Collection collection) throws WTException {
            Collector result = new Collector(collection);
            List the_IteratedList = new ArrayList();
            Iterator it = EPMHelper.getIterator(collection);
            while (it.hasNext()) {
                Persistable p = (Persistable) it.next();
                if (p instanceof Iterated || p instanceof Mastered)
                    the_IteratedList.add(p);
                else
                    result.add(p);
            }
            // The query result goes through Collector.addAll, which picks connect, per-element add
            // or plain addAll depending on both collection types.
            result.addAll(EPMQueryHelper.selectLatestIteration(the_IteratedList));
            return result.getCollection();
        }
    }

    public static class NoTerminal implements EPMFilter {

        private NoTerminal() {
        }

        public Collection filter(Collection collection) throws WTException {
            final Collector result = new Collector(collection);
            final Iterator it = EPMHelper.getIterator(collection);
            while (it.hasNext()) {
                final Persistable p = (Persistable) it.next();
                boolean isTerminal = false;
                // An object counts as terminal when the sandbox reports it hidden, and then it is
                // dropped.
                isTerminal = SandboxHelper.isObjectHidden(p);
                if (!isTerminal)
                    result.add(p);
            }
            return result.getCollection();
        }
    }

    public static class MultiStageFilter implements EPMFilter {
        EPMFilter[] filters;

        /**
         * Rejecting null and empty arrays guarantees that filters[0] exists in filter. Copying the
         * array keeps later changes to the caller's array from altering the chain.
         */
        public MultiStageFilter(EPMFilter[] filters) {
            if (filters == null || filters.length == 0)
                throw new IllegalArgumentException();
            this.filters = new EPMFilter[filters.length];
            System.arraycopy(filters, 0, this.filters, 0, filters.length);
        }

        /**
         * Each stage gets the output of the one before it. With filters {A, B, C} the result is
         * C.filter(B.filter(A.filter(collection))).
         */
        public Collection filter(Collection collection) throws WTException {
            Collection result = filters[0].filter(collection);
            for (int i = 1; i < filters.length; i++)
                result = filters[i].filter(result);
            return result;
        }

    }

    public static class InstanceOf implements EPMFilter {
        Class[] classesToKeep;

        public InstanceOf(Class clazz) {
            this.classesToKeep = new Class[] { clazz };
        }

        public InstanceOf(Class[] classes) {
            if (classes == null || classes.length == 0)
                throw new IllegalArgumentException();
            this.classesToKeep = new Class[classes.length];
            System.arraycopy(classes, 0, this.classesToKeep, 0, classes.length);
        }

        public Collection filter(Collection collection) throws WTException {
            // Uses newEmptyCollection directly instead of Collector, so kept elements are added
            // with plain add, and for WTCollection inputs the elements themselves are references.
            Collection result = Collector.newEmptyCollection(collection);
            boolean isWTCollection = collection instanceof WTCollection;
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                // For WTCollection inputs the test runs on the class the reference points to;
                // otherwise it runs on the element's runtime class.
                Class theClass = isWTCollection ? ((WTReference) obj).getReferencedClass() : obj.getClass();
                for (int i = 0; i < classesToKeep.length; i++) {
                    // isAssignableFrom keeps subclasses and implementers of each listed type. The
                    // break stops a second match from adding the same element again.
                    if (classesToKeep[i].isAssignableFrom(theClass)) {
                        result.add(obj);
                        break;
                    }
                }
            }
            return result;
        }
    }

    public static class InSolution implements EPMFilter {
        WTContainerRef solution;

        public InSolution(WTContainerRef solutionContainer) {
            this.solution = solutionContainer;
        }

        /**
         * Keeps contained objects whose container lies in the same solution as the one given, as
         * decided by EPMContainerHelper.isSameSolution. Objects that are not WTContained always
         * pass.
         */
        public Collection filter(Collection collection) throws WTException {
            Collector result = new Collector(collection);
            Iterator it = EPMHelper.getIterator(collection);
            while (it.hasNext()) {
                Persistable plop = (Persistable) it.next();
                if (plop instanceof WTContained) {
                    WTContained po = (WTContained) plop;
                    if (EPMContainerHelper.isSameSolution(solution, po.getContainerReference()))
                        result.add(plop);
                } else {
                    result.add(plop);
                }
            }
            return result.getCollection();
        }
    }

    public static class OnlyFamilyMembers implements EPMFilter {
        private OnlyFamilyMembers() {
        }

        /**
         * Keeps only EPMDocuments that are generics or instances; every other object is dropped.
         */
        public Collection filter(Collection collection) throws WTException {
            final Collector result = new Collector(collection);
            final Iterator it = EPMHelper.getIterator(collection);
            while (it.hasNext()) {
                final Persistable p = (Persistable) it.next();
                if (p instanceof EPMDocument && (((EPMDocument)p).isGeneric() || ((EPMDocument)p).isInstance()))
                    result.add(p);
            }
            return result.getCollection();
        }
    }

    public static class PreferredSolution implements EPMFilter {

        private WTContainerRef preferredSolution;
        private boolean excludeTerminals;

        public PreferredSolution(WTContainerRef preferredSolution, boolean excludeTerminals) {
            this.preferredSolution = preferredSolution;
            this.excludeTerminals = excludeTerminals;
        }

        /**
         * Builds the result from objects in the preferred solution, then adds iterations from
         * elsewhere only for masters that the solution does not cover. For example, if master M
         * has iterations in the preferred solution S and in T, only the one in S is kept; if
         * master N has an iteration only in T, that one is added.
         */
        public Collection filter(Collection collection) throws WTException {
            // Runs first, so that both the solution filter and the master scan see only non-hidden
            // objects.
            if (excludeTerminals)
                collection = EPMFilters.NO_TERMINAL.filter(collection);

            Collection result1 = new InSolution(this.preferredSolution).filter(collection);

            // Maps the masters of every Iterated object already in the solution result; the scan
            // below looks them up by master key.
            Map masters = EPMHelper.indexByMaster(EPMHelper.filterObjects(result1, Iterated.class));
            // Iterated objects already in result1 have their master in the map, so they are not
            // added twice. Contained objects outside the solution that are not Iterated stay
            // excluded.
            final Iterator it = EPMHelper.getIterator(collection);
            while (it.hasNext()) {
                final Persistable p = (Persistable) it.next();
                boolean toBeAdded = false;
                // add iterations whose master has no iteration in the preferred solution
                if (p instanceof Iterated)
                    toBeAdded = !masters.containsKey(((Iterated) p).getMasterReference().getKey());
                if (toBeAdded)
                    result1.add(p);
            }
            // For WTCollection results, calls connectAll with the (possibly terminal-filtered)
            // input and false.
            if (result1 instanceof WTCollection)
                ((WTCollection) result1).connectAll((WTCollection) collection, false);            

            return result1;
        }
    }
}
