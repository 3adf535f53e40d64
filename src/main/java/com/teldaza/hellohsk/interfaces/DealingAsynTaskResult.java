package com.teldaza.hellohsk.interfaces;

/** Receives the result of an asynchronous task; taskFlag tells which task. */
public interface DealingAsynTaskResult {
	int postResult(Long result, int taskFlag);
}
