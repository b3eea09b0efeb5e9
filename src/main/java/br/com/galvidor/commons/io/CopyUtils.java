/*
 * Static helpers move bytes from a source to a destination: file channels are handed to the
 * channel's own transfer methods, while generic channels and streams are pumped through an
 * 8192-byte buffer. Each buffered loop feeds the byte count of every pass into a NetworkCalculator
 * and then calls notify. notify sends each non-null observer an event that carries the running
 * total under BYTES_READ and the last measured rate under TRANSFER_SPEED. Only copyAndCloseStreams
 * closes what it is given; it closes both streams after delegating to the two-argument stream
 * copy.
 */
package br.com.galvidor.commons.io;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.Validate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public final class CopyUtils
{
   private CopyUtils()
   {
   }

   public static long copy(FileChannel in, FileChannel out) throws IOException
   {
      Validate.notNull(in, "in cannot be null");
      Validate.notNull(out, "out cannot be null");

      // Transfers from position 0 over the size read at call time, whatever either channel's
      // current position is. transferTo may move fewer bytes than asked, and the returned count
      // tells how many moved.
      return in.transferTo(0, in.size(), out);
   }

   public static long copy(ReadableByteChannel in, WritableByteChannel out)
   {
      long totalBytesRead = 0;

      try
      {
         // The cast picks the varargs overload with a single null observer, which notify skips. If
         // an IOException is thrown, it is printed and the assignment never happens, so the caller
         // gets 0 whatever was copied.
         totalBytesRead = copy(in, out, (Observer) null);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }

      return totalBytesRead;
   }

   public static long copy(ReadableByteChannel in, WritableByteChannel out, Observer... observers) throws IOException
   {
      Validate.notNull(in, "in cannot be null");
      Validate.notNull(out, "out cannot be null");

      long totalBytesRead = 0;
      long n = 0;
      // One direct buffer is reused for the whole copy; flip, write and compact below share it.
      ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
      NetworkCalculator calc = new NetworkCalculator();
      
      buffer.clear();
      // The loop goes on while reads still return data or, after end of stream, while bytes left
      // over from a partial write remain in the buffer. A read that returns 0 also keeps it
      // running.
      while ((-1 != (n = in.read(buffer))) || buffer.position() != 0)
      {
         buffer.flip();
         out.write(buffer);
         // compact moves any unwritten bytes to the front so the next read appends after them;
         // clear would drop them.
         buffer.compact();
         // After the end of the stream n is -1 while the rest of the buffer is written.
         n = Math.max(n, 0);
         // The total counts bytes read, not bytes written in this pass. For example, a read of
         // 8192 with only 5000 written adds 8192, and the other 3192 go out in later passes.
         totalBytesRead += n;

         calc.up(n);
         notify(totalBytesRead, calc.speed, observers);
      }

      return totalBytesRead;
   }

   public static long transferTo(FileChannel from, WritableByteChannel to) throws IOException
   {
      Validate.notNull(from, "from cannot be null");
      Validate.notNull(to, "to cannot be null");

      return from.transferTo(0, from.size(), to);
   }

   /**
    * Writes into the destination from position 0 and asks for as many bytes as the source
    * will give.
    */
   public static long transferFrom(ReadableByteChannel from, FileChannel to) throws IOException
   {
      Validate.notNull(from, "from cannot be null");
      Validate.notNull(to, "to cannot be null");

      return to.transferFrom(from, 0, Long.MAX_VALUE);
   }

   public static long copy(FileInputStream in, FileOutputStream out) throws IOException
   {
      // The streams' channels are used, so the input file is sent from offset 0 whatever the
      // stream has already read, and neither stream is closed.
      return copy(in.getChannel(), out.getChannel());
   }


   /**
    * Observers may be null or hold null entries. An IOException is logged and rethrown; any other
    * exception is logged and rethrown as well.
    */
   public static long copy(InputStream in, OutputStream out, Observer... observers) throws IOException
   {
      Validate.notNull(in, "in cannot be null");
      Validate.notNull(out, "out cannot be null");

      long totalBytesRead = 0;

      try
      {
         NetworkCalculator calc = new NetworkCalculator();
         byte[] buffer = new byte[8192];
         int n = 0;
         while (-1 != (n = in.read(buffer)))
         {
            // The interrupt flag is checked only after a read returns, so a blocking read is not
            // cut short. On interrupt the count so far is returned and out is not flushed.
            if (Thread.currentThread().isInterrupted())
            {
               LogU.e(LOG_TAG, "THREAD " + Thread.currentThread().getName() + " interrompida");
               return totalBytesRead;
            }

            out.write(buffer, 0, n);
            totalBytesRead += n;
            calc.up(n);
            notify(totalBytesRead, calc.speed, observers);
         }
         // The flush is reached only when the stream ends normally.
         out.flush();
      }
      catch (IOException e)
      {
         LogU.e(LOG_TAG, e, "Error ocurred while copying stream");
         throw e;
      }
      catch (Exception e)
      {
         LogU.e(LOG_TAG, e, "Error ocurred while copying stream");
         throw e;
      }

      return totalBytesRead;
   }

   public static long copy(InputStream in, OutputStream out) throws IOException
   {
      return copy(in, out, (Observer) null);
   }

   public static long copy(InputStream in, RandomAccessFile out, long fromByte, Observer... observers)
      throws IOException
   {
      // The same offset applies to both sides; for example, fromByte 100 skips 100 input bytes and
      // also moves the file pointer 100 bytes ahead.
      return copy(in, out, fromByte, fromByte, observers);
   }

   /**
    * Offsets are skipped from the current positions of in and out. Neither side is flushed or
    * closed here.
    */
   public static long copy(InputStream in, RandomAccessFile out, long inOffSet, long outOffSet, Observer... observers)
      throws IOException
   {
      Validate.notNull(in, "in cannot be null");
      Validate.notNull(out, "out cannot be null");
      Validate.isTrue(inOffSet >= 0, "fromByte must be >= 0");
      Validate.isTrue(outOffSet >= 0, "fromByte must be >= 0");

      try
      {
         long totalBytesRead = 0;

         long toSkip = inOffSet;
         // skip may return 0 before the end of the stream, so one read() tells the two cases
         // apart: -1 ends the skipping, otherwise that byte counts as skipped and the loop tries
         // again.
         while (toSkip > 0)
         {
            long skipped = in.skip(toSkip);
            if (skipped <= 0)
            {
               if (in.read() == -1)
               {
                  break;
               }
               skipped = 1;
            }
            toSkip -= skipped;
         }
         // The target is capped at the file length. For example, pointer 0, offset 500 and a
         // 300-byte file seek to 300, so writing starts at the end of the file.
         out.seek(Math.min(out.getFilePointer() + outOffSet, out.length()));

         byte[] buffer = new byte[8192];
         int n = 0;
         NetworkCalculator calc = new NetworkCalculator();
         while (-1 != (n = in.read(buffer)))
         {
            out.write(buffer, 0, n);
            totalBytesRead += n;
            calc.up(n);
            notify(totalBytesRead, calc.speed, observers);
         }

         return totalBytesRead;
      }
      catch (IOException e)
      {
         LogU.e(LOG_TAG, e, "Error ocurred while copying stream");
         throw e;
      }
   }


   public static long copyAndCloseStreams(InputStream in, OutputStream out) throws IOException
   {
      try
      {
         return copy(in, out);
      }
      finally
      {
         // Both streams are closed even when copy throws, and they are closed after its result or
         // exception is produced.
         IoUtils.close(in);
         IoUtils.close(out);
      }
   }

   /**
    * A fresh Event is built for each observer, so each one receives its own instance holding the
    * same total and speed.
    */
   private static void notify(long totalBytesRead, float speed, Observer... observers)
   {
      if (observers != null)
      {
         for (Observer observer : observers)
         {
            if (observer != null)
            {
               Event e = new Event(BYTES_READ, totalBytesRead);
               e.put(TRANSFER_SPEED, speed);
               observer.reactTo(e);
            }
         }
      }
   }

   private static final String LOG_TAG = CopyUtils.class.getSimpleName();
   public static final String BYTES_READ = "bytes_read";
   public static final String TRANSFER_SPEED = "transfer_speed";

   /**
    * Estimates throughput over windows: bytes pile up until more than 1000 ms have passed since
    * tick, then speed is set to the window's byte count divided by 1024 and the window restarts.
    * The elapsed time is not part of that division; 204800 bytes in one window give 200.0. Between
    * windows speed keeps its last value, and it is 0 until the first window closes.
    */
   static class NetworkCalculator
   {
      /**
       * The first window starts when the calculator is created, that is, when a copy begins.
       */
      long tick = System.currentTimeMillis();
      long bytesReadSinceLastTick = 0;
      float speed;

      void up(long bytesRead)
      {
         bytesReadSinceLastTick += bytesRead;

         long now = System.currentTimeMillis();
         if ((now - tick) > 1000)
         {
            speed = bytesReadSinceLastTick / 1024;
            tick = now;
            bytesReadSinceLastTick = 0;
         }
      }
   }
}
