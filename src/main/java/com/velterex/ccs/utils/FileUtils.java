/*
 * Small file helpers built on java.io.File. Also reads and writes a one-line value in sn.txt
 * inside a fixed folder on external storage. Both of those create the folder first through
 * createDirectory.
 */
package com.velterex.ccs.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtils {

    public static boolean createDirectory(String outputDir) {
        File outputFile = new File(outputDir);
        // Returns true when the path already exists, even as a plain file, or when mkdirs
        // succeeds.
        if (!outputFile.exists() && !outputFile.mkdirs()) {
            Log.d("Onboard", "Cannot create a folder" + outputFile.getName());
            return false;
        }
        else
            return true;
    }

    public static boolean isFileExisted(String outputDir) {
        return new File(outputDir).exists();
    }

    public static boolean deleteFile(String outputDir) {
        return new File(outputDir).delete();
    }
    public static boolean isEmptyFolder(String folderName) {
        // listFiles returns null for a path that is not a directory or cannot be read, and that
        // case counts as empty here.
        File[] outputFiles = new File(folderName).listFiles();
        if (outputFiles == null)
            return true; //for null folder
        return outputFiles.length <= 0 ? true : false;
    }

    public static void deleteFilesInFolder(String folderName) {
        File[] outputFiles = new File(folderName).listFiles();
        if (outputFiles == null)
            return;
        for (int i = 0; i < outputFiles.length; i++) {
            // Only direct children are removed, and the boolean results are ignored. A subfolder
            // that still holds files stays, because File.delete fails on it.
            outputFiles[i].delete();
        }
    }

    public static String read_SN() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"radius"+File.separator;
        FileUtils.createDirectory(path);
        String filename = path + "sn.txt";
        File file = new File(filename);
        if (!file.exists())
            return "";

        // This will reference one line at a time
        String line = "";
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // FileReader reads text files in the default encoding.
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            // Only the first line is kept. readLine returns null for an empty file, so null can
            // come back, while a read error before this point leaves the initial empty string.
            line = bufferedReader.readLine();
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return line;
    }

    public static void write_SN(String sn) {
        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"radius"+File.separator;
            FileUtils.createDirectory(path);
            String filename = path + "sn.txt";
            File file = new File(filename);
            if (!file.exists())
                file.createNewFile();
            // Opened with append set to false, so any earlier value is replaced. No line break is
            // written.
            FileWriter fileWriter = new FileWriter(file, false);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(sn);
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
