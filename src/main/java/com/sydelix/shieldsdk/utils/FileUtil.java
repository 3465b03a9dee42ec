/*
 * Static helpers for the app's private files directory and for cleaning up text.
 * specificSymbolMaskWord rewrites a file line by line. It keeps only the characters accepted by
 * removeContainSpecificSymbol, folds full-width forms to ASCII with fullAngle2HalfAngle, then
 * deletes the input. getFile loads the non-empty lines of an asset or private file into a set.
 * getMD5 hashes a file into lowercase hex. The other helpers read the Android ID, the raw appinfo
 * resource or a flat JSON object as strings. The file, resource and JSON readers print the
 * exceptions they catch and return whatever they had built so far.
 */
package com.sydelix.shieldsdk.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {
    private static String TAG = "FileUtil";

    /**
     * Cached after the first non-empty lookup. A null or empty result is fetched again on the next
     * call.
     */
    private static String androidId;

    /**
     * Matches exactly one character. Anything outside these ranges, including whitespace and all
     * ASCII punctuation except '+', is dropped by removeContainSpecificSymbol.
     */
    private static Pattern CHINESE_ALPHA_NUM_PATTERN = Pattern
            .compile("[\\uff10-\\uff19\\u0030-\\u0039\\uff41-\\uff5a\\u0061-\\u007a\\uff21-\\uff3a\\u0041-\\u005a" +
                            "\\u4e00-\\u9fa5\\u0f00-\\u0fff\\u002b]"
//                          ０-９     0-9          ａ-ｚ             a-z      Ａ-Ｚ             A-Z          中文      藏文     +
    );

    public static String getAndroidId(Context context) {

        if (TextUtils.isEmpty(androidId)) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return androidId;
    }

    /**
     * Both names are resolved against getFilesDir(). Output lines end with a lone carriage return,
     * which BufferedReader.readLine in getFile also treats as a line break.
     */
    public static void specificSymbolMaskWord(Context context, String readFileName, String writeMaskFileName) {

        File maskWordWriteFile;
        File readFile;
        BufferedWriter bufferedWriter = null;
        BufferedReader file = null;

        try {
            maskWordWriteFile = new File(context.getFilesDir() + File.separator + writeMaskFileName);
            if (!maskWordWriteFile.exists()) {

                maskWordWriteFile.createNewFile();
            }
            // FileWriter truncates the output before the input is opened. A missing input file
            // therefore leaves an empty output file.
            FileWriter fileWriter = new FileWriter(maskWordWriteFile);
            bufferedWriter = new BufferedWriter(fileWriter);

            readFile = new File(context.getFilesDir() + File.separator + readFileName);
            file = new BufferedReader(new FileReader(readFile));
            String line;

            while ((line = file.readLine()) != null) {
                // Filtering runs before folding. For example, "Ａb-1!" keeps Ａ, b and 1, then
                // becomes "Ab1".
                bufferedWriter.write(fullAngle2HalfAngle(removeContainSpecificSymbol(line)) +
                        "\r");
            }
            // Reached only after every line has been read and written, so a failure partway
            // through keeps the input file.
            if (readFile.exists()){
                readFile.delete();
            }
            file.close();
            bufferedWriter.flush();
            bufferedWriter.close();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing an already closed reader or writer has no effect, so these closes only
            // matter on the exception path.
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 提取文字中的中文、藏文、英文、數字和加號，其他符號去掉。
     * @param allText
     * @return
     */
    public static String removeContainSpecificSymbol(String allText) {
        // 返回值
        StringBuilder back = new StringBuilder();
        // find() walks non-overlapping single-character matches from left to right, so the kept
        // characters stay in their original order. For example, "a b,c+1" gives "abc+1".
        Matcher m = CHINESE_ALPHA_NUM_PATTERN.matcher(allText);

        // 进行匹配查找
        while (m.find()) {
            back.append(m.group());
        }
        return back.toString();
    }

    /**
     * Reads only top-level keys. Nested objects and arrays become their JSON text through
     * String.valueOf, and JSON null becomes the string "null". Unparseable input is printed and
     * yields an empty map.
     */
    public static HashMap<String, String> jsonString2HashMap(String jsonString) {

        HashMap<String, String> translateMap = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> iterator = jsonObject.keys();
            String key;
            Object value;
            while (iterator.hasNext()) {
                key = String.valueOf(iterator.next());
                value = jsonObject.get(key);

                translateMap.put(key, String.valueOf(value));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return translateMap;
    }

    public static String fullAngle2HalfAngle(String source) {
        char[] target = source.toCharArray();
        for (int index = 0; index < target.length; index++) {
            // Only the full-width block U+FF01..U+FF5E (65281..65374) is shifted. Subtracting
            // 65248 maps each character onto its ASCII twin, e.g. '１' (65297) becomes '1' (49).
            // The full-width space U+3000 lies outside this range and stays unchanged.
            if (target[index] > 65280 && target[index] < 65375) {
                target[index] -= 65248;
            }
        }
        return String.valueOf(target);
    }

    /**
     * @param accountName 文件名稱
     * @param source      來源 ASSERTS或者SD
     * @return
     */
    public static Set<String> getFile(Context context, String accountName, String source) {
        // A set, so duplicate lines collapse and the original line order is lost.
        Set<String> fileInfo = new HashSet<String>();
        BufferedReader br = null;
        String line = null;
        try {
            // Any source other than "ASSERTS" or "SD" leaves br null. The readLine below then
            // throws, the catch prints it, and an empty set is returned.
            if ("ASSERTS".equals(source)) {
                InputStreamReader inputStreamReader = new InputStreamReader(context.getResources().getAssets()
                        .open(accountName));
                br = new BufferedReader(inputStreamReader);
            } else if ("SD".equals(source)) {
                File file = new File(context.getFilesDir() + File.separator + accountName);
                FileReader fileReader = new FileReader(file);
                br = new BufferedReader(fileReader);
            }
            // 逐行讀取（\r 也視為換行符號），略過空行
            while ((line = br.readLine()) != null) {
                if (0 == line.length()) {
                    continue;
                }
                fileInfo.add(line);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileInfo;
    }

    /**
     * 獲取文件的MD5值
     * @param filePath
     * @return
     */
    public static String getMD5(String filePath) {
        File file = new File(filePath);
        // A missing file gives "" rather than a digest.
        if (!file.exists()) {
            return "";
        }

        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            InputStream inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at end of file, and only positive counts feed the digest.
            do {
                len = inputStream.read(buffer);
                if (len > 0) {
                    messageDigest.update(buffer, 0, len);
                }
            } while (len != -1);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After a read error, the digest of the bytes read so far is returned.
        return encodeHex(messageDigest.digest());
    }

    private static String encodeHex(byte[] data) {
        // Each byte becomes two lowercase hex digits, with a leading zero for values below 16
        // (e.g. 0x0a gives "0a"). A 16-byte MD5 therefore always yields 32 characters.
        StringBuilder sbDes = new StringBuilder(2 * data.length);
        for (byte b : data) {
            int value = b & 0xFF;
            if (value < 16) {
                sbDes.append("0");
            }
            sbDes.append(Long.toString(value, 16));
        }
        return sbDes.toString();
    }

    public static String getAppInfoFromRaw(Context context) {

        String fileContent = "";
        try {
            // getIdentifier returns 0 when the package has no raw resource named appinfo, and the
            // method then returns "".
            int appInfoID = context.getResources().getIdentifier("appinfo", "raw", context.getPackageName());
            if (appInfoID != 0) {
                InputStream appInfo = context.getResources().openRawResource(appInfoID);
                try {

                // The buffer is sized from available(), filled by one read call, and decoded as
                // UTF-8.
                byte[] b = new byte[appInfo.available()]; 
		        appInfo.read(b);
		        fileContent = new String(b, "utf-8");
                } finally {
                    appInfo.close();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileContent;
    }
}
