/*
 * Wraps a CityDoctor building and creates one boundary surface unit per polygon, in the iteration
 * order of the geometry's polygon table. It also stores the bounding box centre of the vertex
 * table. The units carry monthly irradiance only after a processor sets it.
 */
package eu.weldanor.datamodel;

import de.hft.stuttgart.citydoctor.datastructure.AbstractBuilding;
import de.hft.stuttgart.citydoctor.datastructure.Geometry;
import de.hft.stuttgart.citydoctor.datastructure.Polygon;
import eu.weldanor.ade.energy.BoundarySurfaceUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * A CityDoctor building with one boundary surface unit per polygon of its geometry.
 */
public class WeldaNorBuilding {
   private final AbstractBuilding cityDoctorBuilding;
   private final List<BoundarySurfaceUnit> boundarySurfaceUnits = new ArrayList<>();
   private final SpatialProperties spatialProperties;

   public WeldaNorBuilding(AbstractBuilding cityDoctorBuilding) {
      this.cityDoctorBuilding = cityDoctorBuilding;
      Geometry geometry = cityDoctorBuilding.getGeometry();
      if (geometry != null) {
         for (Polygon polygon : geometry.getPolygonTable().values()) {
            boundarySurfaceUnits.add(new BoundarySurfaceUnit(polygon));
         }
      }
      // Without geometry the building has no units, and the envelope of no vertices keeps its
      // infinite corners, so every centre coordinate comes out NaN.
      spatialProperties = new SpatialProperties(geometry == null ? List.of() : geometry.getVertexTable());
   }

   public AbstractBuilding getCityDoctorBuilding() {
      return cityDoctorBuilding;
   }

   public List<BoundarySurfaceUnit> getBoundarySurfaceUnits() {
      return boundarySurfaceUnits;
   }

   public SpatialProperties getSpatialProperties() {
      return spatialProperties;
   }
}
