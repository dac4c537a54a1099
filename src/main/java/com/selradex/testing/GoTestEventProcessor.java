package com.selradex.testing;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;
import jetbrains.buildServer.messages.serviceMessages.ServiceMessageVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Receives every service message of GoTestJsonEventsProcessor. The library's caller implements it.
 */
public interface GoTestEventProcessor {
  /**
   * Returns false when the message is rejected; processLine then returns false too.
   */
  boolean processEvent(@NotNull ServiceMessage message, @NotNull OutputType outputType, ServiceMessageVisitor visitor);
}
