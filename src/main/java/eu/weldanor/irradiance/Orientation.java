package eu.weldanor.irradiance;

import java.util.Objects;

/**
 * A surface orientation: azimuth in degrees clockwise from north, tilt in degrees from horizontal.
 */
public class Orientation {
   public final int azimuth;
   public final int tilt;

   public Orientation(int azimuth, int tilt) {
      this.azimuth = azimuth;
      this.tilt = tilt;
   }

   @Override
   public boolean equals(Object o) {
      // equals and hashCode both use azimuth and tilt, so the class works as a map key. Azimuth 0
      // and 360 are different keys.
      return o instanceof Orientation other && azimuth == other.azimuth && tilt == other.tilt;
   }

   @Override
   public int hashCode() {
      return Objects.hash(azimuth, tilt);
   }
}
