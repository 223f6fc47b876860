package wt.jmx.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public final class TempFileResult implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final int BUFFER_SIZE = 8192;

    private final String fileName;
    private transient File tempFile;

    public TempFileResult(File file) {
        this.fileName = file.getName();
        this.tempFile = file;
    }

    public File getTempFile() {
        return tempFile;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeLong(tempFile.length());
        try (InputStream in = new FileInputStream(tempFile)) {
            final byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        long remaining = in.readLong();
        final int dot = fileName.lastIndexOf('.');
        tempFile = File.createTempFile(dot > 1 ? fileName.substring(0, dot) + '-' : "result-",
                                       dot > 0 ? fileName.substring(dot) : null);
        tempFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(tempFile)) {
            final byte[] buffer = new byte[BUFFER_SIZE];
            while (remaining > 0) {
                final int count = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (count < 0)
                    throw new IOException("Unexpected end of stream reading " + fileName);
                out.write(buffer, 0, count);
                remaining -= count;
            }
        }
    }
}
