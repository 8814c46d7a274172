package eu.weldanor.weather.processing;

import eu.weldanor.weather.data.WeatherDataSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Locale;

public class WeatherProcessing {

   /**
    * Writes the weather as a CitySim hourly climate file (.cli).
    *
    * @param overwrite when false, an existing file is kept as it is
    */
   public static void writeCliHourlyFile(WeatherDataSet weatherData, Path cliPath, boolean overwrite) throws IOException {
      // An existing file is kept even when the weather differs, which lets a cached run reuse it.
      if (!overwrite && Files.exists(cliPath)) {
         return;
      }
      try (BufferedWriter bw = Files.newBufferedWriter(cliPath)) {
         bw.write(weatherData.getLocation());
         bw.newLine();
         // Locale.ROOT keeps decimal points. The last field is longitude / 15 rounded: 9.18 / 15 =
         // 0.612 gives 1.
         bw.write(String.format(Locale.ROOT, "%s,%s,%s,%d", weatherData.getLatitude(), weatherData.getLongitude(),
             weatherData.getAltitude(), Math.round(weatherData.getLongitude() / 15)));
         bw.newLine();
         bw.write("dm m h G_Dh G_Bn Ta");
         bw.newLine();
         // 2014 is not a leap year: 8760 hours from 1 January
         LocalDateTime hour = LocalDateTime.of(2014, 1, 1, 0, 0);
         // Each of the three arrays must hold at least 8760 values.
         for (int h = 0; h < 8760; h++, hour = hour.plusHours(1)) {
            // Hours are written 1 to 24, so midnight of 1 January is hour 1.
            bw.write(String.format(Locale.ROOT, "%d\t%d\t%d\t%s\t%s\t%s", hour.getDayOfMonth(), hour.getMonthValue(),
                hour.getHour() + 1, weatherData.getDiffuseHorizontalIrradiance()[h],
                weatherData.getDirectNormalIrradiance()[h], weatherData.getAirTemperature()[h]));
            bw.newLine();
         }
      }
   }
}
