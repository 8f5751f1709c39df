/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis;

public interface Logger {
    void info(String msg, Object src);
    void info(String msg, Class clazz);
    void error(String msg, Object src);
    void error(String msg, Class clazz);
    void debug(String msg, Object src);
    void debug(String msg, Class clazz);
}
