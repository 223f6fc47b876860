package com.infoengine.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter {

    public static volatile LogWriter log = new LogWriter(null, null);

    public volatile boolean verboseStat;

    private final String serviceName;
    private final PrintWriter out;

    public LogWriter(String fileName, String serviceName) {
        this.serviceName = serviceName;
        PrintWriter writer;
        if (fileName == null)
            writer = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);
        else {
            try {
                writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName, true), StandardCharsets.UTF_8), true);
            }
            catch (IOException e) {
                writer = new PrintWriter(new OutputStreamWriter(System.err, StandardCharsets.UTF_8), true);
                writer.println("Cannot open log file " + fileName + ": " + e);
            }
        }
        this.out = writer;
    }

    public static void setLog(LogWriter logWriter) {
        log = logWriter;
    }

    public String getServiceName() {
        return serviceName;
    }

    public synchronized void println(String category, Object message) {
        out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + ' ' +
                    (serviceName != null ? serviceName + ' ' : "") + category + ": " + message);
    }
}
