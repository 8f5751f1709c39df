/*
 * Defines the feature type codes and keeps a table from integer index to FeatureAttributes.
 * addEntry builds an attributes object and stores it under its index, getFeatureAttributes looks
 * it up by the same index, and getTypeString turns a type code into a display word.
 */
package milator.storage;

import milator.util.IntEnumeration;
import milator.util.IntHashtable;

public class FeatureAttributesTable
{
     public static short GREEN_TRAIL   = (short)0x00;
     public static short BLUE_TRAIL    = (short)0x01;
     public static short BLACK_TRAIL   = (short)0x02;
     public static short LIFT          = (short)0x03;
     public static short RUN           = (short)0x04;
     public static short UKNOWN_TRAIL  = (short)0x05;
     public static short RED_TRAIL     = (short)0x06;

     /**
      * The number of codes, 6 + 1 = 7, which holds only while RED_TRAIL stays the highest code.
      */
     public static int NUM_TYPES=RED_TRAIL+1;

     private IntHashtable _table;

    public FeatureAttributesTable()
    {
        _table = new IntHashtable();
    }

   public void addEntry(int idx, String name, short type, double length, short numSeg)
   {
       FeatureAttributes attr = new FeatureAttributes(name, type, length, numSeg);
       _table.put(idx, attr);
   }

   public FeatureAttributes getFeatureAttributes(int nameIdx)
   {
       Object obj = _table.get(nameIdx);
       return (FeatureAttributes) obj;
   }

   public void clear()
   {
       if (_table != null)
          _table.clear();
   }

   public void print()
   {
       // Writes every stored entry to standard output as its key followed by
       // FeatureAttributes.toString.
       IntEnumeration keys = _table.keys();
       while (keys.hasMoreElements()) {
           int key = keys.nextElement();
           FeatureAttributes f = getFeatureAttributes(key);
           System.out.println("id = " + key + ": " + f.toString());
       }

   }

   /**
    * UKNOWN_TRAIL and any code outside 0 to 6 both map to "unknown"; for example 9 gives "unknown"
    * and 3 gives "lift".
    */
   public static String getTypeString(short t)
   {
       if (t == GREEN_TRAIL)
            return("green");
       else if (t == BLUE_TRAIL)
            return("blue");
       else if (t == BLACK_TRAIL)
            return("black");
       else if (t == LIFT)
            return("lift");
       else if (t == RUN)
            return("run");
       else if (t == UKNOWN_TRAIL)
            return("unknown");
       else if (t == RED_TRAIL)
            return("red");
       else
           return("unknown");
   }
}
