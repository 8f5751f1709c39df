// Stand-in for the app's servers (chart, search, key, subscription, station, routing, place-search, upload, rating,
// tile-JSON, weather-tile and sync servers): one plain HTTP server on 127.0.0.1 that answers every path the app calls
// from its own data set (stubs/server/data). It checks the request signature and the routing token as the app computes
// them. It sells nothing: it knows no activation key, subscription or trial until a test's own call adds one.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MarineServer
{
	/** The secrets the app signs with (RestUrls: CONST1 + CONST2, and the routing token's). */
	static final String SIGNING_SECRET = "<signing-secret-part-1>" + "<signing-secret-part-2>";
	static final String ROUTE_TOKEN_SECRET = "<route-token-secret>";
	/** Countries whose station predictions need no subscription (as the app's own purchase check). */
	static final String[] FREE_TIDE_COUNTRIES = { "AU", "CA", "DE", "NL", "NO", "NZ", "US" };

	/** A subscription as the server lists it: type, start and length. */
	public static class Subscr
	{
		public final String type;
		public final long startMillis;
		public final double expirySecs;

		public Subscr(String type, long startMillis, double expirySecs)
		{
			this.type = type;
			this.startMillis = startMillis;
			this.expirySecs = expirySecs;
		}

		public boolean valid()
		{
			return Math.abs(System.currentTimeMillis() - startMillis) / 1000.0 < expirySecs;
		}
	}

	static class ActivationKey
	{
		int usesLeft;
		Subscr subscr;
		final Set<String> devices = new HashSet<>();
	}

	/** One uploaded track, as received. */
	public static class Upload
	{
		public String uuid, email, fileName;
		public byte[] gzippedGpx;
		public Map<String, String> fields = new LinkedHashMap<>();
	}

	private final ServerData _data;
	private HttpServer _http;
	private final Map<String, ActivationKey> _keys = new ConcurrentHashMap<>();
	private final Map<String, List<Subscr>> _subscriptions = new ConcurrentHashMap<>();
	private final List<Upload> _uploads = new CopyOnWriteArrayList<>();
	private final List<List<String[]>> _stats = new CopyOnWriteArrayList<>();
	private final List<List<String[]>> _searchDetails = new CopyOnWriteArrayList<>();
	private String _ratingParams;
	private volatile int _chartRate;

	public MarineServer(File dataDir) throws IOException
	{
		_data = new ServerData(dataDir);
		_ratingParams = _data.text("rparams.xml").replaceFirst("(?s)^<!--.*?-->\\s*", "");
	}

	/** Starts on 127.0.0.1 at the port (0 picks a free one). */
	public MarineServer start(int port) throws IOException
	{
		_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_http.createContext("/", this::handle);
		_http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "local-server");
			t.setDaemon(true);
			return t;
		}));
		_http.start();
		return this;
	}

	public void stop()
	{
		if (_http != null)
			_http.stop(0);
	}

	public int getPort()
	{
		return _http.getAddress().getPort();
	}

	/** host:port as the app's server setting (system property milator.server) takes it. */
	public String getHostAndPort()
	{
		return "127.0.0.1:" + getPort();
	}

	private String base()
	{
		return "http://" + getHostAndPort();
	}

	// ---- the calls a test makes: purchases and trials exist only through these ----

	/** Adds an activation key with uses left, unlocking a subscription (e.g. "usmarine", and its country's charts) for its devices. */
	public void addKey(String key, int uses, String subscrType, long startMillis, double expirySecs)
	{
		ActivationKey k = new ActivationKey();
		k.usesLeft = uses;
		k.subscr = new Subscr(subscrType, startMillis, expirySecs);
		_keys.put(key, k);
	}

	/** Lists a subscription (valid or expired by its dates) for a device id. */
	public void addSubscription(String deviceId, String subscrType, long startMillis, double expirySecs)
	{
		_subscriptions.computeIfAbsent(deviceId, d -> new CopyOnWriteArrayList<>())
			.add(new Subscr(subscrType, startMillis, expirySecs));
	}

	/** Lists a trial (marine_trial) for a device id. */
	public void addTrial(String deviceId, long startMillis, double expirySecs)
	{
		addSubscription(deviceId, "marine_trial", startMillis, expirySecs);
	}

	public List<Upload> getUploads()
	{
		return _uploads;
	}

	/** The app-rating statistics received (update_event and rparams requests), as key/value pairs. */
	public List<List<String[]>> getStats()
	{
		return _stats;
	}

	public List<List<String[]>> getSearchDetails()
	{
		return _searchDetails;
	}

	public void setRatingParams(String xml)
	{
		_ratingParams = xml;
	}

	/** Sends chart files (parts lists and parts) at that many bytes a second, as a slow link; 0 sends them at once. */
	public void setChartRate(int bytesPerSecond)
	{
		_chartRate = bytesPerSecond;
	}

	// ---- dispatch ----

	private static class Reply extends Exception
	{
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body)
		{
			super(null, null, false, false);
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply xml(String s)
	{
		return new Reply(200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(String s)
	{
		return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply json(String s)
	{
		return new Reply(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply refused(String why)
	{
		return new Reply(403, "text/xml; charset=utf-8", ("<error>" + esc(why) + "</error>").getBytes(StandardCharsets.UTF_8));
	}

	private static Reply notFound(String what)
	{
		return new Reply(404, "text/plain; charset=utf-8", ("Not found: " + what).getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex) throws IOException
	{
		Reply r;
		try
		{
			Params p = Params.read(ex);
			route(ex.getRequestURI().getPath(), p);
			r = notFound(ex.getRequestURI().getPath());
		}
		catch (Reply reply)
		{
			r = reply;
		}
		catch (Exception e)
		{
			r = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		int rate = "/stores/get_new_map_file_marine/".equals(ex.getRequestURI().getPath()) ? _chartRate : 0;
		try (OutputStream os = ex.getResponseBody())
		{
			int step = rate > 0 ? Math.max(1, rate / 10) : Math.max(1, r.body.length);
			for (int off = 0; off < r.body.length; off += step)
			{
				os.write(r.body, off, Math.min(step, r.body.length - off));
				os.flush();
				if (rate > 0)
					sleep(100);
			}
		}
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void route(String path, Params p) throws Exception
	{
		switch (path)
		{
			case "/stores/get_maps_status/": verifyKey(p);
			case "/stores/get_subscriptions/": subscriptions(p);
			case "/stores/get_new_map_file_marine/": mapFile(p);
			case "/stores/searchmarine": search(p);
			case "/stores/marine_dsn_to_map_id": dsnToKey(p);
			case "/stores/get_dsns_for_migration/": signed(p); throw xml("<keydsns></keydsns>");
			case "/stores/get_static_file/": staticFile(p);
			case "/stores/get_marine_station/": station(p);
			case "/stores/upload_tracks_to_account":
			case "/stores/upload_tracks_nautical":
			case "/en/ffupload.php": upload(p);
			case "/main/update_event/": _stats.add(p.pairs); throw text("OK");
			case "/static_html/maps.t": resortList("USA");
			case "/static_html/ca_maps.t": resortList("CAN");
			case "/static_html/nz_maps.t": resortList("NZL");
			case "/static_html/s/infile.txt": syncList();
			case "/static_html/test.txt": throw text("OK");
			case "/waterrouting": waterRoute(p);
			case "/api": places(p, false);
			case "/reverse": places(p, true);
			case "/searchdetail": _searchDetails.add(p.pairs); throw json("{}");
			case "/native_relieftiles_webclient/myinfo.json": throw tileJson("relief", "png", null);
			default:
		}
		if (path.startsWith("/main/"))
			throw new Reply(200, "text/html; charset=utf-8", ("<html><body><p>Local stand-in for the app's web site: "
				+ esc(path) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		if (path.startsWith("/static_html/global_area_gen_") && path.endsWith(".zip"))
			tileIntervals(path.substring("/static_html/global_area_gen_".length(), path.length() - 4));
		if (path.startsWith("/static_html/s/") && path.endsWith(".gpx.gz"))
			syncedFile(path.substring("/static_html/s/".length(), path.length() - 7));
		if (path.startsWith("/basemaps/") && path.endsWith(".json"))
			baseMapJson(path.substring("/basemaps/".length(), path.length() - 5));
		if (path.startsWith("/files/") && path.indexOf('/', 7) < 0 && new File(_data.dir, "files/" + path.substring(7)).isFile())
			throw new Reply(200, "application/octet-stream", // a web page's file, for "Import from Web"
				java.nio.file.Files.readAllBytes(new File(_data.dir, "files/" + path.substring(7)).toPath()));
		if (path.startsWith("/weather/") && (path.endsWith("/blc_predtiles.json") || path.endsWith("/myinfo.json")))
			weatherJson(path.substring("/weather/".length(), path.lastIndexOf('/')));
		String[] tile = path.split("/");
		if (path.startsWith("/weather/") && tile.length == 6 && tile[5].endsWith(".pbf") && WeatherJson.forecastTypes(tile[2]) != null)
			throw new Reply(200, "application/x-protobuf", WeatherJson.tile(_data, WeatherJson.forecastTypes(tile[2]),
				Integer.parseInt(tile[3]), Integer.parseInt(tile[4]), Integer.parseInt(tile[5].substring(0, tile[5].length() - 4))));
	}

	// ---- signatures ----

	static String md5(String s) throws Exception
	{
		return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	/** The app's request signature: MD5 of the secret, then every pair but sig sorted by key, then value. */
	static String signature(List<String[]> pairs) throws Exception
	{
		List<String[]> v = new ArrayList<>();
		for (String[] kv : pairs)
			if (!kv[0].equals("sig"))
				v.add(kv);
		v.sort(Comparator.<String[], String>comparing(kv -> kv[0]).thenComparing(kv -> kv[1]));
		StringBuilder sb = new StringBuilder(SIGNING_SECRET);
		for (String[] kv : v)
			sb.append(kv[0]).append(kv[1]);
		return md5(sb.toString());
	}

	private static void signed(Params p) throws Exception
	{
		String sig = p.get("sig");
		if (sig == null || !sig.equalsIgnoreCase(signature(p.pairs)))
			throw refused("Invalid request signature.");
	}

	/** The routing token: base64url (no padding) of MD5 of the values in order, a space and the secret. */
	static String routeToken(String... values) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (String s : values)
			sb.append(s);
		sb.append(' ').append(ROUTE_TOKEN_SECRET);
		byte[] d = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(d).replace("=", "").replace('+', '-').replace('/', '_');
	}

	// ---- keys and subscriptions ----

	private void verifyKey(Params p) throws Exception
	{
		signed(p);
		String device = p.get("i");
		int left = -1;
		ActivationKey k = p.get("k") == null ? null : _keys.get(p.get("k"));
		if (k != null)
		{
			synchronized (k)
			{
				if (k.devices.contains(device))
					left = k.usesLeft;
				else if (k.usesLeft > 0)
				{
					k.usesLeft--;
					k.devices.add(device);
					left = k.usesLeft;
				}
			}
		}
		StringBuilder sb = new StringBuilder().append(left).append('\n');
		for (ServerData.Chart c : _data.charts)
			if (left >= 0 && k.subscr.type.equalsIgnoreCase(twoLetter(c.country) + "marine"))
				sb.append(c.key).append('\n');
		throw text(sb.toString());
	}

	/** The subscriptions of a device: its own and those of the activation keys bound to it. */
	List<Subscr> subscriptionsOf(String device, List<String> keys)
	{
		List<Subscr> out = new ArrayList<>(_subscriptions.getOrDefault(device, List.of()));
		for (String key : keys)
		{
			ActivationKey k = _keys.get(key);
			if (k != null && k.devices.contains(device))
				out.add(k.subscr);
		}
		return out;
	}

	private void subscriptions(Params p) throws Exception
	{
		signed(p);
		StringBuilder sb = new StringBuilder("<subscriptions>");
		for (Subscr s : subscriptionsOf(p.get("i"), p.all("k")))
			sb.append("<subscr subscrtype=\"").append(esc(s.type)).append("\" disableexpiry=\"").append((long) s.expirySecs)
				.append("\" sts=\"").append(s.startMillis / 1000).append("\"/>");
		throw xml(sb.append("</subscriptions>").toString());
	}

	/** As the app's tide check: a valid "<cc>tides" subscription, or only trials with one still valid. */
	boolean mayGetPredictions(String device, List<String> keys, String cc2)
	{
		if (List.of(FREE_TIDE_COUNTRIES).contains(cc2))
			return true;
		List<Subscr> subs = subscriptionsOf(device, keys);
		boolean onlyTrials = !subs.isEmpty(), validTrial = false;
		for (Subscr s : subs)
		{
			if (s.type.equals("marine_trial"))
				validTrial |= s.valid();
			else
				onlyTrials = false;
			if (s.valid() && s.type.equalsIgnoreCase(cc2 + "tides"))
				return true;
		}
		return onlyTrials && validTrial;
	}

	// ---- charts ----

	/** The parts list (f=map.xml) of the chart r, in the format MapDownloader reads, or one of its parts (f=part name). */
	private void mapFile(Params p) throws Exception
	{
		signed(p);
		ServerData.Chart c = _data.chartByKey(p.get("r") == null ? "" : p.get("r"));
		if (c == null)
			throw xml("<error>No chart with key " + esc(p.get("r")) + ".</error>");
		byte[] part = chartPart(c);
		String partName = c.key + ".zip";
		if ("map.xml".equals(p.get("f")))
			throw xml("<map key=\"" + esc(c.key) + "\" dsn=\"" + esc(c.dsn) + "\" name=\"" + esc(c.name) + "\" version=\"1\" size=\""
				+ part.length + "\" md5=\"" + hex(MessageDigest.getInstance("MD5").digest(part)) + "\" background=\"0\">"
				+ "<part f=\"" + esc(partName) + "\"/></map>");
		if (partName.equals(p.get("f")))
			throw new Reply(200, "application/zip", part);
		throw notFound(p.get("f"));
	}

	/** A chart's file: the chart from the index as a GeoJSON feature, zipped. */
	static byte[] chartPart(ServerData.Chart c) throws IOException
	{
		StringBuilder coords = new StringBuilder();
		for (int i = 0; i + 1 < c.polygon.length; i += 2)
			coords.append(i == 0 ? "" : ",").append('[').append(c.polygon[i]).append(',').append(c.polygon[i + 1]).append(']');
		String json = "{\"type\":\"Feature\",\"properties\":{\"key\":\"" + c.key + "\",\"dsn\":\"" + c.dsn + "\",\"name\":\"" + c.name
			+ "\",\"scale\":" + c.scale + "},\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[" + coords + "]]}}";
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put(c.key + ".json", json.getBytes(StandardCharsets.UTF_8));
		return zip(files);
	}

	private static String unquote(String s)
	{
		if (s != null && s.length() >= 2 && s.startsWith("'") && s.endsWith("'"))
			return s.substring(1, s.length() - 1);
		return s;
	}

	private void search(Params p) throws Exception
	{
		signed(p);
		String fname = unquote(p.get("fname")), state = unquote(p.get("state")), country = p.get("country");
		double lat = p.number("lat"), lon = p.number("lon");
		double tllon = p.number("tllon"), tllat = p.number("tllat"), brlon = p.number("brlon"), brlat = p.number("brlat");
		ServerData.Chart near = p.get("r") == null ? null : _data.chartByKey(p.get("r"));
		if (near != null)
		{
			double[] c = near.centroid();
			lon = c[0];
			lat = c[1];
		}
		List<Object[]> found = new ArrayList<>();
		for (ServerData.Chart c : _data.charts)
		{
			double[] b = c.bbox(), ctr = c.centroid();
			if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(c.country))
				continue;
			if (fname != null && !fname.isEmpty() && !(c.name + "|" + String.join("|", c.features) + "|" + c.dsn).toLowerCase(Locale.ENGLISH)
				.contains(fname.toLowerCase(Locale.ENGLISH)))
				continue;
			if (state != null && !state.isEmpty() && !state.startsWith("All ") && !state.startsWith("<") && !state.equalsIgnoreCase(c.state))
				continue;
			if (!Double.isNaN(tllon) && !Double.isNaN(brlat)
				&& (b[2] < tllon || b[0] > brlon || b[3] < brlat || b[1] > tllat))
				continue;
			double dm = 0;
			if (!Double.isNaN(lat) && !Double.isNaN(lon) && !(lon >= b[0] && lon <= b[2] && lat >= b[1] && lat <= b[3]))
				dm = ServerData.distance(lon, lat, ctr[0], ctr[1]);
			if (near != null && dm > 100000)
				continue;
			found.add(new Object[] { c, dm });
		}
		found.sort(Comparator.comparingDouble(o -> (Double) o[1]));
		StringBuilder sb = new StringBuilder("<results>");
		short id = 0;
		for (Object[] o : found)
		{
			ServerData.Chart c = (ServerData.Chart) o[0];
			double[] ctr = c.centroid();
			sb.append("<Q><CN>").append(esc(c.name)).append("</CN><ST>").append(esc(c.state)).append("</ST>");
			for (String f : c.features)
				sb.append("<F N=\"").append(esc(f)).append("\"/>");
			sb.append("<SC>").append(c.scale).append("</SC><DM>").append((float) (double) (Double) o[1]).append("</DM><ID>").append(id++)
				.append("</ID><DOWNLOAD_DSNS><keydsn key=\"").append(esc(c.key)).append("\" dsn=\"").append(esc(c.dsn))
				.append("\"/></DOWNLOAD_DSNS><POLYGON>");
			for (int i = 0; i < c.polygon.length; i++)
				sb.append(i == 0 ? "" : ",").append(c.polygon[i]);
			sb.append("</POLYGON><XCENTROID>").append(ctr[0]).append("</XCENTROID><YCENTROID>").append(ctr[1]).append("</YCENTROID></Q>");
		}
		throw xml(sb.append("</results>").toString());
	}

	private void dsnToKey(Params p) throws Exception
	{
		signed(p);
		StringBuilder sb = new StringBuilder("<keydsns>");
		for (String dsn : p.all("dsn"))
			for (ServerData.Chart c : _data.charts)
				if (c.dsn.equalsIgnoreCase(dsn))
					sb.append("<keydsn key=\"").append(esc(c.key)).append("\" dsn=\"").append(esc(dsn)).append("\"/>");
		throw xml(sb.append("</keydsns>").toString());
	}

	/** The featured-map list of a country: lines __L1 and the country, __L2 and a state, __L3, a chart's name and key. */
	private void resortList(String country) throws Reply
	{
		StringBuilder sb = new StringBuilder("__L1\n" + country + "\n");
		String state = null;
		List<ServerData.Chart> charts = new ArrayList<>();
		for (ServerData.Chart c : _data.charts)
			if (c.country.equals(country))
				charts.add(c);
		charts.sort(Comparator.comparing(c -> c.state));
		for (ServerData.Chart c : charts)
		{
			if (!c.state.equals(state))
				sb.append("__L2\n").append(state = c.state).append('\n');
			sb.append("__L3\n").append(c.name).append('\n').append(c.key).append('\n');
		}
		throw text(sb.toString());
	}

	// ---- static files ----

	private void staticFile(Params p) throws Exception
	{
		String f = p.get("f") == null ? "" : p.get("f");
		if (f.matches("[a-z]{3}catalog\\.zip"))
			rncCatalog(f.substring(0, 3).toUpperCase(Locale.ENGLISH));
		if (f.matches("[a-z]{3}(tidestns|currstns|actistns)\\.zip"))
			stationCatalog(f.substring(0, 3).toUpperCase(Locale.ENGLISH),
				f.contains("tide") ? "tide" : f.contains("curr") ? "current" : "active");
		switch (f)
		{
			case "catalog.xml": productCatalog(p);
			case "rparams.txt": _stats.add(p.pairs); throw xml(_ratingParams.replaceFirst("^<\\?xml[^>]*>\\s*", ""));
			case "bgmaps.txt": baseMapList();
			case "grid_pbfs.json": throw json(tileJsonText("grid", base() + "/grid/{z}/{x}/{y}.pbf", 0, 14, null));
			case "wmm.zip": wmmZip();
			case "blcweather4.zip": tideDbZip();
			default: throw notFound(f);
		}
	}

	/** top.top lists the states as .maps files; each lists its charts as key, name, scale. */
	private void rncCatalog(String country) throws Exception
	{
		Map<String, StringBuilder> states = new LinkedHashMap<>();
		for (ServerData.Chart c : _data.charts)
			if (c.country.equals(country))
				states.computeIfAbsent(c.state, s -> new StringBuilder("//key,value,scale\n"))
					.append(c.key).append('\n').append(c.name).append('\n').append(c.scale).append('\n');
		if (states.isEmpty())
			throw notFound(country + " catalog");
		Map<String, byte[]> files = new LinkedHashMap<>();
		StringBuilder top = new StringBuilder("key,value\n");
		for (Map.Entry<String, StringBuilder> e : states.entrySet())
		{
			String file = fileName(e.getKey()) + ".maps";
			top.append(file).append('\n').append(e.getKey()).append('\n');
			files.put(file, e.getValue().toString().getBytes(StandardCharsets.UTF_8));
		}
		files.put("top.top", top.toString().getBytes(StandardCharsets.UTF_8));
		throw new Reply(200, "application/zip", zip(files));
	}

	/** top.top lists the states as .stn files; each lists its stations as id, name, lon, lat and a blank line. */
	private void stationCatalog(String country, String kind) throws Exception
	{
		Map<String, StringBuilder> states = new LinkedHashMap<>();
		for (ServerData.Station s : _data.stations)
			if (s.country.equals(country) && s.kind.equals(kind))
				states.computeIfAbsent(s.state, x -> new StringBuilder("id,name,lon,lat,blank\n"))
					.append(s.id).append('\n').append(s.name).append('\n').append(s.lon).append('\n').append(s.lat).append("\n\n");
		if (states.isEmpty())
			throw notFound(country + " " + kind + " stations");
		Map<String, byte[]> files = new LinkedHashMap<>();
		StringBuilder top = new StringBuilder("key,value\n");
		for (Map.Entry<String, StringBuilder> e : states.entrySet())
		{
			String file = fileName(e.getKey()) + ".stn";
			top.append(file).append('\n').append(e.getKey()).append('\n');
			files.put(file, e.getValue().toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		files.put("top.top", top.toString().getBytes(StandardCharsets.ISO_8859_1));
		throw new Reply(200, "application/zip", zip(files));
	}

	private static String fileName(String s)
	{
		return s.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "_");
	}

	/** The products on sale: a chart subscription per chart country, a tide subscription per non-free tide country. */
	private void productCatalog(Params p) throws Exception
	{
		signed(p);
		Set<String> seen = new HashSet<>();
		StringBuilder sb = new StringBuilder("<catalog>");
		for (ServerData.Chart c : _data.charts)
			if (seen.add(twoLetter(c.country) + "marine"))
				sb.append("<item sku=\"").append(twoLetter(c.country).toLowerCase(Locale.ENGLISH)).append("marine\" managed=\"0\">")
					.append(esc(new Locale("", twoLetter(c.country)).getDisplayCountry(Locale.ENGLISH))).append(" Charts, one year</item>");
		for (ServerData.Station s : _data.stations)
			if (!List.of(FREE_TIDE_COUNTRIES).contains(twoLetter(s.country)) && seen.add(twoLetter(s.country) + "tides"))
				sb.append("<item sku=\"").append(twoLetter(s.country).toLowerCase(Locale.ENGLISH)).append("tides\" managed=\"0\">")
					.append(esc(new Locale("", twoLetter(s.country)).getDisplayCountry(Locale.ENGLISH))).append(" Tides, one year</item>");
		throw xml(sb.append("</catalog>").toString());
	}

	static String twoLetter(String iso3)
	{
		for (String cc : Locale.getISOCountries())
			if (new Locale("", cc).getISO3Country().equalsIgnoreCase(iso3))
				return cc;
		return iso3;
	}

	/** The network base maps: header key,name,url, then three lines a source. */
	private void baseMapList() throws Reply
	{
		StringBuilder sb = new StringBuilder("key,name,url\n");
		for (ServerData.BaseMap b : _data.baseMaps)
			sb.append(b.key).append('\n').append(b.name).append('\n').append(base()).append("/basemaps/").append(b.key).append(".json\n");
		throw text(sb.toString());
	}

	private void baseMapJson(String key) throws Reply
	{
		for (ServerData.BaseMap b : _data.baseMaps)
			if (b.key.equals(key))
				throw json(tileJsonText(b.name, base() + b.tiles, b.minZoom, b.maxZoom, null));
		throw notFound(key);
	}

	private void wmmZip() throws Exception
	{
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("WMM.COF", _data.text("wmm.txt").getBytes(StandardCharsets.US_ASCII));
		files.put("geoidarr.txt", _data.text("geoid.txt").getBytes(StandardCharsets.US_ASCII));
		throw new Reply(200, "application/zip", zip(files));
	}

	/**
	 * The stations in the map library's tide database format (S and C lines, phases referred to 1970-01-01 UTC):
	 * tides and currents with their constituents; US and active current stations as network stations, whose
	 * predictions the app asks this server for.
	 */
	private void tideDbZip() throws Exception
	{
		StringBuilder sb = new StringBuilder("# Tide database written by the local stand-in server.\n");
		Instant now = Instant.now();
		for (ServerData.Station s : _data.stations)
		{
			String units = s.units.equals("feet") ? "ft" : s.units.equals("meters") ? "m" : "kn";
			boolean net = s.kind.equals("active") || s.country.equals("USA");
			sb.append("S|").append(s.id).append('|').append(s.name).append('|')
				.append(s.kind.equals("tide") ? "T" : s.kind.equals("current") ? "C" : "A").append(net ? 'N' : 'H').append('|').append(twoLetter(s.country))
				.append('|').append(s.lon).append('|').append(s.lat).append('|').append(units).append('|')
				.append(ZoneId.of(s.timeZone).getRules().getStandardOffset(now).getTotalSeconds()).append('|').append(s.meanLevel).append('|')
				.append(s.kind.equals("tide") ? "" : s.floodDir).append('|').append(s.kind.equals("tide") ? "" : s.ebbDir).append('\n');
			for (int i = 0; i < s.constituents.length && !net; i++)
			{
				double speed = TidePredictor.speed(s.constituents[i]);
				double phase1970 = ((s.phases[i] + speed * 946684800.0 / 3600.0) % 360 + 360) % 360;
				sb.append("C|").append(s.constituents[i]).append('|').append(speed).append('|').append(s.amplitudes[i]).append('|')
					.append(String.format(Locale.US, "%.4f", phase1970)).append('\n');
			}
		}
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("blcweather/blcweather4.db", sb.toString().getBytes(StandardCharsets.UTF_8));
		throw new Reply(200, "application/zip", zip(files));
	}

	/** The tiles (TMS rows) that a country's charts cover, per zoom 0 to 14, as x and y intervals. */
	private void tileIntervals(String country) throws Exception
	{
		List<ServerData.Chart> charts = new ArrayList<>();
		for (ServerData.Chart c : _data.charts)
			if (c.country.equalsIgnoreCase(country))
				charts.add(c);
		if (charts.isEmpty())
			throw notFound(country);
		StringBuilder sb = new StringBuilder("<tileintervals><zoomintervals><i l=\"0\" h=\"14\"/></zoomintervals>");
		for (int z = 0; z <= 14; z++)
		{
			List<int[]> xs = new ArrayList<>(), ys = new ArrayList<>();
			for (ServerData.Chart c : charts)
			{
				double[] b = c.bbox();
				xs.add(new int[] { tileX(b[0], z), tileX(b[2], z) });
				ys.add(new int[] { (1 << z) - 1 - tileY(b[1], z), (1 << z) - 1 - tileY(b[3], z) });
			}
			sb.append("<zoom z=\"").append(z).append("\"><xintervals>").append(intervals(xs)).append("</xintervals><yintervals>")
				.append(intervals(ys)).append("</yintervals></zoom>");
		}
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("global_area_gen_" + country.toLowerCase(Locale.ENGLISH) + ".xml",
			sb.append("</tileintervals>").toString().getBytes(StandardCharsets.UTF_8));
		throw new Reply(200, "application/zip", zip(files));
	}

	/** Sorted, merged, non-overlapping inclusive intervals. */
	private static String intervals(List<int[]> in)
	{
		in.sort(Comparator.comparingInt(a -> a[0]));
		StringBuilder sb = new StringBuilder();
		int[] cur = null;
		for (int[] a : in)
		{
			if (cur != null && a[0] <= cur[1] + 1)
				cur[1] = Math.max(cur[1], a[1]);
			else
			{
				if (cur != null)
					sb.append("<i l=\"").append(cur[0]).append("\" h=\"").append(cur[1]).append("\"/>");
				cur = a.clone();
			}
		}
		return sb.append("<i l=\"").append(cur[0]).append("\" h=\"").append(cur[1]).append("\"/>").toString();
	}

	static int tileX(double lon, int z)
	{
		return Math.min((1 << z) - 1, (int) Math.floor((lon + 180) / 360 * (1 << z)));
	}

	static int tileY(double lat, int z)
	{
		double r = Math.toRadians(lat);
		return Math.min((1 << z) - 1, (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z)));
	}

	// ---- stations ----

	private void station(Params p) throws Exception
	{
		signed(p);
		ServerData.Station s = _data.station(p.get("stationid") == null ? "" : p.get("stationid"));
		String info = p.get("stationinfo");
		String kind = "tideprediction".equals(info) ? "tide" : "currentsprediction".equals(info) ? "current"
			: "currentsactivestation".equals(info) ? "active" : "";
		if (s == null || !s.kind.equals(kind))
			throw xml("<error reason=\"unknown_station\">No " + esc(info) + " station " + esc(p.get("stationid")) + ".</error>");
		if (!mayGetPredictions(p.get("i"), p.all("k"), twoLetter(s.country)))
			throw xml("<error reason=\"trial_expired\">Your trial has expired. Forecasts for this station need a subscription.</error>");
		TimeZone tz = TimeZone.getTimeZone(s.timeZone);
		long from, to;
		if (kind.equals("active"))
		{
			from = System.currentTimeMillis() - 6 * 3600000L;
			to = from + 30 * 3600000L;
		}
		else
		{
			from = day(p.get("begindate"), tz);
			to = day(p.get("enddate"), tz) + 86400000L;
		}
		if (kind.equals("tide"))
		{
			SimpleDateFormat date = format("yyyy-MM-dd", tz), dayName = format("EEE", tz), time = format("hh:mm a", tz);
			StringBuilder sb = new StringBuilder("<datainfo><stationname>").append(esc(s.name)).append("</stationname><state>")
				.append(esc(s.state)).append("</state><stationid>").append(esc(s.id)).append("</stationid><stationtype>Harmonic</stationtype><dataUnits>")
				.append("centimeters").append("</dataUnits><Timezone>").append(tz.getDisplayName(tz.inDaylightTime(new Date(from)), TimeZone.SHORT, Locale.US))
				.append("</Timezone><Datum>").append(esc(s.datum)).append("</Datum><data>");
			double cm = s.units.equals("feet") ? 30.48 : 100; // the app reads heights in centimetres
			for (TidePredictor.Event e : TidePredictor.events(s, from, to, false))
			{
				Date d = new Date(e.time);
				sb.append("<item><date>").append(date.format(d)).append("</date><day>").append(dayName.format(d)).append("</day><time>")
					.append(time.format(d)).append("</time><pred>").append(String.format(Locale.US, "%.1f", e.value * cm)).append("</pred><highlow>")
					.append(e.high ? "H" : "L").append("</highlow></item>");
			}
			throw xml(sb.append("</data></datainfo>").toString());
		}
		SimpleDateFormat stamp = format("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
		StringBuilder sb = new StringBuilder("<currentdata><stationName>").append(esc(s.name)).append("</stationName><stationId>").append(esc(s.id))
			.append("</stationId><latitude>").append(s.lat).append("</latitude><longitude>").append(s.lon).append("</longitude><unit>")
			.append("knots, degrees true</unit><timeZone>").append(tz.getID()).append("</timeZone><data>");
		for (TidePredictor.Event e : TidePredictor.events(s, from, to, true))
		{
			String type = e.slack ? "slack" : e.high && e.value > 0 ? "flood" : !e.high && e.value < 0 ? "ebb" : null;
			if (type == null)
				continue;
			sb.append("<item type=\"").append(type).append("\"><timeStamp>").append(stamp.format(new Date(e.time))).append("</timeStamp><CS>")
				.append(String.format(Locale.US, "%.1f", Math.abs(e.value))).append("</CS><CD>")
				.append(e.slack ? "" : String.format(Locale.US, "%.0f", type.equals("flood") ? s.floodDir : s.ebbDir)).append("</CD></item>");
		}
		throw xml(sb.append("</data></currentdata>").toString());
	}

	private static SimpleDateFormat format(String pattern, TimeZone tz)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(tz);
		return f;
	}

	private static long day(String yyyymmdd, TimeZone tz) throws Reply
	{
		try
		{
			return format("yyyyMMdd", tz).parse(yyyymmdd.replace("-", "").replace("/", "")).getTime();
		}
		catch (Exception e)
		{
			throw xml("<error reason=\"bad_dates\">Dates must be YYYY-MM-DD.</error>");
		}
	}

	// ---- uploads and sync ----

	private void upload(Params p) throws Exception
	{
		signed(p);
		Upload u = new Upload();
		for (String[] kv : p.pairs)
			u.fields.put(kv[0], kv[1]);
		u.uuid = p.get("uuid");
		u.email = p.get("emailaddr");
		u.fileName = p.get("rawfile");
		u.gzippedGpx = p.files.get("rawfile");
		if (u.gzippedGpx == null || u.uuid == null)
			throw xml("<mdff><mdff_status>1</mdff_status><mdff_info>No track file in the upload.</mdff_info></mdff>");
		boolean isNew = true;
		for (Upload o : _uploads)
			isNew &= !(o.email != null && o.email.equals(u.email));
		_uploads.add(u);
		throw xml("<mdff><mdff_status>0</mdff_status><mdff_info>Track " + esc(u.uuid) + " received (" + u.gzippedGpx.length
			+ " bytes).</mdff_info><mdff_isnew>" + (isNew ? 1 : 0) + "</mdff_isnew></mdff>");
	}

	/** The objects to sync: line 1 a title, line 2 the column names, then type, uuid and url per uploaded track. */
	private void syncList() throws Reply
	{
		StringBuilder sb = new StringBuilder("objects to sync\ntype,uuid,url\n");
		for (Upload u : _uploads)
			sb.append("track\n").append(u.uuid).append('\n').append(base()).append("/static_html/s/").append(u.uuid)
				.append(".gpx.gz\n");
		throw text(sb.toString());
	}

	private void syncedFile(String uuid) throws Reply
	{
		for (Upload u : _uploads)
			if (u.uuid.equals(uuid))
				throw new Reply(200, "application/gzip", u.gzippedGpx);
		throw notFound(uuid);
	}

	// ---- routing ----

	/** A leg densified every 250 m, with the grid depth of each segment, or an error where it is shallower than mindepth plus depoffset. */
	private void waterRoute(Params p) throws Exception
	{
		String ts = p.get("ts"), token = p.get("token");
		String[] v = { p.get("srclat"), p.get("srclon"), p.get("destlat"), p.get("destlon"), p.get("mindepth") };
		for (String s : v)
			if (s == null || ts == null)
				throw refused("Missing routing parameters.");
		if (token == null || !token.equals(routeToken(ts, "/waterrouting", v[0], v[1], v[2], v[3], v[4])))
			throw refused("Invalid routing token.");
		if (Long.parseLong(ts) < System.currentTimeMillis() / 1000)
			throw refused("Routing token expired.");
		double slat = Double.parseDouble(v[0]), slon = Double.parseDouble(v[1]), dlat = Double.parseDouble(v[2]), dlon = Double.parseDouble(v[3]);
		double need = Double.parseDouble(v[4]) + (p.get("depoffset") == null ? 0 : Double.parseDouble(p.get("depoffset")));
		int n = Math.max(1, (int) Math.ceil(ServerData.distance(slon, slat, dlon, dlat) / 250.0));
		StringBuilder coords = new StringBuilder(), depths = new StringBuilder();
		double prev = Double.NaN;
		for (int i = 0; i <= n; i++)
		{
			double lon = slon + (dlon - slon) * i / n, lat = slat + (dlat - slat) * i / n, d = _data.depthAt(lon, lat);
			if (Double.isNaN(d))
				throw xml("<route><error>No depth data at " + fmt(lon) + "," + fmt(lat) + ".</error></route>");
			if (d < need)
				throw xml("<route><error>Depth " + String.format(Locale.US, "%.1f", d) + " m at " + fmt(lon) + "," + fmt(lat)
					+ " is less than the minimum depth " + need + " m.</error></route>");
			coords.append(i == 0 ? "" : ",").append(fmt(lon)).append(',').append(fmt(lat));
			if (i > 0)
				depths.append(i == 1 ? "" : ",").append(String.format(Locale.US, "%.1f", Math.min(prev, d)));
			prev = d;
		}
		throw xml("<route><coordinates>" + coords + "</coordinates><drval1>" + depths + "</drval1></route>");
	}

	private static String fmt(double d)
	{
		return String.format(Locale.US, "%.6f", d);
	}

	// ---- place search ----

	private void places(Params p, boolean reverse) throws Reply
	{
		double lon = p.number("lon"), lat = p.number("lat");
		String q = p.get("q") == null ? "" : p.get("q").toLowerCase(Locale.ENGLISH).trim();
		String tag = p.get("osm_tag") == null ? "" : p.get("osm_tag").substring(p.get("osm_tag").indexOf(':') + 1);
		double radiusKm = Double.isNaN(p.number("radius")) ? Double.MAX_VALUE : p.number("radius");
		int limit = Double.isNaN(p.number("limit")) ? 10 : (int) p.number("limit");
		List<ServerData.Place> found = new ArrayList<>();
		for (ServerData.Place pl : _data.places)
		{
			double dist = Double.isNaN(lat) ? 0 : ServerData.distance(lon, lat, pl.lon, pl.lat);
			if (reverse ? (pl.osmValue.equals(tag) && dist <= radiusKm * 1000) : prefixMatch(pl.name, q))
				found.add(pl);
		}
		if (!Double.isNaN(lat))
			found.sort(Comparator.comparingDouble(pl -> ServerData.distance(lon, lat, pl.lon, pl.lat)));
		StringBuilder sb = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
		for (int i = 0; i < found.size() && i < limit; i++)
		{
			ServerData.Place pl = found.get(i);
			sb.append(i == 0 ? "" : ",").append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[").append(pl.lon)
				.append(',').append(pl.lat).append("]},\"properties\":{\"name\":").append(jstr(pl.name)).append(",\"osm_value\":")
				.append(jstr(pl.osmValue)).append(",\"county\":").append(jstr(pl.county)).append(",\"state\":").append(jstr(pl.state))
				.append(",\"countrycode\":").append(jstr(pl.countryCode)).append(",\"country\":").append(jstr(pl.country)).append("}}");
		}
		throw json(sb.append("]}").toString());
	}

	private static boolean prefixMatch(String name, String q)
	{
		if (q.isEmpty())
			return false;
		String n = name.toLowerCase(Locale.ENGLISH);
		return n.startsWith(q) || n.contains(" " + q);
	}

	// ---- tile JSON (weather, lake temperatures, relief, grid, base maps) ----

	static String tileJsonText(String name, String tiles, int minZoom, int maxZoom, String extra)
	{
		return "{\"tilejson\":\"2.2.0\",\"name\":" + jstr(name) + ",\"scheme\":\"xyz\",\"tiles\":[" + jstr(tiles) + "],\"minzoom\":" + minZoom
			+ ",\"maxzoom\":" + maxZoom + ",\"tileSize\":256" + (extra == null ? "" : "," + extra) + "}";
	}

	private Reply tileJson(String name, String ext, String extra) throws Exception
	{
		String base = base() + "/" + name;
		return new Reply(200, "application/octet-stream",
			WeatherJson.encode(tileJsonText(name, base + "/{z}/{x}/{y}." + ext, 0, 10, extra)));
	}

	/** Wind, wave and pptg prediction times (WeatherJson.predictionTimes), from the last six-hourly run; lake temperatures. */
	private void weatherJson(String type) throws Exception
	{
		long run = System.currentTimeMillis() / 1000 / 21600 * 21600;
		String update = "\"updateTime\":" + jstr(format("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC")).format(new Date(run * 1000)));
		if (type.startsWith("surface_temperature_"))
			throw tileJson("weather/" + type, type.endsWith("raster") ? "png" : "pbf",
				update + (type.endsWith("vector") ? ",\"vector_layers\":[{\"id\":\"temp_e\",\"fields\":{\"tempe\":\"Number\"}}]" : ""));
		int[] types = WeatherJson.forecastTypes(type);
		if (types == null)
			throw notFound(type);
		StringBuilder sb = new StringBuilder(update).append(",\"vector_layers\":[{\"id\":\"blc_windpred\"}]");
		for (int ft : types)
		{
			String key = WeatherJson.predictionKey(ft);
			sb.append(',').append(jstr(key)).append(":[");
			for (long t : WeatherJson.predictionTimes())
			{
				sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("[\"").append(t).append("\",")
					.append(jstr(WeatherJson.property(ft, false, t)))
					.append(WeatherJson.hasDirection(ft) ? "," + jstr(WeatherJson.property(ft, true, t)) : "").append(']');
			}
			sb.append(']');
		}
		throw tileJson("weather/" + type, "pbf", sb.toString());
	}

	// ---- helpers ----

	static byte[] zip(Map<String, byte[]> files) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos))
		{
			for (Map.Entry<String, byte[]> e : files.entrySet())
			{
				ZipEntry entry = new ZipEntry(e.getKey());
				entry.setTime(946684800000L); // the same bytes for the same data
				zos.putNextEntry(entry);
				zos.write(e.getValue());
				zos.closeEntry();
			}
		}
		return bos.toByteArray();
	}

	static String esc(String s)
	{
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String jstr(String s)
	{
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append('"').toString();
	}

	/** Request parameters in order (query string, form body or multipart text parts), and multipart files. */
	static class Params
	{
		final List<String[]> pairs = new ArrayList<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();

		static Params read(HttpExchange ex) throws IOException
		{
			Params p = new Params();
			p.form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				p.multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
			else if (body.length > 0)
				p.form(new String(body, StandardCharsets.UTF_8));
			return p;
		}

		void form(String s)
		{
			if (s == null || s.isEmpty())
				return;
			for (String kv : s.split("&"))
			{
				int eq = kv.indexOf('=');
				String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
				pairs.add(new String[] { URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8) });
			}
		}

		/** Lenient: the closing boundary may be missing. A file part adds name=filename to the pairs, as the app signs it. */
		void multipart(byte[] body, String boundary)
		{
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary)))
			{
				int headEnd = part.indexOf("\r\n\r\n");
				if (headEnd < 0)
					continue;
				String head = part.substring(0, headEnd);
				String content = part.substring(headEnd + 4);
				if (content.endsWith("\r\n"))
					content = content.substring(0, content.length() - 2);
				java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
				java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (!name.find())
					continue;
				if (file.find())
				{
					pairs.add(new String[] { name.group(1), file.group(1) });
					files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
				}
				else
					pairs.add(new String[] { name.group(1),
						new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) });
			}
		}

		String get(String key)
		{
			for (String[] kv : pairs)
				if (kv[0].equals(key))
					return kv[1];
			return null;
		}

		List<String> all(String key)
		{
			List<String> out = new ArrayList<>();
			for (String[] kv : pairs)
				if (kv[0].equals(key))
					out.add(kv[1]);
			return out;
		}

		double number(String key)
		{
			try
			{
				return Double.parseDouble(get(key));
			}
			catch (Exception e)
			{
				return Double.NaN;
			}
		}
	}

	/** Starts the server: [port (default 8765)] [data dir (default stubs/server/data)]. */
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
		MarineServer s = new MarineServer(dir).start(port);
		System.out.println("Local stand-in server on http://" + s.getHostAndPort() + " (data " + dir + "); point the app at it with -Dmilator.server="
			+ s.getHostAndPort());
		Thread.currentThread().join();
	}
}
