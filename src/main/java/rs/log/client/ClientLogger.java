/*
 * Provides a logger named "rs" whose convenience methods put the calling thread's name in brackets
 * before each message. init() attaches a console handler and a timestamped file handler, once,
 * using the levels and switches in Config. Both handlers use the inner LogFormatter, which prints
 * date, level and the shared tag on each line. A message with a Throwable is flattened into plain
 * records: the throwable's text first, then one record per stack frame.
 */
package rs.log.client;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import app.Config;

public class ClientLogger extends Logger {

    private volatile boolean initialized = false;
    private static String tag = "";

    public ClientLogger() {
        super("rs", null); //$NON-NLS-1$
    }

    public void finest(String msg) {
        super.finest("[" + Thread.currentThread().getName() + "]" + msg); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void info(String msg) {
        super.info("[" + Thread.currentThread().getName() + "]" + msg); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Unlike info(String), this goes through the three-argument log below, so the throwable is
     * written out as extra text records rather than attached to the record.
     */
    public void logInfo(String msg, Throwable e) {
        log(Level.INFO, "[" + Thread.currentThread().getName() + "]" + msg, e); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void warning(String msg) {
        super.warning("[" + Thread.currentThread().getName() + "]" + msg); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void severe(String msg) {
        super.severe("[" + Thread.currentThread().getName() + "]" + msg); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Overrides Logger.log(Level, String, Throwable). A null message becomes empty. With no
     * throwable, one record is logged. Otherwise it logs "msg::" plus the throwable's toString,
     * then each stack frame indented with "        at ", so a 30-frame trace gives 31 records. The
     * throwable is never attached to a record.
     */
    public void log(Level level, String msg, Throwable thrown) {
        msg = msg != null ? msg : ""; //$NON-NLS-1$
        if (thrown == null) {
            super.log(level, msg);
            return;
        }
        super.log(level, msg + "::" + thrown); //$NON-NLS-1$
        StackTraceElement[] st = thrown.getStackTrace();
        if (st != null) {
            for (int i = 0; i < st.length; i++) {
                super.log(level, "        at " + st[i].toString()); //$NON-NLS-1$
            }
        }
    }

    /**
     * error, logException and the three-argument log calls add the thread prefix once; logError
     * and log(String, Throwable) only delegate, so the prefix is not doubled.
     */
    public void error(String msg, Throwable e) {
        log(Level.SEVERE, "[" + Thread.currentThread().getName() + "]" + msg, e); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void logError(String msg, Throwable e) {
        error(msg, e);
    }

    public void logException(String msg, Throwable e) {
        log(Level.WARNING, "[" + Thread.currentThread().getName() + "]" + msg, e); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void log(String msg, Throwable e) {
        logException(msg, e);
    }

    /**
     * Set tag string.
     * @param t the tag
     */
    public void setTag(String t) {
        // tag is static, so setting it on any instance changes the tag every LogFormatter prints
        // from then on.
        tag = t;
    }

    /**
     * The volatile flag lets later calls return without locking, and the second check inside the
     * lock stops two racing first calls from adding duplicate handlers. The flag is set even when
     * the file handler fails, so that failure is not retried.
     */
    public void init() {
        if (initialized) {
            return;
        }
        synchronized (this) {
            if (initialized) {
                return;
            }
            // the logger passes the finest level that either output takes
            setLevel(Config.consoleLogLevel.intValue() < Config.fileLogLevel.intValue() ? Config.consoleLogLevel : Config.fileLogLevel);
            if (Config.consoleEnabled) {
                ConsoleHandler cl = new ConsoleHandler();
                cl.setFormatter(new LogFormatter());
                addHandler(cl);
                // Each handler does its own filtering: for example, console FINE (500) and file
                // INFO (800) leave the logger at FINE, and the file handler then drops the FINE
                // records.
                cl.setLevel(Config.consoleLogLevel);
            }
            if (Config.logEnabled) {
                FileHandler fl = null;
                try {
                    File file = new File(Config.logDirectory);
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            Config.logHandler.warning("Failed to create directory: " + Config.logDirectory); //$NON-NLS-1$
                        }
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss"); //$NON-NLS-1$
                    String time = sdf.format(new Date());
                    // The timestamp is appended straight to logDirectory with no separator added,
                    // so that setting must end with one. The name is stored before the handler is
                    // built, so the failure messages below show the attempted path.
                    Config.logFileName = Config.logDirectory + time + ".log"; //$NON-NLS-1$
                    fl = new FileHandler(Config.logFileName);
                    fl.setFormatter(new LogFormatter());
                    addHandler(fl);
                    fl.setLevel(Config.fileLogLevel);
                    Config.logHandler.info("Creating log file: " + Config.logFileName); //$NON-NLS-1$
                } catch (SecurityException e) {
                    Config.logHandler.info("Failed to create log file(" //$NON-NLS-1$
                            + Config.logFileName + "): " + e); //$NON-NLS-1$
                } catch (IOException e) {
                    Config.logHandler.info("Failed to create log file(" //$NON-NLS-1$
                            + Config.logFileName + "): " + e); //$NON-NLS-1$
                }
            }
            initialized = true;
        }
    }

    /**
     * Writes "[yyyy/MM/dd HH:mm:ss][LEVEL][tag]message" plus CRLF. If the record carries a
     * throwable, its toString follows after the line break. One Calendar is reused for all records
     * formatted by this instance.
     */
    private class LogFormatter extends Formatter {

        private Calendar cal = Calendar.getInstance();

        private static final char SLASH = '/';
        private static final char COLON = ':';

        public LogFormatter() {
        }

        public String format(LogRecord rec) {
            StringBuffer sb = new StringBuffer(131);
            cal.setTimeInMillis(rec.getMillis());
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, hence the +1. Each field under 10 gets a leading '0',
            // so a month index of 2 prints as "03".
            int mon = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DATE);
            int h = cal.get(Calendar.HOUR_OF_DAY);
            int m = cal.get(Calendar.MINUTE);
            int s = cal.get(Calendar.SECOND);

            sb.append("["); //$NON-NLS-1$
            sb.append(String.valueOf(year));
            sb.append(SLASH);
            if (mon < 10) {
                sb.append('0');
            }
            sb.append(String.valueOf(mon));
            sb.append(SLASH);
            if (day < 10) {
                sb.append('0');
            }
            sb.append(String.valueOf(day));
            sb.append(' ');
            if (h < 10) {
                sb.append('0');
            }
            sb.append(String.valueOf(h));
            sb.append(COLON);
            if (m < 10) {
                sb.append('0');
            }
            sb.append(String.valueOf(m));
            sb.append(COLON);
            if (s < 10) {
                sb.append('0');
            }
            sb.append(String.valueOf(s));
            sb.append("]"); //$NON-NLS-1$
            sb.append('[');
            sb.append(rec.getLevel().toString());
            sb.append(']');
            sb.append('[');
            sb.append(tag);
            sb.append(']');
            sb.append(formatMessage(rec));
            sb.append('\r');
            sb.append('\n');

            Throwable thr = rec.getThrown();
            if (thr != null) {
                sb.append(rec.getThrown());
            }

            return sb.toString();
        }
    }
}
