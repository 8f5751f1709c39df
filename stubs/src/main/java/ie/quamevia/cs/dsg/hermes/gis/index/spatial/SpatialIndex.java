/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.index.spatial;

import ie.quamevia.cs.dsg.hermes.gis.tools.benchmark.IOAccounting;

/** A spatial index of shape records. */
public interface SpatialIndex extends IOAccounting {
}
