/*
 * Computes monthly shortwave irradiance with the external SRA simulator in two passes. The first
 * runs on the model's buildings and stores results on each boundary surface unit; the second runs
 * on a bundled geodesic dome template and turns the results into an orientation-keyed irradiance
 * table. Each pass writes a scene XML under cachePath, runs SRA, and parses the hourly output into
 * a per-surface average file, deleting the hourly file unless told to keep it. An existing average
 * file skips the run. Results pass through the shared sraAverageResults map, which the dome pass
 * clears, so buildings must be associated before the dome is computed.
 */
package eu.weldanor.simplified_radiosity_algorithm;

import eu.weldanor.ade.energy.BoundarySurfaceUnit;
import eu.weldanor.datamodel.WeldaNorBuilding;
import eu.weldanor.datamodel.WeldaNorModel;
import eu.weldanor.datamodel.utils.WeldaNorUtils;
import eu.weldanor.irradiance.IrradianceTable;
import eu.weldanor.simulation_plugins.simplified_radiosity_algorithm.SRARunner;
import eu.weldanor.utils.MD5;
import eu.weldanor.weather.data.WeatherDataSet;
import eu.weldanor.weather.processing.WeatherProcessing;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class SimplifiedRadiosityAlgorithmProcessor {

    /**
     * Set to zero only in the constructor, so day counts accumulate across every SRA run made by
     * one processor instance.
     */
    protected AtomicInteger counter = new AtomicInteger();
    protected Path cachePath;
    protected Consumer<Float> progressListener;
   /**
    * When true, hourly output files are not deleted, and the building pass re-parses them even if
    * an average file already exists.
    */
   protected final boolean keepHourlyCacheFile;

    public SimplifiedRadiosityAlgorithmProcessor(Consumer<Float> progressListener, Path cachePath) {
       this(progressListener, cachePath, false);
    }

   public SimplifiedRadiosityAlgorithmProcessor(Consumer<Float> progressListener, Path cachePath,
                                                boolean keepHourlyCacheFile) {
      counter.set(0);
      this.progressListener = progressListener;
      this.cachePath = cachePath;
      this.keepHourlyCacheFile = keepHourlyCacheFile;
   }

    /**
     * After parsing, each list holds twelve monthly means with January at index 0; the annual mean
     * column is not kept.
     */
    Map<Long/*SurfaceID*/, ArrayList<Integer>/*SW irradiance [m][kW/m^2]*/> sraAverageResults = new HashMap<>();
    protected final static Logger LOGGER = Logger.getLogger(SimplifiedRadiosityAlgorithmProcessor.class.getName());

    public IrradianceTable calculateIrradianceAndAssociateToModel(WeldaNorModel weldaNorModel, WeatherDataSet weatherData, String irradianceDataShortDescription) throws IOException {
      //TODO: Should be configurable from the interface (Configuration) or use the SRA_Perez_with_tiling DataRetriever by default.
      int buildingsCount = weldaNorModel.getWeldaNorBuildings().size();
      // Over 800 buildings the call fails before any file is touched; over 400 it only warns.
      if (buildingsCount >800) {
         throw new IllegalArgumentException("Too many buildings (" + buildingsCount + ") in this model. SRA would crash. Please use SRA_Perez_with_tiling");
      }
      if (buildingsCount > 400) {
         LOGGER.warning("Many buildings (" + buildingsCount +
             ") in this model. You might want to consider SRA_Perez_with_tiling.");
      }
      String modelName = weldaNorModel.getName();
		Path sraOutput = getPath(modelName,weatherData,irradianceDataShortDescription,"SRA_SW.out");
      Path sraAverageOutput = getPath(modelName, weatherData, irradianceDataShortDescription,
          "SRA_SW_average.out");
      // The simulator runs only when neither the average nor the hourly file can be read, and
      // parsing runs whenever the average file is missing or hourly files are kept.
      if (!Files.isReadable(sraAverageOutput)||keepHourlyCacheFile) {
         if (!Files.isReadable(sraOutput)) {
            Path sraXMLPath = getPath(modelName, weatherData, irradianceDataShortDescription, "SRA.xml");
            ExportInSRAFormat.exportFromWeldaNorModelPlusWeather(weldaNorModel, weatherData,
                irradianceDataShortDescription, sraXMLPath);
            // Both this run and the dome run pass 2, so progress reported by the shared counter
            // spans both runs of one call.
            runSRA(sraXMLPath, 2);
         }
			parseSRAResults(sraOutput, sraAverageOutput);
      }
      parseSRAAverageResults(sraAverageOutput);
		// Must come before the dome calculation, which clears sraAverageResults and refills it
		// with dome surfaces.
		associateSRAResultsToSurfaces(weldaNorModel);

      //Irradiance calculation on a dome
      IrradianceTable irradianceTable = calculateIrradianceOnADomeWithSRA(weatherData, irradianceDataShortDescription,2);
      irradianceTable.setDescription(irradianceDataShortDescription + "_SRA");
		LOGGER.info("SRA Done");
      return irradianceTable;
    }
    /**
     * Blocks until SRA exits; the scene XML is always deleted afterwards, even if SRA could not be
     * started, in which case the failure is thrown.
     */
    protected void runSRA(Path sraXMLPath, int sraSimulationsCount) throws IOException {
		try {
		   // The simulator is started with the scene XML path as its only argument.
		   ProcessBuilder pb = new ProcessBuilder(SRARunner.findSimulator().toString(), sraXMLPath.toString());

		   // Merging stderr into the piped stdout lets the monitor thread drain a single stream,
		   // so neither output buffer can fill and stall the simulator.
		   pb.redirectErrorStream(true);
		   pb.redirectOutput(ProcessBuilder.Redirect.PIPE);

		   Process proc = pb.start();
		   try {
		      // Monitoring returns at once because reading happens on its own thread; waitFor is
		      // what blocks until SRA exits.
		      monitorSRAOutput(proc.getInputStream(),sraSimulationsCount);
		      proc.waitFor();
		   } catch (InterruptedException ex) {
		      // The interrupt flag is restored before the wait is reported as an I/O failure.
		      Thread.currentThread().interrupt();
		      throw new InterruptedIOException("Interrupted while waiting for SRA");
		   }
		} finally {
			Files.delete(sraXMLPath);
		}
	}

	protected void parseSRAResults(Path sraOutput, Path sraAverageOutput) throws IOException {
		// This only logs; opening the file below then fails, and that failure is rethrown as an
		// IOException.
		if (!Files.isReadable(sraOutput)) {
			LOGGER.severe("Something went wrong with SRA calculation.");
		}
		try (BufferedReader br = Files.newBufferedReader(sraOutput)) {
			// Throws on an empty file, which the catch below rethrows as an IOException.
			String[] header = br.readLine().trim().replace("#", "").split("\\t");
        // One column per header entity; slot 0 accumulates the annual mean and slots 1 to 12 the
        // monthly means, indexed by Month.getValue().
        int n = header.length;
        double[][] results = new double[n][13];
			String sCurrentLine;
        String[] values = null;
			// A non-leap year serves as the hour clock, so exactly 8760 rows advance it from
			// 2014-01-01T00:00 to 2015-01-01T00:00.
			LocalDateTime hourOfTheYear = LocalDateTime.of(2014, 1, 1, 0, 0);
        while ((sCurrentLine = br.readLine()) != null) {
            values = sCurrentLine.trim().split("\\t");
            //process data
				Month month = hourOfTheYear.getMonth();
            for (int i = 0; i < n; i++) {
                // "-nan" is read as 0 and anything below -1 is clamped to -1, so "-3.5" counts as
                // -1.
                double value = Math.max(Double.valueOf(values[i].replace("-nan", "0")), -1);
                results[i][0] += value / 8760d; // result[entity][annual_mean]:=
														  // entity[sum]/8760
                results[i][month.getValue()] += value / (month.length(false) * 24); // results[entity][month_mean]:=
                                                                      // entity[sum]/(nbhours_in_month)
            }
				hourOfTheYear = hourOfTheYear.plusHours(1);
        }
        // The average file is written only when the row count is exactly 8760; any other count
        // logs an error and writes nothing.
        if (hourOfTheYear.equals(LocalDateTime.of(2015, 1, 1, 0, 0))) {
				try (BufferedWriter bw = Files.newBufferedWriter(sraAverageOutput)) {
					for (int i = 0; i < n; i++) {
						// Each output line is the header entry followed by 13 rounded values
						// separated by ";", the annual mean first and then January to December.
						bw.write(header[i]);
                for (int j = 0; j < 13; j++) {
						   bw.write(";");
						   bw.write(String.valueOf(Math.round(results[i][j])));
                }
						bw.newLine();
                }
            } 
        } else {
				LOGGER.severe("Too many SRA results. No idea why. Please try again.");
         }
		} catch (Exception ex) {
			// Any failure, including a malformed number or a short row, is wrapped in this
			// IOException.
			throw new IOException("SRA calculation might not have been done completely. Please try again.", ex);
      } finally {
			// The hourly file is deleted even when parsing failed, unless it is being kept.
			if (keepHourlyCacheFile) {
				LOGGER.info(String.format("SRA hourly cache file has been written in '%s'", sraOutput));
			} else {
				Files.delete(sraOutput);
			}
		}
	}

	protected Path getPath(String modelName, WeatherDataSet weatherData, String irradianceDataShortDescription,
						   String extension) {
		// Builds a name such as model_desc_location_SRA_SW.out, so each model, description and
		// location gets its own cache files.
		String sraBasename = modelName + "_" + irradianceDataShortDescription + "_" + weatherData.getFilenameFriendlyLocationName();
		return cachePath.resolve(sraBasename + "_" + extension );
	}

	/**
	 * uses the SRA geodesic dome template xml file to compute all the radiations of a much finer resolution dome.
	 * @return irradiance table built from the irradiance of every dome surface
	 * @throws IOException if the template, weather or result files cannot be read or written
	 */
	protected IrradianceTable calculateIrradianceOnADomeWithSRA(WeatherDataSet weatherData, String irradianceDataShortDescription,int sraSimulationsCount) throws IOException {
      // This name selects both the bundled template resource and the cache file names, so dome
      // results are shared by every model with the same description and location.
      String xml3DModel = "8v_16v_mixed_geodesic_dome";
      int maxTilt=97;
		IrregularIrradianceTable irradianceTable = new IrregularIrradianceTable(maxTilt);

      // This discards the building results loaded earlier, which is why association has to happen
      // first.
      sraAverageResults.clear();

		// The same filename-friendly name as the export, so both name the same .cli file.
		String sraBasename = irradianceDataShortDescription + "_" + weatherData.getFilenameFriendlyLocationName();
        // The export writes its .cli file beside its XML, which getPath also places in cachePath,
        // so both passes resolve to the same file.
        Path cliPath = cachePath.resolve(sraBasename + ".cli").toAbsolutePath();
         Path sraOutput = getPath(xml3DModel
				,weatherData,irradianceDataShortDescription,"SRA_SW.out");
        Path sraAverageOutput = getPath(xml3DModel, weatherData, irradianceDataShortDescription,
             "SRA_SW_average.out");
		// Unlike the building pass, keepHourlyCacheFile does not force a re-parse here.
		if (!Files.isReadable(sraAverageOutput)) {
			if (!Files.isReadable(sraOutput)) {
				if (!Files.exists(cliPath)) {
					WeatherProcessing.writeCliHourlyFile(weatherData, cliPath, true);
				}

				Path sraXMLPath = getPath(xml3DModel, weatherData, irradianceDataShortDescription,"SRA.xml");
				try (BufferedWriter bw = Files.newBufferedWriter(sraXMLPath)) {
					// The template is loaded from the templates folder relative to
					// ExportInSRAFormat's package.
					try (InputStream templateStream = ExportInSRAFormat.class.getResourceAsStream("templates/" + xml3DModel + ".xml");
						 BufferedReader br = new BufferedReader(new InputStreamReader(templateStream))) {
						String sCurrentLine;
						while ((sCurrentLine = br.readLine()) != null) {
							// inserting the local cli weather file into SRA .xml
							// template
							sCurrentLine = sCurrentLine.replace("$cliPath$", cliPath.toString());
							sCurrentLine = sCurrentLine.replace("$locationName$", weatherData.getLocation());
							// Every line is written with CRLF endings, whatever line endings the
							// template uses.
							bw.write(sCurrentLine + "\r\n");
						}
					}
				}
				runSRA(sraXMLPath,sraSimulationsCount);
			}
			parseSRAResults(sraOutput, sraAverageOutput);
		}

      parseSRAAverageResults(sraAverageOutput);
      // The table reads each dome surface id as an encoded orientation.
      irradianceTable.loadIrregularRadiationTable(sraAverageResults);
      return irradianceTable;
   }

   protected void parseSRAAverageResults(Path sraAverageOutput) throws IOException {
      try (BufferedReader br = Files.newBufferedReader(sraAverageOutput)) {
         String sCurrentLine;
         String[] values = null;
         while ((sCurrentLine = br.readLine()) != null) {
            values = sCurrentLine.trim().split(";");
            // The surface id is the third ':'-separated field of the first column.
            long surfaceId = Long.valueOf(values[0].split(":")[2]);
            ArrayList<Integer> radiations = new ArrayList<>();
            if (sraAverageResults.containsKey(surfaceId)) {
               // keep the lowest value per month for surfaces appearing several times
               ArrayList<Integer> previousRadiations = sraAverageResults.get(surfaceId);
               for (int m = 1; m <= 12; m++) {
                  // The previous list is zero-based, so month m of the new line is compared with
                  // entry m-1.
                  radiations.add(Math.min(Integer.valueOf(values[m+1]),previousRadiations.get(m-1)));
               }
            } else {
               // values[1] is the annual mean and is skipped, so months come from values[2] to
               // values[13].
               for (int m = 1; m <= 12; m++) {
                  radiations.add(Integer.valueOf(values[m+1]));
               }
            }
            sraAverageResults.put(surfaceId, radiations);
         }
      }
   }

   protected void associateSRAResultsToSurfaces(WeldaNorModel weldaNorModel) throws IOException {
		Collection<WeldaNorBuilding> buildingList = weldaNorModel.getWeldaNorBuildings();

		for (WeldaNorBuilding building : buildingList) {
         for (BoundarySurfaceUnit bsu : building.getBoundarySurfaceUnits()) {
				String polyId = WeldaNorUtils.getPolygonIdForBoundarySurfaceUnit(bsu);
				// The same hash the export used for surface ids, so a match means SRA simulated
				// this polygon.
				long surfaceId = MD5.unsignedIntMD5Hash(polyId);
				if (sraAverageResults.containsKey(surfaceId)) {
               ArrayList<Integer> irradiances = sraAverageResults.get(surfaceId);
					// Index 0 is January; a negative mean, which can only come from clamped -1
					// values, replaces all twelve months with zeros.
					if (irradiances.get(0) < 0) {
						LOGGER.warning("SRA irradiance probably wrong for Polygon " + polyId);
                  bsu.setShortWaveIrradiance(new ArrayList<>(Collections.nCopies(12, 0)));
					} else {
                  bsu.setShortWaveIrradiance(irradiances);
					}
				} else {
                // Surfaces missing from the results get twelve zeros rather than being left unset.
                bsu.setShortWaveIrradiance(new ArrayList<>(Collections.nCopies(12, 0)));
				}
         }
		}
	}

    protected void monitorSRAOutput(InputStream sraOutput, int sraSimulationsCount) {
        // The reader thread runs until the stream ends, so it can outlive this call.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String line;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(sraOutput))) {
                    while ((line = br.readLine()) != null) {
                        LOGGER.info(line);
                        if (line.contains("Day: ")) {
                            int simulatedDays = counter.incrementAndGet();
                            // With a count of 2, after 100 day lines the listener receives 100 /
                            // 729.27 ≈ 0.137. It is called on the monitor thread, not the
                            // caller's.
                            progressListener.accept(simulatedDays / (364.635f*sraSimulationsCount));
                        }
                    }
                } catch (IOException ex) {
                    // ignore: SRA output stream closed
                }
            }
        };
        thread.start();

    }

	public IrradianceTable calculateIrradianceTableWithoutShadows(WeatherDataSet weatherData, String irradianceDataShortDescription) throws IOException {
      // Only the dome run happens here, so 1 is passed. Its cache files are the same ones the
      // shadowed computation uses, so a cached dome average is reused.
      IrradianceTable irradianceTable = calculateIrradianceOnADomeWithSRA(weatherData,irradianceDataShortDescription,1);

      irradianceTable.setDescription(irradianceDataShortDescription + "_SRA_without_shadows");

      return irradianceTable;
   }
}
