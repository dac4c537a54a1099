/*
 * Drives a GoTestJsonEventsProcessor one line at a time and checks the service messages it passes
 * to a recording GoTestEventProcessor, matching each by its position in the record. The recorder
 * appends every message to a shared list and answers with a shared flag, so the list grows over
 * all lines of a test and the flag decides what processLine returns for later events. Event lines
 * are written with single quotes and turned into JSON before they are sent. Each test builds its
 * own processor around the same recorder.
 */
package com.selradex.testing;

import java.util.ArrayList;
import java.util.List;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GoTestJsonEventsProcessorTest {
  /**
   * Kept in the order the processor emits, so the indexes given to assertMessage count messages
   * from the start of a test or from the last clear().
   */
  private final List<ServiceMessage> myMessages = new ArrayList<ServiceMessage>();
  /**
   * Returned by the recorder for every message; setting it to false checks that a rejection comes
   * back out of processLine.
   */
  private boolean myAccepting = true;
  private final GoTestEventProcessor myRecorder = (message, outputType, visitor) -> {
    myMessages.add(message);
    return myAccepting;
  };

  /**
   * Single quotes stand for the double quotes of the JSON that "go test -json" prints.
   */
  private static String json(String text) {
    // Every single quote is replaced, so no value in a test can hold a literal single quote; the
    // escaped double quotes already in the text stay double quotes.
    return text.replace('\'', '"');
  }

  private void processAll(GoTestJsonEventsProcessor processor, String... lines) {
    for (String line : lines) {
      // Every line here must be accepted; the unconverted line is the failure message.
      assertTrue(processor.processLine(json(line), OutputType.STDOUT, null), line);
    }
  }

  /**
   * Checks the message's name and the given attributes, as key and value pairs.
   */
  private void assertMessage(int index, String name, String... attributes) {
    ServiceMessage message = myMessages.get(index);
    assertEquals(name, message.getMessageName(), message.toString());
    // Attributes come as key and value pairs; an odd count throws when attributes[i + 1] is read.
    for (int i = 0; i < attributes.length; i += 2) {
      assertEquals(attributes[i + 1], message.getAttributes().get(attributes[i]), message + " " + attributes[i]);
    }
  }

  @Test
  void runBecomesTestTree() {
    // Events with no Package fall back to "default/path" in their locationHint, as the last
    // message shows.
    processAll(new GoTestJsonEventsProcessor("default/path", myRecorder, false, false),
               "{'Action':'run','Package':'p','Test':'TestA'}",
               "{'Action':'run','Package':'p','Test':'TestA/sub'}",
               "{'Action':'pass','Package':'p','Test':'TestA/sub','Elapsed':1.2345}",
               "{'Action':'pass','Package':'p','Test':'TestA'}",
               "{'Action':'pass','Package':'p'}",
               "{'Action':'run','Test':'TestB'}");
    // The package-less run opens no suite, so it adds one message rather than two.
    assertEquals(7, myMessages.size());
    assertMessage(0, "testSuiteStarted", "name", "p", "nodeId", "p", "parentNodeId", "0", "locationHint", "gotest://p#");
    assertMessage(1, "testStarted", "name", "TestA", "nodeId", "p#TestA", "parentNodeId", "p", "locationHint", "gotest://p#TestA");
    assertMessage(2, "testStarted", "name", "sub", "nodeId", "p#TestA/sub", "parentNodeId", "p#TestA");
    // Elapsed is in seconds and duration in whole milliseconds: 1.2345 gives 1234.
    assertMessage(3, "testFinished", "name", "sub", "nodeId", "p#TestA/sub", "duration", "1234");
    assertMessage(4, "testFinished", "name", "TestA", "nodeId", "p#TestA");
    assertMessage(5, "testSuiteFinished", "name", "p", "nodeId", "p");
    assertMessage(6, "testStarted", "name", "TestB", "parentNodeId", "0", "locationHint", "gotest://default/path#TestB");
  }

  @Test
  void failuresAreReported() {
    // Built with only the recorder, which leaves the default path empty, so package-less tests get
    // node ids such as "#TestB".
    processAll(new GoTestJsonEventsProcessor(myRecorder),
               "{'Action':'output','Package':'p','Output':'start\\n'}",
               "{'Action':'run','Package':'p','Test':'TestA'}",
               "{'Action':'output','Package':'p','Test':'TestA','Output':'        \\tError:      \\tNot equal: \\n'}",
               "{'Action':'output','Package':'p','Test':'TestA','Output':'        \\t            \\texpected: \\\"a\\\\tb\\\"\\n'}",
               "{'Action':'output','Package':'p','Test':'TestA','Output':'        \\t            \\tactual  : \\\"c\\\"\\n'}",
               "{'Action':'fail','Package':'p','Test':'TestA'}",
               "{'Action':'fail','Package':'p'}",
               "{'Action':'fail','Package':'q'}",
               "{'Action':'output','Test':'TestB','Output':'Error:\\tNot equal: \\n'}",
               "{'Action':'output','Test':'TestB','Output':'expected: 1\\n'}",
               "{'Action':'output','Test':'TestB','Output':'actual  : []string{\\\"a\\\"}\\n'}",
               "{'Action':'fail','Test':'TestB'}");
    // Messages 0 to 5 are the suite start, the "start" output, TestA's start and its three output
    // lines. The expected text is a Go literal, so "a\tb" in the output becomes a real tab.
    assertMessage(6, "testFailed", "nodeId", "p#TestA", "type", "comparisonFailure", "expected", "a\tb", "actual", "c");
    assertMessage(8, "testSuiteFinished", "nodeId", "p");
    assertMessage(9, "testSuiteStarted", "nodeId", "q");
    // A package that fails with no test of its own gets a suite that fails with an empty message
    // and closes at once.
    assertMessage(10, "testFailed", "nodeId", "q", "message", "");
    assertMessage(11, "testSuiteFinished", "nodeId", "q");
    // "[]string{\"a\"}" is not one whole Go literal, so it is kept as printed.
    assertMessage(15, "testFailed", "nodeId", "#TestB", "expected", "1", "actual", "[]string{\"a\"}");
    assertEquals(17, myMessages.size());
  }

  @Test
  void skipsAreReported() {
    processAll(new GoTestJsonEventsProcessor(myRecorder),
               "{'Action':'run','Package':'p','Test':'TestA'}",
               "{'Action':'run','Package':'p','Test':'TestA/sub'}",
               "{'Action':'run','Package':'p','Test':'TestA/sub/x'}",
               "{'Action':'skip','Package':'p','Test':'TestA/sub/x'}",
               "{'Action':'pass','Package':'p','Test':'TestA/sub'}",
               "{'Action':'pass','Package':'p','Test':'TestA'}",
               "{'Action':'pass','Package':'p'}");
    // A test that passes while its only child was skipped is reported as ignored too: TestA/sub at
    // 6 and TestA at 8, each followed by its testFinished.
    assertMessage(4, "testIgnored", "nodeId", "p#TestA/sub/x");
    assertMessage(6, "testIgnored", "nodeId", "p#TestA/sub");
    assertMessage(8, "testIgnored", "nodeId", "p#TestA");
    assertMessage(9, "testFinished", "nodeId", "p#TestA");
    assertMessage(10, "testSuiteFinished", "nodeId", "p");
    assertEquals(11, myMessages.size());
  }

  @Test
  void outputReachesItsTest() {
    GoTestJsonEventsProcessor processor = new GoTestJsonEventsProcessor(myRecorder);
    processAll(processor,
               "{'Action':'output','Package':'p','Output':'start\\n'}",
               "{'Action':'run','Package':'p','Test':'TestA'}",
               "{'Action':'output','Package':'p','Test':'TestA','Output':'out\\n'}");
    // The same event read from standard error becomes testStdErr instead of testStdOut.
    assertTrue(processor.processLine(json("{'Action':'output','Package':'p','Test':'TestA','Output':'err\\n'}"), OutputType.STDERR, null));
    processAll(processor, "{'Action':'output','Output':'plain\\n'}");
    // Output with neither package nor test becomes a plain message whose status follows the
    // stream: NORMAL for STDOUT, ERROR for STDERR.
    assertTrue(processor.processLine(json("{'Action':'output','Output':'bad\\n'}"), OutputType.STDERR, null));
    assertMessage(0, "testSuiteStarted", "nodeId", "p");
    assertMessage(1, "testStdOut", "nodeId", "p", "out", "start\n");
    assertMessage(3, "testStdOut", "nodeId", "p#TestA", "out", "out\n");
    assertMessage(4, "testStdErr", "nodeId", "p#TestA", "out", "err\n");
    assertMessage(5, "message", "text", "plain\n", "status", "NORMAL");
    assertMessage(6, "message", "text", "bad\n", "status", "ERROR");
  }

  @Test
  void buildFailureBecomesFailedSuite() {
    GoTestJsonEventsProcessor processor = new GoTestJsonEventsProcessor(myRecorder);
    // A summary line that comes before any build header is not taken, so the caller prints it
    // itself.
    assertFalse(processor.processLine("ok  \tp\t0.1s", OutputType.STDOUT, null));
    processAll(processor,
               "# pkg",
               "a.go:1: undefined: x",
               "{'Action':'run','Package':'p','Test':'TestA'}",
               "{'Action':'pass','Package':'p','Test':'TestA'}");
    // "# pkg" opens a suite named after the package, and the following plain line is its output.
    assertMessage(0, "testSuiteStarted", "nodeId", "pkg", "parentNodeId", "0");
    assertMessage(1, "testStdOut", "nodeId", "pkg", "out", "# pkg");
    assertMessage(2, "testStdOut", "nodeId", "pkg", "out", "a.go:1: undefined: x");
    // The first JSON event fails and closes the build suite before starting package p.
    assertMessage(3, "testFailed", "nodeId", "pkg");
    assertMessage(4, "testSuiteFinished", "nodeId", "pkg");
    assertMessage(5, "testSuiteStarted", "nodeId", "p");
    assertEquals(8, myMessages.size());
  }

  @Test
  void splitAndPrefixedLinesAreJoined() {
    String event = json("{'Time':'2026-12-17T10:00:00Z','Action':'run','Package':'p','Test':'TestA'}");
    // With the third argument true, a line cut in two is joined and an event after a prefix is
    // found.
    GoTestJsonEventsProcessor processor = new GoTestJsonEventsProcessor("", myRecorder, true, false);
    // Both halves are accepted, yet only one testStarted results, at index 1 after the suite
    // start.
    processAll(processor, event.substring(0, 30) + "\n", event.substring(30));
    // The event carries a terminal escape sequence in front, which is skipped.
    processAll(processor, (char)27 + "[0m" + event.replace("TestA", "TestB"));
    assertMessage(1, "testStarted", "nodeId", "p#TestA");
    assertMessage(2, "testStarted", "nodeId", "p#TestB");

    myMessages.clear();
    // A terminal wraps at 80 columns and drops the spaces before the wrap.
    String piece = json("{'Time':'t','Action':'output','Package':'p','Test':'TestA','Output':'a");
    // With the fourth argument also true, a line cut short of 80 columns is padded back with
    // spaces before the next part is joined.
    processor = new GoTestJsonEventsProcessor("", myRecorder, true, true);
    processAll(processor, piece, json("b\\n'}"));
    // If the piece were 70 characters long, 10 spaces would go between "a" and "b".
    assertMessage(0, "testStdOut", "out", "a" + " ".repeat(80 - piece.length()) + "b\n");
    assertEquals(1, myMessages.size());
  }

  @Test
  void rejectionsArePassedBack() {
    GoTestJsonEventsProcessor processor = new GoTestJsonEventsProcessor(myRecorder);
    assertFalse(processor.processLine(json("{'Action':'bench','Package':'p','Test':'BenchmarkA'}"), OutputType.STDOUT, null));
    processAll(processor,
               "{'Action':'pause','Package':'p','Test':'TestA'}",
               "{'Action':'cont','Package':'p','Test':'TestA'}");
    // Benchmark events are refused, while pause and cont are taken without producing any message.
    assertTrue(myMessages.isEmpty());
    myAccepting = false;
    // The recorder now returns false, so processLine returns false for an event it would otherwise
    // take.
    assertFalse(processor.processLine(json("{'Action':'run','Package':'p','Test':'TestA'}"), OutputType.STDOUT, null));
  }

  @Test
  void clearStateStartsNewRunClean() {
    GoTestJsonEventsProcessor processor = new GoTestJsonEventsProcessor("", myRecorder, true, false);
    processAll(processor,
               "{'Action':'run','Package':'p','Test':'TestA'}",
               "# pkg",
               "{'Time':'2026-12-17T10:00:00Z','Action'");
    // Drops the open test, the open build suite and the unfinished line, so none of them is closed
    // or joined afterwards.
    processor.clearState();
    myMessages.clear();
    processAll(processor, "{'Action':'run','Package':'p','Test':'TestA/sub'}");
    assertEquals(2, myMessages.size());
    assertMessage(0, "testSuiteStarted", "nodeId", "p");
    // With TestA forgotten, the subtest keeps its full name and hangs directly under the package
    // suite.
    assertMessage(1, "testStarted", "name", "TestA/sub", "parentNodeId", "p");
  }

  @Test
  void messagesCanBeBuiltDirectly() {
    GoTestServiceMessage message = ServiceMessageBuilder.testFailed("TestA")
      .attribute("message", "was [1]|'x'\r\n")
      .attribute("message", "is [1]|'x'\r\n")
      .build();
    assertEquals("testFailed", message.getMessageName());
    assertEquals("is [1]|'x'\r\n", message.getAttributes().get("message"));
    String line = message.toString();
    assertTrue(line.startsWith("##teamcity[testFailed ") && line.endsWith("]"), line);
    // Each special character is escaped with a bar: "[" becomes "|[", "|" becomes "||", "'"
    // becomes "|'", and CR and LF become "|r" and "|n".
    assertTrue(line.contains(" name='TestA'") && line.contains(" message='is |[1|]|||'x|'|r|n'"), line);
  }
}
