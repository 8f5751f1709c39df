/*
 * Holds an integer X/Y point that is compared by value and written or read as two ints, with
 * unserialize reading them in the same order serialize writes them.
 */
package milator.map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class CanvasPoint {
	public CanvasPoint(int x, int y) {
		X = x;
		Y = y;
	}
	public CanvasPoint() {
		X = -1;
		Y = -1;
	}
	public boolean equals(Object obj) {
		CanvasPoint that = (CanvasPoint)obj;
		return (X==that.X && Y==that.Y);
	}
	/**
	 * XOR of the coordinates: (3,5) gives 6. Equal points always hash the same, while swapped
	 * points such as (5,3) collide.
	 */
	public int hashCode() {
		return (X^Y);
	}
	public void serialize(DataOutputStream oStream) throws IOException {
		oStream.writeInt(X);
		oStream.writeInt(Y);
	}
	public void unserialize(DataInputStream iStream) throws IOException {
	      try {
	           X = iStream.readInt();
	           Y = iStream.readInt();
	      }
	      catch(EOFException eofExcep)
	      {
	         throw new EOFException("Error reading Merc Point: " + eofExcep.getMessage());
	      }
	}
	
	
	public int X, Y;
	
}
