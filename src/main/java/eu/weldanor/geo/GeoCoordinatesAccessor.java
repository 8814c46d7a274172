package eu.weldanor.geo;

import de.hft.stuttgart.citydoctor.datastructure.Vertex;

import java.util.Collection;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.units.Unit;
import org.locationtech.proj4j.units.Units;

/**
 * The envelope of a set of vertices (lower and upper corner, with x, y and z) in a coordinate
 * reference system.
 */
public class GeoCoordinatesAccessor {
   public enum CRS_Unit { METERS, DEGREES }

   private final String srsName;
   /**
    * The corners start at plus and minus infinity, so the first vertex sets every bound. An empty
    * collection leaves them infinite.
    */
   private final ProjCoordinate lowerCorner = new ProjCoordinate(Double.POSITIVE_INFINITY,
       Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
   private final ProjCoordinate upperCorner = new ProjCoordinate(Double.NEGATIVE_INFINITY,
       Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

   /**
    * @param srsName for example EPSG:25832
    */
   public GeoCoordinatesAccessor(String srsName, Collection<Vertex> vertices) {
      this.srsName = srsName;
      for (Vertex v : vertices) {
         // Each axis is bounded on its own, so a corner need not be one of the vertices.
         lowerCorner.x = Math.min(lowerCorner.x, v.getX());
         lowerCorner.y = Math.min(lowerCorner.y, v.getY());
         lowerCorner.z = Math.min(lowerCorner.z, v.getZ());
         upperCorner.x = Math.max(upperCorner.x, v.getX());
         upperCorner.y = Math.max(upperCorner.y, v.getY());
         upperCorner.z = Math.max(upperCorner.z, v.getZ());
      }
   }

   public ProjCoordinate getLowerCorner() {
      return lowerCorner;
   }

   public ProjCoordinate getUpperCorner() {
      return upperCorner;
   }

   /** @return the unit of the reference system, or null when it is neither metres nor degrees */
   public CRS_Unit getCrsUnit() {
      // The name is parsed on every call. It needs the srsName given at construction.
      Unit unit = new CRSFactory().createFromName(srsName).getProjection().getUnits();
      if (Units.METRES.equals(unit)) {
         return CRS_Unit.METERS;
      }
      // Any other unit, feet for instance, gives null.
      return Units.DEGREES.equals(unit) ? CRS_Unit.DEGREES : null;
   }
}
