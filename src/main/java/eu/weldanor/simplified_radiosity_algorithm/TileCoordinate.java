package eu.weldanor.simplified_radiosity_algorithm;

import java.util.Objects;

/**
 * The column i and row j of a tile in the tiling.
 */
public class TileCoordinate {
   public final int i, j;

   public TileCoordinate(int i, int j) {
      this.i = i;
      this.j = j;
   }

   @Override
   public boolean equals(Object o) {
      // Equality is by value, so it works as a map key. (1, 2) and (2, 1) differ.
      return o instanceof TileCoordinate other && i == other.i && j == other.j;
   }

   @Override
   public int hashCode() {
      return Objects.hash(i, j);
   }
}
