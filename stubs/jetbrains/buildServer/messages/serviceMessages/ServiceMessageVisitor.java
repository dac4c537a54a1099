// Stand-in for TeamCity's service-messages library, which no reachable registry serves. Nothing in
// this project calls a member of it; it is only handed on to the caller's processor.
package jetbrains.buildServer.messages.serviceMessages;

public interface ServiceMessageVisitor {
}
