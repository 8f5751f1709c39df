/*
 * Holds one map feature's name, type code, length and segment count, set in the constructor, and
 * classifies the feature by comparing its type with the codes in FeatureAttributesTable.
 */
package milator.storage;

public class FeatureAttributes
{
    String _name;
    short _type;
    double _length;
    short _numSegments;

    public FeatureAttributes(String name, short type, double length, short numSegments)
    {
        _name = name;
        _type = type;
        _length = length;
        _numSegments = numSegments;
    }

    public String getName()
    {
        return _name;
    }

    public short getType()
    {
        return _type;
    }

    public double getLength()
    {
        return _length;
    }

    public short getNumSegments()
    {
        return _numSegments;
    }

    public boolean isLift()
    {
        return (_type == FeatureAttributesTable.LIFT);
    }

    public boolean isTrail()
    {
        // Anything that is not a lift counts as a trail, including RUN, UKNOWN_TRAIL and codes
        // outside the defined range.
        return (_type != FeatureAttributesTable.LIFT);
    }

    public String toString()
    {
        return "name= " + _name + ":type=" + _type + ":length=" + _length + ":numseg=" + _numSegments;
    }

}
