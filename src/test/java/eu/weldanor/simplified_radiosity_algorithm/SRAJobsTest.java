/*
 * Runs each job end to end on small cube models and synthetic Stuttgart weather: scene export,
 * per-surface irradiance, the orientation table without shadows and the tiled run. model, weather
 * and monthly are shared fixtures that SRARulesTest also imports. The checks cover structure and
 * relative size rather than exact values: twelve months per surface, the expected descriptions,
 * and more annual irradiance on south faces than on north faces.
 */
package eu.weldanor.simplified_radiosity_algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.hft.stuttgart.citydoctor.datastructure.AbstractBuilding;
import de.hft.stuttgart.citydoctor.datastructure.Geometry;
import de.hft.stuttgart.citydoctor.datastructure.Polygon;
import de.hft.stuttgart.citydoctor.datastructure.Vertex;
import eu.weldanor.datamodel.WeldaNorBuilding;
import eu.weldanor.datamodel.WeldaNorModel;
import eu.weldanor.irradiance.IrradianceTable;
import eu.weldanor.weather.data.WeatherDataSet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, with the SRA stand-in named by the system property sra.path. */
class SRAJobsTest {
   /**
    * FACES and RINGS are parallel arrays: face f is named FACES[f] and bounded by vertex indices
    * RINGS[f], counter-clockwise seen from outside, as in the example's box.
    */
   static final String[] FACES = {"ground", "roof", "south", "east", "north", "west"};
   static final int[][] RINGS = {{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 1, 5, 4}, {1, 2, 6, 5}, {2, 3, 7, 6}, {3, 0, 4, 7}};

   /**
    * JUnit gives each test a fresh folder, so no test sees another test's cached results.
    */
   @TempDir
   Path cache;

   /** count 10 m cubes, 30 m apart along x, named b0, b1, ... with polygons b0_ground, b0_roof, ... */
   static WeldaNorModel model(String srsName, int count) {
      List<WeldaNorBuilding> buildings = new ArrayList<>();
      for (int b = 0; b < count; b++) {
         Geometry geometry = new Geometry();
         double x = 513000 + 30 * b, y = 5404000;
         for (int z = 0; z <= 10; z += 10) {
            geometry.getVertexTable().addAll(List.of(new Vertex(x, y, z), new Vertex(x + 10, y, z),
                new Vertex(x + 10, y + 10, z), new Vertex(x, y + 10, z)));
         }
         for (int f = 0; f < 6; f++) {
            int[] r = RINGS[f];
            String id = "b" + b + "_" + FACES[f];
            // Face 0 is ground, face 1 is roof and the other four are walls; the ring closes by
            // repeating its first index.
            geometry.getPolygonTable().put(id, new Polygon(id, f == 0 ? "GroundSurface" : f == 1 ? "RoofSurface" : "WallSurface",
                List.of(r[0], r[1], r[2], r[3], r[0])));
         }
         buildings.add(new WeldaNorBuilding(new AbstractBuilding("b" + b, b, geometry)));
      }
      return new WeldaNorModel("m", srsName, buildings);
   }

   /**
    * Uses the same daylight curve as the example, with beam six times diffuse (600 W/m2 at noon)
    * and air temperature 0 throughout.
    */
   static WeatherDataSet weather(String location) {
      double[] diffuse = new double[8760], beam = new double[8760];
      for (int h = 0; h < 8760; h++) {
         diffuse[h] = 100 * Math.max(0, Math.sin(Math.PI * (h % 24 - 6) / 12));
         beam[h] = 6 * diffuse[h];
      }
      return new WeatherDataSet(location, 48.78, 9.18, 245, diffuse, beam, new double[8760]);
   }

   /** The monthly values of building b's face f (an index into FACES). */
   static List<Integer> monthly(WeldaNorModel model, int b, int f) {
      // f indexes the units list, so this assumes the units follow the polygon table in FACES
      // order.
      return model.getWeldaNorBuildings().get(b).getBoundarySurfaceUnits().get(f).getShortWaveIrradiance();
   }

   /**
    * Sums the twelve monthly means, which serves only to compare faces; it throws for a surface
    * whose values were never set.
    */
   static int annual(List<Integer> monthly) {
      return monthly.stream().mapToInt(Integer::intValue).sum();
   }

   @Test
   void exportWritesSceneRelativeToLowerCorner() throws Exception {
      Path scene = ExportInSRAFormat.exportFromWeldaNorModelPlusWeather(model("EPSG:25832", 2), weather("Stuttgart"),
          "d", cache.resolve("scene.xml"));
      Element root = new SAXBuilder().build(scene.toFile()).getRootElement();
      assertEquals("1", root.getChild("Simulation").getAttributeValue("beginMonth"));
      // The climate file is named prefix_location.cli, written beside the scene and referenced by
      // absolute path.
      assertEquals(cache.resolve("d_Stuttgart.cli").toAbsolutePath().toString(),
          root.getChild("Climate").getAttributeValue("location"));
      assertTrue(cache.resolve("d_Stuttgart.cli").toFile().isFile());
      List<Element> buildings = root.getChild("District").getChildren("Building");
      assertEquals(2, buildings.size());
      List<Element> surfaces = buildings.get(1).getChildren();
      // Each building lists its surfaces in polygon order, with the ground exported as Floor.
      assertEquals(List.of("Floor", "Roof", "Wall", "Wall", "Wall", "Wall"), surfaces.stream().map(Element::getName).toList());
      Element south = surfaces.get(2);
      // the first 4 bytes of MD5("b1_south") are 68fdf4ee
      assertEquals("1761473774", south.getAttributeValue("id"));
      // Vertices are relative to the model's lower corner (513000, 5404000, 0). b1's south wall,
      // ring 0, 1, 5, 4 at x 513030..513040, becomes x 30..40, y 0, z 0..10, written as x, y, z
      // triples without the closing vertex.
      assertEquals(List.of("30.0", "0.0", "0.0", "40.0", "0.0", "0.0", "40.0", "0.0", "10.0", "30.0", "0.0", "10.0"),
          south.getChildren().stream().flatMap(v -> v.getAttributes().stream()).map(a -> a.getValue()).toList());
   }

   @Test
   void associatesMonthlyIrradianceToEverySurface() throws Exception {
      WeldaNorModel model = model("EPSG:25832", 2);
      IrradianceTable table = new SimplifiedRadiosityAlgorithmProcessor(p -> { }, cache)
          .calculateIrradianceAndAssociateToModel(model, weather("Stuttgart"), "d");
      assertEquals("d_SRA", table.getDescription());
      for (int b = 0; b < 2; b++) {
         for (int f = 0; f < 6; f++) {
            assertEquals(12, monthly(model, b, f).size());
         }
         // Face 2 is south and face 4 is north; the southern wall must collect more over the year.
         assertTrue(annual(monthly(model, b, 2)) > annual(monthly(model, b, 4)));
      }
   }

   @Test
   void tableWithoutShadowsFavoursSouth() throws Exception {
      IrradianceTable table = new SimplifiedRadiosityAlgorithmProcessor(p -> { }, cache)
          .calculateIrradianceTableWithoutShadows(weather("Stuttgart"), "d");
      assertEquals("d_SRA_without_shadows", table.getDescription());
      // Compares south at azimuth 180 and 30° tilt with a vertical north surface.
      assertTrue(annual(table.getIrradiance(180, 30)) > annual(table.getIrradiance(0, 90)));
   }

   @Test
   void tiledRunAssociatesEveryTile() throws Exception {
      WeldaNorModel model = model("EPSG:25832", 3);
      IrradianceTable table = new TiledSimplifiedRadiosityAlgorithmProcessor(p -> { }, cache)
          .calculateIrradianceAndAssociateToModel(model, weather("Stuttgart"), "d", 40, 10);
      // The description records the 40 m side, the 10 m overlap and the three tiles this run
      // makes.
      assertEquals("d_Tiled_SRA_Side_40m_Overlap_10m_3_tiles", table.getDescription());
      for (int b = 0; b < 3; b++) {
         for (int f = 0; f < 6; f++) {
            assertEquals(12, monthly(model, b, f).size());
         }
         assertTrue(annual(monthly(model, b, 2)) > annual(monthly(model, b, 4)));
      }
   }
}
