/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.tools.benchmark;

/** Counts of the bytes an index has read from and written to its storage. */
public interface IOAccounting {
    int getBytesWritten();
    int getBytesRead();
}
