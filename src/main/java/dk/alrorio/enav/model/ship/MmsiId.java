/*
 * Identifies a maritime party by an int MMSI; equality, hash code and text form rest on that
 * number alone.
 */
package dk.alrorio.enav.model.ship;

import dk.dma.enav.model.MaritimeId;

public class MmsiId extends MaritimeId {
    private static final long serialVersionUID = 1L;
    private final int mmsi;

    public MmsiId(int mmis) {
        super("mmsi");
        this.mmsi = mmis;
    }

    @Override
    public int hashCode() {
        return mmsi;
    }

    @Override
    public boolean equals(Object other) {
        // Null fails instanceof, so it returns false without reaching the typed overload.
        return other instanceof MmsiId && equals((MmsiId) other);
    }

    public boolean equals(MmsiId other) {
        return mmsi == other.mmsi;
    }

    @Override
    public String toString() {
        return "mmsi://" + mmsi;
    }

}
