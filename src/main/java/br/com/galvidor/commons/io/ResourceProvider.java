/*
 * A contract for anything that returns a T for a resource named by a string.
 */
package br.com.galvidor.commons.io;

public interface ResourceProvider<T>
{
   T grab(String resource);
}
