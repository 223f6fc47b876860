package wt.facade.ixb.profile.listener;

import java.util.Stack;

/**
 * I'm extending {@link Stack} so that I can conveniently close all instruments on the stack
 */
public class DiagnosticInstrumentStack extends Stack<DiagnosticInstrument> implements AutoCloseable {

    /** {@inheritDoc} */
    @Override
    public void close() {
        // pop every instrument, skipping null entries, until the stack is empty
        while (!this.isEmpty()) {
            // Pop order is last-in first-out, so the most recently pushed instrument is closed
            // first.
            DiagnosticInstrument instrument = this.pop();
            if ( instrument != null ) {
                instrument.close();
            }
        }
    }
}
