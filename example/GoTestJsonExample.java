import com.selradex.testing.GoTestJsonEventsProcessor;
import com.selradex.testing.OutputType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads what "go test -json" prints from standard input and prints a service message for each
 * event. Lines the library does not take are printed as they are.
 */
public class GoTestJsonExample {
  public static void main(String[] args) throws IOException {
    GoTestJsonEventsProcessor processor = new GoTestJsonEventsProcessor((message, outputType, visitor) -> {
      System.out.println(message);
      return true;
    });
    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = reader.readLine()) != null) {
      if (!processor.processLine(line, OutputType.STDOUT, null)) {
        System.out.println(line);
      }
    }
  }
}
