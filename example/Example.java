/*
 * Builds three cube buildings and a synthetic hourly year of weather. It then runs the simplified
 * radiosity processor three times against one shared cache folder: irradiance per model surface, a
 * table for open ground, and a tiled run. After each run, print lists every surface's monthly
 * values (when a model is given) and samples the returned table at three orientations. box fills
 * the vertex table before add refers to its vertices by index.
 */
import de.hft.stuttgart.citydoctor.datastructure.AbstractBuilding;
import de.hft.stuttgart.citydoctor.datastructure.Geometry;
import de.hft.stuttgart.citydoctor.datastructure.Polygon;
import de.hft.stuttgart.citydoctor.datastructure.Vertex;
import eu.weldanor.ade.energy.BoundarySurfaceUnit;
import eu.weldanor.datamodel.WeldaNorBuilding;
import eu.weldanor.datamodel.WeldaNorModel;
import eu.weldanor.irradiance.IrradianceTable;
import eu.weldanor.simplified_radiosity_algorithm.SimplifiedRadiosityAlgorithmProcessor;
import eu.weldanor.simplified_radiosity_algorithm.TiledSimplifiedRadiosityAlgorithmProcessor;
import eu.weldanor.weather.data.WeatherDataSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Three 10 m boxes in EPSG:25832 and a made-up year of weather at Stuttgart: irradiance on every
 * surface, plain and tiled, and the dome's table. Argument: the cache folder (default
 * target/example-cache); a second run with the same folder reuses the cached results.
 */
public class Example {
   public static void main(String[] args) throws Exception {
      // Creates the folder and any parents, and succeeds when it already exists.
      Path cache = Files.createDirectories(Path.of(args.length > 0 ? args[0] : "target/example-cache"));
      List<WeldaNorBuilding> buildings = new ArrayList<>();
      for (int b = 0; b < 3; b++) {
         // Ground corners at x 513000, 513030 and 513060 leave 20 m gaps between the 10 m cubes; b
         // also serves as the internal id.
         buildings.add(box("building" + b, b, 513000 + 30 * b, 5404000));
      }
      WeldaNorModel model = new WeldaNorModel("example", "EPSG:25832", buildings);

      double[] diffuse = new double[8760], beam = new double[8760], temperature = new double[8760];
      for (int h = 0; h < 8760; h++) {
         // A half sine from 6 h to 18 h, clamped to 0 at night. At 9 h it is sin(π/4) ≈ 0.71,
         // giving diffuse 71 and beam 424 W/m2; at noon it is 1.
         double daylight = Math.max(0, Math.sin(Math.PI * (h % 24 - 6) / 12));
         diffuse[h] = 100 * daylight;
         beam[h] = 600 * daylight;
         // h / 24 is integer division, so temperature is constant within a day. It is lowest, 0
         // °C, on day 15 and about 20 °C half a year later.
         temperature[h] = 10 - 10 * Math.cos(2 * Math.PI * (h / 24 - 15) / 365.0);
      }
      WeatherDataSet weather = new WeatherDataSet("Stuttgart", 48.78, 9.18, 245, diffuse, beam, temperature);

      SimplifiedRadiosityAlgorithmProcessor processor = new SimplifiedRadiosityAlgorithmProcessor(p -> { }, cache);
      print(model, processor.calculateIrradianceAndAssociateToModel(model, weather, "example"));
      // With a null model, print only samples the table.
      print(null, processor.calculateIrradianceTableWithoutShadows(weather, "example"));
      TiledSimplifiedRadiosityAlgorithmProcessor tiled = new TiledSimplifiedRadiosityAlgorithmProcessor(p -> { }, cache);
      // The tiled test's expected description names 40 as the tile side and 10 as the overlap,
      // both in metres.
      print(model, tiled.calculateIrradianceAndAssociateToModel(model, weather, "example", 40, 10));
   }

   static void print(WeldaNorModel model, IrradianceTable table) {
      if (model != null) {
         for (WeldaNorBuilding building : model.getWeldaNorBuildings()) {
            for (BoundarySurfaceUnit unit : building.getBoundarySurfaceUnits()) {
               // Prints null for a unit whose values were never set.
               System.out.println(unit.getPolygon().getGmlId() + " " + unit.getShortWaveIrradiance());
            }
         }
      }
      System.out.println(table.getDescription());
      // Tilt must lie within the table's 0..maxTilt, or getIrradiance throws
      // IllegalArgumentException.
      System.out.println("  south tilt 30: " + table.getIrradiance(180, 30));
      System.out.println("  north tilt 90: " + table.getIrradiance(0, 90));
      System.out.println("  horizontal:    " + table.getIrradiance(0, 0));
   }

   /** A 10 m cube with its south-west ground corner at (x, y, 0). */
   static WeldaNorBuilding box(String id, int internalId, double x, double y) {
      Geometry geometry = new Geometry();
      // Two passes give the ground corners indices 0 to 3 and the roof corners 4 to 7, each
      // ordered south-west, south-east, north-east, north-west.
      for (int z = 0; z <= 10; z += 10) {
         geometry.getVertexTable().addAll(List.of(new Vertex(x, y, z), new Vertex(x + 10, y, z),
             new Vertex(x + 10, y + 10, z), new Vertex(x, y + 10, z)));
      }
      // closed rings, counter-clockwise seen from outside
      add(geometry, id + "_ground", "GroundSurface", 0, 3, 2, 1);
      add(geometry, id + "_roof", "RoofSurface", 4, 5, 6, 7);
      add(geometry, id + "_wall_south", "WallSurface", 0, 1, 5, 4);
      add(geometry, id + "_wall_east", "WallSurface", 1, 2, 6, 5);
      add(geometry, id + "_wall_north", "WallSurface", 2, 3, 7, 6);
      add(geometry, id + "_wall_west", "WallSurface", 3, 0, 4, 7);
      // The WeldaNorBuilding constructor makes one boundary surface unit for each polygon added
      // above.
      return new WeldaNorBuilding(new AbstractBuilding(id, internalId, geometry));
   }

   static void add(Geometry geometry, String gmlId, String type, int a, int b, int c, int d) {
      // The ring repeats its first index to close itself, so each quad has five entries.
      geometry.getPolygonTable().put(gmlId, new Polygon(gmlId, type, List.of(a, b, c, d, a)));
   }
}
