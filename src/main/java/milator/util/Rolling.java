/*
 * Moving average over the last size samples: a circular buffer holds them and a running total is
 * updated on each add, so getAverage divides once instead of summing the buffer.
 */
package milator.util;

public class Rolling
{
 private double total;
 private double samples[];

 private int size;
 private int index;

 private double _initValue;

 public Rolling(int size, double initValue)
 {
  total = 0;
  index = 0;
  _initValue = initValue;

  this.size = size;
  index = 0;
  total = size * initValue;
  samples = new double[size];

  for (int i=0; i<size; i++)
  {
   samples[i] = _initValue;
  }
 }

 public Rolling(int size)
 {
  this(size, 0);
 }

 public void reinit()
 {
  index = 0;
  total = size * _initValue;

  for (int i=0; i<size; i++)
  {
   samples[i] = _initValue;
  }
 }

 public void add(double x)
 {
  // Drops the oldest sample from the total before its slot is overwritten, so total stays equal to
  // the sum of all slots.
  total -= samples[index];
  samples[index] = x;
  total += x;
  if (++index == size) index = 0; // cheaper than modulus
 }

 public double getAverage()
 {
  return total/size;
 }
}
