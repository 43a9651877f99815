/*
 * Walks a file tree and records each file's name, its path relative to a given root, its MD5 and
 * SHA-1 hashes and its length in one shared ordered set, and can count those files beforehand.
 * Names in notCheckList are skipped wherever they appear, in both the walk and the count. The set
 * is static, so entries from earlier walks remain and every call returns that same set, while
 * getLoadData hands out a list copy of it.
 */
package com.caldevel.updata.utils;

import com.caldevel.updata.data.LoadData;
import com.caldevel.updata.listeners.FileCountListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class DigestUtil {

    /**
     * Holds bare names, not paths; a match anywhere in the tree skips that entry and, for a
     * directory, everything inside it.
     */
    private static List<String> notCheckList = new ArrayList<String>(){{add(".git");}};

    public static void addNotCheck(String str){
        notCheckList.add(str);
    }


    /**遍历的文件*/
    private static LinkedHashSet<LoadData> loadData = new LinkedHashSet<>();

    private static char[] hexChar = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**获取文件的MD5*/
    public static String getFileMD5(File file, String algorithm){

        if (!file.isFile()){
            return null;
        }
        MessageDigest messageDigest = null;
        FileInputStream in = null;

        try {
            messageDigest = MessageDigest.getInstance(algorithm);
            in =  new FileInputStream(file);
            // Maps the whole file read-only and feeds it to the digest in one update, so no read
            // loop is needed; the result is lowercase hex, or null for a directory, a missing file
            // or any failure such as an unknown algorithm name.
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY,0,file.length());

            messageDigest.update(byteBuffer);
            return toHexString(messageDigest.digest());

        } catch (Exception e) {
            Log.e(e.toString());
            return null;
        } finally {
            try {
                if (in != null){
                    in.close();
                }
                if (messageDigest != null){
                    messageDigest = null;
                }
                in = null;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**获取遍历到的文件的集合*/
    public static List<LoadData> getLoadData(){
        return new ArrayList<>(loadData);
    }

    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking before shifting stops negative bytes from sign-extending; byte 0xA3 gives
            // index 10, then 3, appending "a3".
            sb.append(hexChar[(b[i] & 0xf0) >>> 4]);
            sb.append(hexChar[b[i] & 0x0f]);
        }
        return sb.toString();
    }


    public static LinkedHashSet<LoadData>  getDirMD5(File file, String currentPath,boolean parseSubDir){
        return getDirMD5(file,currentPath,parseSubDir,null);
    }



    /**
     * When parseSubDir is false a directory is stored as a single entry instead of being walked.
     */
    public static LinkedHashSet<LoadData> getDirMD5(File file, String currentPath,boolean parseSubDir,FileCountListener fileCountListener){
        if (null == file ){
            return null;
        }
        // The exclusion check comes before the directory test, so an excluded directory is never
        // entered.
        if (notCheckList.contains(file.getName()))
            return DigestUtil.loadData;
        if (file.isDirectory() && parseSubDir == true){
            // listFiles gives null for unreadable directories, which are skipped.
            File[] files = file.listFiles();
            if (files != null)
                for (File f1 : files)
                    getDirMD5(f1,currentPath,parseSubDir,fileCountListener);
        }else {
            // The relative path comes from deleting every occurrence of currentPath, e.g. root
            // "/game" and "/game/mods/a.jar" give "/mods/a.jar". Each file is read twice, once per
            // algorithm, and a directory stored here because parseSubDir is false gets null
            // hashes.
            LoadData loadData = new LoadData(file.getName(),file.getPath().replace(currentPath,""),getFileMD5(file,"MD5"),getFileMD5(file,"SHA1"),String.valueOf(file.length()),"");
            DigestUtil.loadData.add(loadData);
            // The count passed is the shared set's size, so it includes entries from earlier calls
            // and does not grow when the set already holds an equal entry.
            if (fileCountListener != null)
                fileCountListener.onFileCount(DigestUtil.loadData.size());
        }
        return DigestUtil.loadData;
    }


    /**
     * Counts the non-directory entries getDirMD5 would record with parseSubDir true, applying the
     * same exclusions and skipping unreadable directories alike.
     */
    public static int  getFileCount(File src){
        if (src == null || notCheckList.contains(src.getName()))
            return 0;
        int count = 0;
        if (src.isDirectory()){
            // As in getDirMD5, an unreadable directory gives null and is skipped.
            File[] files = src.listFiles();
            if (files != null)
                for (File f : files)
                    count +=  getFileCount(f);
        }else {
            count++;
        }
        return count;
    }

}
