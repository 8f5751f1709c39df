package milator.aissupport;

class OnMapsScreenInstrumentsData
{
	OnMapsScreenInstrumentsData() {reinit();}

	/**
	 * NaN and -1 mean "no reading yet". copyData only overwrites the fields it has a valid value
	 * for.
	 */
	void reinit() {
		windSpeed = Double.NaN; // m/sec
		windDirectionType = -1; // see RawInstrumentsData._windDirectionType
		windDirection = Double.NaN; // degrees
		waterDepth = Double.NaN; // m
		waterTemperature = Double.NaN; // Centigrade
	}
	
    double windSpeed; // m/sec
    int windDirectionType; // see RawInstrumentsData._windDirectionType
    double windDirection; // degrees
    double waterDepth; // m
	double waterTemperature;
}
