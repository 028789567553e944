/*
 * Checks timestamps taken at several stages of the outgoing media path against the wall clock and
 * logs any stage that is off by more than a minute, and can also dump every sent frame to files.
 * logDelay keeps two longs per stage in timestamps: the nanoTime of the last logged error and a
 * count of skewed events. init allocates that array, so it must run before any log or saveFrame
 * call. When DEBUG_SAVE_DAMP is on, saveFrame writes each frame under the movies directory and
 * keeps only the newest 1000 files.
 */
package mediastream;

import app.buffer.MonotonicClock;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.websocket.WebSocketClient;

import recording.Recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

public class DebugTiming
{
	private static long[] timestamps;
	private static long dumpCount;
	private static String dumpDir;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US);
	private static LinkedList<String> dumpFileNames = new LinkedList<String>();

	/**
	 * index picks the stage's pair of slots: 0 for sent frames, and 2, 4 and 6 for the aligner,
	 * encoder and send ticks. Example: a dateMl 90 s behind the clock gives a delta of 90000, over
	 * the 60000 ms limit. The error is logged only if the last log for this slot is over 60 s old,
	 * and the count rises either way, so the logged count leaves out the current event.
	 */
	private static synchronized void logDelay(String name, long dateMl, int index)
	{
		long delta = System.currentTimeMillis()-dateMl;
		if(Math.abs(delta)>60000)
		{
			if(System.nanoTime() - timestamps[index]>60000000000L)
			{
				AppLogger.errorMessage("DebugTimeError", name+", count: "+timestamps[index+1]+", dateMl: "+
					dateMl+", delta: "+delta+", system: "+System.currentTimeMillis()+
					", startup tick: "+System.nanoTime()/1000000+" , startup date: "+
					MonotonicClock.nextTimestamp(System.nanoTime()/1000)/1000);
				timestamps[index] = System.nanoTime();
			}
			timestamps[index+1]++;
		}
	}

	public static void init()
	{
		// Eight slots hold the four stage pairs used by logDelay.
		timestamps = new long[8];
		dumpCount = 0L;
		dumpDir = null;

		try{
			AppLogger.infoMessage("DebugTimeError", "Init "+System.nanoTime()+" "+System.currentTimeMillis()+" "+
				(MonotonicClock.nextTimestamp(System.nanoTime()/1000)/1000)+" "+
				TimeZone.getDefault().getOffset(System.currentTimeMillis()));
		} catch(Exception e) {
			AppLogger.error("DebugTimeError", "init", e);
		}
	}

	private static void prepareDumpDir()
	{
		try
		{
			// This runs only while dumpDir is unset, so the directory is emptied once after each
			// init, on the first dump.
			if(dumpDir == null && PrefStore.getBoolean(PrefKey.DEBUG_SAVE_DAMP))
			{
				dumpDir = Recorder.getMoviesDir()+"/SVIDUDump/";
				(new File(dumpDir)).mkdirs();
				dumpFileNames.clear();

				String[] fileNames = (new File(dumpDir)).list();
				if(fileNames != null)
					for(String fileName : fileNames)
						(new File(dumpDir+fileName)).delete();
			}
		} catch(Exception e) {
			AppLogger.error("DebugTimeError", "initSaveDump", e);
		}
	}

	public static synchronized void saveFrame(byte[] bytes)
	{
		// Bytes from offset 8 hold a timestamp that is divided by 1000 to give milliseconds, and
		// bytes[16] labels the frame, so a frame shorter than 17 bytes throws here.
		long dateMs = WebSocketClient.readLong(bytes, 8)/1000;
		logDelay("sentData "+bytes[16], dateMs, 0);

		if(PrefStore.getBoolean(PrefKey.DEBUG_SAVE_DAMP))
		{
			prepareDumpDir();
			++dumpCount;

			FileOutputStream fos = null;
			try
			{
				String name = dumpCount+"_RealTime__"+dateFormat.format(new Date(System.currentTimeMillis()))+
					"__FrameGMT0TIme__"+dateFormat.format(new Date(dateMs))+".txt";
				dumpFileNames.add(name);

				fos = new FileOutputStream(dumpDir+name, false);
				fos.write(bytes);
				fos.flush();

				// Names are appended in write order, so removing from the front deletes the oldest
				// files until 1000 remain.
				while(dumpFileNames.size()>1000)
					(new File(dumpDir+dumpFileNames.removeFirst())).delete();
			} catch(Exception e) {
			}
			if(fos!=null)
				try{ fos.close(); } catch(Exception e) {}
		}
	}

	public static void logAlignerTick(long tick)
	{
		// The aligner tick is divided by 1000 before conversion while the encoder tick is passed
		// unchanged, so the two callers supply ticks in units a factor of 1000 apart.
		logDelay("tickAfterVideoAligner", MonotonicClock.nextTimestamp(tick/1000)/1000, 2);
	}

	public static void logEncoderTick(long tick)
	{
		logDelay("tickAfterVideoEncoder", MonotonicClock.nextTimestamp(tick)/1000, 4);
	}

	public static void logSendTick(byte type, long tick)
	{
		logDelay("tickSendData "+type, tick/1000, 6);
	}
}
