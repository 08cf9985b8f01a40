/*
 * Imports a controller configuration that another app shares to this one as a text file, loads it
 * into Global.setConfig, and stores it under the app's files directory in Config/<mode name>/.
 * onCreate shows a progress dialog and posts DO_INIT to the handler, which starts a 500 ms timer
 * whose onFinish runs AnalysisReceiveConfig. That method reads the shared stream and parses 37
 * comma-separated integers. It then takes the shared file's name and passes it through
 * CheckConfigName and SaveConfig, then shows a success, name-taken or error dialog. The
 * progressDialog field and ReceiveConfigName are shared between these steps and the dialog click
 * handlers, and the success and error dialogs both leave through StarMainActivity.
 */
package com.zalvotor.ras1ution;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvotor.ras1ution.AppUtils.Global;
import com.zalvotor.ras1ution.custom.CustomDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

public class ReceiveConfigActivity extends AppCompatActivity {


    /**
     * Filled in by AnalysisReceiveConfig from the launching intent; uri is kept so the shared
     * file's name can be looked up after the content has been parsed.
     */
    Intent intent = null;
    String action = null;
    String type = null;
    String ReceiveConfigName="";
    Uri uri = null;
    /**
     * Folder names per mode: Global.setConfig.iMode is 1-based, so iMode 1 selects "PS4wheel" and
     * iMode 9 selects "XBOXOnewheel". The mode read from the shared file therefore picks the
     * folder it is saved into.
     */
    String[] ModeNick = {"PS4wheel" , "PS4controller" ,"PS3wheel" , "PS3controller" , "XBOXOnecontroller" , "Xbox360controller" ,"Switchcontroller" , "XBox360Wheel" , "XBOXOnewheel" } ;
    public static final int DO_INIT = 1;
    /**
     * Shown from onCreate and again when a renamed save starts. Every result dialog dismisses it
     * and sets it to null, and the null check there keeps a second dismiss from running.
     */
    private android.app.ProgressDialog progressDialog;
    protected CountDownTimer InitCountDownTimer;

    /**
     * Created on the main thread, so messages are handled there. The only message it acts on is
     * DO_INIT, which starts the delay before the shared file is parsed.
     */
    private Handler handler = new Handler() {
        // 覆寫這個方法，接收並處理訊息
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DO_INIT:
                    startInitCountDown();
                    break;

            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_config);


        // Not cancelable (last argument false), so it stays up until one of the result dialogs
        // removes it.
        progressDialog = android.app.ProgressDialog.show(this,"Save...","Please wait...", true, false);
        Message m = new Message();
        m.what = DO_INIT;
        // Posting the message instead of calling startInitCountDown directly lets onCreate return
        // first. Parsing begins only when the timer started by the handler finishes.
        handler.sendMessage(m);

    }




    /**
     * Leaves the import flow by starting MainActivity and then ending this process.
     */
    void StarMainActivity()
    {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application context,
        // which is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
        // Killing the process drops everything held only in memory, including the values just
        // loaded into Global.setConfig. Only what SaveConfig wrote to disk remains.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns 1 when a file of this name already exists in the current mode's folder. Otherwise it
     * tries to save and returns SaveConfig's code: 0 saved, 2 bad path or create failure, 3 write
     * failure. The folder comes from Global.setConfig.iMode, so this must run after the parsed
     * values are loaded.
     */
    int CheckConfigName(String sConfigName)
    {
        // The name is checked as received and with ".txt" added, the file that SaveConfig writes
        // for a name without the extension, so "race.txt" and "race" both find a saved "race.txt".
        File file = new File(getApplication().getFilesDir() + "/Config/"+ModeNick[Global.setConfig.iMode-1]+"/" + sConfigName);
        if(file.exists() || new File(file.getPath() + ".txt").exists()) {
            //檔案存在
            return  1 ;
        }
        else
        {
            //檔案不存在
            return  SaveConfig(sConfigName);
        }

    }

    /**
     * Writes the current Global.setConfig to Config/<mode>/<name> as one line of 37
     * comma-separated integers. Returns 0 on success, 2 when the path falls outside the mode
     * folder or the file cannot be created, and 3 when writing fails.
     */
    int SaveConfig(String sConfigName)
    {
        //檢查副檔名
        int iLastDot = sConfigName.lastIndexOf(".");
        // Strips a trailing ".txt" so it is not doubled below. Only a dot at index 2 or beyond
        // counts: "race.txt" (dot at 4) becomes "race", while "a.txt" (dot at 1) is kept whole and
        // leads to "a.txt.txt".
        if (iLastDot > 1)
        {
            if(sConfigName.substring(iLastDot).equals(".txt"))
            {
                sConfigName = sConfigName.substring(0, iLastDot);
            }
        }

        File configDir = new File(getApplication().getFilesDir() + "/Config/"+ModeNick[Global.setConfig.iMode-1]);
        File tfile = new File(getApplication().getFilesDir() + "/Config/"+ModeNick[Global.setConfig.iMode-1]+"/" + sConfigName );
        // Rejects names that resolve outside the mode folder, such as "../other", before anything
        // is created or written.
        if (!isInsideDir(configDir, tfile)) {
            return 2 ;
        }
        // A file that already has exactly this name, with no extension, is overwritten in place.
        // Otherwise ".txt" is appended below.
        if(!tfile.exists()) {

            File fileDir = new File(getApplication().getFilesDir() + "/Config/"+ModeNick[Global.setConfig.iMode-1]);
            if (!fileDir.exists()) {
                // mkdirs also creates the Config folder itself when this is the first saved file.
                fileDir.mkdirs();
            }
            tfile = new File(getApplication().getFilesDir() + "/Config/"+ModeNick[Global.setConfig.iMode-1]+"/" + sConfigName + ".txt");
            // Checked again because the appended extension changes the path that is resolved.
            if (!isInsideDir(configDir, tfile)) {
                return 2 ;
            }
            if (!tfile.exists()) {
                try {
                    tfile.createNewFile();
                }
                catch(Exception e)
                {
                    return 2 ;
                }

            }
        }
        // Field order must match the indices AnalysisReceiveConfig reads: mode, feedback, rotation
        // and language at 0 to 3, six reserved values at 4 to 9, and 27 remap values at 10 to 36.
        // FileWriter opened without the append flag replaces any earlier content.
        try (FileWriter writer = new FileWriter(tfile)) {

            writer.append(Integer.toString(Global.setConfig.iMode)+",");
            writer.append(Integer.toString(Global.setConfig.iFeedBackPW)+",");
            writer.append(Integer.toString(Global.setConfig.iRotation)+",");
            writer.append(Integer.toString(Global.setConfig.iLanguage)+",");
            //Reserved
            writer.append(Integer.toString(Global.setConfig.iReserved1) + ",");
            writer.append(Integer.toString(Global.setConfig.iReserved2) + ",");
            writer.append(Integer.toString(Global.setConfig.iReserved3) + ",");
            writer.append(Integer.toString(Global.setConfig.iReserved4) + ",");
            writer.append(Integer.toString(Global.setConfig.iReserved5) + ",");
            writer.append(Integer.toString(Global.setConfig.iReserved6) + ",");


            writer.append(Integer.toString(Global.setConfig.iReMapUp)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapDown)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapLeft)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapRight)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapSquare)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapX)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapCircle)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapTriangle)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapGas)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapL1)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapR1)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapL2)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapR2)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapSelect)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapStart)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapL3)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapR3)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapBreak)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapEnter)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapRCR)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapRCF)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapMinus)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapPlus)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapReserved)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapGearPlus)+",");
            writer.append(Integer.toString(Global.setConfig.iReMapGearMinus)+",");
            // The last value has no trailing comma, so splitting the line on "," yields exactly 37
            // parts.
            writer.append(Integer.toString(Global.setConfig.iReMapClutch));



            writer.flush();
            writer.close();
        }
        catch(IOException e)
        {
            // Any write or close failure is reported as 3. Callers only compare the result against
            // 0 and 1.
            return 3 ;
        }

        return 0 ;
    }

    /**
     * True only if the file's canonical path lies below dir. Canonical paths resolve ".." and
     * links. The separator added to the base keeps a sibling such as Config/PS4wheelX from
     * matching Config/PS4wheel. An IOException counts as outside.
     */
    private boolean isInsideDir(File dir, File file)
    {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch(IOException e)
        {
            return false;
        }
    }


    /**
     * Runs once, from the timer. For a non-SEND intent or one without a MIME type nothing is
     * shown, and the progress dialog stays up. Otherwise any exception inside the try shows
     * receive_config_erroe_1. A rejected type, an unopenable URI, an empty file or too few fields
     * show receive_config_erroe_2.
     */
    void AnalysisReceiveConfig()
    {
        intent = getIntent();
        action = intent.getAction();
        type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {

            // Matches by substring, so types such as "text/plain" or "application/octet-stream"
            // pass.
            if (type.contains("text") || type.contains("txt") || type.contains("octet-stream")) {
                // EXTRA_STREAM carries the shared file's URI, which is read here and queried again
                // later for the file name.
                uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

                try {

                    InputStream inputStream = null;
                    // file: URIs are opened directly as files and content: URIs through the
                    // ContentResolver. Any other scheme leaves inputStream null.
                    if (uri.toString().contains("file:")) {
                        File file = new File(new URI(uri.toString()));// <-- file path
                        inputStream = new FileInputStream(file.getPath());
                    } else if (uri.toString().contains("content:")) {
                        inputStream = getContentResolver().openInputStream(uri);
                    }

                    if (inputStream == null) {
                        ShowReceiveConfigErrorDialog(getString(R.string.prompt), String.format("%s", getString(R.string.receive_config_erroe_2)));
                        return;
                    }

                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                    String receiveString = "";
                    StringBuilder stringBuilder = new StringBuilder();

                    // Lines are rejoined with "\n" between them, so a config written by
                    // SaveConfig, which is a single line, comes through unchanged.
                    while ((receiveString = bufferedReader.readLine()) != null) {

                        if(stringBuilder.toString().isEmpty())
                        {
                            stringBuilder.append(receiveString);
                        }
                        else
                        {
                            stringBuilder.append("\n");
                            stringBuilder.append(receiveString);
                        }

                    }
                    bufferedReader.close();
                    if (stringBuilder.length() > 0) {
                        String resultstring = stringBuilder.toString();

                        String[] temp = resultstring.split(",");
                        // At least 37 fields are required, and fields beyond index 36 are ignored.
                        // A field that is not an integer makes parseInt throw, which lands in the
                        // catch below after the earlier fields have already been assigned.
                        if(temp != null && temp.length >= 37) {

                            // iMode is loaded first and later decides the folder in
                            // CheckConfigName and SaveConfig, so a file shared from another mode
                            // is stored under that mode's folder.
                            Global.setConfig.iMode = Integer.parseInt(temp[0]);
                            Global.setConfig.iFeedBackPW = Integer.parseInt(temp[1]);
                            Global.setConfig.iRotation = Integer.parseInt(temp[2]);
                            Global.setConfig.iLanguage = Integer.parseInt(temp[3]);

                            //Reserved
                            Global.setConfig.iReserved1 = Integer.parseInt(temp[4]);
                            Global.setConfig.iReserved2 = Integer.parseInt(temp[5]);
                            Global.setConfig.iReserved3 = Integer.parseInt(temp[6]);
                            Global.setConfig.iReserved4 = Integer.parseInt(temp[7]);
                            Global.setConfig.iReserved5 = Integer.parseInt(temp[8]);
                            Global.setConfig.iReserved6 = Integer.parseInt(temp[9]);



                            Global.setConfig.iReMapUp = Integer.parseInt(temp[10]);
                            Global.setConfig.iReMapDown = Integer.parseInt(temp[11]);
                            Global.setConfig.iReMapLeft = Integer.parseInt(temp[12]);
                            Global.setConfig.iReMapRight = Integer.parseInt(temp[13]);
                            Global.setConfig.iReMapSquare = Integer.parseInt(temp[14]);
                            Global.setConfig.iReMapX = Integer.parseInt(temp[15]);
                            Global.setConfig.iReMapCircle = Integer.parseInt(temp[16]);
                            Global.setConfig.iReMapTriangle = Integer.parseInt(temp[17]);
                            Global.setConfig.iReMapGas = Integer.parseInt(temp[18]);
                            Global.setConfig.iReMapL1 = Integer.parseInt(temp[19]);
                            Global.setConfig.iReMapR1 = Integer.parseInt(temp[20]);
                            Global.setConfig.iReMapL2 = Integer.parseInt(temp[21]);
                            Global.setConfig.iReMapR2 = Integer.parseInt(temp[22]);
                            Global.setConfig.iReMapSelect = Integer.parseInt(temp[23]);
                            Global.setConfig.iReMapStart = Integer.parseInt(temp[24]);
                            Global.setConfig.iReMapL3 = Integer.parseInt(temp[25]);
                            Global.setConfig.iReMapR3 = Integer.parseInt(temp[26]);
                            Global.setConfig.iReMapBreak = Integer.parseInt(temp[27]);
                            Global.setConfig.iReMapEnter = Integer.parseInt(temp[28]);
                            Global.setConfig.iReMapRCR = Integer.parseInt(temp[29]);
                            Global.setConfig.iReMapRCF = Integer.parseInt(temp[30]);
                            Global.setConfig.iReMapMinus = Integer.parseInt(temp[31]);
                            Global.setConfig.iReMapPlus = Integer.parseInt(temp[32]);
                            Global.setConfig.iReMapReserved = Integer.parseInt(temp[33]);
                            Global.setConfig.iReMapGearPlus = Integer.parseInt(temp[34]);
                            Global.setConfig.iReMapGearMinus = Integer.parseInt(temp[35]);
                            Global.setConfig.iReMapClutch = Integer.parseInt(temp[36]);

                            if (uri != null) {

                                FileDetail fileDetails = new FileDetail();

                                // For file: URIs the name is the last path segment. For content:
                                // URIs it is the DISPLAY_NAME the provider reports, e.g.
                                // "race.txt".
                                if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                                    File file = new File(uri.getPath());
                                    ReceiveConfigName = file.getName();;
                                } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                                    Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                                    try {
                                        if (returnCursor != null && returnCursor.moveToFirst()) {
                                            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                                            ReceiveConfigName = returnCursor.getString(nameIndex);
                                        }
                                    } finally {
                                        // Closed in finally so the cursor is released even if
                                        // reading the name throws.
                                        if (returnCursor != null) returnCursor.close();
                                    }
                                }

                            }
                            // 0 means saved. 1 means the name is taken, and the user chooses
                            // between renaming and overwriting. Any other code is shown as a save
                            // error.
                            int iReturn = CheckConfigName(ReceiveConfigName) ;
                            if ( iReturn == 0)
                            {
                                ShowReceiveConfigSaveOK();
                                return;
                            }
                            if( iReturn == 1)
                            {
                                ShowConfigFileNameIsHave();
                                return;
                            }
                            ShowReceiveConfigErrorDialog(getString(R.string.prompt), getString(R.string.receive_config_erroe_1));
                            return;
                        }
                        else
                        {
                            // Fewer than 37 fields means the content is not a config in this
                            // format.
                            ShowReceiveConfigErrorDialog(getString(R.string.prompt), String.format("%s", getString(R.string.receive_config_erroe_2)));
                        }

                    }
                    else
                    {
                        // An empty file is no config either.
                        ShowReceiveConfigErrorDialog(getString(R.string.prompt), String.format("%s", getString(R.string.receive_config_erroe_2)));
                    }


                } catch (Exception e) {
                    // Covers a missing or bad URI, a failed open or read, a non-integer field, and
                    // an iMode outside 1 to 9, which indexes outside ModeNick.
                    ShowReceiveConfigErrorDialog(getString(R.string.prompt), getString(R.string.receive_config_erroe_1));
                }
            }
            else
            {
                ShowReceiveConfigErrorDialog(getString(R.string.prompt), String.format("%s", getString(R.string.receive_config_erroe_2)));
            }
        }
    }

    /**
     * Shown when the name is taken. The first button opens the rename dialog and the second
     * overwrites the existing file under the received name.
     */
    void ShowConfigFileNameIsHave()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        LayoutInflater adbInflater =LayoutInflater.from(this);
        final View promptView = adbInflater.inflate(R.layout.custom_dialog_2_layout, null);
        final CustomDialog alertD = new CustomDialog(this,R.layout.custom_dialog_2_layout);
        TextView sTitle = (TextView)promptView.findViewById(R.id.custom_dialog_2_title_text);
        sTitle.setText(getString(R.string.receive_config_name_erroe_title));
        TextView sMessage = (TextView)promptView.findViewById(R.id.custom_dialog2_message_text);
        sMessage.setText(getString(R.string.receive_config_name_erroe_message));
        TextView sCheck1 = (TextView)promptView.findViewById(R.id.custom_dualog2_check1_text);
        sCheck1.setText(getString(R.string.receive_config_name_erroe_button1));
        TextView sCheck2 =  (TextView)promptView.findViewById(R.id.custom_dialog2_check2_text);
        sCheck2.setText(getString(R.string.receive_config_name_erroe_button2));
        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowInputChangeNameAlg();
                alertD.dismiss();
            }
        });

        sCheck2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SaveConfig runs without CheckConfigName here, so the existing file is replaced
                // with the imported values. That is the exact name if it exists, else the name
                // plus ".txt".
                if(SaveConfig(ReceiveConfigName) != 0)
                {
                    ShowReceiveConfigErrorDialog(getString(R.string.prompt), getString(R.string.receive_config_erroe_1));
                }
                else
                {

                    ShowReceiveConfigSaveOK();
                }
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();

    }

    /**
     * Lets the user type another name. The field starts with the received name minus its
     * extension.
     */
    void ShowInputChangeNameAlg()
    {
        View promptView = LayoutInflater.from(this).inflate(R.layout.input_config_name_2_layout, null);
        final CustomDialog alertD = new CustomDialog(this,R.layout.input_config_name_2_layout);
        final TextView input_name_2_save_button =  (TextView)promptView.findViewById(R.id.input_name_2_save_button);
        final TextView input_name_2_cancel_button =  (TextView)promptView.findViewById(R.id.input_name_2_cancel_button);
        final EditText input_name_2_editText = (EditText)promptView.findViewById(R.id.input_name_2_editText);

        int iNameDot = ReceiveConfigName.lastIndexOf(".");
        // Cuts at the last dot, e.g. "race.v2.txt" becomes "race.v2". A name without a dot is used
        // as is.
        String sName = iNameDot >= 0 ? ReceiveConfigName.substring(0,iNameDot) : ReceiveConfigName;
        input_name_2_editText.setText(sName);
        input_name_2_editText.setSelection(input_name_2_editText.getText().length());//設定游標到後面


        input_name_2_save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tempSN = input_name_2_editText.getText().toString();
                if(tempSN == null)
                {
                    tempSN = "";
                }

                // An empty name does nothing and the dialog stays open, so the user must type a
                // name or cancel.
                if(tempSN.compareTo("") != 0) {

                    // Stored in the shared field so the result dialog shown next can dismiss it.
                    progressDialog = android.app.ProgressDialog.show(ReceiveConfigActivity.this, "Save...", "Please wait...", true, false);

                    // The typed name is saved without the existence check, so a file that already
                    // has this name is overwritten. A typed ".txt" ending goes through
                    // SaveConfig's extension check.
                    if (SaveConfig(tempSN) != 0) {
                        ShowReceiveConfigErrorDialog(getString(R.string.prompt), getString(R.string.receive_config_erroe_1));
                    } else {
                        ShowReceiveConfigSaveOK();
                    }
                    alertD.dismiss();
                }
            }
        });

        input_name_2_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel abandons the import: nothing is written and the process ends.
                StarMainActivity();
                alertD.dismiss();
            }
        });

        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Clears the progress dialog and confirms the save. Confirming returns to MainActivity through
     * StarMainActivity.
     */
    void ShowReceiveConfigSaveOK()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        LayoutInflater adbInflater =LayoutInflater.from(this);
        final View promptView = adbInflater.inflate(R.layout.custom_dialog_1_layout, null);
        final CustomDialog alertD = new CustomDialog(this,R.layout.custom_dialog_1_layout);
        TextView sTitle = (TextView)promptView.findViewById(R.id.custom_dialog_1_Title_text);
        sTitle.setText(getString(R.string.receive_config_save_ok_title));
        TextView sMessage = (TextView)promptView.findViewById(R.id.custom_dialog_1_message_text);
        sMessage.setText(getString(R.string.receive_config_save_ok_message));
        TextView sCheck1 = (TextView)promptView.findViewById(R.id.custom_dialog_1_check_text);
        sCheck1.setText(R.string.check);
        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StarMainActivity();
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();

    }

    /**
     * Uses the same layout as the success dialog, with a title and message from the caller.
     * Confirming also leaves through StarMainActivity, so a failed import is not retried from
     * here.
     */
    void ShowReceiveConfigErrorDialog(String showTitle,String showMessage)
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        LayoutInflater adbInflater =LayoutInflater.from(this);
        final View promptView = adbInflater.inflate(R.layout.custom_dialog_1_layout, null);
        final CustomDialog alertD = new CustomDialog(this,R.layout.custom_dialog_1_layout);
        TextView sTitle = (TextView)promptView.findViewById(R.id.custom_dialog_1_Title_text);
        sTitle.setText(showTitle);
        TextView sMessage = (TextView)promptView.findViewById(R.id.custom_dialog_1_message_text);
        sMessage.setText(showMessage);
        TextView sCheck1 = (TextView)promptView.findViewById(R.id.custom_dialog_1_check_text);
        sCheck1.setText(R.string.check);
        sCheck1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StarMainActivity();
                alertD.dismiss();
            }
        });
        alertD.setContentView(promptView);
        alertD.show();
    }

    /**
     * Waits 500 ms, with 100 ms ticks that do nothing, then parses the shared file from onFinish.
     * onFinish runs on the main thread that created the timer, so the dialogs can be shown
     * directly.
     */
    public void startInitCountDown(){
        InitCountDownTimer = new CountDownTimer(500, 100) {
            @Override
            public void onTick(long millisUntilFinished)
            { }

            @Override
            public void onFinish()
            {
                AnalysisReceiveConfig();
            }
        };


        InitCountDownTimer.start();

    }


    public static class FileDetail
    {
        public String fileName;
        public long fileSize;

    }


}
