/*
 * Sends through MessageOperator, locking on it so concurrent send calls run one at a time.
 */
package com.bratevex.im.message;

public class MessageSender {
	private static MessageOperator mo = null;
	
	public static boolean send(SendOption so) {
		if(mo == null) {
			mo = MessageOperator.getInstance();
		}
		
		synchronized(mo) {
			return mo.send(so);
		}
	}
}
