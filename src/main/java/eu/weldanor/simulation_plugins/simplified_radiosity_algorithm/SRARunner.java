package eu.weldanor.simulation_plugins.simplified_radiosity_algorithm;

import java.nio.file.Path;

public class SRARunner {

   /**
    * @return the SRA executable named by the system property sra.path, else SRA (looked up on the PATH)
    */
   public static Path findSimulator() {
      // The property is read on every call, so changing sra.path affects the next run.
      return Path.of(System.getProperty("sra.path", "SRA"));
   }
}
