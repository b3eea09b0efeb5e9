/*
 * Joins varargs through StringBuilder.append, so a null element becomes "null". build adds no
 * separator. buildWithSpace appends StringUtils.BLANK after an element only when ArrayUtils
 * reports an element at the next index. Both return "" when ArrayUtils reports the array empty.
 */
package br.com.galvidor.commons.util;

public final class StringBuilderUtils {
	
	private StringBuilderUtils(){
	}

	public static <T> String build(T... objects) {
		String string = "";
		if(ArrayUtils.isEmpty(objects)){
			return string;
		}
		StringBuilder builder = new StringBuilder();
		for(T object : objects) {
			builder.append(object);
		}
		
		string = builder.toString();
		return string;
	}
	
	public static String buildWithSpace(Object... objects){
		String string = "";
		if(ArrayUtils.isEmpty(objects)){
			return string;
		}
		StringBuilder builder = new StringBuilder();
		int nextPosition = 0;
		for(Object object : objects){
			nextPosition += 1;
			builder.append(object);
			if(ArrayUtils.hasElementAtIndex(objects, nextPosition)){
				builder.append(StringUtils.BLANK);
			}
		}
		
		string = builder.toString();
		return string;
	}
}
