import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runs the slow work of a screen off the paint thread; the screen polls done once per frame.
 * Modes: 0 loads the save slot, 1 writes it, 5 reads the records, 2 sends the purchase SMS,
 * 3 is title item 4.
 */
public final class LoadTask extends Thread {
    /** Armed before each purchase; one armed purchase sends one message. */
    static boolean enabled;
    /** Result of the last purchase: the state it reached, 4 = sent (paid). */
    static int resultCode;
    /** Purchase progress: 1 opening, 2 connection open, 3 sending, 4 sent. */
    static int state;
    /** Address of the purchase message, the first of the last two "/ms" strings. */
    static String address;
    static MessageConnection connection;
    static TextMessage message;
    static String infoLine1;
    static String infoLine2;
    static int stageTimer;
    int mode;
    volatile boolean done;

    LoadTask(int mode) {
        this.mode = mode;
    }

    public void run() {
        try {
            switch (mode) {
                case 0:
                    GameCanvas.openSaveStore();
                    break;
                case 1:
                    GameCanvas.writeSaveStore();
                    break;
                case 2:
                    purchase();
                    break;
                case 5:
                    GameCanvas.loadRecords();
                    break;
                default:
                    // Mode 3 (title item 4): what it does is not in the code; it only finishes.
                    break;
            }
        } catch (Exception e) {
        }
        done = true;
    }

    // Sends the purchase message; resultCode becomes 4 only when the service took it.
    private static void purchase() {
        resultCode = 0;
        if (!enabled) {
            return;
        }
        enabled = false;
        state = 1;
        resultCode = 1;
        address = infoLine1;
        // openMessageConnection sets connection, message and state 2, or returns true.
        if (GameCanvas.openMessageConnection()) {
            resultCode = state;
            return;
        }
        try {
            message.setAddress(address);
            message.setPayloadText(infoLine2);
            state = 3;
            connection.send(message);
            state = 4;
        } catch (IOException e) {
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
        resultCode = state;
    }
}
