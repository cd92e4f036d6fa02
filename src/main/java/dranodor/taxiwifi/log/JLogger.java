package dranodor.taxiwifi.log;

import android.os.Environment;
import android.text.format.Time;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JLogger
{
    /**
     * Base folder is read once, when the class is loaded.
     */
    private static String path = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static String logDir = "/dranodor/log/";
    private static String currentLogFile = "";
    private static boolean configured = false;
    private static Logger logger = null;

    public static Logger getLogger(String name)
    {
        if (!configured) configure();
        // Every call overwrites the shared field with the logger for the latest name.
        logger = Logger.getLogger(name);
        return logger;
    }

    public static String getCurrentLogFile() {
        return currentLogFile;
    }

    private static void configure() {
        try {
            File dir = new File(path + logDir);
            // mkdirs returns false when the folder already exists, so pruning only runs on a
            // folder that could hold old files.
            boolean newCreated = dir.mkdirs();

            // Delete log files older than 30 days
            if (!newCreated) {
                Time time = new Time();
                time.setToNow();
                // Thirty days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000.
                long monthInVal = 2592000000L;
                String[] files = dir.list();
                for (int i=0; i< files.length; i++) {
                    File tmp = new File(path + logDir + files[i]);
                    if (time.toMillis(false) - tmp.lastModified() > monthInVal)
                        tmp.delete();
                }
            }
            final LogConfigurator logConfigurator = new LogConfigurator();
            Time currentTime = new Time();
            currentTime.setToNow();
            // Name is year, month, day, a dash, then hour, minute and second, followed by the
            // .jlog suffix.
            currentLogFile = currentTime.format("%Y%m%d-%H%M%S");
            currentLogFile = currentLogFile + ".jlog";
            logConfigurator.setFileName(path + logDir + currentLogFile);
            // Each file may grow to 20 MiB, that is 20,971,520 bytes, with up to 20 rolled backups
            // kept.
            logConfigurator.setMaxFileSize(1024 * 1024 * 20);
            logConfigurator.setMaxBackupSize(20);
            logConfigurator.setRootLevel(Level.DEBUG);
            logConfigurator.setFilePattern("%d{dd-MM HH:mm:ss.SSS}: %p/%C{1}(666): %m%n");
            logConfigurator.configure();
            // Set only after configure() succeeds; if setup throws, the flag stays false and the
            // next getLogger call tries again.
            configured = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
