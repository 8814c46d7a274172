package eu.weldanor.weather.data;

/**
 * A year of hourly weather (8760 values each) at a named location.
 */
public class WeatherDataSet {
   private final String location;
   private final double latitude, longitude, altitude;
   /**
    * The arrays are stored as given, not copied, and their lengths are not checked. The climate
    * writer reads indices 0 to 8759.
    */
   private final double[] diffuseHorizontalIrradiance, directNormalIrradiance, airTemperature;

   /**
    * @param latitude degrees, north positive
    * @param longitude degrees, east positive
    * @param altitude metres
    * @param diffuseHorizontalIrradiance W/m2, one value an hour
    * @param directNormalIrradiance W/m2, one value an hour
    * @param airTemperature degrees Celsius, one value an hour
    */
   public WeatherDataSet(String location, double latitude, double longitude, double altitude,
                         double[] diffuseHorizontalIrradiance, double[] directNormalIrradiance,
                         double[] airTemperature) {
      // A null location makes getFilenameFriendlyLocationName throw.
      this.location = location;
      this.latitude = latitude;
      this.longitude = longitude;
      this.altitude = altitude;
      this.diffuseHorizontalIrradiance = diffuseHorizontalIrradiance;
      this.directNormalIrradiance = directNormalIrradiance;
      this.airTemperature = airTemperature;
   }

   public String getLocation() {
      return location;
   }

   /** @return the location with every character outside [A-Za-z0-9_-] replaced by _ */
   public String getFilenameFriendlyLocationName() {
      // Each character is replaced on its own. "Frankfurt/Main" becomes "Frankfurt_Main", and
      // "A/B" and "A B" both give "A_B".
      return location.replaceAll("[^A-Za-z0-9_-]", "_");
   }

   public double getLatitude() {
      return latitude;
   }

   public double getLongitude() {
      return longitude;
   }

   public double getAltitude() {
      return altitude;
   }

   public double[] getDiffuseHorizontalIrradiance() {
      return diffuseHorizontalIrradiance;
   }

   public double[] getDirectNormalIrradiance() {
      return directNormalIrradiance;
   }

   public double[] getAirTemperature() {
      return airTemperature;
   }
}
