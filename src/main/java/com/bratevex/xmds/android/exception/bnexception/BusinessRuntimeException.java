/*
 * A checked exception with an optional message that callers must catch or declare.
 */
package com.bratevex.xmds.android.exception.bnexception;

public class BusinessRuntimeException extends Exception {

	private static final long serialVersionUID = -2022909491138823050L;
	
	public BusinessRuntimeException() {
		super();
	}
	
	public BusinessRuntimeException(String msg) {
		super(msg);
	}

}
