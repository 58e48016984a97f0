/*
 * Declares the single hook a consumer calls with each raw message body.
 */
package gallatia.rabbitmq;

public interface IRabbitMQConsumerCallback {
	public void messageReceived(byte[] message);
}
