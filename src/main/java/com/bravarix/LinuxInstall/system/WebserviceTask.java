/*
 * Fetches data over HTTP with the Apache client: one method loads a properties file from a URL,
 * and the others save a response body to external storage. downloadImageFile resolves the
 * destination, which is either an absolute path or a name under the storage root, removes an
 * existing file there, and hands off to downloadFile. downloadFile streams the body in 8 KB chunks
 * and posts progress messages, then a completion message, to the handler of
 * InstallerActivity.currentInstance. That instance must therefore be set before any download
 * starts.
 */
package com.bravarix.LinuxInstall.system;

import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.bravarix.LinuxInstall.InstallerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebserviceTask 
{
    public final static String MSG_TAG = "LinuxInstaller -> " + WebserviceTask.class.getSimpleName();
    public final static String DOWNLOAD_FILEPATH = Environment.getExternalStorageDirectory().getPath();

    public Properties queryForProperty(String queryUrl) 
    {
    	// Stays null on any status other than 200 or on an IOException, so callers must check for
    	// null.
    	Properties properties = null;
        HttpClient httpclient = new DefaultHttpClient();

        HttpGet httpget = new HttpGet(queryUrl);

        try 
        {
            HttpResponse response = httpclient.execute(httpget);
            StatusLine status = response.getStatusLine();

            Log.d(MSG_TAG, "Request returned status " + status);

            if (status.getStatusCode() == 200) 
            {
                HttpEntity entity = response.getEntity();
                properties = new Properties();
                // Properties.load parses the body as key=value lines in ISO 8859-1.
                properties.load(entity.getContent());
            }
        } 
        catch (IOException e) 
        {
        	Log.e(MSG_TAG, "Can't get property '" + queryUrl + "'.");
        }

        return properties;
    }

    public boolean downloadImageFile(String downloadFileUrl, String destinationFilename)
    {
        boolean downloaded = false;
        
        Log.d(MSG_TAG, "downloadImageFile: " + downloadFileUrl + " at " + destinationFilename);

        String extStorageState = Environment.getExternalStorageState();       
        if(extStorageState.equals(Environment.MEDIA_MOUNTED))
        {
	    	File downloadDir = new File(DOWNLOAD_FILEPATH);
	        if(!downloadDir.exists())
	        {
	        	// When the storage root is missing it is only created, and the old-file removal in
	        	// the else branch is skipped.
	        	downloadDir.mkdirs();
	        }
	        else
	        {
	            File downloadFile;
	            if (destinationFilename.startsWith("/")) 
	            {
	            	downloadFile = new File(destinationFilename);
	            }
	            else
	            {
	            	downloadFile = new File(DOWNLOAD_FILEPATH + "/" + destinationFilename);
	            }
	            if(downloadFile.exists())
	            {
	                downloadFile.delete();
	            }
	        }
            if (destinationFilename.startsWith("/")) 
            {
            	// Splits an absolute path at its last slash and keeps the slash on the name,
            	// because downloadFile simply joins the two parts. For example, /sdcard/img/a.img
            	// becomes directory /sdcard/img and name /a.img.
            	downloaded = downloadFile(downloadFileUrl, destinationFilename.substring(0, destinationFilename.lastIndexOf("/")), 
            			destinationFilename.substring(destinationFilename.lastIndexOf("/")));
            }
            else
            {
            	// A leading slash is added so that the directory and name join into
            	// DOWNLOAD_FILEPATH/name.
            	downloaded = downloadFile(downloadFileUrl, DOWNLOAD_FILEPATH, "/" + destinationFilename);
            }
        }
        else
        {
        	Log.e(MSG_TAG, "downloadImageFile: SDCard not mounted !");
        }

        return downloaded;
    }

    public boolean downloadFile(String downloadFileUrl, String destinationDirectory, String destinationFilename) 
    {
    	Log.d(MSG_TAG, "Try to download " + downloadFileUrl + " at " + destinationDirectory + destinationFilename);
        // Starts true and turns false only in the catch; a status other than 200 is thrown as an
        // IOException so that it reaches that catch.
        boolean filedownloaded = true;
        
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(downloadFileUrl);
        try 
        {
            HttpResponse response = httpclient.execute(httpget);
            StatusLine status = response.getStatusLine();
            Log.d(MSG_TAG, "Request returned status " + status);
            if (status.getStatusCode() == 200) 
            {
                HttpEntity entity = response.getEntity();
                InputStream instream = entity.getContent();
                int totalRead = 0;
                int fileSize = (int)entity.getContentLength();
                Log.d(MSG_TAG, "entity.getContentLength():" + entity.getContentLength());
                // An unknown (-1) or zero length becomes 1, which still reports a total of 0 KB in
                // the progress message.
                if (fileSize == -1 || fileSize == 0) fileSize = 1;
                FileOutputStream out = new FileOutputStream(new File(destinationDirectory + destinationFilename));
                byte[] buf = new byte[8192];
                for (int len = 0; (len = instream.read(buf)) > 0; ) 
                {
                    Message msg = Message.obtain();
                    msg.what = InstallerActivity.MESSAGE_DOWNLOAD_PROGRESS;
                    totalRead += len;
                    // Progress is sent in whole kilobytes: after 3000 bytes of a 10240-byte body,
                    // arg1 is 2 and arg2 is 10.
                    msg.arg1 = totalRead / 1024;
                    msg.arg2 = fileSize / 1024;
                    InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(msg); // On informe le handler de la progression
                    out.write(buf,0,len);
                }
                out.close();
            } 
            else 
            {
                throw new IOException();
            }
        } 
        catch (IOException e) 
        {
        	Log.d(MSG_TAG, "Can't download file '" + downloadFileUrl + "' to '" + destinationDirectory + destinationFilename + "'.");
            filedownloaded = false;
        }
        // Sent after both success and failure, and it carries no result, so only the return value
        // tells the caller whether the file was written.
        Message message = Message.obtain();
        message.what = InstallerActivity.MESSAGE_DOWNLOAD_COMPLETE;
        InstallerActivity.currentInstance.viewUpdateHandler.sendMessage(message); //On informe le handler de la fin du téléchargement
        return filedownloaded;
    }
}
