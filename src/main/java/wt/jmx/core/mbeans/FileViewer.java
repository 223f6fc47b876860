package wt.jmx.core.mbeans;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.StandardMBean;

public abstract class FileViewer extends StandardMBean implements BaseObjectNamed {

    private final File file;
    private volatile ObjectName objectName;

    protected FileViewer(Class<?> mbeanInterface, File file) throws NotCompliantMBeanException {
        super(mbeanInterface);
        this.file = file;
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
        objectName = super.preRegister(server, name);
        return objectName;
    }

    public void postDeregister() {
        super.postDeregister();
        objectName = null;
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    public File getFile() {
        return file;
    }

    protected File resolveFile(String fileName) {
        if (fileName == null || fileName.trim().length() == 0)
            return file;
        final File named = new File(fileName.trim());
        if (named.isAbsolute())
            return named;
        final File dir = (file.isDirectory() ? file : file.getAbsoluteFile().getParentFile());
        return new File(dir, named.getPath());
    }

    public void emailTextFile(String addressesOrEmailList, String fileName, long offset, long length) throws IOException {
        final File target = resolveFile(fileName);
        if (!target.isFile())
            throw new FileNotFoundException(target.getPath());
        final String text;
        try (RandomAccessFile in = new RandomAccessFile(target, "r")) {
            final long start = Math.min(Math.max(offset, 0L), in.length());
            final long count = (length > 0L ? Math.min(length, in.length() - start) : in.length() - start);
            if (count > Integer.MAX_VALUE)
                throw new IOException("Requested section of " + target.getPath() + " is too large: " + count + " bytes");
            final byte[] bytes = new byte[(int) count];
            in.seek(start);
            in.readFully(bytes);
            text = new String(bytes, StandardCharsets.UTF_8);
        }
        Emailer.getInstance(this, true).sendEmailToAddressesOrList(addressesOrEmailList, target.getPath(),
                                                                   new Emailer.SimpleTextProvider(text, "text/plain; charset=UTF-8"),
                                                                   target.getName());
    }
}
