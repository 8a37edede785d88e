import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Multi-tap text entry driven by the numeric keypad.
 */
public final class TextEntry {
    /**
     * Index 0 belongs to key 1 and index 9 to key 0. Repeated presses cycle through the string,
     * whose last character is the digit itself.
     */
    public String[] keyMap = new String[10];
    private String committed = "";
    public String pending = "";

    private int multiTapTimeout = 1000;
    /**
     * Both 65000 and -1 lie outside 0..9, so the next digit always starts a new letter.
     */
    private int lastKey = 65000;
    private long lastKeyTime;
    private int cycleIndex;
    /**
     * A value of 0 disables the length checks in tick.
     */
    private int maxLength = 15;

    public boolean enabled = false;
    public boolean cursorVisible = true;


    // Key flags.
    private boolean key1Pressed = false;
    private boolean key2Pressed = false;
    private boolean key3Pressed = false;
    private boolean key4Pressed = false;
    private boolean key5Pressed = false;
    private boolean key6Pressed = false;
    private boolean key7Pressed = false;
    private boolean key8Pressed = false;
    private boolean key9Pressed = false;
    private boolean key0Pressed = false;
    private boolean starPressed = false;
	private boolean hashPressed = false;

    /**
     * latin false selects the Cyrillic map. multiTapTimeout is compared against tick times in
     * milliseconds.
     */
    public TextEntry(int maxLen, int multiTapTimeout, boolean latin) {
    
		if (!latin) {
		keyMap[0] = ".,!-:1";
        keyMap[1] = "АБВГ2";
        keyMap[2] = "ДЕЖЗ3";
        keyMap[3] = "ИЙКЛ4";
        keyMap[4] = "МНОП5";
        keyMap[5] = "РСТУ6";
        keyMap[6] = "ФХЦЧ7";
        keyMap[7] = "ШЩЪЫ8";
        keyMap[8] = "ЬЭЮЯ9";
        keyMap[9] = " 0";
		}
		else { 
		keyMap[0] = ".,!-:1";
        keyMap[1] = "ABC2";
        keyMap[2] = "DEF3";
        keyMap[3] = "GHI4";
        keyMap[4] = "JKL5";
        keyMap[5] = "MNO6";
        keyMap[6] = "PQRS7";
        keyMap[7] = "TUV8";
        keyMap[8] = "WXYZ9";
        keyMap[9] = " 0";
		}

        committed = "";
        pending = "";

        lastKey = 65000;
        cycleIndex = 0;
        this.maxLength = maxLen;
        this.multiTapTimeout = multiTapTimeout;
    }

    /**
     * Paint the string entereted so far.
     * @param g The graphics context to paint on.
     * @param x x position of text, with anchor
     * @param y y position of text, with anchor
     * @param anchor See Graphics class.
     
     */
    public final void paint(Graphics g, int x, int y, int anchor) {
        if(!enabled) return;

        if(cursorVisible) {
            // Calculate the cursors position.
            int cursorX = x + BitmapFont.measureWidth(committed);

            // And draw it.
            g.setColor(0xFFFFFF);
            g.drawLine(cursorX, y, cursorX, y + BitmapFont.lineHeight());
        }


        // Then draw the text.
        BitmapFont.drawString(getText(), x, y, anchor);
    }

    /**
     * Update the editor state. Call this in your top level tick() method.
     * @param time The current time in milliseconds.
     */
    public final void tick(long time) {		
        // Check to see if we are past the cyclic timeout.
        if(lastKeyTime + multiTapTimeout < time) {
            // Reset lastKey to a value outside the valid range, so that
            // the next press of the same key starts a new letter.
            lastKey = -1;
            // Also, commit the currently cycling letter, and restart the
            // cycle from the first letter. Of course we will only do this
            // if adding another letter would not put the display string
            // over the maximum legnth.
            if(maxLength == 0 || maxLength - 1 > committed.length()) {
                // With maxLength 15, a commit happens only while committed holds at most 13
                // characters, so committed tops out at 14.
                committed = committed + pending;
                pending = "";
            }
        }

        // Now check for key presses.
        int key = -2;

        // Only one digit is consumed per tick, key 1 first. Other flags wait for later ticks.
        if(key1Pressed)      { key = 0; key1Pressed = false; }
        else if(key2Pressed) { key = 1; key2Pressed = false; }
        else if(key3Pressed) { key = 2; key3Pressed = false; }
        else if(key4Pressed) { key = 3; key4Pressed = false; }
        else if(key5Pressed) { key = 4; key5Pressed = false; }
        else if(key6Pressed) { key = 5; key6Pressed = false; }
        else if(key7Pressed) { key = 6; key7Pressed = false; }
        else if(key8Pressed) { key = 7; key8Pressed = false; }
        else if(key9Pressed) { key = 8; key9Pressed = false; }
        else if(key0Pressed) { key = 9; key0Pressed = false; }

        if(key >= 0) {
            // Test to see that the key is against the same key
            // as last time. This means you have cycled. Also test
            // to ensure that adding a letter won't put you over the
            // maximum length of the display string. If not we will commit
            // the currently cycling letter regardless.

            if(lastKey != key && (maxLength == 0 || maxLength - 1 > committed.length())) {
                // A different key restarts the cycle and commits the previous pending letter.
                cycleIndex = 0;
                committed = committed + pending;
                pending = keyMap[key].substring(cycleIndex, cycleIndex + 1);
            }
            else {
                // The same key, or any key at the length limit, replaces the pending letter with
                // the next one and wraps around. For "ABC2" that gives A, B, C, 2, A.
                cycleIndex++;
                if(cycleIndex >= keyMap[key].length()) cycleIndex = 0;
                pending = keyMap[key].substring(cycleIndex, cycleIndex + 1);
            }

            // This press starts a new timeout window.
            lastKeyTime = time;
            lastKey = key;
        }

        if(starPressed) {
            // Star first discards the pending letter. Only when nothing is pending does it delete
            // the last committed character.
            if(pending.length() > 0) {
                pending = "";
                cycleIndex = 0;
                lastKey = -1;
            }
            else {
                if(committed.length() > 0) {
                    committed = committed.substring(0, committed.length() - 1);
                    cycleIndex = 0;
                    lastKey = -1;
                }
            }
            starPressed = false;
        }     
		
		
		if(hashPressed) {
            // Hash commits at once, up to maxLength.
            if(maxLength == 0 || committed.length() < maxLength) committed = committed + pending;
            pending = "";
            hashPressed = false;
        }
    }


    /**
     * Get the text entered so far.
     */
    public final String getText() {
        // The pending letter is hidden while committed plus pending is longer than maxLength.
        if((committed + pending).length() > maxLength) return committed;
        else return committed + pending;
    }
	

    /**
     * Call this from the canvas to funnel key presses to the text editor.
     */
    public final void keyPressed(int key) {
        // Presses only set flags here. They take effect on the next tick.
        if(!enabled) return;

        if(key == Canvas.KEY_NUM1)
            key1Pressed = true;
        else if(key == Canvas.KEY_NUM2)
            key2Pressed = true;
        else if(key == Canvas.KEY_NUM3)
            key3Pressed = true;
        else if(key == Canvas.KEY_NUM4)
            key4Pressed = true;
        else if(key == Canvas.KEY_NUM5)
            key5Pressed = true;
        else if(key == Canvas.KEY_NUM6)
            key6Pressed = true;
        else if(key == Canvas.KEY_NUM7)
            key7Pressed = true;
        else if(key == Canvas.KEY_NUM8)
            key8Pressed = true;
        else if(key == Canvas.KEY_NUM9)
            key9Pressed = true;
        else if(key == Canvas.KEY_NUM0)
            key0Pressed = true;
        else if(key == Canvas.KEY_STAR || key == '*')
            starPressed = true;
		else if(key == Canvas.KEY_POUND || key == '#')
            hashPressed = true;
    }
    

    /**
     * Call this from the canvas to funnel key releases to the text editor.
     */
    public final void keyReleased(int key) {
        // A press is cleared by the tick that reads it, so a key released before that tick still
        // counts. Releases clear only flags left while the entry is off.
        if(enabled) return;

        if(key == Canvas.KEY_NUM1)
            key1Pressed = false;
        else if(key == Canvas.KEY_NUM2)
            key2Pressed = false;
        else if(key == Canvas.KEY_NUM3)
            key3Pressed = false;
        else if(key == Canvas.KEY_NUM4)
            key4Pressed = false;
        else if(key == Canvas.KEY_NUM5)
            key5Pressed = false;
        else if(key == Canvas.KEY_NUM6)
            key6Pressed = false;
        else if(key == Canvas.KEY_NUM7)
            key7Pressed = false;
        else if(key == Canvas.KEY_NUM8)
            key8Pressed = false;
        else if(key == Canvas.KEY_NUM9)
            key9Pressed = false;
        else if(key == Canvas.KEY_NUM0)
            key0Pressed = false;
        else if(key == Canvas.KEY_STAR || key == '*')
            starPressed = false;
		else if(key == Canvas.KEY_POUND || key == '#')
            hashPressed = false;
    }
}
