/*
 * Fetches SniperFirmwareVersionList.txt by anonymous FTP on a background thread and stores its
 * lines in Global.fwList. It then takes the newest firmware's version, file name and display name
 * from the first stored line. Global.fwListDownloadDone becomes true only when every step
 * succeeds. Any failure is thrown and printed, and leaves the Global fields as far as they had
 * got. FwDownloader then uses the Global.newFwName set here.
 */
package com.zalvotor.ras1ution.AppUtils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FwListDownloader extends AsyncTask<Void, Void, Void> {
    static final String TAG = "FwListDownloader";

    @Override
    protected Void doInBackground(Void... params) {
        FTPClient ftpClient = new FTPClient();
        BufferedReader infile = null;
        try {

            ftpClient.connect("fw.vendor.example", 21);//Connect ftp server
            ftpClient.setConnectTimeout(5000);

            int reply = ftpClient.getReplyCode();
            // No result code is kept here, so failures show only as fwListDownloadDone not being
            // set.
            if (!FTPReply.isPositiveCompletion(reply)) throw new Exception();

            ftpClient.enterLocalPassiveMode();

            //login
            boolean isLoginSuccessful = ftpClient.login("anonymous", "");
            if (!isLoginSuccessful) throw new Exception();
            // Servers take the transfer type only after login.
            if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) throw new Exception();

            boolean isGoToFwListFolder = ftpClient.changeWorkingDirectory("/brookhex/Ras1ution/");
            if (!isGoToFwListFolder) throw new Exception();

            //start download
            InputStream inputStream = ftpClient.retrieveFileStream("SniperFirmwareVersionList.txt");
            // retrieveFileStream returns null when the data transfer cannot be started.
            if (inputStream == null) throw new Exception();
            infile = new BufferedReader(new InputStreamReader(inputStream));

            // Cleared first so that a repeated run replaces the list rather than appending to it.
            Global.fwList.clear();
            //read file content into Global.fwList
            String inputLine;
            while ((inputLine = infile.readLine()) != null) {
                Log.d(TAG, String.format("[doInBackground] Content: %s", inputLine));
                // Lines containing the marker text are dropped, so index 0 holds the first real
                // entry.
                if (!inputLine.contains("THE_FIRST_LINE_NEED_TO_SKIP")) Global.fwList.add(inputLine);
            }
            // first entry is "display name,file name"; the version follows the first '_' in the file name
            Global.newFwVersion = Global.fwList.get(0).split(",")[1].split("_")[1];
            Log.d(TAG, String.format("[doInBackground] Global.newFwVersion: %s", Global.newFwVersion));

            Global.newFwName = Global.fwList.get(0).split(",")[1];
            Log.d(TAG, String.format("[doInBackground] Global.newFwName: %s", Global.newFwName));

            Global.newFwDisplayName = Global.fwList.get(0).split(",")[0];
            Log.d(TAG, String.format("[doInBackground] Global.newFwDisplayName: %s", Global.newFwDisplayName));

            // Set only after all three fields have been assigned.
            Global.fwListDownloadDone = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The reader exists only if the stream was obtained, hence the null check.
            if (infile != null) {
                try {
                    infile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
