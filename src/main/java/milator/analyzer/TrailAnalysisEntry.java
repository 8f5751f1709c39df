/*
 * Holds running totals for travel over one feature: distance, sample count, time, average and top
 * speed, and altitude. It can be reset, written and read in a fixed binary order, and merged with
 * another entry.
 */
package milator.analyzer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TrailAnalysisEntry  
{ 
    public double distance;
    public int num;
    public long totaltime;
    public float avg_speed;
    public float max_speed;
    public float altitude;

    
    public void reinit(){
			this.distance=0;
			this.num=0;
			this.totaltime=0;
			this.avg_speed=0;
			this.max_speed=0;
			this.altitude=0;
    }

    public TrailAnalysisEntry(){
			reinit(); 
    } 

    @Override
    public String toString() {
			return "d=" + distance + ":n=" + num + ":t=" + totaltime + "avg=" + avg_speed + "max=" + max_speed+"alt=" + altitude;
    } 

    /**
     * Field order here must match unserialize: double, int, long and three floats, 32 bytes in
     * all.
     */
    public void serialize(DataOutputStream os) throws IOException { 
			os.writeDouble(distance); 
			os.writeInt(num); 
			os.writeLong(totaltime); 
			os.writeFloat(avg_speed); 
			os.writeFloat(max_speed);
			os.writeFloat(altitude);
    } 

    public void unserialize(DataInputStream is) throws IOException { 
			distance = is.readDouble(); 
			num = is.readInt();
			totaltime = is.readLong(); 
			avg_speed = is.readFloat(); 
			max_speed = is.readFloat();
			altitude = is.readFloat();
    } 

    /**
     * avg_speed becomes a mean weighted by num: 10 with num 3 and 20 with num 1 give 12.5. With
     * both counts zero the larger average is kept. Altitude becomes the sum of magnitudes: -50 and
     * 30 give 80.
     */
    public void merge(TrailAnalysisEntry e) { 
	
			this.distance += e.distance; 
			this.totaltime += e.totaltime; 
			int num = this.num + e.num; 
			if (num > 0) { 
				this.avg_speed = ((this.avg_speed * this.num) + 
							(e.avg_speed * e.num))/num;	
			} else { 
				this.avg_speed = Math.max(this.avg_speed, e.avg_speed); 
			} 
			this.num += e.num;
			max_speed = Math.max(this.max_speed, e.max_speed);
			this.altitude = Math.abs(this.altitude) + Math.abs(e.altitude);
    } 
};
