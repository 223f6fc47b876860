package wt.eff;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;

import wt.fc.ObjectReference;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;

class EffSet extends HashSet<EffSet.Element> {

    static final long serialVersionUID = 1;

    static class Element {

        final EffRecord eff;

        Element(EffRecord eff) {
            this.eff = eff;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Element)) {
                return false;
            }
            EffRecord other = ((Element) o).eff;
            return eff.getClass() == other.getClass() && sameValue(eff.getRange().getStart(), other.getRange().getStart())
                    && sameValue(eff.getRange().getEnd(), other.getRange().getEnd()) && sameReference(eff.getEffContextReference(), other.getEffContextReference())
                    && sameModifier(eff.getEffTypeModifier(), other.getEffTypeModifier());
        }

        @Override
        public int hashCode() {
            return eff.getClass().getName().hashCode() + String.valueOf(eff.getRange().getStart()).hashCode();
        }

        private static boolean sameReference(ObjectReference ref1, ObjectReference ref2) {
            boolean null1 = EffHelper.isReferenceNull(ref1);
            boolean null2 = EffHelper.isReferenceNull(ref2);
            return null1 || null2 ? null1 == null2 : ref1.getKey().equals(ref2.getKey());
        }

        private static boolean sameValue(Object v1, Object v2) {
            return v1 == null ? v2 == null : v1.equals(v2);
        }

        private static boolean sameModifier(EffTypeModifier m1, EffTypeModifier m2) {
            return m1 == null ? m2 == null : m1.equals(m2);
        }
    }

    EffSet() {
    }

    EffSet(EffSet set1, EffSet set2) {
        super(set1);
        addAll(set2);
    }

    EffSet(EffGroup group) throws WTPropertyVetoException {
        EffRange[] ranges = EffGroupAssistant.rangeToEffRanges(group.getType(), group.getRange());
        if (ranges == null) {
            return;
        }
        for (int i = 0; i < ranges.length; i++) {
            EffRecord eff = newEff(group.getType());
            eff.setRange(ranges[i]);
            eff.setTargetReference(group.getTargetReference());
            if (!EffHelper.isReferenceNull(group.getEffContextReference())) {
                eff.setEffContextReference((ObjectReference) group.getEffContextReference());
            }
            eff.setEffTypeModifier(group.getEffTypeModifier());
            add(new Element(eff));
        }
    }

    EffSet(EffRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            add(new Element(records[i]));
        }
    }

    private static EffRecord newEff(Class effType) {
        try {
            Method method = effType.getMethod("new" + WTStringUtilities.tail(effType.getName(), '.'), (Class[]) null);
            return (EffRecord) method.invoke(null, (Object[]) null);
        } catch (NoSuchMethodException e) {
            throw new WTRuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new WTRuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new WTRuntimeException(e);
        }
    }

    @Override
    public Object clone() {
        return super.clone();
    }
}
