package wt.manager;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class BaseServerLauncher {

    private static final long KILL_WAIT_SECONDS = 10L;

    protected BaseServerLauncher() {
    }

    public static void killProcess(Process process, Number relatedPid, Logger logger, String name) {
        if (process != null && process.isAlive()) {
            logger.warn("Destroying process " + process.pid() + " of " + name);
            process.destroy();
            try {
                if (!process.waitFor(KILL_WAIT_SECONDS, TimeUnit.SECONDS)) {
                    logger.warn("Forcibly destroying process " + process.pid() + " of " + name);
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        if (relatedPid != null) {
            Optional<ProcessHandle> handle = ProcessHandle.of(relatedPid.longValue());
            if (handle.isPresent() && handle.get().isAlive()) {
                logger.warn("Destroying related process " + relatedPid + " of " + name);
                handle.get().destroyForcibly();
            }
        }
    }
}
