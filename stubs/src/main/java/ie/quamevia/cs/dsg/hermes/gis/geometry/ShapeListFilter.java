/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.io.ShapeRecord;

/** Chooses the records that ShapeList.filter keeps. */
public interface ShapeListFilter {
    boolean accept(ShapeRecord record);
}
