/*
 * Holds a fixed number of nearest-edge results, kept sorted by ascending distance so that index 0
 * is the closest. coordinates interleaves each result's longitude and latitude at positions 2i and
 * 2i+1.
 */
package milator.routeassist;

public class RtreeLookupResults
{
    public int   []  edgeids;      // edge indices
    public float[]  distances;    // distances of perpendiculars
    public float [] coordinates; // coordinates of perpendicular points
    public int       numresults;  // the actual number of results in the results array.

    private static final int DEFAULT_NUM_RESULTS = 6;

    public RtreeLookupResults()
    {
        this(DEFAULT_NUM_RESULTS);
    }

    public RtreeLookupResults(int numresults)
    {
        edgeids = new int[numresults];
        distances = new float[numresults];
        // Two floats per result.
        coordinates = new float[numresults<<1];

        init();
    }

    /**
     * Resets every slot to empty: edge -1, distance Float.MAX_VALUE and NaN coordinates.
     */
    public void init()
    {
        this.numresults = 0;
        int arraySize = edgeids.length;
        for (int i=0; i<arraySize; i++)
        {
            edgeids[i] = -1;
            distances[i] = Float.MAX_VALUE;
            coordinates[(i<<1)] = Float.NaN;
            coordinates[(i<<1)+1] = Float.NaN;
        }
    }

    /**
     * Inserts at the first slot holding a larger distance, shifting later entries one step down
     * and dropping the last when full. With the default capacity of 6 and a full array, a distance
     * not below the sixth is ignored. An equal distance goes after those already stored.
     */
    public void addResult(int edgeid, float distance, float longitude, float latitude)
    {
        int arraySize = this.edgeids.length;
        for (int i=0; i< arraySize; i++)
        {
            if (distance < this.distances[i])
            {
                if (this.edgeids[i] != -1)
                {
                    //shift all the remaining contents
                    for (int j= arraySize-2; j>=i; j--)
                    {
                        this.edgeids[j+1] = this.edgeids[j];
                        this.distances[j+1] = this.distances[j];
                        this.coordinates[((j+1)<<1)] = this.coordinates[(j<<1)];
                        this.coordinates[((j+1)<<1)+1] = this.coordinates[(j<<1)+1];
                    }
                }
                this.distances[i] = distance;
                this.edgeids[i] = edgeid;
                this.coordinates[(i << 1)] = longitude;
                this.coordinates[(i << 1) + 1] = latitude;
                
                if (this.numresults < arraySize)
                {
                    this.numresults++;
                }
                
                break;
            }
        }
    }
}
