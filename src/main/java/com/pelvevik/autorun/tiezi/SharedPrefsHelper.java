/*
 * Stores and reads values in one Android SharedPreferences file, opened lazily on the first call
 * and then reused by every later call. Writes go through a single shared editor and are committed
 * synchronously at once. deletePrefsFile clears the cached preferences and then removes the
 * backing file from the app's shared_prefs directory.
 */
package com.pelvevik.autorun.tiezi;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;

public class SharedPrefsHelper {
    /**
     * Base directory joined with the package name and "/shared_prefs" to build the on-disk path in
     * deletePrefsFile.
     */
    private static final String dataDirPath = "/data/data/";
    private Context context;

    /**
     * Bound by the first accessor call to the file name it receives; once set, the file name
     * passed to later calls is not consulted.
     */
    private SharedPreferences prefs = null;
    /**
     * Created on the first write and reused; commit() writes synchronously, and its boolean result
     * is ignored here.
     */
    private SharedPreferences.Editor editor = null;

    public SharedPrefsHelper(Context context) {
        this.context = context;
    }

    /**
     * 删除<preference> 配置
     *
     * @param fileNameWithoutExt --- 文件名称
     */
    public void deletePrefsFile(String fileNameWithoutExt) {
        // Expects prefs to have been opened by an earlier call; all keys of the cached file are
        // cleared and committed before the file itself is removed.
        prefs.edit().clear().commit();

        // The file name is used exactly as given, with no extension added.
        File sharedPreFile = new File(dataDirPath + context.getPackageName().toString() + "/shared_prefs",
                fileNameWithoutExt);


        System.out.println("删除文件：文件存在性2： " + sharedPreFile.exists() + " file.path " + sharedPreFile.getPath());
        if (sharedPreFile.exists()) {
            sharedPreFile.delete();
            System.out.println("删除文件啦 ");
        }

    }

    public void removeValue(final String key, final String fileNameWithoutExt) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(fileNameWithoutExt, Context.MODE_PRIVATE);
        }

        if (editor == null) {
            // Reuses the editor on each write so the change is applied to the file opened first.
            editor = prefs.edit();
        }

        editor.remove(key);
        editor.commit();
    }

    public Map<String, ?> getAll(final String fileNameWithoutExt) {
        if (prefs == null) {
            this.prefs = context.getSharedPreferences(fileNameWithoutExt, Context.MODE_PRIVATE);
        }

        return prefs.getAll();
    }


    public String getString(String key, final String fileNameWithoutExt) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(fileNameWithoutExt, Context.MODE_PRIVATE);
        }

        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    public void putBoolean(String key, Boolean value, String  fileNameWithoutExt) {

        if (prefs == null) {
            prefs = context.getSharedPreferences(fileNameWithoutExt, Context.MODE_PRIVATE);
        }

        if (editor == null) {
            editor = prefs.edit();
        }
        editor.putBoolean(key, value);
        editor.commit();
    }


    public void putString(String key, String value, String fileNameWithoutExt) {

        if (prefs == null) {
            prefs = context.getSharedPreferences(fileNameWithoutExt, Context.MODE_PRIVATE);
        }

        if (editor == null) {
            editor = prefs.edit();
        }

        editor.putString(key, value);
        editor.commit();
    }
}
