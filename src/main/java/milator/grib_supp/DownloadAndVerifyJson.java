/*
 * Downloads a URL, checks that the body parses as JSON, saves it to a file and reports the outcome
 * to a listener. The body is decoded with StringUtil.BlcDataToNsString when the encrypted flag is
 * set and as UTF-8 otherwise, and the same flag picks the matching file writer. Network,
 * validation and write failures all end in the same single callback carrying the text, an error
 * flag, a message and the file path. execute works on the calling thread, and run lets the object
 * be handed to a Thread.
 */
package milator.grib_supp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milator.util.Cancellable;
import milator.util.FileUtil;
import milator.util.HttpUtil;
import milator.util.StringUtil;

class DownloadAndVerifyJson implements Runnable, Cancellable {
    public interface DownloadAndVerifyJsonListener {
        void availableJsonAsTextString(String text, boolean err, String errStr, String fileUrl);
    }

    private String _url;
    private String _fileUrl;
    private boolean _isJsonEncrypted;
    private DownloadAndVerifyJsonListener _listener;

    private String _text;
    /**
     * Cancelling only suppresses the callback; a download or file write already under way still
     * completes.
     */
    private boolean _cancelled;
    private boolean _err;
    private String _errStr;

    DownloadAndVerifyJson(DownloadAndVerifyJsonListener listener, String url, String fileUrl, boolean isJsonEncrypted) {
        _listener = listener;
        _url = url;
        _fileUrl = fileUrl;
        _isJsonEncrypted = isJsonEncrypted;
        _text = "";
        _cancelled = false;

        _err = false;
        _errStr = "";
    }

    public void cancel() {
        _cancelled = true;
    }

    private boolean getCancelled() {
        return _cancelled;
    }

    /**
     * A JSONException from the object parse falls back to an array parse, so either a JSON object
     * or array is accepted; any other exception gives false.
     */
    private static boolean isJSONValid(String test) {
        try {
            JSONObject jsonObject = new JSONObject(test);
        } catch (JSONException ex) {
            try {
                JSONArray jsonArray = new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }


    private void issueCallback() {
        // The cancel flag is checked only here, after all work is done.
        if (_listener != null && getCancelled() == false) {
            _listener.availableJsonAsTextString(_text, _err, _errStr, _fileUrl);
        }
    }

    private void fetchOverNetwork() {
        boolean errFlag = false;
        String errorStr = "";

        byte[] bytes = null;
        try {
            HttpUtil httpUtil = new HttpUtil();
            bytes = httpUtil.fetchUrlData(_url);
        } catch (Exception e) {
            errFlag = true;
            errorStr = e.toString();
        }

        // bytes stays null on failure, and setUrlData reads them only when no error was flagged.
        setUrlData(bytes, errFlag, errorStr);
    }

    private void setUrlData(byte[] byteArray, boolean errorFlag, String errorStr) {
        String dataString = "";
        if (errorFlag) {
            if (errorStr == null) {
                errorStr = "";
            }

            _err = true;
            _errStr = errorStr;
        } else {
            if (_isJsonEncrypted) {
                dataString = StringUtil.BlcDataToNsString(byteArray);
            } else {
                try {
                    // A decoding failure is swallowed, leaving the initial empty text to go
                    // through the validity check.
                    dataString = new String(byteArray, "UTF-8");
                } catch (Exception e) {
                }
            }
            // Stored before validation, so the listener gets the raw text even when it reports
            // invalid JSON.
            _text = dataString;
            boolean valid = isJSONValid(dataString);
            if (!valid) {
                _err = true;
                _errStr = "Json is invalid.";
            } else {
                // The file is written only after the text validates, and a write failure turns the
                // result into an error.
                try {
                    if (_isJsonEncrypted) {
                        FileUtil.writeBlcTextToFile(_fileUrl, _text);
                    } else {
                        FileUtil.writeStringToFile(_fileUrl, _text);
                    }
                } catch (Exception e) {
                    _err = true;
                    _errStr = e.toString();
                }
            }
        }

        issueCallback();
    }

    void execute() {
        fetchOverNetwork();
    }

    public void run() {
        execute();
    }
}
