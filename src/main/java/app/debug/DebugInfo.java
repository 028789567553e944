/*
 * Collects runtime statistics in static fields and formats them for display as text or as a nested
 * map. Producers call the count, set and tick methods from encoder, camera, network and detection
 * code. getDebugInfo, getDeviceSummary and getDebugMap read those fields, and every five seconds
 * refreshStats also samples CPU and memory. Per-second rates come from 1.01-second windows. The
 * outgoing byte rate uses a 60-slot ring of one-second buckets, and only tickOutBytes is
 * synchronized; the other fields are shared without locks. reset clears stream state between
 * sessions but leaves the face, barcode and jpeg counters as they are.
 */
package app.debug;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

import app.camera.options.CameraOptions;
import app.common.AppLogger;
import app.common.AppUtils;
import ru.jalvorio.svidu.app.App;

public class DebugInfo {
    private static volatile String resolution, cameraResolution, battery, profile;
    private static String profileInfo, cpuUsage;
    private static int jpegCounter, jpegFps, h264Counter, h264Fps;
    /**
     * outSamples holds bytes sent in each of the last 60 seconds, and sampleIndex is the bucket
     * now being filled. outRates holds the bytes of the last complete second, the last 10 seconds
     * and the last 60 seconds.
     */
    private static int outRates[] = new int[3], outSamples[] = new int[60], sampleIndex;
    /**
     * These flags turn true once enough buckets have passed for the 10-second and 60-second sums
     * to cover full spans; until then those sums are left out of the text.
     */
    private static boolean ringFull10, ringFull60;
    private static int packetsSent, packetsSkipped, level, videoBitrate, audioBitrate, barcodeCounts[] = new int[2], bufferNetLevels[] = new int[2], setupBitrates[] = new int[2], setupRates[] = new int[3], memInfo[];
    private static long jpegWindow, h264Window, audioWindow, cpuCheckTime, videoWindow, cameraWindow, sampleWindowStart;
    private static int cameraFps, cameraCounter, audioBytesWindow, videoBytesWindow;
    private static final String profileNames[] = { "Baseline", "Main", "High", "High 10", "High 4:2:2", "High 4:4:4" };
    /**
     * These are matched by position with profileNames, so both arrays must keep the same order and
     * length.
     */
    private static final int profileCodes[] = { 66, 77, 100, 110, 122, 244 };
    private static String[] memUsage;
    private static int bufferNetCount = 0, bufferMemory = 0, bufferMemorySec = 0, bufferCardSec = 0, faceCount, faceOkCount, faceTimeSum, barcodeTimeSums[] = new int[2];
    private static String extraInfo;
    private static long prevSystemTotal, prevSystemBusy, prevProcessTime;

    // time
    private static long perfTotalNanos = 0;
    private static int perfCount = 0;

    public static void clearCameraResolution() {
        cameraResolution = null;
    }

    public static void setCameraResolution(int w, int h) {
        cameraResolution = w + "x" + h;
    }

    public static void countPacket(boolean sent) {
        if (sent) packetsSent++;
        else packetsSkipped++;
    }

    public static void countH264Frame(int keyframe) {
        // Each call either closes a window of at least 1.01 seconds, publishing the counter as
        // h264Fps and restarting it, or adds its argument to the counter. The call that closes a
        // window adds nothing.
        if (System.nanoTime() - h264Window >= 1010 * 1000 * 1000) {
            h264Window = System.nanoTime();
            h264Fps = h264Counter;
            h264Counter = 0;
        } else
            h264Counter += keyframe;
    }

    public static void countJpegFrame(int keyframe) {
        // The same windowing as the h264 counter, feeding jpegFps.
        if (System.nanoTime() - jpegWindow >= 1010 * 1000 * 1000) {
            jpegWindow = System.nanoTime();
            jpegFps = jpegCounter;
            jpegCounter = 0;
        } else
            jpegCounter += keyframe;
    }

    public static void countVideoBytes(int videoBytes) {
        // Bytes gathered over a window are multiplied by 8 to give bits. For example, 250000 bytes
        // in one window gives a videoBitrate of 2000000.
        if (System.nanoTime() - videoWindow >= 1010 * 1000 * 1000) {
            videoWindow = System.nanoTime();
            videoBitrate = videoBytesWindow * 8;
            videoBytesWindow = 0;
        } else
            videoBytesWindow += videoBytes;
    }

    public static void countAudioBytes(int audioBytes) {
        // The same windowing as video, feeding audioBitrate in bits per window.
        if (System.nanoTime() - audioWindow >= 1010 * 1000 * 1000) {
            audioWindow = System.nanoTime();
            audioBitrate = audioBytesWindow * 8;
            audioBytesWindow = 0;
        } else
            audioBytesWindow += audioBytes;
    }

    public static void setBattery(String info) {
        battery = info;
    }

    public static void setProfileLevel(byte profile, byte level) {
        DebugInfo.level = level;
        // Masking reads the byte as unsigned, so 244 (stored as -12 in a byte) still matches the
        // "High 4:4:4" code, and 100 maps to "High".
        int p = profile & 0xFF;
        DebugInfo.profile = "Unknown";
        for (int i = 0; i < profileCodes.length; i++)
            if (profileCodes[i] == p) {
                DebugInfo.profile = profileNames[i];
                break;
            }
        // Codes that are not in the table leave "Unknown". The level is printed unsigned, so a
        // level byte of 40 shows as "Level: 40".
        profileInfo = "Profile: " + (DebugInfo.profile != null ? DebugInfo.profile : "Unknown") + ", Level: " + (level & 0xFF);
    }

    public static void countFace(int count, boolean ok) {
        faceCount++;
        if(ok) faceOkCount++;
        // The count argument is summed as a time, and getDebugInfo divides the sum by faceCount to
        // show an average in ms.
        faceTimeSum += count;
    }

    public static void addBarcodeResult(boolean ok, long time) {
        // Slot 0 collects successful scans and slot 1 failed ones, both for counts and for time
        // sums.
        int i = ok ? 0 : 1;
        barcodeCounts[i]++;
        barcodeTimeSums[i] += time;
    }

    public static void onEncoderStart(CameraOptions opt) {
        resolution = opt.getPreviewWidth() + "x" + opt.getPreviewHeightRotated();
        // Clearing the profile hides the profile line until setProfileLevel runs again for the new
        // encoder.
        profile = null;
        profileInfo = null;
        jpegFps = h264Fps = 0;
        faceTimeSum = faceCount = 0;
    }

    public static void setBufferCardSec(int sec) {
        bufferCardSec = sec;
    }

    public static void setBufferMemory(int bufferSize, int bufferSec) {
        bufferMemory = bufferSize;
        bufferMemorySec = bufferSec;
    }

    private static String readCpuUsage() {
        BufferedReader reader1 = null;
        try {
            long system_cpu = 0;
            long system_time = 0;
            // system-wide counters are read only below Android O
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                reader1 = new BufferedReader(new FileReader("/proc/stat"));
                String[] toks = reader1.readLine().split("[ ]+", 9);
                system_cpu = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]);
                system_time = Long.parseLong(toks[4]) + system_cpu + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);
                reader1.close();
            }
            // Fields 14 to 17 of the process stat line (utime, stime, cutime and cstime) are
            // summed as the process CPU time in clock ticks.
            reader1 = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/stat"));
            String[] toks = reader1.readLine().split("[ ]+", 18);
            long process_time = Long.parseLong(toks[13]) + Long.parseLong(toks[14]) + Long.parseLong(toks[15]) + Long.parseLong(toks[16]);
            reader1.close();
            // Each result is a delta against the previous call, so the first call measures from
            // zero, and refreshStats spaces calls at least five seconds apart.
            long system_diff = system_time - prevSystemTotal;
            long cpu_diff = system_cpu - prevSystemBusy;
            long process_diff = process_time - prevProcessTime;
            prevSystemTotal = system_time;
            prevSystemBusy = system_cpu;
            prevProcessTime = process_time;
            // With system totals, it returns busy and process shares of total time: a busy delta
            // of 50 and process delta of 20 over a total of 200 gives "25/10%".
            if (system_diff != 0)
                return (cpu_diff * 100 / system_diff) + "/" + (process_diff * 100 / system_diff) + "%";
            // Without system totals (newer versions), the process tick delta is divided by 5 to
            // match the five-second spacing from refreshStats, and a leading "~" marks the value
            // as approximate.
            return "~" + (process_diff / 5) + "%";
        } catch (Exception e) {
            // usage unavailable
        } finally {
            if (reader1 != null) {
                try {
                    reader1.close();
                } catch (Exception ignore) {
                }
            }
        }
        // Any read or parse failure ends here with null, and callers then leave out the CPU part.
        return null;
    }

    public static String getDeviceSummary() {
        String device = Build.MODEL;
        // The model name is cut to 10 characters to keep the summary short.
        if (device.length() > 10) device = device.substring(0, 10);
        // Integer division by 102400 followed by /10.0 gives megabits with one decimal: 2048000
        // bits gives 20, then "2.0M". A trailing " A" appears when setup rate slot 1 is non-zero.
        return device + " " + (cpuUsage != null ? cpuUsage.replace("/", "-") : "").replace("~", "") + " " + (memUsage != null ? memUsage[0] : "") + " " + (battery != null ? battery : "") + " " + h264Fps + "f " + ((videoBitrate + audioBitrate) / 102400 / 10.0F) + "M" + (setupRates[1] != 0 ? " A" : "");
    }

    public static String getDebugInfo() {
        try {
            // A zero-byte tick lets the byte ring advance even when nothing has been sent, so the
            // rates drop back toward zero.
            tickOutBytes(0);
            long now = System.nanoTime();
            refreshStats(now);
            // Dividing bytes by 128 is the same as multiplying by 8 and dividing by 1024, so 64000
            // bytes in one second shows as 500 kbps. The 10-second and 60-second sums are divided
            // by 1280 and 7680 to give the same per-second units.
            String out = "Out 1/10/60sec: " + (outRates[0] / 128);
            if (ringFull10) out += "/" + (outRates[1] / 1280);
            if (ringFull60) out += "/" + (outRates[2] / 7680);
            out += "kbps\r\n";

            // Encoder fps lines appear only while their window restarted within the last 3
            // seconds. The memory-buffer line is hidden once card buffering reports seconds. All
            // averages are guarded by non-zero counts before dividing.
            return ""
                    + (cameraResolution != null && !cameraResolution.equals(resolution) ? "Camera res.: " + cameraResolution + "\r\n" : "")
                    + (cameraFps != 0 ? "Camera: " + cameraFps + "fps\r\n" : "")
                    + (resolution != null ? "Encoder res.: " + resolution + "\r\n" : "")
                    + ((now - h264Window) < 3000L * 1000 * 1000 ? "Encoder h264: " + h264Fps + "fps\r\n" : "")
                    + ((now - jpegWindow) < 3000L * 1000 * 1000 ? "Encoder jpeg: " + jpegFps + "fps\r\n" : "")
                    + ((videoBitrate > 0 || audioBitrate > 0) ? "Encoder " + (videoBitrate > 0 ? "h264: " + videoBitrate / 1024 + "kbps" + (audioBitrate > 0 ? ", " : "") : "") + (audioBitrate > 0 ? "jpeg: " + audioBitrate / 1024 + "kbps" : "") + "\r\n" : "")
                    + out
                    + "Packets sent: " + packetsSent + ", skip: " + packetsSkipped
                    + (profileInfo != null ? "\r\n" + profileInfo : "")
                    + (faceCount > 0 ? "\r\nFace detection: " + faceCount + "-" + faceTimeSum / faceCount + "ms, ok: "+ faceOkCount : "")
                    + (barcodeCounts[0] != 0 || barcodeCounts[1] != 0 ? "\r\nBarcode " + (barcodeCounts[0] != 0 ? "ok: " + barcodeCounts[0] + "-" + barcodeTimeSums[0] / barcodeCounts[0] + "ms, " : "") + (barcodeCounts[1] != 0 ? "fail: " + barcodeCounts[1] + "-" + barcodeTimeSums[1] / barcodeCounts[1] + "ms" : ""): "")
                    + (bufferNetCount > 0 ? "\r\nBufferNet: " + bufferNetCount + ", v: " + AppUtils.formatSize(bufferNetLevels[0]) + (bufferNetLevels[1] > 0 ? ", a: " + AppUtils.formatSize(bufferNetLevels[1]) : "") : "")
                    + ((bufferMemory > 0 && bufferCardSec <= 0) ? "\r\nBufferMemory: " + AppUtils.formatSize(bufferMemory) + ", " + bufferMemorySec + "sec." : "")
                    + (bufferCardSec > 0 ? "\r\nBufferCard: " + bufferCardSec + "sec." : "")
                    + "\r\n" + (cpuUsage != null ? "CPU: " + cpuUsage : "") + (battery != null ? ", Battery: " + battery : "")
                    + (memUsage != null ? "\r\nMemory: " + memUsage[0] + ", total: " + memUsage[1] : "")
                    + (perfCount != 0 ? "\r\nPerf: " + (perfTotalNanos / perfCount) + "nsec, " + perfCount + "count" : "")
                    + (extraInfo != null ? "\r\n" + extraInfo : "");
        } catch (Exception e) {
            // Any failure while building the text is logged, and an empty string is returned
            // instead.
            AppLogger.error("DebugInfo", "~get", e);
        }
        return "";
    }

    public static HashMap<String, Object> getDebugMap() {
        long now = System.nanoTime();
        // Values not covered by the timed refresh are reported as they were last stored, so some
        // entries can be up to five seconds old.
        refreshStats(now);
        HashMap<String, Object> map = new HashMap<>();
        if (resolution != null)
            map.put("resolution", resolution);
        HashMap<String, Object> fps = new HashMap<>();
        fps.put("camera", cameraFps);
        if (resolution != null)
            fps.put("encoder", h264Fps);
        map.put("fps", fps);
        HashMap<String, Object> bitrate = new HashMap<>();
        HashMap<String, Object> bitrateE = new HashMap<>();
        bitrateE.put("video", videoBitrate);
        bitrateE.put("audio", audioBitrate);
        bitrate.put("actually", bitrateE);
        HashMap<String, Object> bitrateS = new HashMap<>();
        bitrateS.put("video", setupBitrates[0]);
        bitrateS.put("audio", setupBitrates[1]);
        bitrate.put("setup", bitrateS);
        map.put("bitrates", bitrate);
        HashMap<String, Object> packets = new HashMap<>();
        packets.put("sent", packetsSent);
        packets.put("skip", packetsSkipped);
        map.put("packets", packets);
        HashMap<String, Object> h264 = new HashMap<>();
        h264.put("level", level);
        h264.put("profile", profile);
        map.put("h264", h264);
        if (barcodeCounts[0] != 0 || barcodeCounts[1] != 0) {
            HashMap<String, Object> barcode = new HashMap<>();
            // Each barcode branch is gated on its time sum, not its count, so results that took 0
            // ms in total are left out of the map.
            if (barcodeTimeSums[0] != 0) {
                HashMap<String, Object> ok = new HashMap<>();
                ok.put("count", barcodeCounts[0]);
                ok.put("time", barcodeTimeSums[0] / barcodeCounts[0]);
                barcode.put("ok", ok);
            }
            if (barcodeTimeSums[1] != 0) {
                HashMap<String, Object> fail = new HashMap<>();
                fail.put("count", barcodeCounts[1]);
                fail.put("time", barcodeTimeSums[1] / barcodeCounts[1]);
                barcode.put("fail", fail);
            }
            map.put("barcode", barcode);
        }
        if (bufferNetCount > 0) {
            HashMap<String, Object> buffers = new HashMap<>();
            buffers.put("count", bufferNetCount);
            buffers.put("video", bufferNetLevels[0]);
            buffers.put("audio", bufferNetLevels[1]);
            map.put("buffers", buffers);
        }
        // memInfo holds kilobytes (device total memory, then app total PSS) and is filled only by
        // a successful readMemUsage.
        if (memInfo != null) {
            HashMap<String, Object> mem = new HashMap<>();
            mem.put("device", memInfo[0]);
            mem.put("app", memInfo[1]);
            map.put("mem", mem);
        }
        if(cpuUsage != null)
            map.put("cpu", cpuUsage);
        return map;
    }

    public static String[] readMemUsage() {
        try {
            ActivityManager activityManager = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                Debug.MemoryInfo memoryInfo[] = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                if (memoryInfo != null && memoryInfo.length > 0) {
                    ActivityManager.MemoryInfo deviceMemory = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(deviceMemory);

                    // memInfo is updated as a side effect, which getDebugMap depends on.
                    memInfo = new int[]{(int)(deviceMemory.totalMem / 1024), memoryInfo[0].getTotalPss()};

                    // PSS is reported in kilobytes, so it is scaled by 1024 to bytes before
                    // formatting, matching the byte value of totalMem.
                    return new String[]{AppUtils.formatSize(memoryInfo[0].getTotalPss() * 1024), AppUtils.formatSize(deviceMemory.totalMem)};
                }
            }
        } catch (Exception e) {
            // memory info unavailable
        }
        // Null is returned when the service or process memory info is unavailable, and display
        // code then leaves the memory part out.
        return null;
    }

    static public void reset() {
        bufferNetCount = bufferMemory = bufferMemorySec = bufferCardSec = 0;
        extraInfo = profile = profileInfo = cameraResolution = resolution = null;
        level = videoBitrate = h264Fps = 0;
        audioWindow = audioBitrate = audioBytesWindow = bufferNetCount = packetsSkipped = packetsSent = cameraFps = 0;
        sampleIndex = 0;
        sampleWindowStart = 0;
        ringFull10 = ringFull60 = false;
        // Fresh arrays are created instead of clearing the old ones, so the ring and the sums
        // restart together with the flags cleared above.
        outSamples = new int[60];
        outRates = new int[3];
    }

    public static void setBitrateSetup(int category, int bitrate) {
        // A category at or above the array length is stored in slot 0.
        setupRates[category >= setupRates.length ? 0 : category] = bitrate;
    }

    public static synchronized void tickOutBytes(int packetSize) {
        // The first tick starts the window, and a zero start serves as the "not started" marker
        // that reset restores.
        if(sampleWindowStart == 0) sampleWindowStart = System.nanoTime();
        if (System.nanoTime() - sampleWindowStart >= 1000000000) {
            // When a second has passed, the finished bucket becomes the 1-second rate and is added
            // to both running sums.
            outRates[0] = outSamples[sampleIndex];
            outRates[1]+= outSamples[sampleIndex];
            outRates[2]+= outSamples[sampleIndex];

            // From the tenth bucket onward, the bucket ten slots back is subtracted, so
            // outRates[1] covers exactly the ten most recent buckets; the index wraps across the
            // ring end.
            if (sampleIndex >= 10) ringFull10 = true;

            if(ringFull10) {
                int prev = sampleIndex - 10;
                if (prev < 0) prev += outSamples.length;
                outRates[1] -= outSamples[prev];
            }

            sampleWindowStart = System.nanoTime();
            sampleIndex++;
            if (sampleIndex >= outSamples.length) {
                ringFull60 = true;
                sampleIndex = 0;
            }
            // After the index moves (wrapping at 60 and marking the ring full), the target bucket
            // still holds the value from 60 seconds ago. It is removed from the 60-second sum
            // here, before being zeroed below.
            if(ringFull60) {
                int prev = sampleIndex - 60;
                if (prev < 0) prev += outSamples.length;
                outRates[2] -= outSamples[prev];
            }
            outSamples[sampleIndex] = 0;
        }
        // Bytes always land in the current bucket, including the packet that triggered a
        // roll-over.
        outSamples[sampleIndex]+= packetSize;
    }

    private static void refreshStats(long now) {
        // Work runs at most once every five seconds. Zero-count calls let camera fps and audio
        // bitrate windows close even when no data arrives, and this spacing sets the interval
        // behind the CPU deltas.
        if(now - cpuCheckTime > 5000L * 1000 * 1000) {
            cpuCheckTime = now;
            DebugInfo.countCameraFrame(0);
            DebugInfo.countAudioBytes(0);
            DebugInfo.cpuUsage = readCpuUsage();
            DebugInfo.memUsage = readMemUsage();
        }
    }

    public static void countCameraFrame(int count) {
        // The same 1.01-second windowing as the encoder counters, feeding cameraFps.
        if (System.nanoTime() - cameraWindow >= 1010 * 1000 * 1000) {
            cameraWindow = System.nanoTime();
            cameraFps = cameraCounter;
            cameraCounter = 0;
        } else
            cameraCounter += count;
    }
}
