/*
 * Declares no members, so implementing it adds no methods.
 */
package br.com.galvidor.shelves.integrator;

public interface PinInterface {
}
