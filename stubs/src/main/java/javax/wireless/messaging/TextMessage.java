// Stand-in for JSR 120 javax.wireless.messaging.TextMessage (only the members the app and the sms hook use).
package javax.wireless.messaging;

/** A message with a text payload. */
public interface TextMessage extends Message {
    void setPayloadText(String data);

    String getPayloadText();
}
