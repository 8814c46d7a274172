/*
 * Holds a mutable list of buildings for one tile, plus public indices i and j that the class
 * itself never sets.
 */
package eu.weldanor.simplified_radiosity_algorithm;

import eu.weldanor.datamodel.WeldaNorBuilding;

import java.util.ArrayList;
import java.util.List;

public class SceneTile {
   private List<WeldaNorBuilding> buildings = new ArrayList<>();
   public int i, j;

   public List<WeldaNorBuilding> getBuildings() {
      return this.buildings;
   }

   public void addBuilding(WeldaNorBuilding building) {
      buildings.add(building);
   }
}
