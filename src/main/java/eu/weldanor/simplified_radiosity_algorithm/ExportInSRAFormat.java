/*
 * Builds a CitySim XML scene for the SRA simulator from buildings and a weather data set, writes
 * it to the given path and returns that path. The scene has a Simulation element covering 1
 * January to 31 December, a Climate element pointing at an hourly .cli weather file beside the
 * XML, and a District with an empty FarFieldObstructions element plus one Building element per
 * input building. Each building polygon becomes a Wall, Floor or Roof surface. Its vertices are
 * made relative to the model's lower corner. Its id is an unsigned MD5 hash of the polygon's GML
 * id, so simulator results can be matched back to surfaces.
 */
package eu.weldanor.simplified_radiosity_algorithm;

import de.hft.stuttgart.citydoctor.datastructure.AbstractBuilding;
import de.hft.stuttgart.citydoctor.datastructure.Geometry;
import de.hft.stuttgart.citydoctor.datastructure.Polygon;
import de.hft.stuttgart.citydoctor.datastructure.Vertex;

import eu.weldanor.datamodel.WeldaNorBuilding;
import eu.weldanor.datamodel.WeldaNorModel;
import eu.weldanor.utils.MD5;
import eu.weldanor.weather.data.WeatherDataSet;
import eu.weldanor.weather.processing.WeatherProcessing;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.locationtech.proj4j.ProjCoordinate;

public class ExportInSRAFormat {
    private static final Logger LOGGER = Logger.getLogger(ExportInSRAFormat.class.getName());

   public static Path exportFromWeldaNorModelPlusWeather(WeldaNorModel model, WeatherDataSet weatherData,
       String irradianceDataShortDescription,
       Path sraXMLPath) throws IOException {
      // The model's lower corner, computed from its buildings when the model needs it, becomes the
      // origin that every exported vertex is shifted to.
      return exportFromCityObjects(weatherData, model.getWeldaNorBuildings(),
          irradianceDataShortDescription,
          model.coordinatesComputedFromBuildingsIfNeeded().getLowerCorner(), sraXMLPath);
   }

    public static Path exportFromCityObjects(WeatherDataSet weatherData, Collection<WeldaNorBuilding> buildings, String irradianceDataShortDescription, ProjCoordinate modelLowerCorner, Path sraXMLPath) throws IOException {
        // The basename leaves out the model name, so models sharing a description and location
        // point at the same .cli file; the processor's dome pass builds the same name.
        String sraBasename = irradianceDataShortDescription + "_" + weatherData.getFilenameFriendlyLocationName();
        Element citysim = new Element("CitySim");
        // Only the file name, not the full path, is stored as the scene name.
        citysim.setAttribute("name", sraXMLPath.getFileName().toString());

        Document document = new Document(citysim);

        Element simulation = new Element("Simulation");
        simulation.setAttribute("beginMonth", "1");
        simulation.setAttribute("beginDay", "1");
        simulation.setAttribute("endMonth", "12");
        simulation.setAttribute("endDay", "31");
        document.getRootElement().addContent(simulation);

        Element climate = new Element("Climate");
        Path cliPath = sraXMLPath.resolveSibling(sraBasename + ".cli").toAbsolutePath();
        // An existing .cli file is reused unchanged; the weather file is only written when none
        // exists yet.
        if (!Files.exists(cliPath)) {
           WeatherProcessing.writeCliHourlyFile(weatherData, cliPath,true);
        }
        climate.setAttribute("location", cliPath.toString());
        climate.setAttribute("city", weatherData.getLocation());
        document.getRootElement().addContent(climate);

        Element district = new Element("District");
        // The element is added with no content, so the scene declares no far-field obstructions.
        Element farFieldObstructionsXML = new Element("FarFieldObstructions");
        district.addContent(farFieldObstructionsXML);

        for (WeldaNorBuilding building : buildings) {
            // Buildings are appended in the collection's iteration order, and each one is
            // converted on its own.
            district.addContent(exportCityObjectToSRA(building, modelLowerCorner));
        }

        document.getRootElement().addContent(district);

        XMLOutputter xmlOutputer = new XMLOutputter();
        xmlOutputer.setFormat(Format.getPrettyFormat());
        // The writer is closed on every path; a failed write is thrown to the caller.
        try (FileWriter f = new FileWriter(sraXMLPath.toString())) {
            xmlOutputer.output(document, f);
        }
        LOGGER.info("SRA XML File was created with " + buildings.size() + " buildings");
        return sraXMLPath;
    }

    private static Element exportCityObjectToSRA(WeldaNorBuilding weldaNorBuilding, ProjCoordinate modelLowerCorner) {
        AbstractBuilding building = weldaNorBuilding.getCityDoctorBuilding();
        Element xmlBuilding = new Element("Building");
        // Every building exported through this path is marked for simulation.
        addHeadinfo4Building(building, xmlBuilding, true);

        Geometry geom = building.getGeometry();
        // A building without geometry is still emitted, as a Building element with head attributes
        // and no surfaces.
        if (geom != null) {
            for (Polygon p : geom.getPolygonTable().values()) {
                // Wall is the default; a polygon flagged as ground becomes Floor even if it is
                // also flagged as roof.
                Element surface = new Element("Wall");
                if (p.isGroundSurface()) {
                    surface = new Element("Floor");
                } else if (p.isRoofSurface()) {
                    surface = new Element("Roof");
                }
                // The processor hashes polygon ids with the same function when it looks up
                // results, so this id is the key that links simulator output back to a surface.
                surface.setAttribute("id", String.valueOf(MD5.unsignedIntMD5Hash(p.getGmlId())));
                surface.setAttribute("ShortWaveReflectance", "0.2");
                // the exterior ring is closed, so its last vertex repeats the first one and is skipped
                for (int i = 0; i < p.getExteriorRing().size() - 1; i++) {
                    // Ring entries are keys into the geometry's vertex table, and only the
                    // exterior ring is written. A closed square ring of 5 entries yields V0 to V3.
                    Vertex v = geom.getVertexTable().get(p.getExteriorRing().get(i));
                    Element vertex = new Element("V" + i);
                    // Subtracting the lower corner makes coordinates local: x = 513200.5 with a
                    // corner x of 513000 is written as 200.5.
                    vertex.setAttribute("x", Double.toString(v.getX() - modelLowerCorner.x));
                    vertex.setAttribute("y", Double.toString(v.getY() - modelLowerCorner.y));
                    vertex.setAttribute("z", Double.toString(v.getZ() - modelLowerCorner.z));
                    surface.addContent(vertex);
                }
                xmlBuilding.addContent(surface);
            }
        }

        return xmlBuilding;
    }

    private static void addHeadinfo4Building(AbstractBuilding co, Element xmlBuilding, boolean simulate) {
        // The GML id is written as both Name and key, while id carries the building's internal
        // integer id.
        xmlBuilding.setAttribute("Name", co.getGmlId());
        xmlBuilding.setAttribute("id", Integer.toString(co.getInternalId()));
        xmlBuilding.setAttribute("key", co.getGmlId());
        xmlBuilding.setAttribute("Simulate", Boolean.toString(simulate));
    }

}
