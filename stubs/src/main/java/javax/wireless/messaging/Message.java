// Stand-in for JSR 120 javax.wireless.messaging.Message, which MicroEmulator 2.0.4 lacks.
package javax.wireless.messaging;

/** A message sent through a MessageConnection. */
public interface Message {
}
