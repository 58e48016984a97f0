package gallatia.rabbitmq;

public class BrokerParameters {

	private BrokerParameters() {
		
	}
}
