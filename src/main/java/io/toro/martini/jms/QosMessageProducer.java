package io.toro.martini.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

/**
 * Message producer that reuses the JMS expiration already set on a message
 * as the time to live when sending it.
 *
 */
final class QosMessageProducer extends DelegatingMessageProducer {

    /**
     * Creates a new QosMessageProducer.
     *
     * @param delegate the delegate Producer.
     */
    QosMessageProducer(MessageProducer delegate) {
        super(delegate);
    }

    /**
     * Sends the Message with the specified delivery mode, priority, and time to
     * live. If the incoming Message has a positive expiration, the time left
     * until that expiration is used as the time to live instead.
     *
     * {@inheritDoc}
     */
    @Override
    public void send(final Message message, final int deliveryMode, final int priority, long timeToLive)
            throws JMSException {
        // A zero or negative expiration keeps the caller's time to live. A positive value is an
        // instant: the time left until it (at least 1 ms, as 0 would mean never) is the time to live.
        final long messageExpiration = message.getJMSExpiration();
        if (messageExpiration > 0){
            timeToLive = Math.max(1, messageExpiration - System.currentTimeMillis());
        }
        super.send(message, deliveryMode, priority, timeToLive);

    }
}
