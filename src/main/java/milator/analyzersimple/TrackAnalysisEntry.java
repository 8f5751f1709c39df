/*
 * Holds summary figures for a track or segment: distance, number of speed samples, total time,
 * average and maximum speed, and the altitude range. These figures can be written to and read from
 * a fixed binary layout, and two summaries can be merged into one.
 */
package milator.analyzersimple;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TrackAnalysisEntry {
    public float max_altitude;
    public float min_altitude;

    public double distance;
    public float avg_speed;
    public float max_speed;
    public int num;
    public long totaltime;
    
    /**
     * The altitude bounds start at opposite extremes, so the first sample sets both. While min
     * exceeds max, the entry has no altitude yet, and merge relies on that.
     */
    public void reinit() {
        distance = 0.0f;
        num = 0;
        totaltime = 0;
        avg_speed = 0;
        max_speed = 0;
        min_altitude = Float.MAX_VALUE;
        max_altitude = -Float.MAX_VALUE;
    }
        
    public TrackAnalysisEntry() { 
    	reinit();
    }
    
    public String toString() {
        return "d=" + distance + ":n=" + num + ":t=" + totaltime + "avg="+avg_speed+"max="+max_speed ;
    }

    /**
     * Layout is double, int, long, then four floats, 36 bytes in all; unserialize must read the
     * same order.
     */
    public void serialize(DataOutputStream dos) throws IOException {
        dos.writeDouble(distance);
        dos.writeInt(num);
        dos.writeLong(totaltime);
        dos.writeFloat(avg_speed);
        dos.writeFloat(max_speed);
        dos.writeFloat(min_altitude);
        dos.writeFloat(max_altitude);        
    }

    public void unserialize(DataInputStream dis) throws IOException {
        distance = dis.readDouble();
        num = dis.readInt();
        totaltime = dis.readLong();
        avg_speed = dis.readFloat();
        max_speed = dis.readFloat();
        min_altitude = dis.readFloat();
        max_altitude = dis.readFloat();
    }

    /**
     * Distance and time add up, and the average is weighted by sample count. For example, avg 10
     * over 2 samples merged with avg 4 over 1 gives (20+4)/3 = 8. When both counts are zero, the
     * larger average is kept.
     */
    public void merge(TrackAnalysisEntry first) {
        distance += first.distance;
        totaltime += first.totaltime;
        if ((num + first.num) > 0) {
            avg_speed = (avg_speed * num + first.avg_speed * first.num) / (num + first.num);
        } else {
            avg_speed = Math.max(avg_speed, first.avg_speed);
        }
        num += first.num;
        max_speed = Math.max(max_speed, first.max_speed);

        //pick higher range.
        if (first.min_altitude <= first.max_altitude && (min_altitude > max_altitude
                || Math.abs(max_altitude - min_altitude) < Math.abs(first.max_altitude - first.min_altitude))) {
        	// Altitude ranges are not unioned: the other entry's range replaces this one only if
        	// it is valid and this one is empty or narrower. For example, 100..150 merged with
        	// 80..200 becomes 80..200.
        	min_altitude = first.min_altitude;
        	max_altitude = first.max_altitude;
        }
    }
}
