/*
 * Three possible delivery outcomes: succeeded, offline, or cancelled.
 */
package br.com.galvidor.commons.net;

public enum DeliveryResult {
	
	SUCCESS,
	OFFLINE,
	CANCELLED;

}
