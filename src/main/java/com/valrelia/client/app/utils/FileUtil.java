/*
 * Collects file helpers built around the app's base data directory: creating files there,
 * streaming or writing bytes and text into files, recursive deletion, copying through channels and
 * reading whole files. Most methods catch I/O failures and only log them, so callers get no error
 * signal and must check results themselves. Only createSDFile and fileCopy throw IOException.
 * writeToSdcard relies on createSDFile to make the directory and the target file before it opens a
 * stream over that file.
 */
package com.valrelia.client.app.utils;

import android.text.TextUtils;

import com.valrelia.client.app.KKApplication;
import com.valrelia.client.app.account.KKAccount;
import com.valrelia.client.app.app.KKAppProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtil {

    /**
     * The crash output folder is a fixed subfolder named crash_c under the base data directory.
     */
    public static String getCrashFolder() {
        return KKApplication.BASE_DATA_DIR + File.separator + "crash_c";
    }

    /**
     * Builds a relative path from the app version and a user segment; for example, version "1.2"
     * and mobile "555" give "1.2" + File.separator + "555".
     */
    public static String getCommonUPYunPath() {
        KKAccount account = KKAppProxy.getProxy().getAccountManager()
                .getAccount();
        // With no account the segment is "userID". An account with an empty mobile gets "userId"
        // instead, so the two cases produce different paths.
        String id = "userID";
        if (account != null) {
            id = account.getMobile();
            if (TextUtils.isEmpty(id)) {
                id = "userId";
            }
        }
        return Utils.getAppVersion(KKApplication.getInstance())
                + File.separator + id;
    }

    /**
     * Makes the base data directory if needed and returns the named file inside it. The file is
     * created empty when absent, and an existing file is returned untouched.
     */
    public static File createSDFile(String fileName)
            throws IOException {

        File dir = new File(KKApplication.BASE_DATA_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);

        if (!file.exists()) {
            file.createNewFile();
        }

        return file;
    }

    /**
     * Copies the stream in 1024-byte chunks into the named file under the base data directory,
     * overwriting what was there. The input stream is not closed here, so the caller still owns
     * it. Any failure is only logged and may leave a partly written file.
     */
    public static void writeToSdcard(String fileName, InputStream in) {
        OutputStream outputStream = null;

        try {
            File outfile = FileUtil.createSDFile(fileName);

            outputStream = new FileOutputStream(outfile);
            byte[] buffer = new byte[1024];

            int readBytes;
            // Writes only the bytes filled by each read, so a short last chunk is written without
            // padding.
            while ((readBytes = in.read(buffer)) > 0) {
                outputStream.write(buffer, 0, readBytes);
            }
            outputStream.flush();

        }
        catch (Exception ex) {
            Utils.printExceptionStackTrace(ex);
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex) {
                    Utils.printExceptionStackTrace(ex);
                }
            }
        }

    }

    /**
     * Replaces the whole content of the given file with the buffer and creates the file if it is
     * missing. Errors are logged, not thrown.
     */
    public static void write2Sdcard(byte[] buffer, File file) {
        OutputStream outputStream = null;

        try {

            outputStream = new FileOutputStream(file);
            outputStream.write(buffer);
            outputStream.flush();
        }
        catch (Exception ex) {
            Utils.printExceptionStackTrace(ex);
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException ex) {
                    Utils.printExceptionStackTrace(ex);
                }
            }
        }

    }

    /**
     * Null or empty paths are ignored; any other path is passed on to the File overload.
     */
    public static void deleteFile(String dirPath) {
        if (!TextUtils.isEmpty(dirPath)) {
            deleteFile(new File(dirPath));
        }
    }

    /**
     * Removes files and walks directories depth-first. A null or missing target does nothing.
     */
    public static void deleteFile(File dir) {

        if (dir == null || !dir.exists()) {
            return;
        }

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles returns null when the directory cannot be listed; in that case only a
            // direct delete of the directory is attempted.
            if (files == null) {
                dir.delete();
            }
            else {
                for (File file : files) {
                    deleteFile(file);
                }
            }
        }
        else {
            dir.delete();
        }

    }

    /**
     * Appends the content exactly as given to the file at that path, creating the file when
     * absent. An empty name or empty content does nothing.
     */
    public static void writeLine(String fileName, String content) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(content)) {
            return;
        }

        FileWriter filerWriter = null;
        try {

            filerWriter = new FileWriter(fileName, true);// 每次追加
            filerWriter.write(content);
        }
        catch (FileNotFoundException e) {
            Utils.printExceptionStackTrace(e);
        }
        catch (IOException e) {
            Utils.printExceptionStackTrace(e);
        }
        finally {
            if (filerWriter != null) {
                try {
                    filerWriter.close();
                }
                catch (IOException e) {
                    Utils.printExceptionStackTrace(e);
                }
            }
        }
    }

    /**
     * Appends in the same way as writeLine and never truncates, so repeated calls build up the
     * text.
     */
    public static void write(String fileName, String content) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(content)) {
            return;
        }

        FileWriter filerWriter = null;
        try {

            filerWriter = new FileWriter(fileName, true);// 每次追加
            filerWriter.write(content);
        }
        catch (FileNotFoundException e) {
            Utils.printExceptionStackTrace(e);
        }
        catch (IOException e) {
            Utils.printExceptionStackTrace(e);
        }
        finally {
            if (filerWriter != null) {
                try {
                    filerWriter.close();
                }
                catch (IOException e) {
                    Utils.printExceptionStackTrace(e);
                }
            }
        }
    }

    /**
     * False for an empty folder or name; otherwise reports whether folder/fileName exists on disk.
     */
    public static boolean exists(String folder, String fileName) {
        if (TextUtils.isEmpty(folder) || TextUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(folder, fileName);

        return file.exists();
    }

    /**
     * Copies dbFile into backup through file channels and replaces backup's content. A failure to
     * open either file throws, while a failure during the transfer is only printed.
     */
    public static void fileCopy(File dbFile, File backup) throws IOException {
        FileChannel inChannel = new FileInputStream(dbFile).getChannel();
        FileChannel outChannel;
        try {
            outChannel = new FileOutputStream(backup).getChannel();
        }
        catch (IOException e) {
            // The input channel is already open at this point, so it is closed before rethrowing
            // to keep it from leaking.
            inChannel.close();
            throw e;
        }
        try {
            // Transfers from position 0 for the source's full size in a single call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Returns the file's text line by line, with a newline after each line, so lines a and b
     * separated by CRLF come back as "a\nb\n". An empty name, a missing file or a read error gives
     * "".
     */
    public static String readAll(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }

        File file = new File(filename);
        if (!file.exists()) {
            return "";
        }

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(file);
            StringBuilder buffer = new StringBuilder();
            String line;

            bufferedReader = new BufferedReader(fileReader);
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line).append("\n");
            }

            return buffer.toString();

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Closing the BufferedReader also closes the FileReader it wraps, so the second close
            // has no further effect.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileReader != null) {
                try {
                    fileReader.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after an exception, because the try block returns on success.
        return "";
    }

}
