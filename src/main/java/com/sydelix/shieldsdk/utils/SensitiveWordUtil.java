/*
 * Masks listed words in text. init builds a shared map from each word's first character to the
 * words that start with it, longest first, and publishes it in sensitiveWordMap.
 * replaceSensitiveWords scans the text from left to right. Wherever a listed word matches after
 * symbols are dropped and the text is lowercased, each of the word's characters is replaced by the
 * replacement string. init must run first, because replace reads sensitiveWordMap directly.
 */
package com.sydelix.shieldsdk.utils;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Set;

public class SensitiveWordUtil {

    private static String TAG = "SensitiveWordUtil";

    /**
     * Replaced as a whole by each init call rather than updated in place. Keys are chars stored as
     * ints.
     */
    public static SparseArray<ArrayList<String>> sensitiveWordMap;

    /**
     * Words should be lowercase and free of symbols, because replace compares them against text
     * that has been filtered and lowercased.
     */
    public static synchronized void init(Set<String> setSensitiveWordList) {
        initSensitiveWordMap(setSensitiveWordList);
    }

    /**
     * Builds sensitiveWordMap from the set of sensitive words.
     * Key is the first character of word, and value is the list of words starting with the character,
     * longest first.
     */
    private static void initSensitiveWordMap(Set<String> setSensitiveWord) {

        SparseArray<ArrayList<String>> result = new SparseArray<ArrayList<String>>(3700);

        for (String sensitiveWord : setSensitiveWord) {

            // charAt(0) throws on an empty word, which aborts init before the new map is
            // published.
            char firstLetter = sensitiveWord.charAt(0);
            if (result.indexOfKey(firstLetter) <= -1) {

                ArrayList<String> oneLetterWordList = new ArrayList<String>();
                oneLetterWordList.add(sensitiveWord);
                result.put(firstLetter, oneLetterWordList);

            } else {

                int sensitiveWordLength = sensitiveWord.length();
                boolean isAdd = false;
                ArrayList<String> oneLetterWord = result.get(firstLetter);

                // 長句放上面，這樣才可以先移除最長的，這樣才不會因為某個小字串在個大字串前面就斷掉。
                for (int index = 0; index < oneLetterWord.size(); index++) {
                    // Inserting before the first shorter word keeps the list in non-increasing
                    // length order, and equal-length words keep their insertion order. For
                    // example, adding "abc" to ["abcd","ab"] gives ["abcd","abc","ab"].
                    if (sensitiveWordLength > oneLetterWord.get(index).length()) {
                        oneLetterWord.add(index, sensitiveWord);
                        isAdd = true;
                        break;
                    }
                }
                if (!isAdd) {
                    oneLetterWord.add(sensitiveWord);
                }

                result.put(firstLetter, oneLetterWord);
            }
        }
        sensitiveWordMap = result;
    }

    private static String replace(StringBuilder sb, int startWordIndex, String replaceString) {
        //這裡不區分英文大小寫
        while (startWordIndex < sb.length()) {
            int replaceCount = 1;
            // Only the character at the current position is lowercased for the lookup. A position
            // with no list advances by one.
            ArrayList<String> replaceWords = sensitiveWordMap.get(Character.toLowerCase(sb.charAt(startWordIndex)));
            if (replaceWords != null) {
                String[] finds = new String[replaceWords.size()];
                String replaceWord;
                String source = sb.substring(startWordIndex);
                // Matches against the rest of the text with symbols removed and lowercased, so
                // "b-a-d" can match the word "bad".
                String tmpSource = FileUtil.removeContainSpecificSymbol(source).toLowerCase();

                for (int index = 0; index < finds.length; index++) {
                    replaceWord = replaceWords.get(index);
                    // The list is longest-first, so the first hit is the longest word starting at
                    // this position.
                    if (tmpSource.startsWith(replaceWord)) {
                        // Counts the original characters the match spans, including skipped
                        // symbols. For "b-a-d" and "bad", "*" gives "*-*-*" (5), and "##" gives
                        // "##-##-##" (8). Those 5 characters are replaced by the 8-character
                        // string.
                        int matchedCount = getReplaceWord(source, replaceWord, "*").length();
                        replaceWord = getReplaceWord(source, replaceWord, replaceString);
                        replaceCount = replaceWord.length();
                        sb = sb.replace(startWordIndex, startWordIndex + matchedCount, replaceWord);
                        break;
                    }
                }
            }
            // Advancing by the inserted length skips the replacement, so it is never rescanned.
            startWordIndex += replaceCount;
        }

        return sb.toString();
    }

    public static String replaceSensitiveWords(String originalString, String replaceString) {

        StringBuilder sb = new StringBuilder(originalString);
        return replace(sb, 0 , replaceString);

    }

    private static String getReplaceWord(String delDestString, String delString, String replaceString) {
        //這裡不區分英文大小寫
        StringBuilder tmp = new StringBuilder();
        char[] chars = delDestString.toCharArray();
        int len = chars.length;
        int subLen = delString.length();
        int i = 0,j = 0;
        // Consumes source characters until delString's length has been replaced. A character that
        // is found anywhere in delString becomes replaceString, and all others are copied through
        // lowercased.
        while(i < len & j < subLen){
            char tmpChar = Character.toLowerCase(chars[i]);
            int index = delString.indexOf(tmpChar);
            if (index < 0){
                tmp.append(tmpChar);
                i++;
            } else {
                tmp.append(replaceString);
                i++;j++;
            }
        }
        return tmp.toString();
    }
}
