/*
 * Unboxes an Object into a boolean, long or String. A null input yields the supplied default, or
 * this class's constant in the one-argument overloads. An instance of exactly that wrapper type is
 * returned as is, and any other type raises ApplicationException.
 */
package br.com.galvidor.commons.util;

public final class CastUtils {
	
	public static final String STRING_DEFAULT_VALUE = StringUtils.EMPTY;
	/**
	 * The one-argument asLong returns this for null, so a caller cannot tell a missing value from
	 * a stored -1.
	 */
	public static final long LONG_DEFAULT_VALUE = -1;
	public static final boolean BOOLEAN_DEFAULT_VALUE = false;
	
	private CastUtils(){
	}
	
	public static boolean asBoolean(Object toBe, boolean defaultValueWhenNull){
		if(toBe != null){
			if(toBe instanceof Boolean){
				return (Boolean) toBe;
			}else{
				throw new ApplicationException(toBe + " isn't an instance of Boolean");
			}
		}
		return defaultValueWhenNull;
	}
	
	public static boolean asBoolean(Object toBe){
		return asBoolean(toBe, CastUtils.BOOLEAN_DEFAULT_VALUE);
	}
	
	public static long asLong(Object toBe, long defaultValueWhenNull){
		if(toBe != null){
			// Only Long passes this check, so an Integer 5 throws instead of being widened to 5L.
			if(toBe instanceof Long){
				return (Long) toBe;
			}else{
				throw new ApplicationException(toBe + " isn't an instance of Long");
			}
		}
		return defaultValueWhenNull;
	}
	
	public static long asLong(Object toBe){
		return asLong(toBe, CastUtils.LONG_DEFAULT_VALUE);
	}
	
	public static String asString(Object toBe, String defaultValueWhenNull){
		if(toBe != null){
			if(toBe instanceof String){
				return (String) toBe;
			}else{
				throw new ApplicationException(toBe + " isn't an instance of String");
			}
		}
		return defaultValueWhenNull;
	}
	
	public static String asString(Object toBe){
		return asString(toBe, CastUtils.STRING_DEFAULT_VALUE);
	}

}
