/*
 * Holds process-wide GIS configuration in static state: a lazily loaded Properties read from
 * config/gis.properties under the working directory, a DEBUG flag and a console Logger.
 * getProperties loads on first use, defaulting the working directory to the JVM's user.dir. The
 * loader also sets DEBUG from the gis.debug key, so loading a file can switch logging on or off.
 * Log formats each message in one shared buffer and prints it to standard output.
 */
package ie.quamevia.cs.dsg.hermes.gis;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Point;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * GIS configuration and properties.
 */
public class MobileGIS {

    /** Property key under which the working directory is stored. */
    public static final String WORKING_DIRECTORY_PROPERTY = "gis.runtime.workingdir";
    /** Property key indicating if default set of maps should load. */
    public static final String DEFAULT_LAYERSET_PROPERTY = "gis.layers.loaddefault";
    /** Prints debug information to the standard output when set to true. */
    public static boolean DEBUG = true;
    /**
     * The working directory is where the GIS expects to find a gis.properties
     * file.
     */
    public static String workingDirectory;
    /**
     * Null until the first getProperties call or after a failed load; the reset methods replace it
     * directly.
     */
    private static Properties properties;

    public static Properties getProperties() {
        if (properties == null) {
            // Only filled when nothing set workingDirectory beforehand, so assign it before the
            // first call to read from another directory.
            if (workingDirectory == null) {
                workingDirectory = System.getProperty("user.dir");
            }

            // On a missing or unreadable file the loader returns null, so the next call tries to
            // load again.
            properties = PropertyLoader.load(workingDirectory
                                             + "/config/gis.properties");
        }
        return properties;
    }

    public MobileGIS() {
        init();
    }

    /**
     * Basic setup.
     */
    public static void init() {
        // Goes through getProperties so the file is loaded before the following lines read the
        // properties field directly.
        getProperties().put(WORKING_DIRECTORY_PROPERTY, workingDirectory);
        // prime centre
        float lat = Float.parseFloat(properties.getProperty(
                    "gis.center.lat"));
        // A missing key is logged by the loader's getProperty override and then makes parseFloat
        // throw.
        float lon = Float.parseFloat(properties.getProperty(
                    "gis.center.lon"));
        new Point(lat, lon);

    }

    public static void resetProperties() {
        properties = null;
        // Reloads unconditionally, unlike getProperties; loading also resets DEBUG from the new
        // file.
        properties = PropertyLoader.load(workingDirectory
                                         + "/config/gis.properties");
    }

    /**
     * Loads from the given path as is, not relative to the working directory.
     */
    public static void resetProperties(String filename) {
        properties = null;
        properties = PropertyLoader.load(filename);
    }

    /**
     * True only when the property is present and parses as a base-10 integer above zero; e.g. "1"
     * gives true, while "0", "-2" or "yes" give false.
     */
    public static boolean needsXorDecryption() {
        Properties p = getProperties();
        if (p != null) {
            // The two-argument getProperty bypasses the logging override, so an absent key returns
            // null silently.
            String s = p.getProperty(Properties.XOR_ENCRYPTION_PROPERTY, null);
            if (s != null) {
                try {
                    int i = Integer.parseInt(s, 10);
                    if (i > 0) {
                        return true;
                    }
                }
                catch (Exception e) {
                    return false;
                }

            }
        }

        return false;
    }

    public static class PropertyLoader {

        public static Properties load(final String filename) {
            // The anonymous subclass logs each lookup of an absent key through the one-argument
            // getProperty, then still returns null.
            Properties properties = new Properties() {

                @Override
                public String getProperty(String key) {
                    String s = super.getProperty(key);
                    if (s == null) {
                        log.error("getProperty(): Property missing from config file, "
                                  + key, MobileGIS.class);
                    }
                    return s;
                }
            };
            try {
                properties.load(new File(filename));
            }
            catch (IOException e) {
                log.error("Could not load properties file '" + filename
                          + "'. " + e.getMessage(), PropertyLoader.class);
                return null;
            }
            // Any value other than the exact string "true", including a missing key, turns DEBUG
            // off.
            DEBUG = "true".equals(properties.getProperty("gis.debug"));
            return properties;

        }

    }

    /** Prints to standard output */
    public static class Log implements Logger {

        /**
         * Shared across every call and instance; each method appends one line, prints it, then
         * empties the buffer for the next message.
         */
        private static final StringBuffer sb = new StringBuffer(200);// reuse
                                                                     // buffer

        @Override
        public final void info(String msg, Object src) {
            if (!DEBUG) {
                return; // break fast if debug is turned off
            }
            // Layout: level, Date.toString(), simple class name in brackets, the message, then the
            // thread name in parentheses.
            sb
                .append("INFO ")
                .append(new Date().toString())
                .append(" [")
                .append(getClassName(src))
                .append("] ")
                .append(msg)
                .append(" (")
                .append(Thread.currentThread().getName())
                .append(")");
            log(sb.toString());
            sb.delete(0, sb.length());
        }

        @Override
        public final void info(String s, Class clazz) {
            if (!DEBUG) {
                return;
            }
            sb
                .append("INFO ")
                .append(new Date().toString())
                .append(" [")
                .append(getClassName(clazz))
                .append("] ")
                .append(s)
                .append(" (")
                .append(Thread.currentThread().getName())
                .append(")");
            log(sb.toString());
            sb.delete(0, sb.length());
        }

        @Override
        public final void error(String msg, Object src) {
            // Error output is dropped as well when DEBUG is false.
            if (!DEBUG) {
                return; // break fast if debug is turned off
            }
            sb
                .append("ERROR ")
                .append(new Date().toString())
                .append(" [")
                .append(getClassName(src))
                .append("] ")
                .append(msg)
                .append(" (")
                .append(Thread.currentThread().getName())
                .append(")");
            log(sb.toString());
            sb.delete(0, sb.length());
        }

        @Override
        public final void error(String s, Class clazz) {
            if (!DEBUG) {
                return;
            }
            sb
                .append("ERROR ")
                .append(new Date().toString())
                .append(" [")
                .append(getClassName(clazz))
                .append("] ")
                .append(s)
                .append(" (")
                .append(Thread.currentThread().getName())
                .append(")");
            log(sb.toString());
            sb.delete(0, sb.length());
        }

        @Override
        public final synchronized void debug(String msg, Object src) {
            if (!DEBUG) {
                return; // break fast if debug is turned off
            }
            // Debug lines carry no timestamp, unlike info and error.
            sb
                .append("DEBUG ")
                .append(" [")
                .append(getClassName(src))
                .append("] ")
                .append(msg)
                .append(" (")
                .append(Thread.currentThread().getName())
                .append(")");
            log(sb.toString());
            sb.delete(0, sb.length());
        }

        @Override
        public final synchronized void debug(String msg, Class clazz) {
            if (!DEBUG) {
                return; // break fast if debug is turned off
            }
            sb
                .append("DEBUG ")
                .append(" [")
                .append(getClassName(clazz))
                .append("] ")
                .append(msg)
                .append(" (")
                .append(Thread.currentThread().getName())
                .append(")");
            log(sb.toString());
            sb.delete(0, sb.length());
        }

        /**
         * Accepts a Class or any instance and strips the package; e.g. java.util.Date gives Date,
         * and a nested class keeps its Outer$Inner form.
         */
        private final String getClassName(Object src) {
            String s;
            if (src instanceof Class) {
                s = ((Class) src).getName();
            }
            else {
                s = src.getClass().getName();
            }
            return s.substring(s.lastIndexOf('.') + 1);
        }

        /**
         * Public and non-final, so a subclass can redirect output while keeping the formatting.
         */
        public void log(String str) {
            System.out.println(str);
        }
    }
    /**
     * Static logger used by the loader and the lookup override; replacing it redirects their
     * messages.
     */
    public static Logger log = new MobileGIS.Log();
}
