package wt.facade.ixb.verification;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.method.MethodContext;
import wt.util.WTException;

public class VerificationDataCollectorFactory {

    private static final String COLLECTORS = VerificationDataCollectorFactory.class.getName();

    public static synchronized <T extends VerificationDataCollectorIfc> T getCurrentDataCollector(Class<T> collectorClass) throws WTException {
        Map<Class<?>, VerificationDataCollectorIfc> collectors = getCollectors();
        VerificationDataCollectorIfc collector = collectors.get(collectorClass);
        if (collector == null) {
            try {
                collector = collectorClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new WTException(e);
            }
            collectors.put(collectorClass, collector);
        }
        return collectorClass.cast(collector);
    }

    public static synchronized Map<String, List<VerificationData>> getAccumulatedVerificationData() throws WTException {
        Map<String, List<VerificationData>> dataMap = new HashMap<String, List<VerificationData>>();
        for (VerificationDataCollectorIfc collector : getCollectors().values()) {
            collector.accumulateVerificationData(dataMap);
        }
        return dataMap;
    }

    @SuppressWarnings("unchecked")
    private static Map<Class<?>, VerificationDataCollectorIfc> getCollectors() {
        MethodContext context = MethodContext.getContext();
        Map<Class<?>, VerificationDataCollectorIfc> collectors = (Map<Class<?>, VerificationDataCollectorIfc>) context.get(COLLECTORS);
        if (collectors == null) {
            collectors = new LinkedHashMap<Class<?>, VerificationDataCollectorIfc>();
            context.put(COLLECTORS, collectors);
        }
        return collectors;
    }
}
