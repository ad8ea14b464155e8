/*
 * Turns the key events of a keyboard-style barcode scanner into text. The caller passes every
 * KeyEvent to parseKeyEvent, which updates the shift state, maps each key-down to a character and
 * appends it to a shared buffer. An Enter key-down hands the buffered text to the listener and
 * empties the buffer. Shift state is one field set by both the key-down and the key-up of either
 * shift key, so events must arrive in order. After onDestroy, scans are still buffered but never
 * delivered.
 */
package cn.com.bratetec.nzpos.hardware.scan;

import android.util.Log;
import android.view.KeyEvent;

/**
 * 键盘扫码工具类
 */
public class ScanCodeKeyEventHelper {

    private OnScanSuccessListener mOnScanSuccessListener;
    /**
     * Holds characters since the last Enter; any keys typed before a scan begins end up at the
     * front of that scan's result.
     */
    private StringBuffer mStringBufferResult;
    /**
     * True while a shift key is held; selects upper-case letters and shifted symbols.
     */
    private boolean mCaps;

    public ScanCodeKeyEventHelper(OnScanSuccessListener listener) {
        mOnScanSuccessListener = listener;
        mStringBufferResult = new StringBuffer();
    }

    public void parseKeyEvent(KeyEvent event) { //传入键盘事件
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Runs before the key-down filter so that the key-up releasing shift can clear the flag.
        checkLetterStatus(keyCode, action);
        Log.e("===keyCode==", keyCode + "===" + action);
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (mOnScanSuccessListener != null) {
                    //扫描结束,回调接口,mStringBufferResult就是结果.
                    mOnScanSuccessListener.onScanSuccess(mStringBufferResult.toString());
                }
                // Cleared after delivery so the next scan starts empty; an Enter with nothing
                // buffered delivers an empty string.
                mStringBufferResult.setLength(0);
            }
            // Enter maps to 0 in keyValue, so it is never appended to the new scan.
            char aChar = getInputCode(keyCode);
            if (aChar != 0) {
                mStringBufferResult.append(aChar);
            }
        }
    }

    /**
     * 检查输入字母大小写
     */
    private void checkLetterStatus(int keyCode, int action) {
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            // Pressing either shift key sets caps and releasing either clears it, even if the
            // other is still held.
            mCaps = action == KeyEvent.ACTION_DOWN;
        }
    }

    /**
     * @param keyCode 获取到 keyCode
     * @return 返回 键码 对应字符
     */
    private char getInputCode(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            char base = (mCaps ? 'A' : 'a');
            // Letter codes are consecutive, so the offset from KEYCODE_A picks the letter; e.g.
            // KEYCODE_C with caps false gives 'a' + 2 = 'c'.
            return (char) (base + (keyCode - KeyEvent.KEYCODE_A));
        } else {
            return keyValue(keyCode, mCaps);
        }
    }

    private char keyValue(int keyCode, boolean caps) {
        // Shifted values follow a US layout; numpad keys ignore shift.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                return caps ? ')' : '0';
            case KeyEvent.KEYCODE_1:
                return caps ? '!' : '1';
            case KeyEvent.KEYCODE_2:
                return caps ? '@' : '2';
            case KeyEvent.KEYCODE_3:
                return caps ? '#' : '3';
            case KeyEvent.KEYCODE_4:
                return caps ? '$' : '4';
            case KeyEvent.KEYCODE_5:
                return caps ? '%' : '5';
            case KeyEvent.KEYCODE_6:
                return caps ? '^' : '6';
            case KeyEvent.KEYCODE_7:
                return caps ? '&' : '7';
            case KeyEvent.KEYCODE_8:
                return caps ? '*' : '8';
            case KeyEvent.KEYCODE_9:
                return caps ? '(' : '9';
            case KeyEvent.KEYCODE_GRAVE:
                return caps ? '~' : '`';
            case KeyEvent.KEYCODE_MINUS:
                return caps ? '_' : '-';
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                return '-';
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                return '+';
            case KeyEvent.KEYCODE_EQUALS:
                return caps ? '+' : '=';
            case KeyEvent.KEYCODE_NUMPAD_EQUALS:
                return '=';
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return caps ? '{' : '[';
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return caps ? '}' : ']';
            case KeyEvent.KEYCODE_BACKSLASH:
                return caps ? '|' : '\\';
            case KeyEvent.KEYCODE_SEMICOLON:
                Log.e("====",caps+"+++"+keyCode );
                return caps ? ':' : ';';
            case KeyEvent.KEYCODE_APOSTROPHE:
                return caps ? '"' : '\'';
            case KeyEvent.KEYCODE_SLASH:
                return caps ? '?' : '/';
            case KeyEvent.KEYCODE_COMMA:
                return caps ? '<' : ',';
            case KeyEvent.KEYCODE_PERIOD:
                return caps ? '>' : '.';
        }
        // Any unmapped key, including Enter, shift and space, yields 0, which parseKeyEvent drops.
        return 0;
    }

    public void onDestroy() {
        mOnScanSuccessListener = null;
    }
}
