// Stand-in for TeamCity's service-messages library, which no reachable registry serves: only the
// members this project calls.
package jetbrains.buildServer.messages.serviceMessages;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A named message with attributes, printed as a "##teamcity[name key='value' ...]" line.
 */
public class ServiceMessage {
  private final String myMessageName;
  private final Map<String, String> myAttributes;

  protected ServiceMessage(@NotNull String messageName, @NotNull Map<String, String> attributes) {
    myMessageName = messageName;
    myAttributes = Collections.unmodifiableMap(attributes);
  }

  @NotNull
  public String getMessageName() {
    return myMessageName;
  }

  @NotNull
  public Map<String, String> getAttributes() {
    return myAttributes;
  }

  /**
   * Attributes whose value is null are left out.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder("##teamcity[").append(myMessageName);
    for (Map.Entry<String, String> attribute : myAttributes.entrySet()) {
      if (attribute.getValue() != null) {
        result.append(' ').append(attribute.getKey()).append("='").append(escape(attribute.getValue())).append('\'');
      }
    }
    return result.append(']').toString();
  }

  @NotNull
  private static String escape(@NotNull String value) {
    StringBuilder result = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '|': result.append("||"); break;
        case '\'': result.append("|'"); break;
        case '\n': result.append("|n"); break;
        case '\r': result.append("|r"); break;
        case '[': result.append("|["); break;
        case ']': result.append("|]"); break;
        default: result.append(c);
      }
    }
    return result.toString();
  }
}
