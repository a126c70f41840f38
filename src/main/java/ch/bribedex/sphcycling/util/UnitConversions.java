/*
 * Holds conversion factors between SI units and their scaled or US customary counterparts, to be
 * multiplied in. A value in the unit named before TO, times the constant, gives the value in the
 * unit named after it, e.g. 5 * KM_TO_M is 5000 m. Factors generally come in pairs for the two
 * directions, such as KM_TO_M and M_TO_KM.
 */
package ch.bribedex.sphcycling.util;

public class UnitConversions {

	//////////////COSTANTI CHE DETERMINANO LE UNITA' DI MISURA///////////////////////// 
	
	// Conversioni dal sistema internazionale agli altri e viceversa
	public static final double KM_TO_M = 1000;
	public static final double M_TO_KM = 0.001;
	public static final double SEC_TO_MSEC = 1000;
	public static final double MSEC_TO_SEC = 0.001;
	public static final double CM_TO_M = 0.01;
	public static final double M_TO_CM = 100;
	public static final double WATT_TO_KWATT = 0.001;
	public static final double KWATT_TO_WATT = 1000;
	public static final double KJOULE_TO_JOULE = 1000;
	public static final double JOULES_TO_KJOULES = 0.001;
	/**
	 * These two are long, so multiplying an int or long by them stays integral, e.g. 2 *
	 * HRS_TO_SEC is 7200.
	 */
	public static final long HRS_TO_SEC = 3600;
	public static final long MIN_TO_SEC = 60;
	/**
	 * Multiply degrees by this to get radians, e.g. 180 degrees gives pi.
	 */
	public static final double DEG_TO_RAD = Math.PI/(double)180;
	
	// Conversioni dal sistema americano al sistema internazionale e viceversa
	public static final double MI_TO_KM = 1.6093440006146922d;
	public static final double KM_TO_MI = 0.621371192d;
	public static final double MI_TO_FT = 5280d;
	public static final double FT_TO_MI = 0.0001893939393939394;
	public static final double FT_TO_M = 0.30480000011641895d;
	public static final double M_TO_FT = 3.28083989376d;
	public static final double M_TO_MI = 0.000621371192d;
	public static final double MI_TO_YRD = 1760d; 
	public static final double YRD_TO_MI = 0.0005681818181818182d;
	public static final double YRD_TO_M =  0.9143999986101121d;
	public static final double M_TO_YRD = 1.0936133d; 
	public static final double KMH_TO_MPH = 0.621371192237334d;
	public static final double MPH_TO_KMH = 1.609344d;
	public static final double MPH_TO_MS = 0.4470400004105615d;
	public static final double MS_TO_MPH = 2.23693629d;
	public static final double KG_TO_LBS = 2.204622622d;
	public static final double LBS_TO_KG = 0.4535923699688862d;
	public static final double FT_TO_CM = 30.480000011641895d;
	public static final double CM_TO_FT = 0.0328083989376d;
	
	// Costanti generiche
	public static final double KMH_TO_MS = (double)5/(double)18; // 1000 mt/h --> 3600 sec/h
	/**
	 * Reverse of KMH_TO_MS: 10 m/s times 3.6 is 36 km/h, and 36 km/h times 5/18 gives 10 m/s
	 * again.
	 */
	public static final double MS_TO_KMH = (double)3.6;
	public static final double MM_TO_IN = 0.0393700787;
	public static final double IN_TO_MM = 25.4;
	
	public static final double CAL_TO_KCAL = 0.001;
	public static final double KCAL_TO_CAL = 1000;
	
	/**
	 * The class holds only constants, and the private constructor keeps it from being
	 * instantiated.
	 */
	private UnitConversions() {
	}
	
}
