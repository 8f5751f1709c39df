/*
 * Downloads one weather catalog for a country and catalog type: the constructor resolves the
 * download URL and local unzip path and hands both to DownloadAndUnzipWorker, while preDownload
 * lets WeatherDb prepare that catalog first and returns its boolean result to the worker.
 */
package milator.marineweather;

import milator.network.DownloadAndUnzipListener;
import milator.network.DownloadAndUnzipWorker;
import milator.storage.RestUrls;

public class MarineWeatherCatalogDownloader extends DownloadAndUnzipWorker
{
	private int _countryCode;
	private int _catalogType;
	
	public MarineWeatherCatalogDownloader(int countryCode, DownloadAndUnzipListener listener, int catalogType)
	{
		super(listener);
		this._countryCode = countryCode;
		this._catalogType = catalogType;
		String httpUrl = RestUrls.getInstance().getWeatherCatalogHttpUrl(countryCode,catalogType);
		String unzippedFilePath = WeatherDb.getInstance().getWeatherCatalogDirUrl(countryCode,catalogType);
		setHttpAndUnzipUrls(httpUrl,unzippedFilePath);
	}

	protected boolean preDownload()
	{
		return WeatherDb.getInstance().prepareCatalogForDownload(_countryCode,_catalogType);
	}
}
