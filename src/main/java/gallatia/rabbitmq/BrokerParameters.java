/*
 * Supplies the connection settings for the app's RabbitMQ broker, through a static factory that
 * returns a new ConnectionFactory on each call.
 */
package gallatia.rabbitmq;

import com.rabbitmq.client.ConnectionFactory;

public class BrokerParameters {

	/** A connection factory set up for the app's broker. */
	public static ConnectionFactory connectionFactory() {
		ConnectionFactory connectionFactory = new ConnectionFactory();
		connectionFactory.setUsername("BROKER_USERNAME");
		connectionFactory.setPassword("BROKER_PASSWORD");
		connectionFactory.setVirtualHost("cak");
		connectionFactory.setHost("broker.example");
		// 5672 is the standard AMQP port without TLS.
		connectionFactory.setPort(5672);
		return connectionFactory;
	}

	/**
	 * The constructor is private, so the class is used only through its static factory.
	 */
	private BrokerParameters() {
		
	}
}
