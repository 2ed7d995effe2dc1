/*
 * Writes timestamped text lines to one file per tag under logDir on external storage, and mirrors
 * each line to logcat. The static log and logToFile entry points keep one DiskLogger per tag in a
 * map that is created on first use. The constructor prepares that tag's file once, and each later
 * message goes through logDebug to writeLine. writeLine opens the file for appending, writes one
 * line and closes it again. isLoggingEnabled returns true, so the force flags never change whether
 * anything is written.
 */
package com.zennetro.moodthememanager.Utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zennetro.moodthememanager.MoodThemeApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class DiskLogger 
{
    /**
     * Maps a tag, which is also the file name under logDir, to its logger; it is created on the
     * first logToFile call and is only touched inside that synchronized method.
     */
    private static HashMap<String, DiskLogger> loggers = null;
    public static final boolean isLoggingEnabled(){return true;}

    public DiskLogger(String tag, boolean append, boolean force)
    {
        this.tag = tag;



        // Runs only when a tag is first seen. It creates the directory, and with append false
        // it deletes an existing file so that log starts empty.
        if(isLoggingEnabled() || force)
        {
            File file = new File(logDir + tag);
            // mkdirs creates MoodThemes/logs for the first logger; for later tags the directory
            // already exists and the call just returns false.
            file.getParentFile().mkdirs();
            if(file.exists() && !append)
                file.delete();
        }
    }

    //writes a line
    public void writeLine(String text, boolean force)
    {
        if(isLoggingEnabled()||force)
        {
            FileWriter fw = null;
            BufferedWriter bw = null;
            PrintWriter out = null;
            try
            {
                // Because the file is opened with append true on every write, lines from earlier
                // sessions stay in it unless the constructor deleted the file.
                fw = new FileWriter(logDir + tag, true);
                bw = new BufferedWriter(fw);
                out = new PrintWriter(bw);

                int ms = Calendar.getInstance().get(Calendar.MILLISECOND);

                // With a device pattern of h:mm a, a write at 3:07:09 PM with 42 ms gives a prefix
                // like 3:07:09 PM.42.
                String datetime = formatTimestamp(System.currentTimeMillis()) + "." + ms;
                out.println(datetime + ": " +text);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                //close all streams
                if(out != null)
                {
                    // Each close sits in its own try, so a failure closing one stream does not
                    // skip closing the others.
                    try
                    {
                        out.close();
                    } catch(Exception e){}
                }
                if(bw != null)
                {
                    try
                    {
                        bw.close();
                    } catch(Exception e){}
                }
                if(fw != null)
                {
                    try
                    {
                        fw.close();
                    } catch(Exception e){}
                }
            }
        }
    }

    private String formatTimestamp(long timeMillis) {
        Date date = new Date(timeMillis);

        Context context = MoodThemeApplication.getContext();
        if (context != null) {
            DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
            if (format instanceof SimpleDateFormat) {
                // Add seconds to the device time pattern when it lacks them
                String pattern = ((SimpleDateFormat) format).toPattern();
                if (!pattern.contains("ss")) {
                    pattern = pattern.replace("mm", "mm:ss");
                }
                // The adjusted pattern is formatted with the default locale; a device pattern h:mm
                // a becomes h:mm:ss a.
                return new SimpleDateFormat(pattern).format(date);
            }
            // A time format that is not a SimpleDateFormat is replaced by the default-locale
            // medium time instance instead of the device format.
            return DateFormat.getTimeInstance().format(date);
        } else {
            // No context: short time format of the default locale
            DateFormat format =
                    SimpleDateFormat
                            .getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault());
            format.setTimeZone(TimeZone.getDefault());
            return format.format(date);
        }
    }

    /**
     * log always appends and forces; AppUtils.getMoodVersion, for example, passes the file name
     * moodThemesLogs.txt as the tag.
     */
    public static void log(String tag, String output)
    {
        DiskLogger.logToFile(tag, output, true, true);
    }
    /**
     * Synchronized on the class, so map creation, lookup and the write of each message happen for
     * one caller at a time on this path.
     */
    public static synchronized void logToFile(String tag, String output, boolean append, boolean force)
    {
        if(isLoggingEnabled() || force)
        {
            if(loggers == null)
            {
                loggers = new HashMap<String, DiskLogger>();
            }

            DiskLogger logger = null;
            if(loggers.containsKey(tag))
                logger = loggers.get(tag);
            else
            {
                // append and force only take effect on a tag's first use. Later calls reuse
                // the cached logger whatever they pass.
                loggers.put(tag,new DiskLogger(tag,append, force));
                logger = loggers.get(tag);
            }

            if(logger != null)
                logger.logDebug(output, force);
        }
    }

    /**
     * Resolved once when the class loads; the path of every tag's file is this prefix followed by
     * the tag.
     */
    public static final String logDir = Environment.getExternalStorageDirectory().getPath() + "/MoodThemes/logs/";
    private String tag;

    public void logDebug(String text, boolean force)
    {
        // Logcat gets the line first under a tag prefixed with DiskLogger-, and then writeLine
        // appends it to the file.
        Log.d("DiskLogger-"+tag, text);
        writeLine(text,force);
    }
}
