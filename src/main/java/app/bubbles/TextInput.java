package app.bubbles;

/**
 * The queue of key events that the menus, dialogs and the game read, and the multi-tap name entry.
 * Keys: 0 left soft key, 1 right soft key, 2 fire, 3 left, 4 right, 5 up, 6 down, 9 clear,
 * the number keys as '0'..'9', '*' and '#'.
 */
public final class TextInput {

    /** Time within which the same key cycles through its letters. */
    private static final long TAP_TIME = 1000L;

    public volatile boolean hasKey;
    /** 0 for a press, 1 for a release of the key that nextChar returned. */
    public int state;
    /** Multi-tap entry into inputText. */
    public boolean active;
    public StringBuffer inputText = new StringBuffer();
    private final String[] letters = new String[10];
    private final char[] keys = new char[32];
    private final int[] types = new int[32];
    private int first;
    private int count;
    private int lastDigit = -1;
    private long lastTapTime;
    private int tapIndex;

    /** keyMap: the letters of the digits 0..9, separated by '^'. */
    public TextInput(String keyMap) {
        int start = 0;
        for (int i = 0; i < letters.length; i++) {
            int end = keyMap.indexOf('^', start);
            if (end < 0) {
                end = keyMap.length();
            }
            letters[i] = keyMap.substring(start, end);
            start = end + 1;
        }
    }

    private static int toKey(int keyCode) {
        switch (keyCode) {
            case -6:
                return 0;
            case -7:
                return 1;
            case -5:
                return 2;
            case -3:
                return 3;
            case -4:
                return 4;
            case -1:
                return 5;
            case -2:
                return 6;
            case -8:
                return 9;
            default:
                if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#') {
                    return keyCode;
                }
                return -1;
        }
    }

    public synchronized void pressKey(int keyCode) {
        int key = toKey(keyCode);
        if (active && key >= '0' && key <= '9') {
            String group = letters[key - '0'];
            long now = System.currentTimeMillis();
            if (key == lastDigit && now - lastTapTime < TAP_TIME && inputText.length() > 0) {
                tapIndex = (tapIndex + 1) % group.length();
                inputText.setCharAt(inputText.length() - 1, group.charAt(tapIndex));
            } else {
                tapIndex = 0;
                inputText.append(group.charAt(0));
            }
            lastDigit = key;
            lastTapTime = now;
        } else if (active) {
            lastDigit = -1;
        }
        queue(key, 0);
    }

    public synchronized void releaseKey(int keyCode) {
        queue(toKey(keyCode), 1);
    }

    private void queue(int key, int type) {
        if (key < 0 || count == keys.length) {
            return;
        }
        int at = (first + count) % keys.length;
        keys[at] = (char) key;
        types[at] = type;
        count++;
        hasKey = true;
    }

    /** Returns the next key and sets state to its event type. */
    public synchronized char nextChar() {
        if (count == 0) {
            return (char) -1;
        }
        char key = keys[first];
        state = types[first];
        first = (first + 1) % keys.length;
        count--;
        hasKey = count > 0;
        return key;
    }

    public synchronized void reset() {
        count = 0;
        hasKey = false;
    }

    public void setActive(boolean active) {
        this.active = active;
        lastDigit = -1;
    }
}
