/*
 * Collects the device's software and hardware version details into an XML attribute list and
 * writes it to FILE. onCreate stores the PackageManager and starts Task. Task's doInBackground
 * gathers each value and appends it to the shared static xmldata through appendtoXML, whose first
 * call (root 1) starts the document. onPostExecute then writes xmldata to disk, sets its mode to
 * 644 and closes the activity. Values come from Build, system properties, files under
 * /system/patch/, the installed version of EMDK_PACKAGE, and the first line of HWREVFILE.
 */
package com.zebra.swversions;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class MainActivity extends Activity {

    /**
     * Shared between the background gathering step and the main-thread write; being static it
     * outlives the activity, which is why the first entry of a run resets it instead of appending.
     */
    private static String xmldata="";
    /**
     * Template for one entry; appendtoXML splits it on NAME and VALUE, so each marker must appear
     * exactly once or the three-slot indexing breaks.
     */
    public static String mid="<attribute name=\"NAME\" value=\"VALUE\"/>\n";
    public static final String START="<?xml version=\"1.0\"?>\n<attributes>\n";
    public static final String END="</attributes>\n";
    public static final String FILE="/enterprise/usr/attributes/patches.xml";

    public static final String EMDK_PACKAGE="com.symbol.emdk.emdkservice";

    private static final String HWREVFILE = "/sys/hardware_config/hwrev";

    public class Task extends AsyncTask<Void, Void, Void>
    {
        private void appendtoXML(String name, String value, int root){

            // The name and value, XML-escaped, go into the NAME and VALUE slots of this entry alone.
            String[] slots = mid.split("NAME|VALUE");
            // For name "a&b" and value "1" this yields <attribute name="a&amp;b" value="1"/>
            // followed by a newline.
            String attribute = slots[0] + TextUtils.htmlEncode(name) + slots[1] + TextUtils.htmlEncode(value) + slots[2];
            // A root of 1 discards whatever xmldata held and starts over with the XML header, so
            // only the first call of a run may pass 1.
            if( root==1) {
                xmldata = START + attribute;
            }
            else {
                xmldata = xmldata + attribute;
            }
        }

        /**
         * Runs off the main thread and appends in a fixed order, so entries appear as os.version,
         * security.patch.level, the patch entries, emdk.version, then hwrev.
         */
        @Override
        protected Void doInBackground(Void... params) {
            String name,value;

            name="os.version";
            value=Build.ID;
            appendtoXML(name,value,1);

            name="security.patch.level";
            // From Android M the patch level is a Build field; older releases only expose it as a
            // system property, read by reflection with the string "null" as the fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                value= Build.VERSION.SECURITY_PATCH;

            }else{
                value= SysProperties.get("ro.build.version.security_patch","null");
            }
            appendtoXML(name,value,0);


            // Patch files in /system/patch/:
            // patchinfo.txt holds the patch version after "=" on its first line
            File folder = new File("/system/patch/");
            if(folder.exists()) {

                File[] listOfFiles = folder.listFiles();
                // Numbers the .txt entries from 1 in the order listFiles returns them, which the
                // Java API does not guarantee to be sorted.
                int sprIndex = 1;

                for (int i = 0; i < listOfFiles.length; i++) {

                    if (listOfFiles[i].isFile()) {
                        // An exception from one file is logged by the outer catch, so the
                        // remaining files are still processed.
                        try {
                            BufferedReader br = null;
                            if (listOfFiles[i].getName().equalsIgnoreCase("patchinfo.txt")) {

                                try {

                                    String sCurrentLine = "";

                                    br = new BufferedReader(new FileReader(listOfFiles[i].getAbsolutePath()));

                                    if ((sCurrentLine = br.readLine()) != null) {
                                        name = "zebra.patch.version";
                                        // For the line "version=1.2" the value is "1.2"; without
                                        // "=", indexOf gives -1, so the whole line becomes the
                                        // value.
                                        value = sCurrentLine.substring(sCurrentLine.indexOf("=") + 1, sCurrentLine.length());
                                        appendtoXML(name,value,0);
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (br != null)br.close();
                                    } catch (IOException ex) {
                                        Log.e("swversions", "error: ", ex);
                                    }
                                }

                            // patch.txt is skipped; other .txt names are listed, .ini files hold key=value lines
                            } else if (listOfFiles[i].getName().equalsIgnoreCase("patch.txt")){
                                // skipped
                            }
                            else if (listOfFiles[i].getName().indexOf(".txt") > 0) {
                                // The indexOf > 0 test needs a stem before ".txt": "ABC.txt"
                                // becomes spr.patch.N with value "ABC", while a name starting with
                                // ".txt" is not matched.
                                name = "spr.patch." + sprIndex;
                                value = listOfFiles[i].getName().substring(0, listOfFiles[i].getName().indexOf(".txt"));
                                appendtoXML(name, value, 0);
                                sprIndex++;
                            } else if (listOfFiles[i].getName().indexOf(".ini") > 0) {
                                try {

                                    br = new BufferedReader(new FileReader(listOfFiles[i].getAbsolutePath()));
                                    String sCurrentLine = "";


                                    while ((sCurrentLine = br.readLine()) != null) {
                                        // A line "a=b" in "x.ini" gives the name "x.ini_a" and the
                                        // value "b"; a line without "=" is skipped.
                                        if (sCurrentLine.indexOf("=") < 0) continue;
                                        name=listOfFiles[i].getName()+"_"+sCurrentLine.substring(0, sCurrentLine.indexOf("="));
                                        value=sCurrentLine.substring(sCurrentLine.indexOf("=") + 1, sCurrentLine.length());
                                        appendtoXML(name,value,0);
                                    }

                                } catch (IOException e) {
                                    Log.e("swversions", "error: ", e);
                                }finally {
                                    try {
                                        if (br != null)br.close();
                                    } catch (IOException ex) {
                                        Log.e("swversions", "error: ", ex);
                                    }
                                }
                            }
                        } catch (Exception e){
                            Log.e("swversions", "error: ", e);
                        }
                    }

                }
            }

            // Stays the string "null" if the package is not installed or reports no version name.
            String emdk_version="null";
            String info = null;
            try {
                // pm is assigned in onCreate before execute is called, so it is already set when
                // this runs.
                PackageInfo pi = pm.getPackageInfo(EMDK_PACKAGE, 0);
                if(pi != null){
                    info = pi.versionName;
                    if(info != null){
                        emdk_version = info;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            name = "emdk.version";
            value = emdk_version;
            appendtoXML(name,value,0);

            name="hwrev";
            value="none";

            File file = new File(HWREVFILE);

            // Only the first line is read. "20" or "100" maps to RevB, "101" to RevB+ and "102" to
            // RevC. Any other value, an empty file or a missing file leaves "none".
            if (file.exists()) {
                BufferedReader br = null;
                try {
                    String sCurrentLine = "";
                    String hwrev = "none";
                    br = new BufferedReader(new FileReader(file.getAbsolutePath()));

                    if ((sCurrentLine = br.readLine()) != null) {
                        hwrev = sCurrentLine;
                    }
                    if(hwrev.equalsIgnoreCase("none")){
                        value = "none";
                    }
                    else if (hwrev.equalsIgnoreCase("20") || hwrev.equalsIgnoreCase("100")) {
                        value = "RevB";
                    }
                    else if(hwrev.equalsIgnoreCase("101")){
                        value = "RevB+";
                    }
                    else if(hwrev.equalsIgnoreCase("102")){
                        value = "RevC";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    try {
                        if (br != null)br.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            appendtoXML(name,value,0);

            // Closes the root element, so it must follow the last appendtoXML or later entries
            // would land outside the document.
            xmldata = xmldata + END;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Runs on the main thread after doInBackground, so xmldata is complete here.
                // PrintWriter creates or truncates the file, and println adds one more trailing
                // newline.
                PrintWriter out = new PrintWriter(FILE);
                out.println(xmldata);
                out.close();

                String command = "chmod 644 "+FILE;
                Runtime runtime = Runtime.getRuntime();
                // The mode is set by an external chmod process; waiting ensures it finishes before
                // the activity closes.
                Process proc = runtime.exec(command);
                proc.waitFor();

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(aVoid);
            // The activity has no other work, so it closes whether or not the write succeeded.
            finish();
        }
    }
    PackageManager pm=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pm = getApplicationContext().getPackageManager();

        Task t1 = new Task();
        t1.execute();
    }
}
