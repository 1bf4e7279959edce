/*
 * Declares the single method through which a component injects the fields of an
 * IncomingSmsReceiver.
 */
package com.zenberex.app.data.texts;

public interface IncomingSmsReceiver_GeneratedInjector {
  void injectIncomingSmsReceiver(IncomingSmsReceiver receiver);
}
