package wt.log4j.jmx;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;

public final class LogPrintStream extends PrintStream {

    private LogPrintStream(OutputStream out) {
        super(out, true);
    }

    public static PrintStream newLogPrintStream(String loggerName) {
        return new LogPrintStream(new LoggerOutputStream(LogR.getLogger(loggerName)));
    }

    private static final class LoggerOutputStream extends OutputStream {
        private final Logger logger;
        private final ThreadLocal<ByteArrayOutputStream> buffer = new ThreadLocal<ByteArrayOutputStream>() {
            @Override protected ByteArrayOutputStream initialValue() { return new ByteArrayOutputStream(256); }
        };

        LoggerOutputStream(Logger logger) {
            this.logger = logger;
        }

        @Override public void write(int b) {
            if (b == '\n')
                emit();
            else if (b != '\r')
                buffer.get().write(b);
        }

        private void emit() {
            final ByteArrayOutputStream bytes = buffer.get();
            final String line = bytes.toString();
            bytes.reset();
            if (logger.isEnabledFor(Level.INFO))
                logger.info(line);
        }
    }
}
