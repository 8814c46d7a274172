// Stand-in for the CityDoctor data structure, which no registry serves: only the members this
// library calls.
package de.hft.stuttgart.citydoctor.datastructure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Geometry {
   private final LinkedHashMap<String, Polygon> polygonTable = new LinkedHashMap<>();
   private final List<Vertex> vertexTable = new ArrayList<>();

   /** Polygons by GML id, in insertion order. */
   public LinkedHashMap<String, Polygon> getPolygonTable() {
      return polygonTable;
   }

   /** The vertices that the polygons' exterior rings index. */
   public List<Vertex> getVertexTable() {
      return vertexTable;
   }
}
