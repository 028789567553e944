/*
 * Prunes a recording directory made of one subfolder per group of files; dir must end with a
 * separator because paths are joined by plain concatenation. hasFreeSpace walks the subfolders and
 * files in sorted name order. With the yyMMdd folders and HHmmss files Recorder creates, that
 * order is oldest first. It deletes files until the volume has size bytes free. If a nonzero limit
 * is given, it also deletes until the files it kept total no more than limit. deleteUnfinished
 * removes leftover files whose names end in "-.mp4".
 */
package recording;

import java.io.File;
import java.util.Arrays;

import app.common.AppLogger;

public class RecordStorage {
    /**
     * Returns whether the volume holding dir has at least size bytes free after pruning; a failure
     * during the walk is logged, and the final check still runs.
     */
    public static boolean hasFreeSpace(String dir, long size, long limit){
        File f=new File(dir);
        try {
            long total1=0;
            String[] list = f.list();
            Arrays.sort(list);
            for(int i=0; i< list.length; i++){
                File dd = new File(dir+list[i]);
                if( dd.isDirectory() ) {
                    String[] l2 = dd.list();
                    Arrays.sort(l2);
                    int dc=0;
                    for (int ii=0;ii < l2.length ; ii++) {
                        File ff2 = new File(dir+list[i]+"/" + l2[ii]);
                        // Free space is read again for each file, so deletion stops as soon as
                        // enough room exists; the remaining files are then only added up.
                        if(f.getFreeSpace()<size){
                            ff2.delete();
                            dc++;
                        }else{
                            // With no limit there is nothing to total, so the first file that can
                            // stay ends the scan.
                            if( limit == 0 ) {
                                return f.getFreeSpace() >= size;
                            }
                            total1+=ff2.length();
                        }
                    }
                    // A folder is deleted only when every entry listed in it was deleted in this
                    // pass.
                    if( dc == l2.length){
                        dd.delete();
                    }
                }
            }
            // Example: with limit 500 MB and 620 MB kept, oldest files are deleted and their
            // lengths subtracted until the total is at or below 500 MB.
            if( limit != 0 && total1>limit){
                list = f.list();
                Arrays.sort(list);
                for(int i=0; i< list.length && total1> limit; i++){
                    File dd = new File(dir+list[i]);
                    if( dd.isDirectory() ) {
                        String[] l2 = dd.list();
                        Arrays.sort(l2);
                        int dc=0;
                        for (int ii=0;ii < l2.length && total1> limit; ii++) {
                            File ff2 = new File(dir+list[i]+"/" + l2[ii]);
                            if(total1> limit){
                                total1-=ff2.length();
                                ff2.delete();
                                dc++;
                            }
                        }
                        if( dc == l2.length){
                            dd.delete();
                        }
                    }
                }
            }
        }catch (Exception ex){
            AppLogger.error("RecordUtils", "clearingSDCard",ex);
        }
        return f.getFreeSpace() >= size;
    }

    /**
     * Errors, such as a missing directory, for which File.list returns null, are caught and
     * logged.
     */
    public static void deleteUnfinished(String dir){
        File f=new File(dir);
        try {
            String[] list = f.list();
            Arrays.sort(list);

            for(int i=0; i< list.length; i++){
                File dd = new File(dir+list[i]);
                if( dd.isDirectory() ) {
                    String[] l2 = dd.list();
                    Arrays.sort(l2);
                    int dc=0;
                    for (int ii=0;ii < l2.length; ii++) {
                        // Recorder gives open segments a "-.mp4" suffix and renames them when they
                        // finish, so any file still ending this way was never finished.
                        if( l2[ii].endsWith("-.mp4")) {
                            File ff2 = new File(dir +list[i]+"/"+ l2[ii]);
                            ff2.delete();
                            dc++;
                        }
                    }
                    if( dc == l2.length){
                        dd.delete();
                    }
                }
            }
        }catch (Exception ex){
            AppLogger.error("RecordUtils", "delNotEndedFileSDCard",ex);
        }
    }
}
