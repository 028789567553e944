/*
 * Records the live video track, and the audio track if one exists, into MP4 segments of about ten
 * minutes on a background thread started by the constructor. SampleCollector listeners fill one
 * shared queue. The loop drains that queue under its lock and writes each sample to a MediaMuxer.
 * A new segment starts at a video key frame once the ten minutes are up and both tracks have
 * produced samples. Before each segment, unfinished files are removed and space is freed through
 * RecordStorage. A finished segment is renamed to carry its end time. Ten failed segments in a row
 * stop recording.
 */
package recording;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventDispatcher;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

import media.DisplayInfo;
import media.TrackSource;

public class Recorder implements Runnable{
    private DisplayInfo hub;
    private EventDispatcher control;
    /**
     * Shared with both collectors and used as their lock; the collectors append to it and this
     * thread drains it.
     */
    private LinkedList<Sample> pendingSamples = new LinkedList<>();

    public Recorder( EventDispatcher control, DisplayInfo hub) {
        this.control=control;
        this.hub = hub;
        Thread th = new Thread(this);
        th.setName("Record");
        th.start();
    }

    public static String getMoviesDir()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    }

    public static String getRecordDir(){
        return getMoviesDir()+"/SVIDURecords/";
    }

    @Override
    public void run() {
        SampleCollector aCollector = null;
        SampleCollector vCollector = null;
        MediaMuxer muxer=  null;
        try {
            // Hub track 0 is video and track 2 is audio; in the queue and in samples[], the
            // collectors tag them 0 and 1.
            TrackSource videoTrack = hub.getTrack(0);
            TrackSource audioTrack = hub.getTrack(2);
            vCollector=new SampleCollector(0,pendingSamples);
            hub.addListener(0,vCollector);
            if( audioTrack!= null ) {
                aCollector=new SampleCollector(1,pendingSamples);
                hub.addListener(2,aCollector);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
            String outDir = getRecordDir();
            new File(outDir).mkdirs();
            if( !new File(outDir).exists() ) {
                AppLogger.toast(App.getString(R.string.unable_save_data));
                return;
            }
            int fail_count=0;
            String outfile2=null;
            // Blocks until every expected track has reported a format, because the muxer tracks
            // cannot be added without one.
            while(control.isRunning() && (videoTrack.getFormat() == null || (audioTrack != null && audioTrack.getFormat()==null) ) ){
                Thread.sleep(100);
            }
            Thread.sleep(1000);//Wait buffering sample
            MediaFormat videoFormat = null;
            MediaFormat audioFormat = null;
            int[] samples = null;
            while(control.isRunning()){
                try {
                    samples = new int[2];
                    videoFormat = videoTrack.getFormat();
                    audioFormat = audioTrack != null ? audioTrack.getFormat() : null;
                    // The division happens before the multiplication. Example: 1,000,000 B/s gives
                    // 250,000 × 600 = 150,000,000 bytes reserved for a segment.
                    long estBytes = videoTrack.getBytesPerSecond() / 4*600L;
                    if (audioTrack != null) estBytes+=audioTrack.getBytesPerSecond() / 4*600L;
                    RecordStorage.deleteUnfinished(outDir);
                    // RECORD_USE_SPACE is in megabytes; 0 means no total limit, only enough free
                    // space.
                    if (!RecordStorage.hasFreeSpace(outDir, estBytes, PrefStore.getInt(PrefKey.RECORD_USE_SPACE, 0) * 1024L * 1024L)) {
                        AppLogger.toast(App.getString(R.string.no_free_space));
                        return;
                    }
                    final Date date = new Date(System.currentTimeMillis());
                    String dir = outDir + sdf.format(date) + "/";
                    new File(dir).mkdirs();
                    // Example: a segment started at 14:30:00 on the 5th of March 2024 is written
                    // to 240305/143000-.mp4 while open.
                    String outfile = dir + sdf2.format(date) + "-.mp4";
                    outfile2 = outfile;
                    // Format 0 is MediaMuxer's MPEG-4 output format.
                    muxer = new MediaMuxer(outfile, 0);
                    int videoTrackIndex = muxer.addTrack(videoFormat);
                    int audioTrackIndex = -1;
                    if (audioFormat != null) {
                        audioTrackIndex = muxer.addTrack(audioFormat);
                    }
                    AppLogger.infoMessage("Record", "Record started " + (new File(outDir).getFreeSpace() / 1024 )/1024+"Mb " + videoTrackIndex + " " + audioTrackIndex);
                    muxer.start();
                    long tstart = System.nanoTime();
                    boolean splitted = false;
                    boolean waitKeyFrame = true;
                    while(true) {
                        if (control.isRunning() && !splitted) {
                            // 600 s in nanoseconds; a split also requires at least one written
                            // sample per active track.
                            splitted = tstart + 600L * 1000 * 1000000 < System.nanoTime();
                            splitted = splitted && samples[0] != 0 && (audioFormat == null || samples[1] != 0);
                            LinkedList<Sample> batch=null;
                            synchronized (pendingSamples){
                                int psz=pendingSamples.size();
                                if( psz > 0) {
                                    if (!splitted) {
                                        // The queue is copied and cleared inside the lock, so the
                                        // collectors are blocked only briefly.
                                        batch = (LinkedList<Sample>) pendingSamples.clone();
                                        pendingSamples.clear();
                                    } else {
                                        // take samples up to the next video key frame; split only once one is found
                                        splitted = false;
                                        Iterator<Sample> i = pendingSamples.iterator();
                                        while (i.hasNext()) {
                                            Sample s = i.next();
                                            if (s.track == 0 && (s.info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                                                splitted=true;
                                                break;
                                            } else {
                                                i.remove();
                                                if (batch == null) batch = new LinkedList<>();
                                                batch.add(s);
                                            }
                                        }
                                    }
                                } else {
                                    // An empty queue cancels any pending split; the thread then
                                    // sleeps because batch stays null.
                                    splitted = false;
                                }
                            }
                            if (batch != null) {
                                // Only the first batch of a segment is trimmed, so the file begins
                                // at a video key frame; audio before it is dropped as well.
                                if ( waitKeyFrame ) {
                                    // Samples before the first video key frame are dropped.
                                    Iterator<Sample> i = batch.iterator();
                                    while (i.hasNext()) {
                                        Sample s = i.next();
                                        if (s.track == 0 && (s.info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                                            waitKeyFrame = false;
                                            break;
                                        } else {
                                            i.remove();
                                        }
                                    }

                                }
                                for (Sample s : batch) {
                                    // These counts feed the split test and the failure log.
                                    samples[s.track]++;
                                    // The buffer is rewound so the write reads from its start.
                                    s.data.position(0);
                                    muxer.writeSampleData(s.track == 0 ? videoTrackIndex : audioTrackIndex, s.data, s.info);
                                }
                            } else Thread.sleep(1000);
                        } else {
                            // Reached when recording stops or a split is due; both close the
                            // current file.
                            final String outfile0 = outfile;

                            FileCloseWaiter fw = new FileCloseWaiter(outfile0);

                            try {
                                muxer.stop();
                                muxer.release();
                            } finally {
                                // Waits at most about 1 s for the file to be closed before
                                // renaming it, and stops watching it even when the stop threw.
                                fw.waitUntilClosed();
                            }

                            // Example: 143000-.mp4 becomes 143000-145000.mp4 when it ends at
                            // 14:50:00, which also keeps deleteUnfinished from removing it.
                            new File(outfile0).renameTo(new File(outfile0.substring(0, outfile0.length() - 4) + sdf2.format(System.currentTimeMillis()) + ".mp4"));
                            // Only consecutive failures count toward the limit of ten.
                            fail_count=0;
                            // Returns to the outer loop, which opens the next segment or exits if
                            // recording has stopped.
                            break;
                        }
                    }
                }catch(Exception ex){
                    if (muxer != null) {
                        // A failed segment's muxer is let go too; if its stop throws, the second
                        // release frees it.
                        try { muxer.release(); } catch (Exception e) { muxer.release(); }
                    }
                    // While still running, a failed segment is logged with its format and sample
                    // counts, and the loop retries with a new file.
                    if( control.isRunning() ) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append("~run2 ").append(control.isRunning()).append(" ").append(videoFormat != null).append("-").append(audioFormat != null);
                        sb.append(" ").append(samples != null ? samples[0] + " " + samples[1] : "-");
                        AppLogger.error("Record", sb.toString(), ex);
                        if (videoFormat != null) {
                            ByteBuffer spsb = videoFormat.getByteBuffer("csd-0");
                            if (spsb != null) AppLogger.errorMessage("Record", "~spsb.limit()" + spsb.limit());
                            ByteBuffer ppsb = videoFormat.getByteBuffer("csd-1");
                            if (ppsb != null) AppLogger.errorMessage("Record", "~ppsb.limit()" + ppsb.limit());
                        }
                        fail_count++;
                        if( fail_count == 10) {
                            AppLogger.toast(App.getString(R.string.record_error));
                            break;
                        }
                    } else {
                        // After a stop, the partial file of the last segment is deleted.
                        new File(outfile2).delete();
                    }
                }
            }
        } catch(Exception ex){
            AppLogger.toast(App.getString(R.string.record_error));
            AppLogger.error("Record","~run",ex);
        }
        // Runs after the segment loop ends or the outer catch runs, detaching the collectors from
        // the hub.
        if( vCollector != null)
            hub.removeListener(0,vCollector);
        if( aCollector != null)
            hub.removeListener(2,aCollector);
    }

}
