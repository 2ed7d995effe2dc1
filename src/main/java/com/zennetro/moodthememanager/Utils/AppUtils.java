package com.zennetro.moodthememanager.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Static holder of fixed labels and helpers; the public fields are non-final, so any caller can
 * change them at runtime.
 */
public class AppUtils 
{
	/**
	 * Tag for logs
	 */
	public static String iabTag = "IabHelper";
	
	/**
	 * Apply label
	 */
	public static String applyLabel = "Apply";
	
	/**
	 * Purchase label
	 */
	public static String purchaseLabel = "Purchase";
	
	/**
	 * Purchased label
	 */
	public static String purchasedLabel = "Purchased";

    /**
     * Preview label for preview button
     */
    public static String previewLabel = "Preview";
	
	/**
	 * Label used when purchase failed
	 */
	public static String purchaseFailedLabel = "Purchase failed";
	
	/**
	 * Label used for applying a theme temporary
	 */
	public static String temporaryApplyLabel = "Temporary apply";
	
	/**
	 * Label used to display that an ad as beeen watched
	 */
	public static String adWatchedLabel = "Ad whatched";
    /**
     * Error label used before an error message
     */
    public static String errorLabel = "Error";
	
	/**
	 * minMoodVersion is the minimum required version of Mood to use ThemeManager
	 */
	public static int minMoodVersion = 1209;
	
	/**
	 * packageName  indicates the name of theme manager default package.
	 */
	public static String packageName = "com.zennetro.moodthememanager";
	
	/**
	 * Check if a particular package is installed on the device (by package name)
	 * @param context
	 * @param packageName
	 * @return true if the package is installed false either
	 */
	public static boolean isPackageInstalled(Context context, String packageName) 
	{
        // A null context reports "not installed" rather than throwing; only NameNotFoundException
        // is caught.
        boolean found;
        if(context != null)
        {
	        PackageManager pm = context.getPackageManager();
	        try 
	        {
	            // The returned info is discarded; only whether the lookup throws decides the
	            // result.
	            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	            found= true;
	        } 
	        catch (PackageManager.NameNotFoundException e) 
	        {
	            found= false;
	        }
        }
        else
        	found = false;
        return found;
    }
	
	/**
	 * Get Mood version
	 * @param context
	 * @return mood version or -1 if couldn't retrieve it
	 */
	public static int getMoodVersion(Context context)
	{
		// -1 covers every failure: null context, package not found, or null info. Each case is
		// logged to the same file first.
		int ret = -1;
		if(context != null)
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo info = null;
	        try 
	        {
	            // Flags 0 are enough because only versionCode is read.
	            info = pm.getPackageInfo("com.zennetro.echo", 0);
	        } 
	        catch (PackageManager.NameNotFoundException e) 
	        {
	        	DiskLogger.log("moodThemesLogs.txt","!! Error getMoodVersion package exception "+e.getMessage());
	        	return ret;
	        }
	        if(info == null)
	        	DiskLogger.log("moodThemesLogs.txt","!! Error getMoodVersion info null");
	        else
	        	ret = info.versionCode;
		}
		else
			DiskLogger.log("moodThemesLogs.txt","!! Error getMoodVersion context null");
		return ret;
	}
	
	/**
	 * Check if this mood version is compatible with the current Mood comptible version required
	 * @param context
	 * @return true is this mood version compatible or false if problem checking version
	 */
	public static boolean isMoodCompatible(Context context)
	{
		// Any lookup failure yields -1, below minMoodVersion (1209), so a failed check counts as
		// incompatible as long as that field stays above -1.
		return (getMoodVersion(context) >= minMoodVersion);
	}
	
	/**
	 * Get the e-mail of the first Google account on the device
	 * @param context
	 * @return the account e-mail or null if none was found
	 */
    public static String getGoogleAccountEmail(Context context)
    {
    	String ret = null;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
        // Unlike the methods above, context is dereferenced with no null check and must not be
        // null.
        AccountManager  accountManager = AccountManager.get(context.getApplicationContext());
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) 
        {
            // An account qualifies only if its name matches the e-mail pattern and its type is
            // "com.google". The first match in getAccounts order wins; with none, null is
            // returned.
            if (emailPattern.matcher(account.name).matches()) 
            {
                if(account.type.equals("com.google"))
                {
                	ret = account.name;
                	break;
                }
             }
        }
        return ret;
    }
    
    /**
     * Get the version name string of this application
     * @param context
     * @return the version name
     */
    public static String getAppVersionName(Context context) 
    {
        try 
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            // A failed lookup of this app's own package becomes an unchecked exception instead of
            // a null version name.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
