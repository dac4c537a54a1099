package com.selradex.testing;

import com.selradex.GoStringUtil;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GoTestEvent {
  @SerializedName("Action") @Nullable public String action;
  @SerializedName("Package") @Nullable public String importPath;
  @SerializedName("Test") @Nullable public String testName;
  @SerializedName("Elapsed") public double elapsed;
  @SerializedName("Output") @Nullable public String output;
  
  /**
   * Any other value, including a null action, yields null.
   */
  @Nullable
  public GoTestJsonEventsProcessor.Action getAction() {
    if ("run".equals(action)) return GoTestJsonEventsProcessor.Action.RUN;
    if ("fail".equals(action)) return GoTestJsonEventsProcessor.Action.FAIL;
    if ("pass".equals(action)) return GoTestJsonEventsProcessor.Action.PASS;
    if ("skip".equals(action)) return GoTestJsonEventsProcessor.Action.SKIP;
    if ("output".equals(action)) return GoTestJsonEventsProcessor.Action.OUTPUT;
    if ("cont".equals(action)) return GoTestJsonEventsProcessor.Action.CONT;
    if ("pause".equals(action)) return GoTestJsonEventsProcessor.Action.PAUSE;
    return null;
  }
  
  /**
   * For importPath "a/b" and testName "TestX" the id is "a/b#TestX"; an event without a test name
   * uses the import path itself.
   */
  @Nullable
  public String getNodeId() {
    return isTest() ? GoStringUtil.notNullize(importPath) + '#' + testName : importPath;
  }

  /**
   * A subtest whose parent "TestX" was found gets "a/b#TestX"; a top-level test hangs under its
   * package id; non-test events get no parent.
   */
  @Nullable
  public String getParentNodeId(@Nullable String parentTestName) {
    if (isTest()) {
      return GoStringUtil.isNotEmpty(parentTestName) ? GoStringUtil.notNullize(importPath) + '#' + parentTestName : importPath;
    }
    return null;
  }
  
  public boolean isTest() {
    return testName != null;
  }
  
  @NotNull
  public String getPackageLocationString(@NotNull String defaultImportPath) {
    return "gotest://" + GoStringUtil.notNullize(importPath, defaultImportPath) + '#';
  }

  @NotNull
  public String getTestLocationString(@NotNull String defaultImportPath) {
    return getPackageLocationString(defaultImportPath) + GoStringUtil.notNullize(testName);
  }

  @Nullable
  public String getName() {
    return isTest() ? testName : importPath;
  }

  /**
   * Elapsed is in seconds, so scaling and truncating gives whole milliseconds: 0.5 becomes "500".
   */
  @NotNull
  public String getElapsedTime() {
    return String.valueOf((int)(elapsed * 1000));
  }

  public boolean isPackage() {
    return testName == null && importPath != null;
  }
}
