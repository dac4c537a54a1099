/*
 * Turns a stream of test output lines, mostly JSON events, into test-tree service messages handed
 * one by one to a GoTestEventProcessor. processLine is the single entry point. It parses each
 * line, joining JSON split over several lines when enabled, and routes non-JSON text to a failed
 * suite opened by a "# " line. Otherwise it starts packages lazily, starts and finishes tests, and
 * attaches output, failures and ignores. The sets of started packages and tests, empty suites,
 * parents of ignored tests and comparison values are kept across calls and keyed by node id, so
 * lines must arrive in stream order; clearState empties them all. Each emit returns the
 * processor's boolean, and a false ends handling of the current line with false.
 */
package com.selradex.testing;

import com.selradex.GoStringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GoTestJsonEventsProcessor {

  /**
   * Package node ids whose suite has started but has no child test yet; a FAIL on such a package
   * is reported as a test failure, not only as the suite closing.
   */
  private final Set<String> myEmptySuites = new HashSet<String>();
  /**
   * Import paths with an open suite; add() doubles as the start-once check, and remove() on the
   * package's final event shows that the event closes a suite.
   */
  private final Set<String> myStartedPackages = new HashSet<String>();
  /**
   * Node ids of every started test or package, which getNames uses to recognise a slash-separated
   * prefix as a parent test.
   */
  private final Set<String> myStartedTests = new HashSet<String>();
  /**
   * Node ids of tests that have an ignored child; when such a test passes it is reported as
   * ignored too.
   */
  private final Set<String> myTestsWithIgnoredChildren = new HashSet<String>();
  /**
   * Per node id, the expected and actual values collected after a "Not equal" output line,
   * consumed when that node fails.
   */
  private final Map<String, ComparisonFailures> myComparisonFailures = new HashMap<String, ComparisonFailures>();
  private final String myDefaultImportPath;
  /**
   * Lock held by both handleNonJsonOutput and finishNonJsonOutputIfNeeded around reads and writes
   * of myCurrentFailedImportPath.
   */
  private final Object myFailTestSync = new Object();
  /**
   * Name of the suite opened by a "# " line while non-JSON output is being collected; null when
   * none is open.
   */
  private volatile String myCurrentFailedImportPath;
  /**
   * Accumulates the text of a JSON event that arrived over several lines until it parses.
   */
  private final StringBuilder myPendingInvalidJson = new StringBuilder();
  private final boolean myHandleSplitLines;
  private final boolean myRestoreTrimmedSpaces;

  @NotNull
  private final GoTestEventProcessor myProcessor;

  /**
   * Uses an empty default import path and turns off both split-line joining and space restoring.
   */
  public GoTestJsonEventsProcessor(@NotNull GoTestEventProcessor processor) {
    this("", processor, false, false);
  }

  public GoTestJsonEventsProcessor(@NotNull String defaultImportPath,
                                   @NotNull GoTestEventProcessor processor,
                                   boolean handleSplitLines,
                                   boolean restoreTrimmedSpaces) {
    myProcessor = processor;
    myDefaultImportPath = defaultImportPath;
    myHandleSplitLines = handleSplitLines;
    myRestoreTrimmedSpaces = restoreTrimmedSpaces;
  }

  public void clearState() {
    myEmptySuites.clear();
    myStartedPackages.clear();
    myStartedTests.clear();
    myTestsWithIgnoredChildren.clear();
    myComparisonFailures.clear();
    myCurrentFailedImportPath = null;
    myPendingInvalidJson.setLength(0);
  }

  /**
   * Returns true when the line is consumed, including buffered partial JSON and ignored CONT and
   * PAUSE events. Returns false when an emit is refused, when a named event carries an action not
   * handled below, or when non-JSON text arrives with no "# " suite open.
   */
  public boolean processLine(@NotNull String text, @NotNull OutputType outputType, ServiceMessageVisitor out) {
    Gson gson = new Gson();
    GoTestEvent event;
    String textWithoutWindowsPrefix = text;
    // While a split event is pending, each line is appended and swallowed until the whole buffer
    // parses; a parsed buffer is cleared and handled as one event.
    if (myPendingInvalidJson.length() > 0) {
      appendPendingInvalidJson(text);
      try {
        event = gson.fromJson(myPendingInvalidJson.toString(), GoTestEvent.class);
      }
      catch (JsonSyntaxException e) {
        return true;
      }
      myPendingInvalidJson.setLength(0);
    }
    else {
      // The escape prefix is dropped only when the start of a JSON event follows it directly, so
      // other text keeps it.
      if (text.startsWith(WINDOWS_PTY_PREFIX + "{\"Time\":")) {
        textWithoutWindowsPrefix = text.substring(WINDOWS_PTY_PREFIX.length());
      }
      try {
        event = gson.fromJson(textWithoutWindowsPrefix, GoTestEvent.class);
      }
      catch (JsonSyntaxException e) {
        // Only a line that starts like an event is buffered; other text that fails to parse falls
        // through to non-JSON handling.
        if (myHandleSplitLines && looksLikeJson(textWithoutWindowsPrefix)) {
          appendPendingInvalidJson(textWithoutWindowsPrefix);
          return true;
        }
        event = null;
      }
    }
    // Also covers input that Gson maps to null instead of throwing, such as an empty line.
    if (event == null) {
      return handleNonJsonOutput(text, outputType, out);
    }
    // Any JSON event first closes a suite opened by non-JSON "# " output.
    finishNonJsonOutputIfNeeded(out);
    Action action = event.getAction();
    NameAndParentTestName nameAndParentTestName = getNames(event.testName, event.importPath);
    String name = nameAndParentTestName.testName;
    // Named output goes to that test or package, starting the package first if this is its first
    // event; nameless output becomes a plain message, with status ERROR when it came from stderr.
    if (action == Action.OUTPUT) {
      if (name != null) {
        if (event.isPackage() && myStartedPackages.add(event.importPath) && !startPackage(event, out)) return false;
        // Every output line may open or fill a pending comparison failure for this node.
        processComparisonFailure(event.getNodeId(), event.output);
        return output(name, event.getNodeId(), event.output, outputType, out);
      }
      else {
        ServiceMessageBuilder message = new ServiceMessageBuilder("message");
        message
          .attribute("text", GoStringUtil.notNullize(event.output))
          .attribute("status", outputType == OutputType.STDERR ? "ERROR" : "NORMAL");
        return myProcessor.processEvent(message.build(), outputType, out);
      }
    }
    else if (name != null && action != Action.CONT && action != Action.PAUSE) {
      // A test's RUN starts its package on first sight, then the test itself.
      if (action == Action.RUN && event.isTest()) {
        if (event.importPath != null && myStartedPackages.add(event.importPath) && !startPackage(event, out)) return false;
        if (!startTest(event, out)) return false;
      }
      else if (action == Action.PASS || action == Action.FAIL || action == Action.SKIP) {
        if (event.isPackage() && myStartedPackages.add(event.importPath)) {
          if (!startPackage(event, out)) {
            return false;
          }
        }
        // True only for a package's own final event that closes a suite, whether it was started
        // earlier or just above.
        boolean isSuite = event.isPackage() && myStartedPackages.remove(event.importPath);
        // Tests always report FAIL; a package reports it only if no test started under it.
        if (action == Action.FAIL && (!isSuite || myEmptySuites.contains(event.getNodeId()))) {
          ServiceMessageBuilder message = ServiceMessageBuilder.testFailed(name)
            .attribute("nodeId", event.getNodeId())
            .attribute("message", GoStringUtil.notNullize(event.output));
          // Values collected from the "expected:" and "actual  :" lines turn the failure into a
          // comparison failure; removing them keeps a later failure of the same node from reusing
          // them.
          ComparisonFailures comparisonFailures = myComparisonFailures.remove(event.getNodeId());
          if (comparisonFailures != null) {
            message.attribute("type", "comparisonFailure");
            message.attribute("expected", decodeComparisonValue(comparisonFailures.expected));
            message.attribute("actual", decodeComparisonValue(comparisonFailures.actual));
          }
          if (!myProcessor.processEvent(message.build(), OutputType.SYSTEM, out)) {
            return false;
          }
        }

        // Skips are reported as ignored, and so is a passing test that had an ignored child. Each
        // ignored node marks its parent, so ignoring climbs one level per PASS event.
        if (!isSuite &&
            (action == Action.SKIP || action == Action.PASS && myTestsWithIgnoredChildren.remove(event.getNodeId()))) {
          ServiceMessageBuilder message =
            ServiceMessageBuilder.testIgnored(name)
              .attribute("nodeId", event.getNodeId())
              .attribute("message", GoStringUtil.notNullize(event.output));
          String parentNodeId = event.getParentNodeId(nameAndParentTestName.parentTestName);
          if (parentNodeId != null) {
            myTestsWithIgnoredChildren.add(parentNodeId);
          }
          if (!myProcessor.processEvent(message.build(), OutputType.SYSTEM, out)) {
            return false;
          }
        }
        // The finish message always comes after any failed or ignored message for the same node.
        return finishTest(event, name, isSuite, out);
      }
      else {
        return false;
      }
    }
    return true;
  }

  /**
   * Strips one trailing CRLF or LF. With restoring on, it then pads the piece with spaces to 80
   * characters, so a 75-character piece gets 5 spaces before it joins the buffer.
   */
  private void appendPendingInvalidJson(@NotNull String text) {
    String pendingJsonLine = text;
    if (pendingJsonLine.endsWith("\r\n")) {
      pendingJsonLine = pendingJsonLine.substring(0, pendingJsonLine.length() - 2);
    }
    else if (pendingJsonLine.length() > 0 && pendingJsonLine.charAt(pendingJsonLine.length() - 1) == '\n') {
      pendingJsonLine = pendingJsonLine.substring(0, pendingJsonLine.length() - 1);
    }
    if (myRestoreTrimmedSpaces) {
      int trimmedSpaces = 80 - pendingJsonLine.length();
      if (trimmedSpaces > 0) {
        pendingJsonLine += GoStringUtil.repeat(" ", trimmedSpaces);
      }
    }
    myPendingInvalidJson.append(pendingJsonLine);
  }

  /**
   * A line is a candidate event when it begins with the opening of the Time key, the same text
   * checked after the escape prefix.
   */
  private static boolean looksLikeJson(@NotNull String text) {
    return text.startsWith("{\"Time\":");
  }

  @NotNull
  private static String decodeComparisonValue(@Nullable String value) {
    // In general not all comparison failures' values involve Go-style literals
    String literalText = GoStringUtil.unescapeStringLiteralText(value);
    // Falls back to the raw value, passed through notNullize, when unescaping returns null.
    return literalText != null ? literalText : GoStringUtil.notNullize(value);
  }

  /**
   * Without an entry for the node, only output that matches NOT_EQUAL_PATTERN as a whole creates
   * one. Once an entry exists, lines whose leading-trimmed text starts with "expected:" or "actual
   * :" store the trimmed rest, overwriting earlier values.
   */
  private void processComparisonFailure(@Nullable String nodeId, @Nullable String output) {
    if (!GoStringUtil.isNotEmpty(nodeId) || !GoStringUtil.isNotEmpty(output)) {
      return;
    }
    // A "Not equal" error line starts collecting; the following "expected:" and "actual  :" lines fill in the values
    String trimmedOutput = GoStringUtil.trimLeading(output);
    ComparisonFailures comparison = myComparisonFailures.get(nodeId);
    if (comparison != null) {
      if (trimmedOutput.startsWith("expected:")) {
        comparison.expected = GoStringUtil.trimStart(trimmedOutput, "expected:").trim();
      }
      else if (trimmedOutput.startsWith("actual  :")) {
        comparison.actual = GoStringUtil.trimStart(trimmedOutput, "actual  :").trim();
      }
    }
    else {
      Pattern pattern = Pattern.compile(NOT_EQUAL_PATTERN);
      Matcher matcher = pattern.matcher(trimmedOutput);
      if (matcher.matches()) {
        myComparisonFailures.put(nodeId, new ComparisonFailures());
      }
    }
  }

  /**
   * matches() needs the whole output to match, and '.' stops at line breaks, so the text after
   * "Not equal:" must hold no line break before the one final newline.
   */
  private static final String NOT_EQUAL_PATTERN = "Error:\\s+Not equal:.*\n";

  enum Action {
    RUN, PASS, SKIP, FAIL, OUTPUT, CONT, PAUSE
  }

  /**
   * Marks the package suite as empty until a child starts, then emits testSuiteStarted with the
   * import path as both name and node id, under root "0".
   */
  private boolean startPackage(@NotNull GoTestEvent event, ServiceMessageVisitor out) {
    assert event.importPath != null;
    myEmptySuites.add(event.getNodeId());
    return startTest(event, event.importPath, event.importPath, null, event.getPackageLocationString(myDefaultImportPath), true, out);
  }

  /**
   * Uses the last name segment from getNames, so a subtest appears under its started parent with
   * the test's gotest location.
   */
  private boolean startTest(@NotNull GoTestEvent event, ServiceMessageVisitor out) {
    NameAndParentTestName nameAndParentTestName = getNames(event.testName, event.importPath);
    assert nameAndParentTestName.testName != null;
    String parentNodeId = event.getParentNodeId(nameAndParentTestName.parentTestName);
    return startTest(event, nameAndParentTestName.testName, event.getNodeId(), parentNodeId,
                     event.getTestLocationString(myDefaultImportPath), false, out);
  }

  /**
   * Chooses testStdErr or testStdOut by stream and forwards the message with the same output type.
   */
  private boolean output(@NotNull String name,
                         @Nullable String nodeId,
                         @Nullable String output,
                         @NotNull OutputType type,
                         ServiceMessageVisitor out) {
    ServiceMessageBuilder message = type == OutputType.STDERR ? ServiceMessageBuilder.testStdErr(name) : ServiceMessageBuilder.testStdOut(name);
    message.attribute("nodeId", nodeId).attribute("out", output);
    return myProcessor.processEvent(message.build(), type, out);
  }

  /**
   * Recording the node as started lets later subtests find it as a parent; removing the parent
   * from myEmptySuites marks that package as having a child. A missing parent becomes "0", the
   * root.
   */
  private boolean startTest(@NotNull GoTestEvent event, @NotNull String name, @Nullable String nodeId, @Nullable String parentNodeId,
                            @NotNull String locationUrl, boolean isSuite,  ServiceMessageVisitor out) {
    myStartedTests.add(nodeId);
    myEmptySuites.remove(parentNodeId);
    ServiceMessageBuilder message = isSuite ? ServiceMessageBuilder.testSuiteStarted(name) : ServiceMessageBuilder.testStarted(name);
    message
      .attribute("nodeId", nodeId)
      .attribute("parentNodeId", GoStringUtil.notNullize(parentNodeId, "0"))
      .attribute("locationHint", locationUrl)
      .attribute("message", GoStringUtil.notNullize(event.output));
    return myProcessor.processEvent(message.build(), OutputType.SYSTEM, out);
  }

  /**
   * Closes the suite opened by a "# " line: clears the field first, then emits testFailed and
   * testSuiteFinished for it without checking the processor's results.
   */
  private void finishNonJsonOutputIfNeeded(ServiceMessageVisitor out) {
    synchronized (myFailTestSync) {
      if (myCurrentFailedImportPath != null) {
        String testName = myCurrentFailedImportPath;
        myCurrentFailedImportPath = null;
        ServiceMessageBuilder failTestBuilder = ServiceMessageBuilder.testFailed(testName)
          .attribute("nodeId", testName)
          .attribute("message", "");
        myProcessor.processEvent(failTestBuilder.build(), OutputType.SYSTEM, out);
        ServiceMessageBuilder finishTestBuilder = ServiceMessageBuilder.testSuiteFinished(testName)
          .attribute("nodeId", testName);
        myProcessor.processEvent(finishTestBuilder.build(), OutputType.SYSTEM, out);
      }
    }
  }

  /**
   * A suite finishes under its import path and a test under its short name; the duration is in
   * milliseconds from getElapsedTime.
   */
  private boolean finishTest(@NotNull GoTestEvent event, @NotNull String name, boolean isSuite, ServiceMessageVisitor out) {
    ServiceMessageBuilder message = isSuite
                                    ? ServiceMessageBuilder.testSuiteFinished(GoStringUtil.notNullize(event.importPath))
                                    : ServiceMessageBuilder.testFinished(name);
    message
      .attribute("nodeId", event.getNodeId())
      .attribute("duration", event.getElapsedTime());
    return myProcessor.processEvent(message.build(), OutputType.SYSTEM, out);
  }

  /**
   * A line starting "# " opens a root suite named by the rest of the line. That line and every
   * later non-JSON line go out as its output until a JSON event arrives. With no open suite the
   * text is dropped and false is returned.
   */
  private boolean handleNonJsonOutput(@NotNull String text, @NotNull OutputType type, ServiceMessageVisitor out) {
    synchronized (myFailTestSync) {
      if (text.startsWith("# ")) {
        myCurrentFailedImportPath = GoStringUtil.trimStart(text, "# ");
        ServiceMessageBuilder builder = ServiceMessageBuilder.testSuiteStarted(myCurrentFailedImportPath)
          .attribute("nodeId", myCurrentFailedImportPath)
          .attribute("parentNodeId", "0");
        if (!myProcessor.processEvent(builder.build(), type, out)) {
          return false;
        }
      }
      if (myCurrentFailedImportPath != null) {
        return output(myCurrentFailedImportPath, myCurrentFailedImportPath, text, type, out);
      }
    }
    return false;
  }

  private static class NameAndParentTestName {
    public final String testName;
    public final String parentTestName;

    private NameAndParentTestName(@Nullable String name, @Nullable String parentName) {
      testName = name;
      parentTestName = parentName;
    }
  }

  /**
   * Tries prefixes of the test name at each '/', longest first, and takes as parent the first one
   * already started under the same import path. For "TestA/b/c" with "pkg#TestA/b" started, the
   * result is name "c" with parent "TestA/b"; with only "pkg#TestA" started it is "b/c" under
   * "TestA". A trailing slash is never split off, and with no match the full name stays, with
   * parent "".
   */
  private NameAndParentTestName getNames(@Nullable String testName, @Nullable String importPath) {
    String parentTestName = "";
    if (testName != null) {
      String nullSafeImportPath = GoStringUtil.notNullize(importPath);
      int slashIndex = testName.lastIndexOf('/');
      while (slashIndex > -1) {
        String potentialParentName = testName.substring(0, slashIndex);
        if (slashIndex < testName.length() - 1 && myStartedTests.contains(nullSafeImportPath + '#' + potentialParentName)) {
          testName = testName.substring(slashIndex + 1);
          parentTestName = potentialParentName;
          break;
        }
        slashIndex = testName.lastIndexOf('/', slashIndex - 1);
      }
    }
    // Events without a test name are named by their import path.
    return new NameAndParentTestName(testName != null ? testName : importPath, parentTestName);
  }

  private static class ComparisonFailures {
    public String expected;
    public String actual;
  }

  /**
   * An ESC character followed by "[0m", which may come before an event line and is stripped in
   * processLine.
   */
  private static final String WINDOWS_PTY_PREFIX = (char)27 + "[0m";

}
