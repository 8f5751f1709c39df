package milator.storage;

/*
 * App type related constants.
 */
public class AppTypeGen
{
	/**
	 * Holds a different value from the two manifest names below, so the three names are not
	 * interchangeable.
	 */
	public static final String packageName = "com.milator.gpsnauticalcharts_lite_pb";
	
	//The package name as it appears in the manifest file.
	public static final String packgeNameInManifest = "com.milator.nautical_astore_lite";
	
	//Note that this is different than 'packageName' above. This one is used only to derive the path to get the license info for this app
	//and is "Package: com.milator.nautical_astore_lite"  in the manifest file. 
	public static final String packageNameForLicensing = "com.milator.nautical_astore_lite";

}
