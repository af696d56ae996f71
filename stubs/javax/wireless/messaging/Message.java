/*
 * Stand-in for the JSR-120 Wireless Messaging API (no registry here serves it): a message.
 */
package javax.wireless.messaging;

public interface Message {
}
