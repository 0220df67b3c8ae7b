// Stand-in for the sms:// protocol, which MicroEmulator 2.0.4 lacks (its ConnectorImpl opens
// "sms://..." through org.microemu.cldc.sms.Connection).
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * An SMS connection: send prints "SMS <address> <text>" and passes the message to the gateway's
 * /sms/inbound.php (-Dstub.smsGateway, default http://sms-gateway.example), from -Dstub.msisdn.
 * With -Dstub.smsFail=true, send throws IOException.
 */
public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String url) {
        address = url;
        return this;
    }

    /**
     * Ignores type, unlike JSR 120, which rejects unknown types with IllegalArgumentException.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            private String text;

            public void setPayloadText(String data) {
                text = data;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message msg) throws IOException {
        if (Boolean.getBoolean("stub.smsFail")) {
            throw new IOException("SMS sending failed (stub.smsFail)");
        }
        String text = ((TextMessage) msg).getPayloadText();
        System.out.println("SMS " + address + " " + text);
        String url = System.getProperty("stub.smsGateway", "http://sms-gateway.example")
                + "/sms/inbound.php?from=" + URLEncoder.encode(System.getProperty("stub.msisdn", ""), "UTF-8")
                + "&to=" + address.replaceAll("[^0-9]", "")
                + "&text=" + URLEncoder.encode(text, "UTF-8");
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = http.getInputStream()) {
            while (in.read() != -1) {
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * Does nothing, so send still works after close; JSR 120 throws IOException.
     */
    public void close() {
    }
}
