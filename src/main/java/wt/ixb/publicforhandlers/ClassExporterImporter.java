package wt.ixb.publicforhandlers;

public interface ClassExporterImporter extends ClassExporter, ElementImporter {
}
