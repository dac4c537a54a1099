/*
 * Plain ServiceMessage subtype that only passes on a message name and its attribute map, as
 * produced by ServiceMessageBuilder.build.
 */
package com.selradex.testing;

import java.util.Map;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;

import org.jetbrains.annotations.NotNull;

public class GoTestServiceMessage extends ServiceMessage {
  public GoTestServiceMessage(@NotNull String messageName, @NotNull Map<String, String> attributes) {
    super(messageName, attributes);
  }
}
