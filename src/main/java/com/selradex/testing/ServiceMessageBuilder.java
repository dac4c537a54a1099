/*
 * Builds GoTestServiceMessage instances from a message name plus string attributes. The
 * constructor or a static factory sets the name, chained attribute calls add key-value pairs, and
 * build hands both to the message. Each static factory also stores its argument as the "name"
 * attribute.
 */
package com.selradex.testing;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceMessageBuilder {

  private final String myMessageName;
  private final Map<String, String> myAttributes = new HashMap<String, String>();

  public ServiceMessageBuilder(@NotNull String messageName) {
    myMessageName = messageName;
  }

  /**
   * Returns the builder for chaining; a repeated key replaces its earlier value, and a null value
   * is stored as given.
   */
  public ServiceMessageBuilder attribute(@NotNull String key, @Nullable String value) {
    myAttributes.put(key, value);
    return this;
  }

  public GoTestServiceMessage build() {
    return new GoTestServiceMessage(myMessageName, myAttributes);
  }

  /**
   * The factories differ only in message name: testFailed("TestX") gives message testFailed with
   * attribute name=TestX, to which callers add nodeId and other attributes.
   */
  public static ServiceMessageBuilder testSuiteStarted(@NotNull String suiteName) {
    return new ServiceMessageBuilder("testSuiteStarted").attribute("name", suiteName);
  }

  public static ServiceMessageBuilder testSuiteFinished(@NotNull String suiteName) {
    return new ServiceMessageBuilder("testSuiteFinished").attribute("name", suiteName);
  }

  public static ServiceMessageBuilder testStarted(@NotNull String testName) {
    return new ServiceMessageBuilder("testStarted").attribute("name", testName);
  }

  public static ServiceMessageBuilder testFinished(@NotNull String testName) {
    return new ServiceMessageBuilder("testFinished").attribute("name", testName);
  }

  public static ServiceMessageBuilder testStdOut(@NotNull String testName) {
    return new ServiceMessageBuilder("testStdOut").attribute("name", testName);
  }

  public static ServiceMessageBuilder testStdErr(@NotNull String testName) {
    return new ServiceMessageBuilder("testStdErr").attribute("name", testName);
  }

  public static ServiceMessageBuilder testFailed(@NotNull String testName) {
    return new ServiceMessageBuilder("testFailed").attribute("name", testName);
  }

  public static ServiceMessageBuilder testIgnored(@NotNull String testName) {
    return new ServiceMessageBuilder("testIgnored").attribute("name", testName);
  }
}
