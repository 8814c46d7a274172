package eu.weldanor.irradiance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Monthly shortwave irradiance (W/m2) by surface orientation.
 */
public abstract class IrradianceTable {
   private final int maxTilt;
   private String description;
   /**
    * The map is keyed by Orientation, so a lookup matches on both azimuth and tilt.
    */
   protected Map<Orientation, List<Integer>> radiationsByOrientationTable = new HashMap<>();

   /**
    * maxTilt is inclusive: tilt may equal it.
    */
   public IrradianceTable(int maxTilt) {
      this.maxTilt = maxTilt;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   /**
    * @param azimuth degrees clockwise from north
    * @param tilt degrees from horizontal, 0 to maxTilt
    * @return the 12 monthly means, January first
    */
   public List<Integer> getIrradiance(int azimuth, int tilt) {
      // Only the tilt is range-checked here. The azimuth goes to the subclass as given.
      if (tilt < 0 || tilt > maxTilt) {
         throw new IllegalArgumentException("Tilt " + tilt + " is outside 0.." + maxTilt + " (" + getInfo() + ")");
      }
      return getIrradianceForOrientation(azimuth, tilt);
   }

   protected abstract List<Integer> getIrradianceForOrientation(int azimuth, int tilt);

   protected abstract String getInfo();
}
