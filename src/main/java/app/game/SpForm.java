/*
 * Sends this game's save records to a server and downloads save data back, with a small menu form
 * on screen and the network work on a worker thread. init builds the menu entries and a timestamp
 * tag. update reads input, asks for confirmation, then starts a thread whose run method uploads or
 * downloads data in chunks of up to 51200 bytes. The UI side and the worker share mode, chunks,
 * chunkCount, receivedData and oK. update waits until run clears thread, then reads oK to show the
 * result or offer a retry. draw shows either the menu or progress, comparing the chunks still
 * queued against chunkCount.
 */
package app.game;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import app.main.Game;
import ralrarex.common.PathUtil;
import ralrarex.android.frame.RegionConfig;
import ralrarex.android.io.ByteChunkStream;
import ralrarex.android.io.HttpClient;
import ralrarex.android.io.NetworkException;
import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.ConfirmDialog;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.ErrorDetail;
import ralrarex.android.ui.Font;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.SerialBlock;
import ralrarex.android.util.StreamIO;

// セーブデータの送信・受信フォーム
public final class SpForm extends BaseForm implements Runnable {

    /**
     * Soft-key label indices into Game.softKeyLabels, one pair per mode (left, right). setMode
     * indexes this by mode, so mode must stay within 0..2. All three rows are non-null, so the
     * null check in setMode never skips the update.
     */
    private static final int[][] stateSlots = new int[][] { { 0, 3 }, { 0, 0 }, { 0, 0 } };

    /**
     * Frame counter advanced once per update. In the progress text, tick % 16 gives the trailing
     * dots: 0 to 4 gives none, 5 to 8 gives one, 9 to 12 gives two, 13 to 15 gives three.
     */
    private int tick;

    /**
     * Timestamp tag built once in init and sent as the date parameter of every upload request, so
     * all chunks of one visit share the same tag.
     */
    private String cookieheader;

    /**
     * Outcome of the last worker run. run writes it before it clears thread, and update reads it
     * only after thread is null.
     */
    private volatile boolean oK;

    /**
     * 0 = menu, 1 = sending, 2 = receiving. It selects the branch in draw, update and run.
     */
    private int mode;

    /**
     * Menu rows as String[]: [0] entry code, [1] label, then optionally [2] byte size, [3] slot
     * text, [4] value, [5] amount text. A row with only two fields is drawn grey and ignores the
     * select key.
     */
    private Vector entries;

    /**
     * Highlighted menu row. It is also readable and writable through getValue and setValue under
     * key 0x20000.
     */
    private int cursor;

    /**
     * Copy of cursor taken when a transfer is confirmed. buildPayload reads it, so later cursor
     * moves do not change what is sent.
     */
    private int selectedIndex;

    /**
     * Worker thread. It is non-null while a transfer runs, and run sets it back to null as its
     * last step.
     */
    private volatile Thread thread;

    /**
     * Queue of pending work, or null before it is built. Sending holds Object[]{bytes, file name,
     * index}; receiving holds int[]{offset, length}. The head is removed only after its request
     * succeeds, so a retry resumes at the chunk that failed.
     */
    private Vector chunks;

    /**
     * Download buffer sized from the total the server reports. Each chunk is copied in at its own
     * offset.
     */
    private byte[] receivedData;

    /**
     * Number of chunks when the queue was built. Progress is (chunkCount - remaining) * 100 /
     * chunkCount.
     */
    private int chunkCount;

    /**
     * Error text shown or copied by the error entry. It stays null when there was no Throwable,
     * and then init adds no error entry.
     */
    private String errorInfo;

    // 確認の答え (focus 0 = はい)
    private GameScreen2 dialogResult;

    /**
     * Plain form without error text, so the menu has no error entry.
     */
    public SpForm() {
        super(3);
    }

    /**
     * Builds errorInfo from the failure. When HttpClient recorded a URL, the first line is its
     * last path segment without the extension, plus the client's error code; for example a final
     * segment of upload.php gives "upload,<code>". The second line is the exception text, with
     * network or detail codes added.
     */
    public SpForm(Throwable e) {
        super(3);
        errorInfo = null;
        if (e != null) {
            errorInfo = "";
            String s = null;
            if (HttpClient.getLastUrl() != null) {
                s = HttpClient.getLastUrl();
                int i = s.lastIndexOf('/');
                if (i != -1)
                    s = s.substring(i + 1);
                int j = s.lastIndexOf('.');
                if (j != -1)
                    s = s.substring(0, j);
                errorInfo += s + "," + HttpClient.getErrorCode() + "\n";
            }
            // The string form of the exception usually starts with the fully qualified class name.
            // Cutting at the simple name drops the package, so "java.io.IOException: x" becomes
            // "IOException: x".
            String s1 = "" + e;
            String s2 = e.getClass().getName();
            int k = s2.lastIndexOf('.');
            if (k != -1)
                s2 = s2.substring(k + 1);
            k = s1.indexOf(s2);
            if (k != -1)
                s1 = s1.substring(k);
            if (e instanceof NetworkException)
                s1 = s1 + "," + NetworkException.getErrorCode();
            if (e instanceof ErrorDetail)
                s1 = s1 + "," + ErrorDetail.getDetail();
            errorInfo += s1;
        }
    }

    /**
     * Adds one menu row. Codes 0..9 are save slots and 10..19 are suspend slots. Slot l reads
     * settings.strings[l+2 or l+6], strings[l+4 or l+8] and values[l+6 or l+8], and measures
     * record l+1 or l+3. Example: i = 11 gives l = 1 and suspend, so strings[7], strings[9],
     * values[9] and record 4. A value of -1 makes a two-field, unselectable row.
     */
    private void addEntry(int i, String s) {
        if (i >= 0) {
            int j = 0;
            boolean flag = i / 10 == 1;
            int l = i % 10;
            String s1 = gameData.settings.strings[l + (flag ? 6 : 2)];
            String s2 = gameData.settings.strings[l + (flag ? 8 : 4)];
            int i1 = gameData.settings.values[l + (flag ? 8 : 6)];
            if (i1 == -1) {
                entries.addElement(new String[] { String.valueOf(i), s });
            } else {
                RecordStore recordstore = null;
                try {
                    recordstore = RecordStore.open(0);
                    // The slot row shows this record's length as its size. If the store cannot be
                    // opened or read, the size falls back to 0.
                    j = recordstore.length(l + (flag ? 3 : 1));
                } catch (Exception _ex) {
                    j = 0;
                } finally {
                    if (recordstore != null)
                        try {
                            RecordStore.close();
                        } catch (Exception _ex) {
                        }
                }
                entries.addElement(new String[] { String.valueOf(i), s,
                        String.valueOf(j), s1, String.valueOf(i1),
                        s2 });
            }
        } else if (i == -1) {
            // The all-data row shows the sum of every record length. If reading fails partway, the
            // sum keeps what was counted so far.
            int j = 0;
            RecordStore recordstore = null;
            try {
                recordstore = RecordStore.open(0);
                int l1 = recordstore.size();
                for (int i1 = 0; i1 < l1; i1++)
                    j += recordstore.length(i1);

            } catch (Exception _ex) {
            } finally {
                if (recordstore != null)
                    try {
                        RecordStore.close();
                    } catch (Exception _ex) {
                    }
            }
            entries.addElement(new String[] { String.valueOf(i), s,
                    String.valueOf(j) });
        } else if (i == -2)
            entries.addElement(new String[] { String.valueOf(i), s,
                    String.valueOf(0) });
        else
            entries.addElement(new String[] { String.valueOf(i), s,
                    String.valueOf(-1) });
    }

    private void showMessage(String s, String s1) {
        // Without in-game icons a system dialog is used. A tab in the choice text asks for the
        // two-button type 3, and result 4 is mapped to focus 0 (yes), anything else to 1. With no
        // tab, dialogResult is left unchanged.
        if (gameData.icons == null) {
            int i = s1.indexOf('\t') == -1 ? 0 : 3;
            ConfirmDialog confirmdialog = new ConfirmDialog(i, "メッセージ");
            confirmdialog.setMessage(s);
            int j = confirmdialog.show();
            if (i == 3) {
                dialogResult = new GameScreen2(1);
                if (j == 4)
                    dialogResult.focus = 0;
                else
                    dialogResult.focus = 1;
            }
        } else
            showPrompt(s, s1);
    }

    // ゲーム内の選択窓を上に出す. 答えは窓が閉じたあと dialogResult.focus (0 = 最初の選択肢)
    private void showPrompt(String s, String s1) {
        // dialogResult is set at once to the prompt object. update acts on its focus and then
        // clears it.
        dialogResult = GameScreen2.create(s, s1);
        queueAfter(dialogResult);
    }

    // エラー内容を見せて、クリップボードへ写す
    private void copyText(String s) {
        // The clipboard is set through runOnUiThread, so the copy is posted to the UI thread while
        // the dialog below shows the same text.
        app.runOnUiThread(() -> ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("error", s)));
        ConfirmDialog confirmdialog = new ConfirmDialog(0, "エラー内容");
        confirmdialog.setMessage(s);
        confirmdialog.show();
    }

    /**
     * Packs the chosen entry for upload. The header text carries the device id, a version line,
     * the stored error text (settings.strings[10]) and the kind: "system", "all", "autoN" or
     * "saveN", where N = slot + 1. For example, code 11 gives "auto2".
     */
    private void buildPayload() throws IOException {
        int saveIndex = Integer
                .parseInt(((String[]) entries.elementAt(selectedIndex))[0]);
        String cookie = "dev=" + gameData.deviceId + "\nver106\nerr="
                + gameData.settings.strings[10] + "\n";
        String buHeader;
        if (saveIndex == -1)
            buHeader = cookie + "system";
        else if (saveIndex == -2)
            buHeader = cookie + "all";
        else if (saveIndex / 10 == 1)
            buHeader = cookie + "auto" + (saveIndex % 10 + 1);
        else
            buHeader = cookie + "save" + (saveIndex % 10 + 1);
        ByteChunkStream bytechunkstream = new ByteChunkStream();
        // "save0" ヘッダとバージョン
        bytechunkstream.write(115);
        bytechunkstream.write(97);
        bytechunkstream.write(118);
        bytechunkstream.write(101);
        bytechunkstream.write(48);
        bytechunkstream.write(2);
        // A single slot writes its code byte and the record in the length-prefixed form that
        // StreamIO.readPrefixedBytes reads back. If the read fails, the header records the
        // exception and saveIndex becomes -1, so the full dump below is sent instead.
        if (saveIndex >= 0) {
            boolean flag = saveIndex / 10 == 1;
            int l = saveIndex % 10;
            try {
                byte[] d = RecordStore.read(0, l + (flag ? 3 : 1));
                bytechunkstream.write((byte) saveIndex);
                StreamIO.writeBytes(bytechunkstream, d, true);
            } catch (Exception exception) {
                buHeader = buHeader + "\nfailed-read[" + exception.toString()
                        + "]";
                saveIndex = -1;
            }
        }
        // Full dump: the -1 byte, then every record in index order. The receive path writes them
        // back to the same indices.
        if (saveIndex == -1) {
            bytechunkstream.write((byte) saveIndex);
            RecordStore recordstore = null;
            try {
                recordstore = RecordStore.open(0);
                int i1 = recordstore.size();
                for (int j1 = 0; j1 < i1; j1++)
                    StreamIO.writeBytes(bytechunkstream,
                            recordstore.read(j1), true);

            } finally {
                if (recordstore != null)
                    RecordStore.close();
            }
        }
        // For -2 the code byte is followed by two empty blocks. On receive these are read and
        // skipped.
        if (saveIndex == -2) {
            bytechunkstream.write((byte) saveIndex);
            StreamIO.writeBytes(bytechunkstream, null, true);
            StreamIO.writeBytes(bytechunkstream, null, true);
        }
        // Chunk 0 is the header under file "info", index 0. The payload follows in pieces of 51200
        // bytes under "save", numbered from 0. Example: a 120000-byte payload gives pieces of
        // 51200, 51200 and 17600, so chunkCount is 4.
        chunks = new Vector();
        chunks.add(new Object[] { buHeader.getBytes(), "info",
                String.valueOf(0) });
        int k = 0;
        for (int j = 0; j < bytechunkstream.size();) {
            int i1 = bytechunkstream.size() - j;
            if (i1 > 51200)
                i1 = 51200;
            chunks.add(new Object[] {
                    bytechunkstream.readRange(j, i1), "save",
                    String.valueOf(k++) });
            j += 51200;
        }

        chunkCount = chunks.size();
    }
    /**
     * Switches the mode and updates the soft keys from stateSlots.
     */
    private void setMode(int i) {
        mode = i;
        int[] j = stateSlots[mode];
        if (j != null) {
            int k = j[0];
            int l = j[1];
            setSoftKeys(Game.softKeyLabels[k], Game.softKeyLabels[l]);
        }
    }

    @Override
    public final void draw(DrawTarget g) {
        super.draw(g);
        // 描画先 (ゲーム単位の画面バッファ) の中央に 240 四方を置く
        g.translate((g.getCanvas().getWidth() - 240) / 2,
                (g.getCanvas().getHeight() - 240) / 2);
        try {
            boolean flag = gameData.isSending(this);
            if (!flag)
                return;
            int ai[] = new int[12];
            int i = 48;
            for (int k1 = 0; k1 < entries.size(); k1++)
                if (Integer.parseInt(((String[]) entries
                        .elementAt(k1))[0]) >= 0)
                    i += 35;
                else
                    i += 19;

            try {
                byte byte1 = 0;
                GameScreen.drawTitle(g, 220, i, byte1, "セーブデータの送信");
                GameScreen.drawBox(g, 16, 29, 224, i + 29 - 40);
                // With title and box drawn, the fixed layout is used. If either call throws, a box
                // centred on height i is computed instead. In both layouts ai[9]/ai[7] are the
                // inner left/right edges and ai[6]/ai[8] the inner top/bottom edges.
                ai = new int[] { 23, 230, 233, 10, 221, 211, 29, 224, 212, 16, 209, 184 };
            } catch (Exception _ex) {
                ai[0] = 240 / 2 - i / 2 + 15;
                ai[3] = 10;
                ai[1] = ai[3] + 220;
                ai[2] = i + ai[0] - 15;
                ai[9] = ai[3] + 6;
                ai[7] = ai[1] - 6;
                ai[6] = ai[0] + 6;
                ai[8] = ai[2] - 21;
            }
            int i1 = ai[9] + 10;
            int l1 = ai[6] + 6;
            if (mode == 0) {
                // A slot row advances l1 by 16 + 3 + 16 = 35 and any other row by 3 + 16 = 19,
                // matching the height sum above. The last row has no separator.
                for (int i2 = 0; i2 < entries.size(); i2++) {
                    String[] as = (String[]) entries.elementAt(i2);
                    boolean flag1 = as.length > 2;
                    int l = Integer.parseInt(as[0]);
                    String s1 = as[1];
                    int j1 = ai[9] + 10;
                    int k = ai[7] - ai[9] - 20;
                    int i3 = l < 0 ? 0 : 16;
                    if (i2 == cursor) {
                        g.setColor(200, 200, 255);
                        g.fillRect(j1 - 6, l1 - 2, k + 12, i3 + 16);
                    }
                    RegionConfig regionConfig = RegionConfig.obtain();
                    screen.GameScreen.drawItemWithState(g, 3,
                            j1 - 6, l1 - 2, k + 12, 16, 0x20000 | i2, regionConfig.setRect(0, 0, 10,
                                    10 + i3));
                    if (flag1)
                        g.setColor(30, 30, 30);
                    else
                        g.setColor(128, 128, 128);
                    if (l >= 0)
                        g.drawString(s1, i1 + 20, l1
                                + (flag1 ? 0 : 10));
                    else
                        g.drawString(s1, i1, l1);
                    // Size -1 is not printed. (j + 1023) / 1024 rounds up, so 1 byte and 1024
                    // bytes both show "1k", 1025 shows "2k" and 0 shows "0k".
                    if (flag1 && Integer.parseInt(as[2]) != -1) {
                        int j = Integer.parseInt(as[2]);
                        String s2 = (j + 1023) / 1024 + "k";
                        g.drawString(s2, ai[7] - 10, l1, 4);
                    }
                    if (l >= 0) {
                        String s3 = flag1 ? as[3] : "";
                        g.drawString(s3, i1 + 20, l1 + 16);
                    }
                    int j3 = l1 - 2;
                    if (l >= 0)
                        j3 += 8;
                    if (l >= 0) {
                        l1 += 16;
                        // l / 10 picks the icon: 0 for save slots, 1 for suspend slots. Icon
                        // errors are ignored, so a missing icon set does not stop the drawing.
                        int k2 = l / 10;
                        try {
                            gameData.icons.drawIcon(g, i1 - 1, l1 - 8,
                                    4, k2);
                        } catch (Exception _ex) {
                        }
                        if (flag1) {
                            Integer.parseInt(as[4]);
                            long l2 = Long.parseLong(as[5]);
                            g.setPaint(DrawTarget.rgb(30, 30, 30));
                            g.drawString(
                                    formatCurrency("万円", l2), ai[7] - 10, l1, 4);
                        }
                    }
                    // The cursor animation is drawn and then cleared. Errors are ignored because
                    // gameData.icons may be null.
                    if (i2 == cursor && Game.isCursorShown(this)) {
                        try {
                            gameData.icons.animations[2].draw(g, j1 - 8, j3 + 9,
                                    gameData.icons.counter);
                        } catch (Exception _ex) {
                        }
                        try {
                            gameData.icons.animations[2].clear();
                        } catch (Exception _ex) {
                        }
                    }
                    if (i2 < entries.size() - 1) {
                        g.setPaint(DrawTarget.rgb(206, 187, 153));
                        g.drawLine(ai[9] + 2, l1 + 15, ai[7] - 3, l1
                                + 15);
                        l1 += 3;
                    }
                    l1 += 16;
                }

                g.setColor(60, 100, 200);
                g.drawString("送る内容を選んでください", (float) 240 / (float) 2, l1 + 8, 2);
            } else if (mode == 1) {
                int j2 = ai[6] + (ai[8] - ai[6] - 28) / 2;
                Font font = g.getFont();
                g.setColor(30, 30, 30);
                String s4 = Localizer.convertForDisplay("データの送信中");
                String s6 = "";
                for (int i4 = 4; i4 < tick % 16; i4 += 4)
                    s6 += ".";

                // Remaining chunks against the total. Example: 4 total with 1 left gives 75%.
                // Before the queue exists, chunkCount is 0 and the guard shows 0%. After the last
                // chunk the queue is empty and it shows 100%.
                int k4 = chunkCount != 0 ? ((chunkCount - (chunks == null ? 0
                        : chunks.size())) * 100)
                        / chunkCount : 0;
                g.drawString(s4 + s6, 105.0F - font.stringWidth(s4) / 2.0F, j2);
                g.drawString(k4 + "%", 105.0F + font.stringWidth(s4) / 2.0F + 19F, j2);
                j2 += 16;
                g.drawString("電源キーを押さないでください。", (float) 240 / (float) 2, j2, 2);
            } else if (mode == 2) {
                int k2 = ai[6] + (ai[8] - ai[6] - 28) / 2;
                Font font1 = g.getFont();
                g.setColor(30, 30, 30);
                String s5 = Localizer.convertForDisplay("データの受信中");
                String s7 = "";
                for (int j4 = 4; j4 < tick % 16; j4 += 4)
                    s7 += ".";

                int l4 = chunkCount != 0 ? ((chunkCount - (chunks == null ? 0
                        : chunks.size())) * 100)
                        / chunkCount : 0;
                g.drawString(s5 + s7, 105.0F - font1.stringWidth(s5) / 2.0F, k2);
                g.drawString(l4 + "%", 105.0F
                        + font1.stringWidth(s5) / 2.0F + 19F, k2);
                k2 += 16;
                g.drawString("電源キーを押さないでください。", (float) 240 / (float) 2, k2, 2);
            }
            return;
        } finally {
            g.translate(0, 0);
        }
    }

    @Override
    public final boolean init() throws IOException {
        // Rows appear in this order: suspend 1, save 1, suspend 2, save 2, all data, then the
        // error row if one exists.
        super.init();
        setMode(0);
        entries = new Vector();
        addEntry(10, formatLabel("中断ﾃﾞｰﾀ<0>", "1"));
        addEntry(0, formatLabel("ｾｰﾌﾞﾃﾞｰﾀ<0>", "1"));
        addEntry(11, formatLabel("中断ﾃﾞｰﾀ<0>", "2"));
        addEntry(1, formatLabel("ｾｰﾌﾞﾃﾞｰﾀ<0>", "2"));
        addEntry(-1, "全てのﾃﾞｰﾀを送信");
        if (errorInfo != null)
            addEntry(-3, "エラー内容を表示する");
        // Calendar fields 1, 2, 5, 11, 12 and 13 are year, zero-based month (hence + 1), day, hour
        // of day, minute and second. Each part except the year is padded to two digits, so month 3
        // becomes "03". The result has the shape YYYY.MM.DD_hh.mm.ss.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        String s = "" + calendar.get(1);
        String s1 = "" + (calendar.get(2) + 1);
        if (s1.length() == 1)
            s1 = "0" + s1;
        String s2 = "" + calendar.get(5);
        if (s2.length() == 1)
            s2 = "0" + s2;
        String s3 = "" + calendar.get(11);
        if (s3.length() == 1)
            s3 = "0" + s3;
        String s4 = "" + calendar.get(12);
        if (s4.length() == 1)
            s4 = "0" + s4;
        String s5 = "" + calendar.get(13);
        if (s5.length() == 1)
            s5 = "0" + s5;
        cookieheader = s + "." + s1 + "." + s2 + "_" + s3 + "." + s4 + "." + s5;
        return true;
    }

    @Override
    public final int getValue(int i, int j) {
        int k = i & 0xffff0000;
        switch (k) {
            case 131072:
                return cursor;
            default:
                return super.getValue(k, j);
        }
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {
        super.update();
        if (dialogResult != null) {
            if (mode == 0 && dialogResult.focus == 0) {
                int i = Integer
                        .parseInt(((String[]) entries.elementAt(cursor))[0]);
                selectedIndex = cursor;
                chunks = null;
                chunkCount = 0;
                if (i == -4)
                    setMode(2);
                else
                    setMode(1);
                thread = new Thread(this);
                thread.start();
            } else if (mode == 1 || mode == 2)
                if (dialogResult.focus == 0) {
                    thread = new Thread(this);
                    thread.start();
                } else {
                    if (chunks != null)
                        chunks.removeAllElements();
                    chunks = null;
                    setMode(0);
                }
            dialogResult = null;
        }
        // Wraps below Integer.MAX_VALUE so the counter never goes negative.
        tick = (tick + 1) % 0x7fffffff;
        if (mode == 0) {
            if (uiManager.isRepeated(131072)) {
                // Up and down wrap around: with five rows, up from row 0 goes to row 4.
                cursor = (cursor - 1 + entries.size())
                        % entries.size();
            } else if (uiManager.isRepeated(524288)) {
                cursor = (cursor + 1) % entries.size();
            } else {
                if (uiManager.isPressed(1048576)) {
                    String[] as = (String[]) entries.elementAt(cursor);
                    // Two-field rows (empty slots) ignore the press. -3 copies and shows the error
                    // text. Every other code asks for confirmation, and the answer is read in a
                    // later update.
                    if (as.length > 2) {
                        int j = Integer.parseInt(as[0]);
                        if (j != -3) {
                            if (j == -4) {
                                showMessage("セーブデータを受信します", "はい\tいいえ");
                                return true;
                            }
                            if (j == -1)
                                showMessage("全てのデータを送信します", "はい\tいいえ");
                            else if (j == -2)
                                showMessage("まるごと送信します", "はい\tいいえ");
                            else {
                                // 1-based slot number for the message: code 11 gives "2".
                                int k = j % 10 + 1;
                                if (j / 10 == 1)
                                    showMessage(
                                            formatLabel("中断データ<0> を送信します", String
                                                    .valueOf(k)),
                                            "はい\tいいえ");
                                else
                                    showMessage(
                                            formatLabel("セーブデータ<0> を送信します", String
                                                    .valueOf(k)),
                                            "はい\tいいえ");
                            }
                            return true;
                        }
                        copyText(errorInfo);
                    }
                } else {
                    if (Game.isCancelPressed())
                        return cancel();
                }
            }
        } else if (mode == 1) {
            // While the worker lives, just wait. On success, the error text that went into the
            // header is cleared and the game is saved. A save failure is ignored so the completion
            // dialog still shows.
            if (thread != null) {
                return true;
            } else if (oK) {
                gameData.settings.strings[10] = "";
                try {
                    gameData.saveGame();
                } catch (Exception _ex) {
                }
                ConfirmDialog confirmdialog = new ConfirmDialog(0, "完了");
                confirmdialog.setMessage("送信を完了しました。\nご協力ありがとうございます。\n今後もミドリランドを宜しくお願い致します。");
                confirmdialog.show();
                return cancel();
            } else {
                showMessage("エラーが発生しました\n" + Game.getErrorMessage() + "\nリトライしますか？", "はい\tいいえ");
                return true;
            }
        } else if (mode == 2) {
            if (thread != null) {
                return true;
            } else if (oK) {
                try {
                    // A reply of at least 7 bytes starting with 's','a','v','e' is the packaged
                    // format. After skipping four bytes and one more, byte0 is the version and
                    // byte1 the kind, in the order buildPayload wrote them.
                    if (7 <= receivedData.length && receivedData[0] == 's' && receivedData[1] == 'a'
                            && receivedData[2] == 'v' && receivedData[3] == 'e') {
                        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
                                receivedData);
                        bytearrayinputstream.skip(4L);
                        StreamIO.readByte(bytearrayinputstream);
                        byte byte0 = StreamIO.readByte(bytearrayinputstream);
                        byte byte1 = StreamIO.readByte(bytearrayinputstream);
                        System.out.println("上書き開始 " + byte1);
                        // A slot package replaces the save through RecordStore.save. Its summary
                        // is copied into the slot-1 settings positions (values[6], strings[4],
                        // strings[2]), whichever slot it was sent from. The packed value is
                        // ints[7] * 10000 + ints[8] * 100 + ints[9], so 1, 2, 3 gives 10203.
                        if (byte1 >= 0) {
                            byte[] abyte0 = StreamIO.readPrefixedBytes(bytearrayinputstream);
                            RecordStore.save(abyte0);
                            try {
                                SerialBlock block = new SerialBlock(gameData.blockA, gameData.blockB, gameData.blockC, gameData.blockD, gameData.blockE);
                                block.load(abyte0);
                                gameData.settings.values[6] = block.ints[7] * 100 * 100
                                        + block.ints[8] * 100 + block.ints[9];
                                gameData.settings.strings[4] = String.valueOf(block.longs[0]);
                                gameData.settings.strings[2] = block.strings[0];
                                gameData.saveGame();
                            } catch (Exception _ex) {
                            }
                        }
                        // A full dump is accepted only with version byte 2. As many blocks are
                        // read as the local store has records, and each is written to the same
                        // index. Records after index 0 also refresh the matching menu summary.
                        if (byte1 == -1)
                            if (byte0 == 2) {
                                RecordStore recordstore = null;
                                try {
                                    System.out.println("すべてのデータを上書き");
                                    recordstore = RecordStore.open(0);
                                    int k = recordstore.size();
                                    for (int k1 = 0; k1 < k; k1++) {
                                        byte[] abyte1 = StreamIO.readPrefixedBytes(bytearrayinputstream);
                                        recordstore.write(k1, abyte1);
                                        if (k1 != 0)
                                            try {
                                                SerialBlock block = new SerialBlock(gameData.blockA, gameData.blockB, gameData.blockC, gameData.blockD, gameData.blockE);
                                                block.load(abyte1);
                                                System.out.println("上書きのデータ列挙");
                                                System.out.println(k1 + "_1 " + block.ints[7] * 100 * 100
                                                        + block.ints[8] * 100 + block.ints[9]);
                                                System.out.println(k1 + "_2 " + String.valueOf(block.longs[0]));
                                                System.out.println(k1 + "_3 " + block.strings[0]);
                                                System.out.println("上書きのデータ列挙おしまい");
                                                // Maps record index to settings slot as addEntry
                                                // does: 1 to save 1, 2 to save 2, 3 to suspend 1, 4
                                                // to suspend 2. Example: k1 = 4 gives flag true and
                                                // i1 = 1, so values[9], strings[9] and strings[7].
                                                boolean flag = !(k1 != 3 && k1 != 4);
                                                int i1 = k1 != 3 && k1 != 1 ? 1 : 0;
                                                gameData.settings.values[i1 + (flag ? 8
                                                        : 6)] = block.ints[7]
                                                        * 100
                                                        * 100
                                                        + block.ints[8]
                                                        * 100
                                                        + block.ints[9];

                                                gameData.settings.strings[i1
                                                        + (flag ? 8 : 4)] = String
                                                        .valueOf(block.longs[0]);

                                                gameData.settings.strings[i1
                                                        + (flag ? 6 : 2)] = block.strings[0];
                                            } catch (Exception _ex) {
                                            }
                                    }

                                } finally {
                                    if (recordstore != null)
                                        RecordStore.close();
                                }
                                try {
                                    gameData.saveGame();
                                } catch (Exception _ex) {
                                }
                            } else {
                                // With a different version byte nothing is written, and the form
                                // goes back to the menu.
                                ConfirmDialog confirmdialog1 = new ConfirmDialog(2,
                                        "エラー");
                                confirmdialog1.setMessage("データに互換性がありません");
                                confirmdialog1.show();
                                setMode(0);
                                return true;
                            }
                        // The whole-data kind only consumes its two blocks and writes nothing.
                        if (byte1 == -2) {
                            StreamIO.readPrefixedBytes(bytearrayinputstream);
                            StreamIO.readPrefixedBytes(bytearrayinputstream);
                        }
                        bytearrayinputstream.close();
                    } else if (receivedData.length == 0) {
                        ConfirmDialog confirmdialog2 = new ConfirmDialog(0,
                                "失敗");
                        confirmdialog2.setMessage("ファイルが見つかりません。");
                        confirmdialog2.show();
                        setMode(0);
                        return true;
                    } else {
                        // Any other reply is taken as one raw save record and applied like the
                        // slot case.
                        RecordStore.save(receivedData);
                        SerialBlock block1 = new SerialBlock(gameData.blockA, gameData.blockB, gameData.blockC, gameData.blockD, gameData.blockE);
                        block1.load(receivedData);
                        gameData.settings.values[6] = block1.ints[7] * 100 * 100
                                + block1.ints[8] * 100 + block1.ints[9];
                        gameData.settings.strings[4] = String.valueOf(block1.longs[0]);
                        gameData.settings.strings[2] = block1.strings[0];
                        gameData.saveGame();
                    }
                } catch (Exception _ex) {
                }
                ConfirmDialog confirmdialog3 = new ConfirmDialog(0, "完了");
                confirmdialog3.setMessage("受信完了しました。");
                confirmdialog3.show();
                return cancel();
            } else {
                // On yes, the retry keeps the remaining queue and receivedData, so only missing
                // ranges are fetched.
                showMessage("エラーが発生しました\nリトライしますか？", "はい\tいいえ");
                return true;
            }
        }
        return true;
    }

    @Override
    public final void setValue(int i, int j) {
        int k = i & 0xffff0000;
        switch (k) {
            case 131072:
                cursor = j;
                break;
            default:
                super.setValue(k, j);
                break;
        }
    }

    @Override
    public final boolean finishStop() {
        return true;
    }

    @Override
    public final boolean isDead() {
        // Always reports true, after letting the base class run its own check.
        super.isDead();
        return true;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException interruptedexception) {
        }
        try {
            if (mode == 1) {
                // Each chunk is posted with its file name, index and the shared date tag. After a
                // success its bytes are dropped and the head is removed, so a retry starts at the
                // first chunk not yet sent.
                String s = PathUtil.saveUrl
                        + "&ver=106";
                System.out.println(s);
                if (chunks == null)
                    buildPayload();
                for (; chunks.size() > 0; chunks
                        .removeElementAt(0)) {
                    Object[] aobj = (Object[]) chunks.elementAt(0);
                    HttpClient
                            .request(
                                    s
                                            + "&file="
                                            + aobj[1]
                                            + "&index="
                                            + aobj[2]
                                            + "&date=("
                                            + cookieheader
                                            + ")",
                                    (byte[]) aobj[0],
                                    true);
                    aobj[0] = null;
                }
            } else if (mode == 2) {
                String s1 = PathUtil.saveUrl
                        + "&ver=106&load=save.bin";
                // The first request asks only for the total size and parses the reply as a decimal
                // number. A negative size fails. The size is then split into ranges of at most
                // 51200 bytes; 60000 gives {0, 51200} and {51200, 8800}.
                if (chunks == null) {
                    byte[] abyte0 = HttpClient.request(s1
                            + "&size=1",
                            (byte[]) null, false);
                    // 応答が "NG" で始まれば失敗
                    if (1 < abyte0.length && abyte0[0] == 78
                            && abyte0[1] == 71)
                        throw new IOException();
                    int i = Integer.parseInt(new String(abyte0));
                    if (i < 0)
                        throw new IOException();
                    receivedData = new byte[i];
                    chunks = new Vector();
                    for (int j = 0; j < i;) {
                        int i1 = 51200;
                        if (i - j < i1)
                            i1 = i - j;
                        chunks.add(new int[] { j, i1 });
                        j += i1;
                    }

                    chunkCount = chunks.size();
                }
                for (; chunks.size() > 0; chunks.removeElementAt(0)) {
                    int ai[] = (int[]) chunks.elementAt(0);
                    byte[] abyte1 = HttpClient.request(
                            (s1 + "&pos=" + ai[0])
                                    + "&len=" + ai[1],
                            (byte[]) null, false);
                    if (1 < abyte1.length && abyte1[0] == 78
                            && abyte1[1] == 71)
                        throw new IOException();
                    // A reply longer than the requested range fails. A shorter one is copied as it
                    // is, and the rest of that range stays zero.
                    if (abyte1.length > ai[1])
                        throw new IOException();
                    System.arraycopy(abyte1, 0, receivedData, ai[0],
                            abyte1.length);
                }
            }
            // Set before thread is cleared, so update never reads an outcome from an earlier run.
            oK = true;
        } catch (Throwable throwable) {
            oK = false;
        }
        thread = null;
    }

    @Override
    public final String toString() {
        return "SpForm:" + mode;
    }
}
