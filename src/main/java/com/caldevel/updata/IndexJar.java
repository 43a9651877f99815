/*
 * Builds a JSON index of every file under the working directory and saves it there as UTF-8. It
 * first deletes any previous index file through the Windows shell and turns on
 * LoadData.setServerFile. It then registers the class path and each command-line argument with
 * DigestUtil.addNotCheck. Next it serializes the result of DigestUtil.getDirMD5 with Gson and
 * writes that JSON to StaticUtils.indexFile. Progress is logged while the directory is walked.
 */
package com.caldevel.updata;

import com.caldevel.updata.data.LoadData;
import com.caldevel.updata.utils.CmdUtils;
import com.caldevel.updata.utils.DigestUtil;
import com.caldevel.updata.utils.GsonUtils;
import com.caldevel.updata.utils.Log;
import com.caldevel.updata.utils.StaticUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class IndexJar {

    public static void main(String[] args) {
        Log.d(StaticUtils.userDir);
        // The delete runs before the scan, so no older index file is in the directory when it is
        // walked.
        CmdUtils.exec(new String[]{"cmd", "/c", "del", Log.d(StaticUtils.userDir + StaticUtils.separator + StaticUtils.indexFile)});
        File fileDir = new File(StaticUtils.userDir);
        // The six-argument LoadData constructor copies this static into each entry's serverFile,
        // so it has to be set before any entries are built.
        LoadData.setServerFile = true;
        DigestUtil.addNotCheck(StaticUtils.classPath);
        for (String arg : args) {
            DigestUtil.addNotCheck(arg);
        }
        // The callback receives a progress count, which is logged against the total from
        // DigestUtil.getFileCount.
        String msgJson = GsonUtils.getGson().toJson(DigestUtil.getDirMD5(fileDir, fileDir.getPath(), true,
                integer -> Log.d("建立文件索引 = " + integer + "/" + DigestUtil.getFileCount(fileDir))));
        Log.d(msgJson);

        File file = new File(fileDir, StaticUtils.indexFile);
        OutputStreamWriter out = null;
        try {
            if (!file.exists()){
                file.createNewFile();
            }
            out = new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8");
            out.write(msgJson, 0, msgJson.length());
            out.flush();
        } catch (IOException e) {
            Log.e(e.toString());
        } finally {
            // A failure while closing is only printed, because the index has already been written
            // and flushed by then.
            try {
                if (out!=null)
                    out.close();
                out = null;
                file=null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
