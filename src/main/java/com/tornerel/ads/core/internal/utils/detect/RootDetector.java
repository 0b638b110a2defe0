package com.tornerel.ads.core.internal.utils.detect;

import android.os.Build;

import com.tornerel.ads.StringDecoder;
import com.tornerel.ads.core.api.utils.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RootDetector {
    private static String TAG = RootDetector.class.getName();
    
    public static boolean isRooted() {
        if (checkBuildTags()) return true;
        if (checkMarkerFile()) return true;
        if (checkBinaryPaths()) return true;
        if (checkLookupCommand()) return true;
        if (checkExecCommand()) return true;
        if (checkFileWriteRead()) return true;
        if (checkShellExecution()) return true;
        return false;
    }
    
    private static boolean checkBuildTags() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains(StringDecoder.decode(""))) {
            LogUtil.d(TAG, StringDecoder.decode("") + tags);
            return true;
        }
        return false;
    }
    
    private static boolean checkMarkerFile() {
        try {
            File file = new File(StringDecoder.decode(""));
            if (file.exists()) {
                LogUtil.d(TAG, StringDecoder.decode(""));
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, StringDecoder.decode(""));
            return false;
        }
        return false;
    }

    private static boolean checkBinaryPaths() {
        boolean detected = false;
        String[] paths = { StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
                StringDecoder.decode(""), StringDecoder.decode("") };
        try {
            for (String path : paths) {
                String filePath = path + StringDecoder.decode("");
                if (new File(filePath).exists()) {
                    LogUtil.d(TAG, StringDecoder.decode("") + path);
                    detected = true;
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, StringDecoder.decode(""));
        }
        return detected;
    }

    private static synchronized boolean checkLookupCommand() {
        ArrayList<String> output = runCommand(new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
        if (output != null && !output.isEmpty()) {
            LogUtil.d(TAG, StringDecoder.decode("") + output.toString());
            return true;
        }
        return false;
    }
    
    private static synchronized ArrayList<String> runCommand(String[] cmd) {
        ArrayList<String> output = new ArrayList<>();
        Process process = null;
        try {
            LogUtil.d(TAG, StringDecoder.decode(""));
            process = Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            LogUtil.e(TAG, StringDecoder.decode(""));
            return null;
        }
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        
        // Get the output from the command
        String read;
        try {
            while ((read = reader.readLine()) != null) {
                LogUtil.d(TAG, StringDecoder.decode("") + read);
                output.add(read);
            }
        } catch (Exception e){
            LogUtil.e(TAG, StringDecoder.decode(""));
        }
        
        LogUtil.d(TAG, StringDecoder.decode("") + output);
        process.destroy();
        
        return output;
    }
    
    private static synchronized boolean checkShellExecution() {
        DataOutputStream os = null;
        Process process = null;
        
        try {
            LogUtil.d(TAG, StringDecoder.decode(""));
            process = Runtime.getRuntime().exec(StringDecoder.decode(""));
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(StringDecoder.decode(""));
            os.flush();
            int exitValue = process.waitFor();
            LogUtil.d(TAG, StringDecoder.decode("") + exitValue);
            if (exitValue == 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LogUtil.e(TAG, StringDecoder.decode(""));
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
                LogUtil.e(TAG, StringDecoder.decode(""));
            }
        }
    }
    
    private static synchronized boolean checkExecCommand() {
        try {
            LogUtil.d(TAG, StringDecoder.decode(""));
            ArrayList<String> output = runCommand(new String[] { StringDecoder.decode(""), StringDecoder.decode("") });
            if (output != null && !output.isEmpty()) {
                LogUtil.d(TAG, StringDecoder.decode("") + output.toString());
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, StringDecoder.decode(""));
        }
        return false;
    }
    
    private static synchronized boolean checkFileWriteRead() {
        boolean result = false;
        
        try {
            LogUtil.d(TAG, StringDecoder.decode(""));
            String contents = StringDecoder.decode("");
            if (writeFile(StringDecoder.decode(""), contents)) {
                LogUtil.d(TAG, StringDecoder.decode(""));
            } else {
                LogUtil.d(TAG, StringDecoder.decode(""));
            }
            
            LogUtil.d(TAG, StringDecoder.decode(""));
            String fileContents = readFile(StringDecoder.decode(""));
            LogUtil.d(TAG, StringDecoder.decode("") + fileContents);
            
            if (contents.equals(fileContents)) {
                result = true;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, StringDecoder.decode(""));
            return false;
        }
        
        return result;
    }

    private static boolean writeFile(String filename, String contents) {
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            fos.write(contents.getBytes());
            fos.close();
            return true;
        } catch (Exception e)
        {
            LogUtil.e(TAG, StringDecoder.decode(""));
            return false;
        }
    }
    
    private static String readFile(String filename) {
        File fl = new File(filename);
        String value = null;
        try {
            FileInputStream fin = new FileInputStream(fl);
            
            byte buffer[] = new byte[1024];
            
            int len;
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            
            while ((len = fin.read(buffer)) > 0) {
                dataStream.write(buffer, 0, len);
            }
            fin.close();
            
            value = new String(dataStream.toByteArray());
        } catch (Exception e) {
            LogUtil.e(TAG, StringDecoder.decode(""));
            return null;
        }
        
        return value;
    }
}
