package wt.facade.ixb.profile.listener;

public interface DiagnosticInstrument extends AutoCloseable {

    @Override
    void close();
}
