/*
 * SAX exception that also carries an integer error code, read back through getErrorCode.
 */
package milator.util;

import org.xml.sax.SAXException;

public class SAXExceptionWithErrorCode extends SAXException
{
 int _errorCode;

 public SAXExceptionWithErrorCode(String message, int errorCode)
 {
  super(message);
  _errorCode = errorCode;
 }

 public int getErrorCode() {return _errorCode;}
}
