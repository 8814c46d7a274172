/*
 * Exercises the processor's pieces directly. It covers turning hourly solver output into annual
 * and monthly means, mapping averaged lines back to surfaces by hashed polygon id, and reusing
 * cached averages. It also covers climate file names, thread cleanup after failures, refusal of
 * unsupported models, and nearest-orientation table lookups. Fixtures write small result files
 * into the temporary cache, and withoutSolver points sra.path at a missing file.
 */
package eu.weldanor.simplified_radiosity_algorithm;

import static eu.weldanor.simplified_radiosity_algorithm.SRAJobsTest.model;
import static eu.weldanor.simplified_radiosity_algorithm.SRAJobsTest.monthly;
import static eu.weldanor.simplified_radiosity_algorithm.SRAJobsTest.weather;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.hft.stuttgart.citydoctor.datastructure.AbstractBuilding;
import eu.weldanor.datamodel.WeldaNorBuilding;
import eu.weldanor.datamodel.WeldaNorModel;
import eu.weldanor.utils.MD5;
import eu.weldanor.weather.data.WeatherDataSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths that the jobs rest on. */
class SRARulesTest {
   @TempDir
   Path cache;

   /**
    * Twelve monthly values with January set apart: months(5, 3) is [5, 3, 3, ..., 3].
    */
   static ArrayList<Integer> months(int january, int others) {
      ArrayList<Integer> months = new ArrayList<>(Collections.nCopies(12, others));
      months.set(0, january);
      return months;
   }

   /**
    * One averaged line: the surface id, an annual field left at 0, then the twelve months, all
    * separated by semicolons.
    */
   static String averageLine(String surface, int january, int others) {
      return "0:b:" + surface + ";0;" + String.join(";", months(january, others).stream().map(String::valueOf).toList());
   }

   /**
    * Writes tab-separated hourly output with a header naming three surfaces. Column 1 is always
    * -nan and column 2 always -7.2. Column 3 is 744 for the first 744 hours, all of January, and 0
    * after.
    */
   static void writeHourly(Path hourly, int rows) throws IOException {
      List<String> lines = new ArrayList<>(List.of("#0:b:1\t0:b:2\t0:b:3"));
      for (int h = 0; h < rows; h++) {
         lines.add("-nan\t-7.2\t" + (h < 744 ? 744 : 0));
      }
      Files.write(hourly, lines);
   }

   /** Runs check with sra.path naming a solver that does not exist. */
   void withoutSolver(Executable check) throws Throwable {
      // Saves the property so that finally can restore it even when check throws.
      String solver = System.getProperty("sra.path");
      System.setProperty("sra.path", cache.resolve("no-solver").toString());
      try {
         check.execute();
      } finally {
         System.setProperty("sra.path", solver);
      }
   }

   @Test
   void hourlyOutputBecomesAnnualAndMonthlyMeans() throws IOException {
      Path hourly = cache.resolve("h.out"), average = cache.resolve("a.out");
      writeHourly(hourly, 8760);
      // 744 hours at 744 W/m2 average 744 × 744 / 8760 ≈ 63.2 over the year.
      new SimplifiedRadiosityAlgorithmProcessor(p -> { }, cache).parseSRAResults(hourly, average);
      // -nan is read as 0, values below -1 as -1; January's 744 W/m2 is 63 over the year
      assertEquals(List.of("0:b:1;0;0;0;0;0;0;0;0;0;0;0;0;0", "0:b:2;-1;-1;-1;-1;-1;-1;-1;-1;-1;-1;-1;-1;-1",
          "0:b:3;63;744;0;0;0;0;0;0;0;0;0;0;0"), Files.readAllLines(average));
      // The hourly file is deleted once its average has been written.
      assertFalse(Files.exists(hourly));
   }

   @Test
   void incompleteHourlyOutputWritesNoAverageAndIsKeptOnRequest() throws IOException {
      Path hourly = cache.resolve("h.out"), average = cache.resolve("a.out");
      // 8759 rows is one hour short of a year, so no average is written; the extra constructor
      // flag keeps the hourly file.
      writeHourly(hourly, 8759);
      new SimplifiedRadiosityAlgorithmProcessor(p -> { }, cache, true).parseSRAResults(hourly, average);
      assertFalse(Files.exists(average));
      assertTrue(Files.exists(hourly));
   }

   @Test
   void repeatedSurfacesKeepLowestAndUnreliableOrMissingOnesGetZeros() throws IOException {
      WeldaNorModel model = model("EPSG:25832", 1);
      // The two roof lines merge month by month at the lower value: January min(5, 7) = 5, the
      // others min(10, 3) = 3. The south line carries -1, so all its months become 0. North is
      // absent from the file and also gets zeros.
      Path average = Files.write(cache.resolve("a.out"), List.of(
          averageLine(String.valueOf(MD5.unsignedIntMD5Hash("b0_roof")), 5, 10),
          averageLine(String.valueOf(MD5.unsignedIntMD5Hash("b0_roof")), 7, 3),
          averageLine(String.valueOf(MD5.unsignedIntMD5Hash("b0_south")), -1, 50)));
      SimplifiedRadiosityAlgorithmProcessor processor = new SimplifiedRadiosityAlgorithmProcessor(p -> { }, cache);
      processor.parseSRAAverageResults(average);
      // Averages must be parsed before they can be associated to the model's surfaces.
      processor.associateSRAResultsToSurfaces(model);
      assertEquals(months(5, 3), monthly(model, 0, 1));
      assertEquals(months(0, 0), monthly(model, 0, 2));
      assertEquals(months(0, 0), monthly(model, 0, 4));
   }

   @Test
   void cachedAveragesAreReusedWithoutSolver() throws Throwable {
      WeatherDataSet weather = weather("Stuttgart");
      List<Integer> first = new SimplifiedRadiosityAlgorithmProcessor(p -> { }, cache)
          .calculateIrradianceTableWithoutShadows(weather, "d").getIrradiance(180, 30);
      // The second processor shares the cache but has no solver, so equal results show the first
      // run's averages were read back.
      withoutSolver(() -> assertEquals(first, new SimplifiedRadiosityAlgorithmProcessor(p -> { }, cache)
          .calculateIrradianceTableWithoutShadows(weather, "d").getIrradiance(180, 30)));
   }

   @Test
   void domeRunNamesItsClimateFileAfterFilenameFriendlyLocation() throws IOException {
      assertEquals(12, new SimplifiedRadiosityAlgorithmProcessor(p -> { }, cache)
          .calculateIrradianceTableWithoutShadows(weather("Frankfurt/Main"), "d").getIrradiance(180, 30).size());
      // The slash in Frankfurt/Main becomes _ in the climate file name.
      assertTrue(Files.exists(cache.resolve("d_Frankfurt_Main.cli")));
   }

   @Test
   void failedWritesAndTilesAreReportedAndReleaseTheirThreads() throws Throwable {
      WeatherDataSet weather = weather("Stuttgart");
      // A directory where the scene file should go makes the export fail with IOException.
      Path sceneFolder = Files.createDirectories(cache.resolve("scene.xml"));
      assertThrows(IOException.class,
          () -> ExportInSRAFormat.exportFromWeldaNorModelPlusWeather(model("EPSG:25832", 1), weather, "d", sceneFolder));
      // Threads alive before the tiled run are ignored; any new pool thread must end within five
      // seconds after the missing solver fails the tiles.
      Set<Thread> before = Thread.getAllStackTraces().keySet();
      withoutSolver(() -> assertThrows(ExecutionException.class, () -> new TiledSimplifiedRadiosityAlgorithmProcessor(p -> { }, cache)
          .calculateIrradianceAndAssociateToModel(model("EPSG:25832", 1), weather, "d", 40, 10)));
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
         if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
            thread.join(5000);
            assertFalse(thread.isAlive(), thread.getName());
         }
      }
   }

   @Test
   void modelsThatCannotBeSimulatedAreRefused() {
      WeatherDataSet weather = weather("Stuttgart");
      // 801 buildings, even without geometry, are refused with IllegalArgumentException.
      List<WeldaNorBuilding> many = IntStream.range(0, 801)
          .mapToObj(i -> new WeldaNorBuilding(new AbstractBuilding("b" + i, i, null))).toList();
      assertThrows(IllegalArgumentException.class, () -> new SimplifiedRadiosityAlgorithmProcessor(p -> { }, cache)
          .calculateIrradianceAndAssociateToModel(new WeldaNorModel("m", "EPSG:25832", many), weather, "d"));
      TiledSimplifiedRadiosityAlgorithmProcessor tiled = new TiledSimplifiedRadiosityAlgorithmProcessor(p -> { }, cache);
      assertThrows(IllegalArgumentException.class,
          () -> tiled.calculateIrradianceAndAssociateToModel(model("EPSG:25832", 1), weather, "d", 40, 40));
      assertThrows(IllegalArgumentException.class,
          () -> tiled.calculateIrradianceAndAssociateToModel(model("EPSG:4326", 1), weather, "d", 40, 10));
   }

   @Test
   void tableAnswersNearestOrientation() {
      IrregularIrradianceTable table = new IrregularIrradianceTable(97);
      // Keys read as azimuth × 1000 + tilt: 90015 is azimuth 90 at tilt 15, 330090 is azimuth 330
      // at tilt 90, and 90 is azimuth 0 at tilt 90.
      table.loadIrregularRadiationTable(Map.of(0L, months(1, 1), 90015L, months(2, 2), 330090L, months(3, 3),
          90L, months(4, 4)));
      // tilt 0 is read as azimuth 0
      assertEquals(months(1, 1), table.getIrradiance(90, 0));
      // (80, 20) is nearest to azimuth 90 at tilt 15.
      assertEquals(months(2, 2), table.getIrradiance(80, 20));
      // azimuth 350 is 10 degrees from 0 across north, 20 from 330
      assertEquals(months(4, 4), table.getIrradiance(350, 90));
   }
}
