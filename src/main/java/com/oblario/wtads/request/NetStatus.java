package com.oblario.wtads.request;

/**
 * Tracks the status of a network request
 */
public enum NetStatus
{
	/**
	 * The request code here never sets DataReceived or Canceled.
	 */
	NetStatusNone,
	NetStatusInitiated,
	NetStatusDataReceived,
	NetStatusError,
	NetStatusComplete,
	NetStatusWaitingForRetry,
	NetStatusCanceled,
}
