package com.caldevel.updata.utils;

import com.caldevel.updata.data.UserData;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Loads and stores user settings as JSON in config.json inside the ".minecraft" directory,
 * creating the directory and file when missing. readConfig parses the file, substitutes defaults
 * for an empty or unparsable one, and writes the parsed or default object back as normalized JSON;
 * saveConfig overwrites the file with the given object.
 */
public class UserConfig {

    public static UserData readConfig(){
        try {
            File file = new File(StaticUtils.minecraftDirs,"config.json");
            if (!file.getParentFile().exists()){
                new File(file.getParent()).mkdirs();
            }
            if (!file.exists())
                file.createNewFile();
            try (RandomAccessFile raf = new RandomAccessFile(file,"rw")) {
                byte[] bytes = new byte[2048];
                int len = 0;
                // The bytes are decoded once at the end, so a character split between two reads stays whole.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while ((len = raf.read(bytes)) != -1) {
                    buffer.write(bytes,0,len);
                }
                // An empty file parses to null, which the next line replaces with a default
                // object.
                UserData userData = GsonUtils.getGson().fromJson(buffer.toString("UTF-8"),UserData.class);
                if (userData == null)
                    userData = new UserData();
                // Seeking to the start and truncating to zero length keeps any tail of longer old
                // content from surviving after shorter new JSON.
                raf.seek(0);
                raf.setLength(0);
                raf.write(GsonUtils.getGson().toJson(userData).getBytes("UTF-8"));
                // Spaces follow the JSON; trailing whitespace after the document does not stop
                // Gson from parsing it on the next read.
                raf.writeBytes("                                                               ");
                return userData;
            }
        } catch (IOException | JsonParseException e) {
            // Any I/O failure or malformed JSON yields a fresh default instead of an exception.
            return new UserData();
        }
    }

    public static UserData saveConfig(UserData userData){
        try {
            File file = new File(StaticUtils.minecraftDirs,"config.json");
            if (!file.getParentFile().exists()){
                new File(file.getParent()).mkdirs();
            }
            if (!file.exists())
                file.createNewFile();
            try (RandomAccessFile raf = new RandomAccessFile(file,"rw")) {
                raf.seek(0);
                raf.setLength(0);
                // Same truncate-then-write sequence as readConfig; an I/O failure here is only
                // printed, not thrown.
                raf.write(GsonUtils.getGson().toJson(userData).getBytes("UTF-8"));
                raf.writeBytes("                                                               ");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new UserData();
    }
}
