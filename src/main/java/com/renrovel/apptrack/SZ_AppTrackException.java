/*
 * A checked exception carrying only a message; the tests expect its full class name as ozerrtype.
 */
package com.renrovel.apptrack;

/**
 * onResume、onPause未成对调用时交给countError的异常
 */
public class SZ_AppTrackException extends Exception {

	private static final long serialVersionUID = 1L;

	public SZ_AppTrackException(String message){
		super(message);
	}
}
