package wt.epm.util.log;

import java.util.ArrayList;
import java.util.List;

public class EPMProfiler {
    private static final EPMLogger logger = EPMLogger.getLogger(EPMProfiler.class);
    private static final ThreadLocal<EPMProfiler> profilers = new ThreadLocal<EPMProfiler>();

    private int depth;

    public static EPMProfiler getProfiler() {
        if (!logger.isDebugEnabled()) {
            return null;
        }
        EPMProfiler profiler = profilers.get();
        if (profiler == null) {
            profiler = new EPMProfiler();
            profilers.set(profiler);
        }
        return profiler;
    }

    public ProfilerOperation startOperation(Class<?> clazz) {
        return new ProfilerOperation(clazz, null);
    }

    public ProfilerOperation startOperation(Class<?> clazz, String format, Object... args) {
        return new ProfilerOperation(clazz, String.format(format, args));
    }

    public class ProfilerOperation {
        private final Class<?> clazz;
        private final String description;
        private final List<Object> parameters = new ArrayList<Object>();
        private final int level;
        private final long start;

        private ProfilerOperation(Class<?> clazz, String description) {
            this.clazz = clazz;
            this.description = description;
            this.level = depth++;
            this.start = System.currentTimeMillis();
        }

        public void addComplexParameters(Object parameter) {
            parameters.add(parameter);
        }

        public void markAsComplete() {
            complete(description);
        }

        public void markAsComplete(String format, Object... args) {
            complete(String.format(format, args));
        }

        private void complete(String message) {
            long elapsed = System.currentTimeMillis() - start;
            depth = level;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < level; i++) {
                sb.append("  ");
            }
            sb.append(clazz.getName());
            if (message != null) {
                sb.append(": ").append(message);
            }
            sb.append(" - ").append(elapsed).append(" ms");
            for (Object parameter : parameters) {
                sb.append("\n    ").append(parameter);
            }
            logger.debug(sb.toString());
        }
    }
}
