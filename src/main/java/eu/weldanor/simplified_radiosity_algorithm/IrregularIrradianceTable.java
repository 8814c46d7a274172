package eu.weldanor.simplified_radiosity_algorithm;

import eu.weldanor.irradiance.IrradianceTable;
import eu.weldanor.irradiance.Orientation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An irradiance table whose orientations come from an irregular dome, looked up by nearest
 * orientation rather than by regular indexing.
 */
public class IrregularIrradianceTable extends IrradianceTable{

   public IrregularIrradianceTable(int maxTilt) {
      super(maxTilt);
   }

   @Override
   protected  List<Integer> getIrradianceForOrientation(int azimuth, int tilt) {
      // With tilt 0 all orientation irradiance values are identical, and thus the azimuth doesn't matter.
      // The following line normalizes orientations with tilt=0 to az=0.
      if (tilt == 0) {azimuth = 0;}

      // We need a measure of how "good" each orientation in the irradiance table is. We consider that the best
      // orientation will have the lowest angular distance. We use the distance in azimuth and tilt to combine those
      // dimensions. This is by no means perfect. But it is ok.
      int minDistance = Integer.MAX_VALUE;
      // Stays null, and is returned as null, when the table is empty.
      List<Integer> irradianceFromClosestOrientation = null;
      // Simple linear search over all orientations of the table
      for (Map.Entry<Orientation,List<Integer>> entry : radiationsByOrientationTable.entrySet()) {
         Orientation orientation = entry.getKey();
         List<Integer> radiations = entry.getValue();
         // Azimuth difference is taken the shorter way round, so 355 and 5 are 10 apart.
         int tiltDifference = tilt - orientation.tilt;
         int azimuthDifference = Math.floorMod(azimuth - orientation.azimuth + 180, 360) - 180;
         // compute the angular distance to the inquired orientation
         int angularDistance = tiltDifference * tiltDifference
             + azimuthDifference * azimuthDifference;
         // The strict comparison keeps the first minimum found, which under HashMap iteration
         // order is unspecified when several are equally close.
         if (angularDistance < minDistance) {
            minDistance = angularDistance;
            irradianceFromClosestOrientation = radiations;
         }
      }
      return irradianceFromClosestOrientation;
   }

   @Override
   protected String getInfo() {
      return "Calculated from SRA hemisphere";
   }

   /**
    * Replaces the whole table with a new map, discarding any orientations loaded before.
    */
   public void loadIrregularRadiationTable(Map<Long,ArrayList<Integer>> sraAverageResults) {
      radiationsByOrientationTable = new HashMap<>(sraAverageResults.size());
      // surface ids of the dome encode the orientation as AAATTT (azimuth, tilt)
      sraAverageResults.forEach((surfaceId,radiations) -> {
         // Zero padding restores the leading digits; for example, 45030 becomes "045030", which is
         // azimuth 45 and tilt 30.
         String azimuthTilt = String.format("%06d",surfaceId);
         int azimuth = Integer.parseInt(azimuthTilt.substring(0,3));
         int tilt = Integer.parseInt(azimuthTilt.substring(3,6));
         Orientation orientation = new Orientation(azimuth,tilt);
         radiationsByOrientationTable.put(orientation, radiations);
      });
   }
}
