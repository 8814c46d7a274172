/*
 * Computes the midpoint of the vertices' axis-aligned envelope, using GeoCoordinatesAccessor only
 * for its corners, so no reference system is needed. A cube spanning 513000..513010,
 * 5404000..5404010 and 0..10 gets centre (513005, 5404005, 5).
 */
package eu.weldanor.datamodel;

import de.hft.stuttgart.citydoctor.datastructure.Vertex;
import eu.weldanor.geo.GeoCoordinatesAccessor;

import java.util.Collection;

import org.locationtech.proj4j.ProjCoordinate;

/**
 * The centre of a building's bounding box.
 */
public class SpatialProperties {
   private final Vertex centerGeoCoordinates;

   public SpatialProperties(Collection<Vertex> vertices) {
      GeoCoordinatesAccessor box = new GeoCoordinatesAccessor(null, vertices);
      ProjCoordinate lower = box.getLowerCorner();
      ProjCoordinate upper = box.getUpperCorner();
      centerGeoCoordinates = new Vertex((lower.x + upper.x) / 2, (lower.y + upper.y) / 2,
          (lower.z + upper.z) / 2);
   }

   public Vertex getCenterGeoCoordinates() {
      return centerGeoCoordinates;
   }
}
