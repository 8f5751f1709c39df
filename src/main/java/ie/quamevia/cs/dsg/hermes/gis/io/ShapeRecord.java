/*
 * Holds one shape record: its index entry, its shapes (which start as an empty array), and named
 * attribute values, with equality decided by the index entry's id.
 */
package ie.quamevia.cs.dsg.hermes.gis.io;

import ie.quamevia.cs.dsg.hermes.gis.geometry.Shape;
import ie.quamevia.cs.dsg.hermes.gis.index.IndexEntry;
import ie.quamevia.cs.dsg.hermes.gis.tools.CaseInsensitiveMap;

public class ShapeRecord {
    public Shape[] shape;
    private CaseInsensitiveMap attributes;
    public IndexEntry index;
    public int numPoints;
    public int[] partOffsets;

    public boolean clipped;

    public ShapeRecord(IndexEntry index) {
	this.index = index;
	this.shape = new Shape[0];
	this.clipped = false;
    }

    /**
     * Replaces all earlier attributes; pairs with a null name or a null value are skipped, and
     * values must be at least as long as colNames.
     */
    public void setAttributes(String[] colNames, Object[] values) {
	if (attributes == null) {
	    attributes = new CaseInsensitiveMap();
	} else {
	    attributes.clear();
	}

	for (int i = 0; i < colNames.length; i++) {
	    if (values[i] != null && colNames[i] != null) {
		attributes.put(colNames[i], values[i]);
	    }
	}

    }

    /**
     * Returns null until setAttributes has been called, or when the name is absent.
     */
    public Object getAttribute(String name) {
	if (attributes == null) {
	    return null;
	}

	return attributes.get(name);
    }

    @Override
    public boolean equals(Object object) {
	if (object instanceof ShapeRecord) {
	    if (((ShapeRecord) object).index.id == index.id) {
		return true;
	    } else {
		return false;
	    }
	}
	return false;
    }

    @Override
    public String toString() {
	return "ShapeRecord: " + index.toString();
    }
}
