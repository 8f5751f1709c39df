/*
 * execute runs each blocking step in order. It creates the folder, then fetches and parses the
 * parts list. For each part it downloads the zip, unzips it and deletes it, and only after all
 * parts succeed does it register the chart. The downloader and unzipper report through the
 * receiver callbacks, which store an error flag and message in shared fields. download and unzip
 * read those fields right after the blocking call and turn an error into an IOException, which run
 * reports once unless the download was cancelled.
 */
package milator.network;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import milator.storage.AppType;
import milator.storage.GetOrdersString;
import milator.storage.MapDb;
import milator.storage.RestUrls;
import milator.storage.TrackStorePreferences;
import milator.util.Cancellable;
import milator.util.FileUtil;

/**
 * Downloads one chart on the calling thread: asks the server for the chart's parts list,
 * downloads each part, unzips it into the chart's folder and registers the chart in MapDb.
 * Progress goes to statusUpdate, a failure to errorUpdate and the end to
 * allFilesDownloaded(map key). After cancel() the runner hears nothing more.
 *
 * The parts list is the server's reply to the map-parts request, f=map.xml and r=the map key
 * (RestUrls.getMapPartsHttpUrlParameters, POSTed to getMapPartsHttpUrlBase). It is kept as
 * map.xml in the chart's folder and reads:
 *
 *   <map key="US5MA1AM" dsn="US5MA1AM" name="Boston Harbor" version="2.0" size="123456"
 *        md5="9e10..." background="0">
 *     <part f="US5MA1AM_1.zip"/>
 *     <part f="US5MA1AM_2.zip"/>
 *   </map>
 *
 * key, dsn and name are the chart's map key, DSN and display name, version its version number,
 * size the bytes of all its parts, md5 the chart's checksum as MapDb keeps it and background 1 for
 * a background chart (0 or absent otherwise). Each part is
 * fetched with the same request and f=the part's name (RestUrls.getFileHttpUrlParameters); it is a
 * zip whose entries go into the chart's folder. A refusal is a single <error>text</error>, and its
 * text is reported.
 */
public class MapDownloader
	implements Runnable, Cancellable, MultipleFileDownloaderReceiver, FileUnzipperWatcher {
	private static final String PARTS_LIST_FILE = "map.xml";
	private Context _context;
	private String _mapKey;
	/**
	 * May be given with or without a trailing slash; the slash is added when file paths are built.
	 */
	private String _localPathName;
	private MapDownloaderRunner _runner;
	private boolean _cancelled;
	/**
	 * Overwritten by every downloadFinished and unzippingFinished, so it holds the result of the
	 * last file handled.
	 */
	private boolean _err;
	private String _errMsg;
	/**
	 * Hold the current helper so that cancel, from another thread, can abort it.
	 */
	private MultipleFileDownloader _mfd;
	private FileUnzipper _fuz;

	public MapDownloader(Context context, String mapKey, String localPathName,
			MapDownloaderRunner runner) {
		_context = context;
		_mapKey = mapKey;
		_localPathName = localPathName;
		_runner = runner;
		_cancelled = false;
		_err = false;
		_errMsg = "";
	}

	/**
	 * Parameters of the request for one file of this chart, signed; the parts list is f=map.xml.
	 */
	private Vector getRequestParameters(String fileName) {
		// Preferences are read for each request, so every file request uses the values current at
		// that moment.
		TrackStorePreferences prefs = TrackStorePreferences.getInstance();
		String orders = null;
		// Order data is gathered only for builds that bill in the app, and again for every file;
		// otherwise orders stays null.
		if (AppType.getInAppBillingNeeded()) {
			GetOrdersString gos = new GetOrdersString();
			gos.execute(_context);
			orders = gos.getOrdersString();
		}
		return RestUrls.getInstance().getFileHttpUrlParameters(_mapKey,
				MapDb.getInstance().getKeyList(), fileName,
				prefs.getUseSizeParam(), prefs.getSizeValue(), null, null,
				AppType.getPackageName(), orders, prefs.getTosAccepted(), false);
	}

	private void download(String fileName, String targetFile) throws IOException {
		_mfd = new MultipleFileDownloader(this);
		_mfd.addUrlFilePair(RestUrls.getInstance().getMapPartsHttpUrlBase(), targetFile,
				getRequestParameters(fileName));
		_mfd.execute();
		// A cancel ends here too. The message is whatever the last callback stored, which may be
		// empty.
		if (_err || _cancelled) {
			throw new IOException(_errMsg);
		}
	}

	private void unzip(String zipFile, String targetDir) throws IOException {
		_fuz = new FileUnzipper(this);
		_fuz.addFileToUnzip(zipFile, targetDir);
		_fuz.runForCurrentThread();
		// The zip is deleted before the error check, so a failed unzip still removes the part
		// file.
		FileUtil.deleteIOneFile(zipFile);
		if (_err) {
			throw new IOException(_errMsg);
		}
	}

	private static String attribute(Element e, String name, String defaultValue) {
		String value = e.getAttribute(name);
		// getAttribute returns "" for a missing attribute, so missing and empty both give the
		// default.
		return value.equals("") ? defaultValue : value;
	}

	private void execute() throws Exception {
		if (!FileUtil.createDirRecursive(_localPathName)) {
			throw new IOException("Could not create chart dir:" + _localPathName);
		}
		// For example, "charts/X" becomes "charts/X/", so dir + "map.xml" points inside the
		// folder.
		String dir = _localPathName.endsWith("/") ? _localPathName : _localPathName + "/";
		statusUpdate("Fetching the list of chart files...");
		// The parts list is saved in the chart folder and left there after the download.
		download(PARTS_LIST_FILE, dir + PARTS_LIST_FILE);
		Element map = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new File(dir + PARTS_LIST_FILE)).getDocumentElement();
		// A refusal arrives as a well-formed document whose root is error, and its text becomes
		// the reported message.
		if (map.getTagName().equals("error")) {
			throw new IOException(map.getTextContent());
		}
		// getElementsByTagName searches all descendants. A list with no parts registers the chart
		// without downloading any files.
		NodeList parts = map.getElementsByTagName("part");
		for (int i = 0; i < parts.getLength(); i++) {
			// Checked before each part; a cancel during a part makes download or unzip throw
			// instead.
			if (_cancelled) {
				return;
			}
			String part = ((Element) parts.item(i)).getAttribute("f");
			statusUpdate("Downloading part " + (i + 1) + " of " + parts.getLength() + "...");
			// Each part is unzipped as soon as it arrives, then deleted, so finished zips do not
			// pile up.
			download(part, dir + part);
			unzip(dir + part, dir);
		}
		if (_cancelled) {
			return;
		}
		// Runs only after every part succeeded. A size or version that cannot be parsed throws
		// NumberFormatException, which run reports as a download error. For example, size="123456"
		// and version="2.0" give 123456L and 2.0; missing attributes give 0 and 0.0.
		MapDb.getInstance().saveDownloadedMap(_mapKey, _localPathName,
				Long.parseLong(attribute(map, "size", "0")),
				Double.parseDouble(attribute(map, "version", "0")),
				map.getAttribute("background").equals("1"),
				map.getAttribute("md5"));
		if (!_cancelled) {
			_runner.allFilesDownloaded(_mapKey);
		}
	}

	public void run() {
		try {
			execute();
		} catch (Exception e) {
			if (!_cancelled) {
				// The message starts with the map key and carries the server's error text, a
				// callback's message or a parser's message.
				_runner.errorUpdate("Error downloading chart " + _mapKey + ": " + e.getMessage(), 0);
			}
		}
	}

	private void statusUpdate(String status) {
		if (!_cancelled) {
			_runner.statusUpdate(status);
		}
	}

	public void cancel() {
		// Set first, so when an aborted helper returns, download or unzip throws and run reports
		// nothing.
		_cancelled = true;
		try {
			if (_mfd != null) {
				_mfd.cancel();
			}
			if (_fuz != null) {
				_fuz.cancel();
			}
		} catch (Exception e) {
			// nothing to do here
		}
	}

	// MultipleFileDownloaderReceiver
	public void downloadStarting(String fileUrl) {
	}

	public void downloadFinished(String fileUrl, boolean isErr, String errMsg) {
		// Records the result of the one file just requested; download reads it once execute
		// returns.
		_err = isErr;
		_errMsg = errMsg;
	}

	public void allFilesDownloaded() {
	}

	// FileUnzipperWatcher
	public void unzippingEntry(String entryName) {
	}

	public void unzippingFinished(boolean isErr, String errMsg) {
		// A successful unzip resets _err to false, which clears the earlier download's result.
		_err = isErr;
		_errMsg = errMsg;
	}
}
