// Stand-in server: a java.util.logging handler printing "[source] LEVEL: message" lines through the server's output.
package standin.server.plugin;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import standin.server.StandInServer;

public final class LogLines extends Handler {
    private final String source;
    private final SimpleFormatter formatter = new SimpleFormatter();

    private LogLines(String source) { this.source = source; }

    /** Sends the logger's records to the server output (and stack traces to stderr) instead of its parents. */
    public static Logger attach(Logger logger, String source) {
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) if (h instanceof LogLines) logger.removeHandler(h);
        logger.addHandler(new LogLines(source));
        return logger;
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        Throwable thrown = record.getThrown();
        String text = record.getLevel().getName() + ": " + formatter.formatMessage(record) + (thrown == null ? "" : " (" + thrown + ")");
        StandInServer server = StandInServer.get();
        if (server != null) server.print(source, text);
        else System.out.println("[" + source + "] " + text);
        if (thrown != null) thrown.printStackTrace();
    }

    @Override public void flush() { System.out.flush(); }
    @Override public void close() { }
}
