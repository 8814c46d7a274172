package eu.weldanor.datamodel.utils;

import eu.weldanor.ade.energy.BoundarySurfaceUnit;

public class WeldaNorUtils {

   /** @return the GML id of the unit's polygon, the id that the SRA export hashes */
   public static String getPolygonIdForBoundarySurfaceUnit(BoundarySurfaceUnit boundarySurfaceUnit) {
      // In the tests, the SRA surface id is the MD5 hash of this id.
      return boundarySurfaceUnit.getPolygon().getGmlId();
   }
}
