package com.sydelix.lcm.store.dena.pay;

/**
 * A payment way's provider could not be built (ConcretePaymentProvider.getInstance).
 */
public class PaymentProviderException extends Exception {
}
