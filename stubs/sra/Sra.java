// Stand-in for the SRA solver, which no registry serves. It computes, for every surface of every
// Building of a CitySim scene, the hourly short-wave irradiance from the scene's climate file:
// direct beam on the surface while the sun is up, plus isotropic sky diffuse; no shading by other
// surfaces and no reflections. Usage: java Sra.java scene.xml (writes scene_SW.out).
import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gathers every Wall, Roof and Floor child of each Building and takes its unit normal from its
 * V-numbered vertices. It then reads latitude, longitude and meridian from the climate file's
 * second line, and 8760 hourly rows starting at its fourth line. Each row becomes one
 * tab-separated output line with one value per surface, in the same order as the
 * building:key:surface header, and a day counter is printed after every 24 rows.
 */
public class Sra {
   public static void main(String[] args) throws Exception {
      Path scene = Path.of(args[0]);
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(scene.toFile()).getDocumentElement();
      List<String> ids = new ArrayList<>();
      List<double[]> normals = new ArrayList<>();
      NodeList buildings = root.getElementsByTagName("Building");
      for (int b = 0; b < buildings.getLength(); b++) {
         Element building = (Element) buildings.item(b);
         for (Node s = building.getFirstChild(); s != null; s = s.getNextSibling()) {
            if (s instanceof Element surface && List.of("Wall", "Roof", "Floor").contains(surface.getTagName())) {
               ids.add(building.getAttribute("id") + ":" + building.getAttribute("key") + ":" + surface.getAttribute("id"));
               normals.add(newellNormal(surface));
            }
         }
      }

      Element climate = (Element) root.getElementsByTagName("Climate").item(0);
      List<String> cli = Files.readAllLines(Path.of(climate.getAttribute("location")));
      String[] site = cli.get(1).split(",");
      double phi = Math.toRadians(Double.parseDouble(site[0]));
      double longitude = Double.parseDouble(site[1]);
      double meridian = Double.parseDouble(site[3]);

      String name = scene.toString().replaceFirst("\\.xml$", "");
      try (BufferedWriter out = Files.newBufferedWriter(Path.of(name + "_SW.out"))) {
         out.write("#" + String.join("\t", ids));
         out.newLine();
         for (int h = 0; h < 8760; h++) {
            String[] row = cli.get(3 + h).trim().split("\\s+");
            int day = h / 24 + 1;
            double hour = Double.parseDouble(row[2]);
            double diffuse = Double.parseDouble(row[3]);
            double beam = Double.parseDouble(row[4]);
            double d = Math.toRadians(23.45 * Math.sin(Math.toRadians(360 * (284 + day) / 365.0)));
            double w = Math.toRadians(15 * (hour - 0.5 + (longitude - 15 * meridian) / 15 - 12));
            double[] sun = {-Math.cos(d) * Math.sin(w),
                Math.cos(phi) * Math.sin(d) - Math.sin(phi) * Math.cos(d) * Math.cos(w),
                Math.sin(phi) * Math.sin(d) + Math.cos(phi) * Math.cos(d) * Math.cos(w)};
            StringBuilder line = new StringBuilder();
            for (double[] n : normals) {
               double direct = sun[2] > 0 ? beam * Math.max(0, n[0] * sun[0] + n[1] * sun[1] + n[2] * sun[2]) : 0;
               line.append(line.length() == 0 ? "" : "\t")
                   .append(String.format(Locale.ROOT, "%.2f", direct + diffuse * (1 + n[2]) / 2));
            }
            out.write(line.toString());
            out.newLine();
            if (h % 24 == 23) {
               System.out.println("Day: " + day);
            }
         }
      }
   }

   /** The unit normal of the polygon V0, V1, ... by Newell's method. */
   static double[] newellNormal(Element surface) {
      List<double[]> v = new ArrayList<>();
      for (Node c = surface.getFirstChild(); c != null; c = c.getNextSibling()) {
         if (c instanceof Element e && e.getTagName().matches("V\\d+")) {
            v.add(new double[] {Double.parseDouble(e.getAttribute("x")), Double.parseDouble(e.getAttribute("y")),
                Double.parseDouble(e.getAttribute("z"))});
         }
      }
      double[] n = new double[3];
      for (int i = 0; i < v.size(); i++) {
         double[] a = v.get(i), b = v.get((i + 1) % v.size());
         n[0] += (a[1] - b[1]) * (a[2] + b[2]);
         n[1] += (a[2] - b[2]) * (a[0] + b[0]);
         n[2] += (a[0] - b[0]) * (a[1] + b[1]);
      }
      double length = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
      return new double[] {n[0] / length, n[1] / length, n[2] / length};
   }
}
