/*
 * Mutable holder that groups three short values in public fields.
 */
package milator.util;

public class ShortTriplet
{
 public short _first;
 public short _second;
 public short _third;

 public ShortTriplet(short one, short two, short three)
 {
  _first = one;
  _second = two;
  _third = three;
 }
}
