package eu.weldanor.simplified_radiosity_algorithm;

import eu.weldanor.datamodel.WeldaNorBuilding;
import eu.weldanor.datamodel.WeldaNorModel;
import eu.weldanor.geo.GeoCoordinatesAccessor;
import eu.weldanor.irradiance.IrradianceTable;
import eu.weldanor.weather.data.WeatherDataSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.locationtech.proj4j.ProjCoordinate;

/**
 * This class splits the model into tiles and runs the SRA algorithm on each tile in parallel.
 */
public class TiledSimplifiedRadiosityAlgorithmProcessor extends SimplifiedRadiosityAlgorithmProcessor {

    public TiledSimplifiedRadiosityAlgorithmProcessor(Consumer<Float> progressListener, Path cachePath) {
        super(progressListener, cachePath);
    }

    public TiledSimplifiedRadiosityAlgorithmProcessor(Consumer<Float> progressListener, Path cachePath, boolean keepHourlyCacheFile) {
        super(progressListener, cachePath, keepHourlyCacheFile);
    }

    /**
     * This function :
     * splits the weldaNorModel into tiles,
     * runs SRA on each tile,
     * collects the `SRA_SW_average.out` results of all tiles,
     * then associates these results to the surfaces of the weldaNorModel.
     *
     * @param weldaNorModel the Weldanor model
     * @param weatherData the weather data
     * @param irradianceDescription the irradiance description
     * @param tileSideLength the length of the side of the tile (in meters)
     * @param tileOverlap the overlap (in meters)
     * @return the irradiance table calculated with SRA
     */
    public IrradianceTable calculateIrradianceAndAssociateToModel(
            WeldaNorModel weldaNorModel, WeatherDataSet weatherData, String irradianceDescription,
            int tileSideLength, int tileOverlap) throws IOException, InterruptedException, ExecutionException {

        if (tileOverlap >= tileSideLength) {
            throw new IllegalArgumentException("tileSideLength must be strictly larger than tileOverlap");
        }
        // ---- Create the tiling ----
        SceneTile[][] tiling = createTiling(weldaNorModel, tileSideLength, tileOverlap);

        final int w = tiling.length;
        // createTiling always returns at least one column. If the scene has zero extent in X,
        // though, ceil gives nW = 0 and this index fails.
        final int h = tiling[0].length;
        final int n = w * h; // total number of tiles

        ProjCoordinate modelLowerCorner = weldaNorModel.coordinatesComputedFromBuildingsIfNeeded().getLowerCorner();
        final String modelName = weldaNorModel.getName();

        /*
         * Creating a thread pool that reuses a fixed number of threads operating off a shared unbounded queue.
         * At any point, at most nThreads threads will be active processing tasks.
         */
        final int threads = Runtime.getRuntime().availableProcessors();
        ExecutorService service = Executors.newFixedThreadPool(threads);

        List<Callable<Path>> tileSimulations = new ArrayList<>();

        int totalBuildingCount = 0;
        for (final SceneTile[] column : tiling) {
            for (final SceneTile sceneTile : column) {
                final int buildingsCount = sceneTile.getBuildings().size();
                totalBuildingCount += buildingsCount;

                // s is the row-major tile index, used only for the "k/n" log line. Because tasks
                // run in parallel, these lines can appear out of order.
                final int s = sceneTile.i * h + sceneTile.j;
                if (buildingsCount > 0) { // If tile is not empty
                    /*
                     * Exports the buildings of the tile into the SRA format,
                     * runs SRA on the file
                     * and converts the output into an average result file.
                     */
                    Callable<Path> callSRAonTile = new Callable<Path>() {
                        @Override
                        public Path call() throws Exception {
                            // The cache file name includes side, overlap and tile indices, so a
                            // different tiling never reuses another tiling's results.
                            String basename = String.format("%s_tile_%dm_%dm_%d_%d", modelName, tileSideLength, tileOverlap, sceneTile.i, sceneTile.j);
                            Path sraOutput = getPath(basename, weatherData, irradianceDescription, "SRA_SW.out");
                            Path sraAverageOutput = getPath(basename, weatherData, irradianceDescription, "SRA_SW_average.out");
                            // The cached average is reused unless keepHourlyCacheFile is set. In
                            // that case it is always rebuilt from SRA_SW.out, and SRA reruns only
                            // if that hourly file is missing too.
                            if (!Files.isReadable(sraAverageOutput) || keepHourlyCacheFile) {
                                // The SRA simulation has to be run...
                                if (!Files.isReadable(sraOutput)) {
                                    // There is no pre-computed SRA_SW.out.
                                    // The SRA simulation has to be run...
                                    Path sraXMLTilePath = getPath(basename, weatherData, irradianceDescription, "SRA.xml");

                                    // Building SRA XML input file
                                    ExportInSRAFormat.exportFromCityObjects(weatherData, sceneTile.getBuildings(), irradianceDescription, modelLowerCorner, sraXMLTilePath);
                                    // Running SRA on the tile
                                    runSRA(sraXMLTilePath, n + 1); // +1 to account for global progress monitoring
                                }
                                // Parsing SRA results back into SRA_SW_average.out file
                                parseSRAResults(sraOutput, sraAverageOutput);
                            } else {
                                // The SRA simulation has already been run !
                                // Increase the counter by 365 simulated days
                                int simulatedDays = counter.addAndGet(365);
                                // A cached tile still advances progress by 365 days. The divisor
                                // scales the total over all n tiles.
                                progressListener.accept(simulatedDays / (364.635f * n));
                            }
                            LOGGER.info("Tile (" + sceneTile.i + "," + sceneTile.j + ") SRA Done : " + (s + 1) + "/" + n);
                            return sraAverageOutput;
                        }
                    };

                    tileSimulations.add(callSRAonTile);

                } else {
                    LOGGER.info("Tile (" + sceneTile.i + "," + sceneTile.j + ") is empty");
                }
            }
        }

        // invokeAll blocks until every tile task finishes. get() then rethrows the first task
        // failure as ExecutionException; the pool is shut down either way.
        try {
            for (Future<Path> futureResult : service.invokeAll(tileSimulations)) {
                // Results are merged in task order, which is tile order, on this thread only.
                parseSRAAverageResults(futureResult.get());
            }
        } finally {
            service.shutdown();
        }

        // Association has to wait until the average results of all tiles have been parsed.
        associateSRAResultsToSurfaces(weldaNorModel);

        IrradianceTable irradianceTable = calculateIrradianceOnADomeWithSRA(weatherData, irradianceDescription, n + 1);
        irradianceTable.setDescription(irradianceDescription + "_Tiled_SRA_Side_" + tileSideLength + "m_Overlap_" + tileOverlap + "m_" + n + "_tiles");

        LOGGER.info("All SRAs Done");
        // totalBuildingCount counts a building once for every tile that holds it, so it exceeds
        // the model count when tiles overlap.
        LOGGER.info("Total buildings analyzed : " + totalBuildingCount + " instead of " + weldaNorModel.getWeldaNorBuildings().size() + " because of overlap.");

        return irradianceTable;
    }

    /**
     * Create the list of tiles where each tile contains the list of buildings inside
     */
    private SceneTile[][] createTiling(WeldaNorModel weldaNorModel, int tileSideLength, int tileOverlap){
        // Find scene boundaries
        GeoCoordinatesAccessor modelCoords = weldaNorModel.coordinatesComputedFromBuildingsIfNeeded();
        ProjCoordinate lowerCorner = modelCoords.getLowerCorner();
        ProjCoordinate upperCorner = modelCoords.getUpperCorner();

        // Tile sizes and overlap are in meters, so the corner coordinates must be in meters for
        // the stride arithmetic to hold.
        if (modelCoords.getCrsUnit() != GeoCoordinatesAccessor.CRS_Unit.METERS) {
            throw new IllegalArgumentException("Coordinate reference system should use meters.");
        }

        double sceneMinX = lowerCorner.x;
        double sceneMaxX = upperCorner.x;
        double sceneMinY = lowerCorner.y;
        double sceneMaxY = upperCorner.y;

        // Tiles are laid out on a stride of tileSideLength - tileOverlap, not the full side, so
        // neighbours overlap. Example: a 1000 m wide scene with side 500 and overlap 100 gives
        // ceil(1000/400) = 3 columns. The check at the top of
        // calculateIrradianceAndAssociateToModel keeps the stride positive.
        int nW = (int) Math.ceil((sceneMaxX - sceneMinX) / (tileSideLength - tileOverlap));
        int nH = (int) Math.ceil((sceneMaxY - sceneMinY) / (tileSideLength - tileOverlap));
        int n = nW * nH;

        LOGGER.info("CityGML split in " + n + " SRA tiles.");

        if (n > 100){
            LOGGER.warning("Too many SRA tiles (" + n + "). Either the model is too big or the tiles are too small");
        }


        // Initialize the tiling
        SceneTile[][] tiling = new SceneTile[nW][nH];
        for(int i=0; i<nW; i++){
            for(int j=0; j<nH; j++){
                SceneTile t = new SceneTile();
                t.i = i;
                t.j = j;
                tiling[i][j] = t;
            }
        }

        for(WeldaNorBuilding building : weldaNorModel.getWeldaNorBuildings()){
            // The building center, shifted by half the overlap in each direction, is checked against up to 9 tiles
            double xB = building.getSpatialProperties().getCenterGeoCoordinates().getX();
            double yB = building.getSpatialProperties().getCenterGeoCoordinates().getY();

            // Integer division halves the overlap, so an odd overlap loses one meter. With overlap
            // 100 the offsets are -50, 0 and 50, so a building within 50 m of a stride boundary
            // joins both neighbouring tiles.
            int[] leftCenterRight = {-tileOverlap/2, 0, tileOverlap/2};
            int[] bottomCenterUp = {-tileOverlap/2, 0, tileOverlap/2};

            ArrayList<TileCoordinate> tileCoordinates = new ArrayList<TileCoordinate>();
            for(int dx: leftCenterRight){
                for(int dy: bottomCenterUp){
                    // The shifted center is clamped into [0, nW-1], so buildings on the max edge,
                    // or shifted past it, still land in the last tile.
                    int tileI = (int)Math.min(Math.max(Math.floor((xB + dx - sceneMinX) / (tileSideLength - tileOverlap)), 0), nW-1);
                    int tileJ = (int)Math.min(Math.max(Math.floor((yB + dy - sceneMinY) / (tileSideLength - tileOverlap)), 0), nH-1);

                    TileCoordinate coordinate = new TileCoordinate(tileI, tileJ);

                    // Several of the nine shifted points usually fall in the same tile, and this
                    // check makes sure a building is added to each tile at most once.
                    if(! tileCoordinates.contains(coordinate)){
                        tileCoordinates.add(coordinate);
                    }
                }
            }

            for(TileCoordinate coordinate : tileCoordinates){
                tiling[coordinate.i][coordinate.j].addBuilding(building);
            }
        }

        for(final SceneTile[] column : tiling){
            for(final SceneTile sceneTile : column){
                final int buildingsCount = sceneTile.getBuildings().size();
                // Each tile is checked separately after assignment. Over 800 buildings aborts the
                // run before any SRA is started, and over 400 only logs a warning.
                if(buildingsCount > 800){
                    throw new IllegalArgumentException("tileSideLength is too large. Too many buildings (" + buildingsCount + ") in one tile. SRA would crash");
                }
                if(buildingsCount > 400){
                    LOGGER.warning("tileSideLength seems to be too large. Many buildings (" + buildingsCount + ") in one tile.");
                }
            }
        }
        return tiling;
    }
}
