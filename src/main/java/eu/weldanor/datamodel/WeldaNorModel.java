package eu.weldanor.datamodel;

import de.hft.stuttgart.citydoctor.datastructure.Geometry;
import de.hft.stuttgart.citydoctor.datastructure.Vertex;
import eu.weldanor.geo.GeoCoordinatesAccessor;

import java.util.ArrayList;
import java.util.List;

/**
 * A named city model: its buildings and the spatial reference system of their coordinates.
 */
public class WeldaNorModel {
   private final String name;
   private final String srsName;
   private final List<WeldaNorBuilding> weldaNorBuildings;
   /**
    * This field is filled by the first call below and never recomputed.
    */
   private GeoCoordinatesAccessor coordinates;

   /**
    * @param srsName for example EPSG:25832
    */
   public WeldaNorModel(String name, String srsName, List<WeldaNorBuilding> weldaNorBuildings) {
      this.name = name;
      this.srsName = srsName;
      // The list is kept as given, not copied.
      this.weldaNorBuildings = weldaNorBuildings;
   }

   public String getName() {
      return name;
   }

   public List<WeldaNorBuilding> getWeldaNorBuildings() {
      return weldaNorBuildings;
   }

   /**
    * @return the envelope of all building vertices, computed on the first call and kept
    */
   public GeoCoordinatesAccessor coordinatesComputedFromBuildingsIfNeeded() {
      // The envelope is computed only once, so buildings or vertices added afterwards do not move
      // it.
      if (coordinates == null) {
         List<Vertex> vertices = new ArrayList<>();
         for (WeldaNorBuilding building : weldaNorBuildings) {
            Geometry geometry = building.getCityDoctorBuilding().getGeometry();
            // Buildings without geometry add no vertices. If no building has any, the corners stay
            // infinite.
            if (geometry != null) {
               vertices.addAll(geometry.getVertexTable());
            }
         }
         coordinates = new GeoCoordinatesAccessor(srsName, vertices);
      }
      return coordinates;
   }
}
