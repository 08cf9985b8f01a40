/*
 * Downloads one firmware file by anonymous FTP on an AsyncTask background thread, taking the
 * remote name from Global.newFwName and the local path from Global.newFwClientPath. It reports
 * through Global.newFwDownloadResult: 1 saved, 2 bad connect reply or refused binary type, 3 login
 * refused, 4 folder missing, 5 transfer failed. FwListDownloader sets Global.newFwName, so it has
 * to finish first. An exception thrown by a library call itself leaves the result code untouched.
 */
package com.zalvotor.ras1ution.AppUtils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FwDownloader extends AsyncTask<Void, Void, Void> {
    static final String TAG = "FwDownloader";

    @Override
    protected Void doInBackground(Void... params) {
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect("fw.vendor.example", 21);//Connect ftp server
            ftpClient.setConnectTimeout(5000);
            int reply = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                Global.newFwDownloadResult = 2;
                throw new Exception();
            }
            // Passive mode makes the client open the data connection, so it is set before any
            // transfer.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setBufferSize(8 * 1024);

            //login
            boolean isLoginSuccessful = ftpClient.login("anonymous", "");
            if (!isLoginSuccessful) {
                Global.newFwDownloadResult = 3;
                throw new Exception();
            }
            // Servers take the transfer type only after login. Refused, the firmware would come
            // as ASCII, with its line ends changed.
            if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
                Global.newFwDownloadResult = 2;
                throw new Exception();
            }

            boolean isGoToFwListFolder = ftpClient.changeWorkingDirectory("/brookhex/Ras1ution/");
            if (!isGoToFwListFolder) {
                Global.newFwDownloadResult = 4;
                throw new Exception();
            }

            //start download
            boolean isDownloadSuccessful;
            // The stream is closed before the result is checked, so a partial file can be deleted
            // below.
            try (FileOutputStream fos = new FileOutputStream(Global.newFwClientPath)) {
                isDownloadSuccessful = ftpClient.retrieveFile(Global.newFwName, fos);
            }

            if (!isDownloadSuccessful) {
                File file = new File(Global.newFwClientPath);
                Log.d(TAG, String.format("[doInBackground] Global.newFwClientPath: %s", Global.newFwClientPath));
                // Removes any partial file so that a failed download leaves nothing at the path.
                if (file.exists()) file.delete();
                Global.newFwDownloadResult = 5;
            } else {
                Global.newFwDownloadResult = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Runs on every path, including after the coded failures thrown above.
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
