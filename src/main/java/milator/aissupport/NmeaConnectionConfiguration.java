/*
 * Holds a named link setup (link type, host, port) and a lazily built, shared list of selectable
 * setups. The first entry is the "last used" placeholder, a TCP setting with an empty host and
 * port -1; getLastConnectionSettingsIndex relies on it being at index 0. The second entry is a
 * fixed TCP preset. The names array is built once from that list in the same order, so entries
 * added to the returned vector later do not appear in it.
 */
package milator.aissupport;

import java.util.Vector;

class NmeaConnectionConfiguration
{
	static String LAST_CONNECTION_SETTINGS = "Last Use Connection Settings";
	
	private static NmeaConnectionConfiguration _lastConnectionSetting = null;
	static String[] _predefConfigNames = null;
	private static Vector _predefConfigsV = null;

	String _configuratonName = null;
	int _linkType;
	String _hostName = null;
	int _port;

	NmeaConnectionConfiguration(String configurationName, int linkType, String hostName, int port)
	{
		_configuratonName = configurationName;
		_linkType = linkType;
		_hostName = hostName;
		_port = port;
	}

	String getConfigurationName()
	{
		return _configuratonName;
	}

	int getLinkType()
	{
		return _linkType;
	}

	String getHostName()
	{
		return _hostName;
	}

	int getPort()
	{
		return _port;
	}

	static NmeaConnectionConfiguration getLastConnectionSettingsConfiguration()
	{
		if (_lastConnectionSetting == null)
			_lastConnectionSetting = new NmeaConnectionConfiguration(LAST_CONNECTION_SETTINGS, NmeaConnectionConsts.TCP, "", -1);
		return _lastConnectionSetting;
	}

	static int getLastConnectionSettingsIndex()
	{
		return 0;	/* Should be the first one always */
	}
	
	static Vector getPredefinedConfigurations()
	{
		if (_predefConfigsV == null)
		{
			_predefConfigsV = new Vector();
			
			NmeaConnectionConfiguration lastConnSettingsConfig = getLastConnectionSettingsConfiguration();
			_predefConfigsV.addElement(lastConnSettingsConfig);
			
			/* Add one predefined configuration */
			NmeaConnectionConfiguration nconfig = new NmeaConnectionConfiguration("MiniPlex Defaults",
					NmeaConnectionConsts.TCP, "10.0.0.1", 10110);
			
			_predefConfigsV.addElement(nconfig);
		}
		
		return _predefConfigsV;
	}

	/**
	 * Identifies the placeholder by name alone, so any configuration created with that name also
	 * counts.
	 */
	boolean isLastConnectionSettingsConfiguration()
	{
		boolean isLastConn = false;
		if (_configuratonName != null)
			isLastConn = _configuratonName.equals(NmeaConnectionConfiguration.LAST_CONNECTION_SETTINGS);
		return isLastConn;
	}
	
	/**
	 * Built on the first call and cached. An empty or null list yields an array that stays empty
	 * or null.
	 */
	static String[] getPredefinedConfigurationsNames()
	{
		if (_predefConfigNames == null)
		{
			Vector ncfcv = getPredefinedConfigurations();
			
			if (ncfcv != null)
			{
				int cnt = ncfcv.size();
				
				_predefConfigNames = new String[cnt];
				
				String name;
				NmeaConnectionConfiguration nconfig;
				for (int i = 0; i < cnt; i++)
				{
					nconfig = (NmeaConnectionConfiguration)ncfcv.elementAt(i);
					name = nconfig.getConfigurationName();
					_predefConfigNames[i] = name;
				}
			}
		}
		
		return _predefConfigNames;
	}

	
}
