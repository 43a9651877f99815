/*
 * Holds one entry of the file index, which Gson writes and reads under single-letter JSON keys.
 * The six-argument constructor works out the extension from the file name. It sets the replace
 * flag from fixed extension and name lists, and copies the static setServerFile flag into
 * serverFile. Equality and hashing use only the relative path, so entries with the same path count
 * as equal whatever their hashes are. getFileURL and isDelete compute their answers on each call
 * instead of returning a stored value.
 */
package com.caldevel.updata.data;

import com.google.gson.annotations.SerializedName;
import com.caldevel.updata.utils.StaticUtils;

import java.util.ArrayList;
import java.util.List;

public class LoadData implements Comparable<LoadData> {

    /**
     * The constructor reads this flag, so it only affects entries built after it is set. Static
     * fields are not serialized by Gson.
     */
    public static transient boolean setServerFile = false;
    /**
     * Names listed here are marked for replacement whatever their extension is.
     */
    public static final transient List<String> fileList = new ArrayList<String>(){
        {
            add("servers.dat");
        }
    };

    /**
     * Files with these extensions get replace set to true in the six-argument constructor.
     */
    private static final transient List<String> fileTypeList = new ArrayList<String>() {
        {
            add("jar");
            add("class");
            add("dll");
            add("litemod");
            add("zip");
        }
    };

    /**
     * These are the extensions isDelete accepts. dll can be replaced but never deleted.
     */
    private static final transient List<String> deleteTypeList = new ArrayList<String>() {
        {
            add("jar");
            add("class");
            add("zip");
            add("litemod");
        }
    };

    /**
     * Gson can use this constructor when reading an index. It leaves every field at its default.
     */
    public LoadData() {

    }

    public LoadData(String fileName, String fileRelativePath) {
        this.fileName = fileName;
        this.fileRelativePath = fileRelativePath;
    }

    public LoadData(String fileName, String fileRelativePath, String fileMD5, String fileSHA1, String fileSize, String fileURL) {
        this.fileName = fileName;
        this.fileRelativePath = fileRelativePath;
        this.fileMD5 = fileMD5;
        this.fileSHA1 = fileSHA1;
        this.fileSize = fileSize;
        this.fileURL = fileURL;
        // The type is the text after the last dot. Example: "GCMoreBlocks.jar" has its dot at
        // index 12, so fileType is "jar". A name with no dot leaves fileType null, and then only
        // fileList decides replace.
        int type = fileName.lastIndexOf(".");
        if (type!=-1){
            fileType = fileName.substring(type + 1);
        }
        // Example: "servers.dat" has type "dat", which is not in fileTypeList, but the name is in
        // fileList, so replace is true.
        this.replace = fileTypeList.contains(fileType) || fileList.contains(fileName);
        serverFile = setServerFile;
    }

    /**
     * The key letters are what the index JSON stores. Changing one stops existing index files from
     * filling that field.
     */
    @SerializedName("a")
    private String fileName;//文件名称 ---例:  GCMoreBlocks.jar

    @SerializedName("b")
    private String fileType;//文件类型 ---例:  jar

    @SerializedName("c")
    private String fileRelativePath;//文件相对路径 ---例:  .minecraft/mods/<file>

    @SerializedName("d")
    private String fileMD5;//文件MD5

    @SerializedName("e")
    private String fileSHA1;//文件SHA1

    @SerializedName("f")
    private String fileSize;//文件大小

    @SerializedName("j")
    private String fileURL;//文件下载网络地址

    @SerializedName("k")
    private boolean replace;//本地文件和服务器文件不一致,是否覆盖

    @SerializedName("l")
    private boolean delete;//本地文件和服务器不存在,是否删除

    @SerializedName("n")
    public boolean serverFile = false;//是否为服务器文件

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileRelativePath() {
        return fileRelativePath;
    }

    public void setFileRelativePath(String fileRelativePath) {
        this.fileRelativePath = fileRelativePath;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public String getFileSHA1() {
        return fileSHA1;
    }

    public void setFileSHA1(String fileSHA1) {
        this.fileSHA1 = fileSHA1;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileURL() {
        return StaticUtils.isEmpty(fileURL) ? System.getProperty("updata.fileUrl", "https://raw.githubusercontent.com/example-user/client-files/master/") : fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public boolean isReplace() {
        return replace;
    }

    public void setReplace(boolean replace) {
        this.replace = replace;
    }

    public boolean isDelete() {
        // The path test matches substrings, so ".minecraft/mods/a.jar" with type jar gives true,
        // and "config/a.jar" gives false. fileRelativePath must be non-null here.
        return (fileRelativePath.contains("mods") || fileRelativePath.contains("lib"))&& deleteTypeList.contains(fileType);
    }

    public boolean isClientFileExist(){
        // An entry counts as present on the client only when both hashes are non-empty.
        return !StaticUtils.isEmpty(fileMD5) && !StaticUtils.isEmpty(fileSHA1);
    }

    @Override
    public String toString() {
        return "{" +
                "fileName='" + fileName + '\'' +
                ", fileType='" + fileType + '\'' +
                ", fileRelativePath='" + fileRelativePath + '\'' +
                ", fileMD5='" + fileMD5 + '\'' +
                ", fileSHA1='" + fileSHA1 + '\'' +
                ", fileSize='" + fileSize + '\'' +
                ", fileURL='" + fileURL + '\'' +
                ", replace=" + replace +
                ", delete=" + delete +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoadData loadData = (LoadData) o;
        // Only fileRelativePath takes part, and hashCode below uses the same field, so a HashSet
        // keeps one entry per path.
        return fileRelativePath != null ? fileRelativePath.equals(loadData.fileRelativePath) : loadData.fileRelativePath == null;
    }

    @Override
    public int hashCode() {
        return fileRelativePath != null ? fileRelativePath.hashCode() : 0;
    }

    @Override
    public int compareTo(LoadData o) {
        // Both fileName and fileRelativePath must be non-null. The sign comes from adding the two
        // String comparisons together.
        return fileName.compareTo(o.fileName) + fileRelativePath.compareTo(o.fileRelativePath);
    }

}
