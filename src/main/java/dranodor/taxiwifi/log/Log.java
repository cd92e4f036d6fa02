package dranodor.taxiwifi.log;

public class Log
{
    /**
     * Default 0 means no message passes at all until setLogLevel raises it.
     */
    private static int logLevel = 0;

    public static void setLogLevel(int logLev) {
        logLevel = logLev;
    }

    public static int getLogLevel ()
    {
        return  logLevel;
    }

    public static void v (String tag, String msg)
    {
        // Verbose skips the file logger and writes only to the platform log.
        if (logLevel >= 5)
            android.util.Log.v(tag, msg);
    }

    public static void v (String tag, String msg, Throwable t)
    {
        if (logLevel >= 5)
            android.util.Log.v(tag, msg, t);
    }

    public static void d (String tag, String msg)
    {
        // Debug writes "tag : message" to the file logger named by the tag.
        if (logLevel >= 4)
            JLogger.getLogger(tag).debug(tag + " : " + msg);
    }

    public static void d (String tag, String msg, Throwable t)
    {
        if (logLevel >= 4)
            JLogger.getLogger(tag).debug(tag + " : " + msg, t);
    }

    public static void i (String tag, String msg)
    {
        if (logLevel >= 3)
            JLogger.getLogger(tag).info(tag + " : " + msg);
    }

    static void i (String tag, String msg, Throwable t)
    {
        if (logLevel >= 3)
            JLogger.getLogger(tag).info(tag + " : " + msg, t);
    }

    public static void w (String tag, String msg)
    {
        if (logLevel >= 2)
            JLogger.getLogger(tag).warn(tag + " : " + msg);
    }

    public static void w (String tag, String msg, Throwable t)
    {
        if (logLevel >= 2)
            JLogger.getLogger(tag).warn(tag + " : " + msg, t);
    }

    public static void e (String tag, String msg)
    {
        if (logLevel >= 1)
            JLogger.getLogger(tag).error(tag + " : " + msg);
    }

    public static void e (String tag, String msg, Throwable t)
    {
        if (logLevel >= 1)
            JLogger.getLogger(tag).error(tag + " : " + msg, t);
    }
}
