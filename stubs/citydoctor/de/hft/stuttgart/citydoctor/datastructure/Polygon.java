// Stand-in for the CityDoctor data structure, which no registry serves: only the members this
// library calls.
package de.hft.stuttgart.citydoctor.datastructure;

import java.util.List;

public class Polygon {
   private final String gmlId;
   private final String type;
   private final List<Integer> exteriorRing;

   /**
    * @param type GroundSurface, RoofSurface or WallSurface
    * @param exteriorRing closed ring of indices into the geometry's vertex table
    */
   public Polygon(String gmlId, String type, List<Integer> exteriorRing) {
      this.gmlId = gmlId;
      this.type = type;
      this.exteriorRing = exteriorRing;
   }

   public String getGmlId() {
      return gmlId;
   }

   public boolean isGroundSurface() {
      return "GroundSurface".equals(type);
   }

   public boolean isRoofSurface() {
      return "RoofSurface".equals(type);
   }

   public List<Integer> getExteriorRing() {
      return exteriorRing;
   }
}
