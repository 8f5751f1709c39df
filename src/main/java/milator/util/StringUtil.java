/*
 * Static string helpers: splitting and replacing on literal text, case-insensitive prefix tests,
 * decoding a byte array as UTF-8 after passing it through EncryptionUtil.encrdecrinplace, and
 * formatting doubles with a precision chosen from the size of the fraction.
 */
package milator.util;

import java.util.Locale;

public class StringUtil
{
 public static final String DEGREE_SIGN = "\u00b0";

 public static String[] split(String str, String delimiter)
   throws IllegalArgumentException
 {
  int start = 0;
  String tokens[];

  if (str == null)
   throw new IllegalArgumentException("Input string cannot be null.");

  if (delimiter == null || delimiter.length() <= 0)
   throw new IllegalArgumentException(
     "Delimeter cannot be null or empty.");

  // Stripping one leading delimiter keeps the first token from being empty.
  if (str.startsWith(delimiter))
   str = str.substring(delimiter.length());

  // After this, every token, including the last, is followed by a delimiter, so the number of
  // delimiters equals the number of tokens; for example "a,,b" with "," becomes "a,,b," and yields
  // "a", "" and "b".
  if (!str.endsWith(delimiter))
   str = str + delimiter;

  int count = 0;
  int pos;
  int from = 0;
  do
  {
   pos = str.indexOf(delimiter, from);
   if (pos == -1)
    break;
   count++;
   from = pos + delimiter.length();
  } while (true);

  if (count == 0)
  {
   tokens = null;
   return tokens;
  }

  tokens = new String[count];
  int idx = 0;
  // Second pass cuts the text between consecutive delimiters into the array sized by the first
  // pass.
  do
  {
   from = str.indexOf(delimiter, start);
   if (from == -1)
    break;
   tokens[idx] = str.substring(start, from);
   start = from + delimiter.length();
   idx++;
  } while (true);

  return tokens;
 }

 public static String replaceAll(String input, String target, String replacement)
 {
  if (input == null)
   return "";
  StringBuffer buffer = new StringBuffer();

  int pos;
  int from = 0;
  String result = input;

  do
  {
   pos = result.indexOf(target, from);
   if (pos == -1)
    break;
   buffer.append(result.substring(0, pos));
   buffer.append(replacement);
   buffer.append(result.substring(pos + target.length()));
   result = buffer.toString();
   buffer.delete(0, buffer.length());
   // Scanning resumes after the inserted replacement, so a replacement that contains the target is
   // not replaced again; for example "xax" with "a" replaced by "aa" gives "xaax".
   from = pos + replacement.length();
  } while (true);
  return result;
 }

 public static boolean startsWithIgnoreCase(String str, String prefix)
 {
  if (str == null || prefix == null)
   return false;
  else
   return str.toLowerCase().startsWith(prefix.toLowerCase());
 }

 public static String BlcDataToNsString(byte data[])
 {
  EncryptionUtil.encrdecrinplace(data);

  String result;
  try
  {
   result = new String(data, "UTF-8");
  }
  catch (Exception e)
  {
   result = "";
  }
  return result;
 }

 public static String doubleToStringAutoPrec(double x)
 {
  String ret;
  // The cast truncates toward zero, so fracnum has the sign of x.
  int intnum = (int)x;
  double fracnum = x - intnum;
  // Whole-looking values print as integers and larger fractions print with one decimal; for
  // example 12.05 gives "12" and 3.47 gives "3.5".
  if (Math.abs(fracnum) < 0.1)
  {
   if (intnum != 0)
    ret = String.format(Locale.US, "%d", intnum);
   else // intnum = 0
   {
    // Small fractions below one get enough decimals to show their first significant digit; for
    // example 0.0042 gives "0.004".
    if (fracnum >= 0.01)
     ret = String.format(Locale.US, "%.2f", x);
    else if (fracnum >= 0.001)
     ret = String.format(Locale.US, "%.3f", x);
    else if (fracnum >= 0.0001)
     ret = String.format(Locale.US, "%.4f", x);
    else if (fracnum >= 0.00001)
     ret = String.format(Locale.US, "%.5f", x);
    else
     ret = String.format(Locale.US, "%d", 0);
   }
  }
  else // fractional bit > 0.1
   ret = String.format(Locale.US, "%.1f", x);
  return ret;
 }
}
