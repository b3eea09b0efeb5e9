package br.com.galvidor.commons.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A pair of name/value to pass in an {@link Observer}
 *
 */
public class Event  {

	public static final String NAME = "event_name";
	
	/**
	 * ConcurrentHashMap rejects null keys and values. put screens them out, while the constructor
	 * puts directly.
	 */
	private final ConcurrentMap<String, Object> param = new ConcurrentHashMap<>();
	/**
	 * Shared placeholder: get and put throw UnsupportedOperationException, and hasKey is always
	 * false because its map stays empty.
	 */
	public static final Event NULL_EVENT = new NullEvent();

	/**
	 * Package-private; lets NullEvent start with an empty map.
	 */
	Event() {
	}

	public Event(String key, Object value) {
		param.put(key, value);
	}

	/**
	 * @param key
	 * @param value
	 * @return true when there was a previous value associated to key, otherwise false.
	 */
	public boolean put(String key, Object value){
		boolean duplicated = false;
		// An empty key or null value is ignored and reported as not duplicated.
		if(StringUtils.isEmpty(key) || value == null) {
			return duplicated;
		}
		Object result = param.put(key, value);
		if(result != null) {
			duplicated = true;
		}
		return duplicated;
	}
	
	/**
	 * @param key
	 * @return value for the key, otherwise null.
	 * @throws IllegalArgumentException if key is empty 
	 */
	public Object get(String key){
		Validate.notEmpty(key, "key cannot be empty");
		return param.get(key);
	}
	
	public boolean hasKey(String key){
		if(StringUtils.isEmpty(key)){
			return false;
		}
		return param.containsKey(key);
	}

	private static class NullEvent extends Event {

		@Override
		public Object get(String name) {
			throw new UnsupportedOperationException("operation not supported");
		}
		
		@Override
		public boolean put(String name, Object value) {
			throw new UnsupportedOperationException("operation not supported");
		}
		
		@Override
		public String toString() {
			return "NullEvent";
		}

	}
}
