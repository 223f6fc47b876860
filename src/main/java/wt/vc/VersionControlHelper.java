package wt.vc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.inf.container.WTContainerRef;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.SearchCondition;
import wt.query.WhereExpression;
import wt.series.MultilevelSeries;
import wt.series.Series;
import wt.services.ServiceFactory;
import wt.util.LocaleIndependentMessage;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class VersionControlHelper {

    private static final String MASTER = "master";

    public static final VersionControlService service = ServiceFactory.getService(VersionControlService.class);

    public static long getBranchIdentifier(Iterated iteration) throws WTException {
        return iteration.getBranchIdentifier();
    }

    public static boolean inSameBranch(Iterated iteration1, Iterated iteration2) {
        return iteration1.getBranchIdentifier() == iteration2.getBranchIdentifier();
    }

    public static Mastered newMasterFor(Iterated iteration) throws WTException {
        for (Class<?> cls = iteration.getClass(); cls != null; cls = cls.getSuperclass()) {
            GenAsPersistable generated = cls.getAnnotation(GenAsPersistable.class);
            if (generated == null) {
                continue;
            }
            for (GeneratedForeignKey key : generated.foreignKeys()) {
                for (ForeignKeyRole role : key.foreignKeyRole()) {
                    if (MASTER.equals(role.name())) {
                        Class<?> masterClass = role.type();
                        try {
                            return (Mastered) masterClass.getMethod("new" + masterClass.getSimpleName()).invoke(null);
                        } catch (ReflectiveOperationException e) {
                            throw new VersionControlException(e);
                        }
                    }
                }
            }
        }
        throw new VersionControlException("No master class modelled for " + iteration.getClass().getName());
    }

    public static VersionIdentifier getVersionIdentifier(Versioned version) throws VersionControlException {
        VersionInfo info = version.getVersionInfo();
        return (info == null) ? null : info.getIdentifier();
    }

    public static MultilevelSeries getVersionIdentifierSeries(Versioned version) throws VersionControlException {
        return getVersionIdentifier(version).getSeries();
    }

    public static IterationIdentifier getIterationIdentifier(Iterated iteration) throws VersionControlException {
        IterationInfo info = iteration.getIterationInfo();
        return (info == null) ? null : info.getIdentifier();
    }

    public static LocalizableMessage getIterationDisplayIdentifier(Versioned version) throws VersionControlException {
        VersionIdentifier versionId = getVersionIdentifier(version);
        IterationIdentifier iterationId = getIterationIdentifier(version);
        String display = versionId == null ? "" : versionId.getValue();
        if (iterationId != null) {
            display = display + "." + iterationId.getValue();
        }
        return new LocaleIndependentMessage(display);
    }

    public static void setVersionIdentifier(Versioned version, VersionIdentifier identifier) throws WTPropertyVetoException {
        VersionInfo info = version.getVersionInfo();
        if (info == null) {
            info = VersionInfo.newVersionInfo();
            version.setVersionInfo(info);
        }
        info.setIdentifier(identifier);
    }

    public static void assignVersionLabel(Versioned version, String label) throws WTException {
        MultilevelSeries series = getVersionIdentifierSeries(version);
        series.setValueWithValidation(label, new StringTokenizer(label, ".").countTokens());
        try {
            setVersionIdentifier(version, VersionIdentifier.newVersionIdentifier(series));
        } catch (WTPropertyVetoException e) {
            throw new VersionControlException(e);
        }
    }

    public static void setIterationIdentifier(Iterated iteration, IterationIdentifier identifier) throws WTPropertyVetoException {
        IterationInfo info = iteration.getIterationInfo();
        if (info == null) {
            info = IterationInfo.newIterationInfo();
            iteration.setIterationInfo(info);
        }
        info.setIdentifier(identifier);
    }

    public static void setNote(Iterated iteration, String note) throws WTPropertyVetoException {
        IterationInfo info = iteration.getIterationInfo();
        if (info == null) {
            info = IterationInfo.newIterationInfo();
            iteration.setIterationInfo(info);
        }
        info.setNote(note);
    }

    public static String getNote(Iterated iteration) throws VersionControlException {
        IterationInfo info = iteration.getIterationInfo();
        return (info == null) ? null : info.getNote();
    }

    public static OneOffVersionIdentifier getOneOffVersionIdentifier(OneOffVersioned version) {
        return version.getOneOffVersionIdentifier();
    }

    public static boolean isAOneOff(OneOffVersioned version) {
        OneOffVersionIdentifier identifier = version.getOneOffVersionIdentifier();
        return identifier != null && identifier.getValue() != null;
    }

    public static boolean isLatestIteration(Iterated iteration) {
        return iteration.isLatestIteration();
    }

    public static Iterated getLatestIteration(Iterated iteration) throws WTException {
        return getLatestIteration(iteration, true);
    }

    public static Iterated getLatestIteration(Iterated iteration, boolean includeMarkedForDelete) throws WTException {
        if (iteration.isLatestIteration()) {
            return iteration;
        }
        return service.getLatestIteration(iteration, includeMarkedForDelete);
    }

    public static ObjectReference getPredecessor(Iterated iteration) throws WTException {
        IterationInfo info = iteration.getIterationInfo();
        ObjectReference predecessor = (info == null) ? null : info.getPredecessor();
        return (predecessor == null) ? new ObjectReference() : predecessor;
    }

    public static boolean hasPredecessor(Iterated iteration) {
        IterationInfo info = iteration.getIterationInfo();
        ObjectReference predecessor = (info == null) ? null : info.getPredecessor();
        return predecessor != null && predecessor.getKey() != null;
    }

    public static Enumeration getInlinedVersionsFrom(Versioned version, QueryResult versions) throws WTException {
        Integer level = levelOf(version);
        List<Versioned> inlined = new ArrayList<Versioned>();
        for (Object candidate : versions.getObjectVectorIfc().getVector()) {
            Versioned other = (Versioned) candidate;
            if (other instanceof OneOffVersioned && isAOneOff((OneOffVersioned) other))
                continue;
            if (Objects.equals(level, levelOf(other)))
                inlined.add(other);
        }
        Collections.sort(inlined, (first, second) -> {
            MultilevelSeries a = seriesOf(first);
            MultilevelSeries b = seriesOf(second);
            if (a == null || b == null)
                return (a == null) ? ((b == null) ? 0 : 1) : -1;
            return a.greaterThan(b) ? -1 : (a.lessThan(b) ? 1 : 0);
        });
        return Collections.enumeration(inlined);
    }

    public static MultilevelSeries seriesOf(Versioned version) {
        VersionInfo info = version.getVersionInfo();
        VersionIdentifier identifier = (info == null) ? null : info.getIdentifier();
        return (identifier == null) ? null : identifier.getSeriesNoClone();
    }

    private static Integer levelOf(Versioned version) {
        MultilevelSeries series = seriesOf(version);
        return (series == null) ? null : series.getLevel();
    }

    public static ObjectReference getDerivedFrom(Iterated iteration) {
        IterationInfo info = iteration.getIterationInfo();
        return (info == null) ? null : info.getDerivedFrom();
    }

    public static WTValuedMap getDerivedFroms(WTCollection iterations, boolean checkAccess) throws WTException {
        if (checkAccess)
            wt.access.AccessControlHelper.manager.checkAccess(iterations, wt.access.AccessPermission.READ);
        return service.derivedFroms(iterations);
    }

    public static void setPredecessor(Iterated iteration, ObjectReference predecessor) throws WTException {
        IterationInfo info = iteration.getIterationInfo();
        if (info == null) {
            info = IterationInfo.newIterationInfo();
            try {
                iteration.setIterationInfo(info);
            } catch (WTPropertyVetoException e) {
                throw new VersionControlException(e);
            }
        }
        info.setPredecessor(predecessor);
    }

    public static WTValuedMap getPredecessors(WTCollection iterations, boolean inflate) throws WTException {
        WTValuedMap result = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(iterations.size()));
        for (Iterator iter = iterations.persistableIterator(); iter.hasNext();) {
            Iterated iteration = (Iterated) iter.next();
            IterationInfo info = iteration.getIterationInfo();
            ObjectReference predecessor = (info == null) ? null : info.getPredecessor();
            if (predecessor != null && predecessor.getKey() != null)
                result.put(iteration, predecessor);
        }
        if (inflate && !result.isEmpty())
            result.wtValues().inflate();
        return result;
    }

    public static SearchCondition getSearchCondition(Class targetClass, boolean latest) {
        return new SearchCondition(targetClass, Iterated.ITERATION_INFO + "." + IterationInfo.LATEST, latest ? SearchCondition.IS_TRUE : SearchCondition.IS_FALSE);
    }

    public static WhereExpression getSearchCondition(Class targetClass, WTCollection objects, boolean latest) throws WTException {
        long[] masterIds = new long[objects.size()];
        int count = 0;
        for (Iterator it = objects.persistableIterator(); it.hasNext();) {
            Object each = it.next();
            masterIds[count++] = (each instanceof Iterated) ? ((ObjectIdentifier) ((Iterated) each).getMasterReference().getKey()).getId()
                    : PersistenceHelper.getObjectIdentifier((Persistable) each).getId();
        }
        SearchCondition masters = new SearchCondition(targetClass, Iterated.MASTER_REFERENCE + ".key.id", Arrays.copyOf(masterIds, count));
        if (!latest) {
            return masters;
        }
        CompositeWhereExpression where = new CompositeWhereExpression(LogicalOperator.AND);
        where.append(masters);
        where.append(getSearchCondition(targetClass, true));
        return where;
    }

    public static SearchCondition getSearchCondition(Class targetClass, Mastered master) {
        return new SearchCondition(targetClass, Iterated.MASTER_REFERENCE + ".key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(master).getId());
    }

    public static IterationIdentifier firstIterationId(Iterated iteration) throws WTPropertyVetoException, VersionControlException {
        Series series = getIterationIdentifier(iteration).getSeries();
        series.reset();
        return IterationIdentifier.newIterationIdentifier(series);
    }

    public static Series getSeries(Class versionedClass, WTContainerRef containerRef) throws WTException {
        return MultilevelSeries.newMultilevelSeries(VersionIdentifier.class.getName());
    }

    public static IterationIdentifier nextIterationId(Iterated iteration) throws WTException {
        Series series = getIterationIdentifier(iteration).getSeries();
        try {
            series.increment();
        } catch (WTPropertyVetoException e) {
            throw new VersionControlException(e);
        }
        return IterationIdentifier.newIterationIdentifier(series);
    }

    public static void setDerivedFrom(Iterated iteration, ObjectReference derivedFrom) throws WTException {
        IterationInfo info = iteration.getIterationInfo();
        if (info == null) {
            info = IterationInfo.newIterationInfo();
            try {
                iteration.setIterationInfo(info);
            } catch (WTPropertyVetoException e) {
                throw new VersionControlException(e);
            }
        }
        info.setDerivedFrom(derivedFrom);
    }
}
