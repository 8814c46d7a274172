// Stand-in for the CityDoctor data structure, which no registry serves: only the members this
// library calls.
package de.hft.stuttgart.citydoctor.datastructure;

public class Vertex {
   private final double x, y, z;

   public Vertex(double x, double y, double z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public double getX() {
      return x;
   }

   public double getY() {
      return y;
   }

   public double getZ() {
      return z;
   }
}
