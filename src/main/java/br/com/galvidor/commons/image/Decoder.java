/*
 * Decodes image files or streams into Bitmaps, optionally downsampled, and throws
 * ApplicationException instead of returning null. File overloads open a stream, delegate to the
 * stream overloads and close that stream in finally once decoding has finished.
 */
package br.com.galvidor.commons.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.galvidor.commons.io.IoUtils;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.StringBuilderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public final class Decoder {

	private Decoder(){}


	public static Bitmap decodeImage(final File imageFile){
		return decodeImage(imageFile, -1);
	}

	/**
	 * A missing file is rethrown as ApplicationException with a message naming the file.
	 */
	public static Bitmap decodeImage(final File imageFile, int scale){
		FileInputStream bitmapStream = null;
		try{
			bitmapStream = new FileInputStream(imageFile);
			return decodeImage(bitmapStream, scale);
		}catch(FileNotFoundException fileNotFound){
			String messaggio = StringBuilderUtils.buildWithSpace("cannot decode to bitmap because", imageFile, "doesn't exist");
			throw new ApplicationException(messaggio, fileNotFound);
		}finally{
			IoUtils.close(bitmapStream);
		}
	}

	public static Bitmap decodeImage(final InputStream bitmapStream){
		return decodeImage(bitmapStream, 0);
	}

	/**
	 * Any scale of 0 or less decodes at full size; a positive scale becomes inSampleSize, so 4
	 * yields a bitmap a quarter as wide and a quarter as tall.
	 */
	public static Bitmap decodeImage(final InputStream bitmapStream, int scale){
		Bitmap decodedStream;
		if(scale>0){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			decodedStream = BitmapFactory.decodeStream(bitmapStream, null, options);
		}else{
			decodedStream = BitmapFactory.decodeStream(bitmapStream);
		}
		validateDecodeStream(decodedStream);
		return decodedStream;
	}

	private static void validateDecodeStream(Bitmap decodedStream) {
		if(decodedStream==null){
			throw new ApplicationException("decoded stream is null");
		}
	}
}
