package eu.weldanor.ade.energy;

import de.hft.stuttgart.citydoctor.datastructure.Polygon;

import java.util.List;

/**
 * The energy boundary surface of one CityDoctor polygon, with its monthly shortwave irradiance.
 */
public class BoundarySurfaceUnit {
   /**
    * The polygon is fixed at construction. Only the irradiance changes afterwards.
    */
   private final Polygon polygon;
   private List<Integer> shortWaveIrradiance;

   public BoundarySurfaceUnit(Polygon polygon) {
      this.polygon = polygon;
   }

   public Polygon getPolygon() {
      return polygon;
   }

   /** @return the 12 monthly means in W/m2, January first; null until they are set */
   public List<Integer> getShortWaveIrradiance() {
      return shortWaveIrradiance;
   }

   /**
    * The list itself is stored, not copied, so later changes to it show here.
    */
   public void setShortWaveIrradiance(List<Integer> shortWaveIrradiance) {
      this.shortWaveIrradiance = shortWaveIrradiance;
   }
}
