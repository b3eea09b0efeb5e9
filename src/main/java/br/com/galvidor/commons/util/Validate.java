/*
 * Argument checks that throw IllegalArgumentException when a condition fails. The message is built
 * by StringBuilderUtils.buildWithSpace from the varargs parts, so ("must be", 5) reads "must be
 * 5". The parts are joined only on failure. It also holds parse predicates for int and long, and
 * free-space checks that compare FileStorage results against one fixed minimum.
 */
package br.com.galvidor.commons.util;

import br.com.galvidor.commons.collection.CollectionUtils;
import br.com.galvidor.commons.device.FileStorage;

import java.io.File;
import java.util.Collection;

/**
 * Argument validation helpers that fail fast.
 *
 */
public final class Validate {
	
	private Validate(){
		//to static util class
	}

	public static void notNull(Object object, Object... message){
		if(object == null){
			String smessage = StringBuilderUtils.buildWithSpace(message);
			throw new IllegalArgumentException(smessage);
		}
	}
	
	public static void notEmpty(String string, Object... message){
		if(StringUtils.isEmpty(string)){
			String smessage = StringBuilderUtils.buildWithSpace(message);
			throw new IllegalArgumentException(smessage);
		}
	}
	
	public static void notEmpty(Collection<?> objects, Object... message) {
		if(CollectionUtils.isEmpty(objects)){
			String smessage = StringBuilderUtils.buildWithSpace(message);
			throw new IllegalArgumentException(smessage);
		}
	}
	
	public static <T> void notEmpty(T[] objects, Object... message){
		if(ArrayUtils.isEmpty(objects)){
			String smessage = StringBuilderUtils.buildWithSpace(message);
			throw new IllegalArgumentException(smessage);
		}
	}

	public static void isTrue(boolean valid, Object... message){
		if(valid == false){
			String smessage = StringBuilderUtils.buildWithSpace(message);
			throw new IllegalArgumentException(smessage);
		}
	}
	
	public static void isFalse(boolean invalid, Object... message){
		if(invalid){
			String smessage = StringBuilderUtils.buildWithSpace(message);
			throw new IllegalArgumentException(smessage);
		}
	}
	
	public static boolean isNumber(String number) {
		boolean isNumber = false;
		try {
			// Only values within int range count, so "3000000000" is false here but true for
			// isLong. Null gives false, because parseInt throws NumberFormatException for it.
			Integer.parseInt(number);
			isNumber = true;
		} catch (NumberFormatException nfe) {
			// do nothing
		}
		
		return isNumber;
	}
	
	public static boolean isLong(String number){
		boolean isLong = false;
		try{
			Long.parseLong(number);
			isLong = true;
		}catch(NumberFormatException nfe){
			// do nothing
		}
		
		return isLong;
	}
	
	public static boolean hasFreeMemory(String rootPath){
		try {
			long current = 0;
			// Computed in int arithmetic as 671,088,640, which is below Integer.MAX_VALUE, so it
			// does not overflow before widening to long.
			long minimal = 10*64*1024*1024; // 640M 
			// The given path is checked only when it is non-empty. The no-argument freeMemory is
			// checked in every case, and both results must reach the minimum.
			if(rootPath != null && !rootPath.isEmpty()){
				File file = new File(rootPath);
				current = FileStorage.freeMemory(file);
				if (current < minimal) {
					return false;
				}
			}
			long freeSpaceInternal = FileStorage.freeMemory();
			if (freeSpaceInternal < minimal) {
				return false;
			}

			return true;
		} catch(Throwable e){
			throw e;
		}
	}
	public static boolean hasFreeMemory() {
		// A null path skips the path check, leaving only the no-argument FileStorage check.
		return hasFreeMemory(null);
	}
	
	public static boolean withoutFreeMemory() {
		return !hasFreeMemory();
	}
	public static boolean withoutFreeMemory(String rootPath) {
		return !hasFreeMemory(rootPath);
	}
}
