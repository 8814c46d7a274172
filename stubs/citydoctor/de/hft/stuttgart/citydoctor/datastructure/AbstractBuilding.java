// Stand-in for the CityDoctor data structure, which no registry serves: only the members this
// library calls.
package de.hft.stuttgart.citydoctor.datastructure;

public class AbstractBuilding {
   private final String gmlId;
   private final int internalId;
   private final Geometry geometry;

   public AbstractBuilding(String gmlId, int internalId, Geometry geometry) {
      this.gmlId = gmlId;
      this.internalId = internalId;
      this.geometry = geometry;
   }

   public String getGmlId() {
      return gmlId;
   }

   public int getInternalId() {
      return internalId;
   }

   public Geometry getGeometry() {
      return geometry;
   }
}
