import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the purchase text message for the offer GameScreen.cacheSize to the address in the .jad
 * property SMS-Address, on its own thread. sendOk is true only when the message went out; idle
 * turns true when sending is over. Without an SMS gateway Connector.open fails, so sendOk stays
 * false.
 */
public class SmsSender implements Runnable {

	static boolean idle = true;
	static boolean sendOk;

	public final void startSending() {
		idle = false;
		sendOk = false;
		new Thread(this).start();
	}

	public final void run() {
		try {
			MessageConnection conn = (MessageConnection)Connector.open("sms://" + GameMIDlet.instance.getAppProperty("SMS-Address"));
			TextMessage message = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(String.valueOf(GameScreen.cacheSize));
			conn.send(message);
			sendOk = true;
			conn.close();
		} catch (Exception e) {
		}
		idle = true;
	}
}
