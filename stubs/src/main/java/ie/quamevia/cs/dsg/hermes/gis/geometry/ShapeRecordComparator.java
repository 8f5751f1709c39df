/*
 * Stand-in for a part of the mobile-GIS library in ie.quamevia that the first commit lacks:
 * written from its callers in this project, with only the members they use.
 */
package ie.quamevia.cs.dsg.hermes.gis.geometry;

import ie.quamevia.cs.dsg.hermes.gis.io.ShapeRecord;

import java.util.Comparator;

/** The order ShapeList.sort puts its records in. */
public abstract class ShapeRecordComparator implements Comparator<ShapeRecord> {
}
