/*
 * Holds the static state and helpers that a game's screens share. Add methods append rows to
 * fixed-size parallel tables at running counters, and layoutMessage wraps and pages text into
 * textLines. Drawing helpers copy regions of preloaded sheet images onto a DrawTarget, and
 * getAffinity grades a pairing from several lookup tables. Every field is static, so all callers
 * share one copy. The sheets, tables and random must be assigned before any method that reads them
 * runs. No method here resets the append counters or checks them against array sizes.
 */
package app.game;

import java.util.Random;
import ralrarex.android.task.Job;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.ImageBuffer;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.TextUtil;

public class BaseForm extends Job {

    static int bonusPhase;
    static int textCount;
    static int textPos;
    static int textSize;
    static int textSpacing;
    static int textAlign;
    static String textSpeaker;
    static int animTick;
    static String pendingMessage;
    static int messageTimer;
    static int messageActive;
    static int particleCount;
    static int costCount;
    static int showCount;
    static int blinkTimer;
    static int specialFlag;
    static int designCount;
    static int gameState;
    static int logPos;
    static int logCount;
    static int noticeCount;
    static int gameMode;
    static ImageBuffer barSheet;
    static int choiceMode;
    static ImageBuffer arrowSheet;
    static Random random;
    /**
     * Six grade labels, localized once when the class loads; getAffinity returns an index in 0..5
     * into this array.
     */
    static String[] gradeNames = {localize("普通"), localize("良い"), localize("傑作"), localize("微妙"), localize("悪い"),
            localize("絶妙")};
    /**
     * Per-index source x, source y and width of a bar region in barSheet, which drawHeroCard draws
     * at a fixed height of 10.
     */
    static int[] barU = new int[96];
    static int[] barV = new int[96];
    static int[] barW = new int[96];
    static int textCursor = -1;
    /**
     * Holds 80 lines; layoutMessage replaces this array on every call, and the wrapped lines plus
     * their trailing blank lines must fit in it.
     */
    static String[] textLines = new String[80];
    /**
     * The effect tables have 16 slots; a slot is free while its effectActive entry is 0.
     */
    static String[] effectLabels = new String[16];
    static int[] effectValues = new int[16];
    static int[] effectActive = new int[16];
    static int[] effectState = new int[16];
    /**
     * The bandGain arrays run parallel and are indexed by particleCount; addParticle stores a
     * position in A and B and fixed starting values in the rest.
     */
    static int[] bandGainA;
    static int[] bandGainB;
    static int[] bandGainC;
    static int[] bandGainD;
    static int[] bandGainE;
    static int[] bandGainF;
    static int[] bandGainG;
    static int[] bandGainH;
    static int[] bandGainI;
    static int[][] dialogFlags;
    static String[] dialogNames;
    static String[] dialogTexts;
    static int[][] dialogRects;
    static int[] channelStateC;
    static String[] channelNamesA;
    static int[] channelStateD;
    static byte[] bodyUnlocked;
    static int[] cellYs;
    static int[] entryGroup;
    /**
     * Type codes per cell and part; getAffinity uses them as indexes into a six-slot tally, so
     * stored values must stay within 0..5.
     */
    static byte[][] sampleDataB;
    static byte[][] pairType;
    static int[] partIndexes;
    static String[] partNames;
    static int[] horseWeight;
    /**
     * A zero entry marks a free slot for addHitEffect.
     */
    static int[] eventQueue;
    static int[] eventArgs;
    static int[] eventArgs2;
    static String[] commandNames;
    static int[][] commandTableC;
    static int[] commandStateA;
    static int[] commandStateC;
    static int[] commandStateD;
    static int[] logKind;
    static String[] instrumentNamesB;
    static int[] instrumentStateK;
    static int[] instrumentStateL;
    static int[] instrumentStateM;
    static String[] instrumentNamesC;
    static int[] instrumentStateN;
    static int[] instrumentStateO;
    static int[] heroSlots;
    static ImageBuffer[] backgroundSheet;
    static ImageBuffer[] charSheet;
    static ImageBuffer[] bodySheets;
    static ImageBuffer[] faceSheets;
    static int[][] sinTable;

    /**
     * Appends at logCount with kind 2 and does not check bounds, so a full table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void addLogEntry(String description, int stateK, int stateL) {
        logKind[logCount] = 2;
        instrumentNamesB[logCount] = description;
        instrumentStateK[logCount] = stateK;
        instrumentStateL[logCount] = stateL;
        logCount++;
    }

    /**
     * Takes col and row as 1-based and stores them 0-based, so col 1, row 3 is saved as 0, 2;
     * commandStateA starts at -1, and each commandTableC row needs at least five columns.
     */
    public static void addUnitEntry(String name, int col, int row, int attack, int speed, int defense, int magic, int skills) {
        commandNames[designCount] = name;
        commandStateC[designCount] = col - 1;
        commandStateD[designCount] = row - 1;
        commandStateA[designCount] = -1;
        commandTableC[designCount][0] = attack;
        commandTableC[designCount][1] = speed;
        commandTableC[designCount][2] = defense;
        commandTableC[designCount][3] = magic;
        commandTableC[designCount][4] = skills;
        designCount++;
    }

    /**
     * Appends at costCount; the first flag column always starts at 0, and the rest store the given
     * attributes and cell rectangle.
     */
    public static void addDialogEntry(String name, int kindAttr, int attrA, int attrB, int attrC,
                               int cellX, int cellY, int cellW, int cellH, String text) {
        dialogNames[costCount] = name;
        dialogFlags[costCount][0] = 0;
        dialogFlags[costCount][1] = kindAttr;
        dialogFlags[costCount][2] = attrA;
        dialogFlags[costCount][3] = attrB;
        dialogFlags[costCount][4] = attrC;
        dialogRects[costCount][0] = cellX;
        dialogRects[costCount][1] = cellY;
        dialogRects[costCount][2] = cellW;
        dialogRects[costCount][3] = cellH;
        dialogTexts[costCount] = text;
        costCount++;
    }

    /**
     * Splits text into textLines, where width is counted in units of 12 pixels and lineHeight is
     * the number of lines per page. A '|' forces a line break. A '/' ends the line and pads with
     * blanks to the next page boundary. Otherwise a line breaks once its measured width reaches
     * the limit.
     */
    public static void layoutMessage(String text, int align, int resetFlag, int width, int lineHeight, String speaker, int size, int spacing) {
        Font toolkit = GameView.getInstance().getCanvas().getFont();
        boolean done = false;
        textCount = 0;
        textCursor = -1;
        textSpeaker = speaker;
        // The speaker code "-2" is replaced by a fixed localized name; any other speaker string is
        // stored unchanged.
        if (speaker.equals("-2")) {
            textSpeaker = Localizer.convertForDisplay("秘山ひしょ子");
        }

        textSize = size;
        textSpacing = spacing;
        textLines = new String[80];
        int pos = 0;
        int lineStart = 0;
        int prevSpace = 0;

        do {
            // Reaching the end flushes whatever remains, even an empty string, so a message always
            // has at least one line.
            if (pos >= text.length()) {
                textLines[textCount++] = text.substring(lineStart, pos);
                done = true;
            } else {
                // Outside Japanese, the index of the latest space is remembered as a word-break
                // point; the prevSpace > 0 test means a space at index 0 is never used.
                if (!Localizer.isJapanese() && text.substring(pos, pos + 1).equals(" ")) {
                    prevSpace = pos;
                }

                if (text.substring(pos, pos + 1).equals("|")) {
                    textLines[textCount++] = text.substring(lineStart, pos);
                    lineStart = pos + 1;
                } else if (text.substring(pos, pos + 1).equals("/")) {
                    textLines[textCount++] = text.substring(lineStart, pos);
                    // pad the current page with empty lines
                    if (textCount % lineHeight != 0) {
                        int padCount = lineHeight - textCount % lineHeight;

                        for (int j = 0; j < padCount; j++) {
                            textLines[textCount++] = "";
                        }
                    }

                    lineStart = pos + 1;
                } else if (toolkit.stringWidth(text.substring(lineStart, pos)) >= width * 12) {
                    // When the text has passed the limit, it breaks at the last space if there is
                    // one. Otherwise the character at pos - 1 is cut off and starts the next line.
                    if (toolkit.stringWidth(text.substring(lineStart, pos)) > width * 12) {
                        if (!Localizer.isJapanese() && prevSpace > 0) {
                            textLines[textCount++] = text.substring(lineStart, prevSpace);
                            lineStart = prevSpace + 1;
                            prevSpace = 0;
                        } else {
                            textLines[textCount++] = text.substring(lineStart, pos - 1);
                            lineStart = pos - 1;
                        }
                    } else if (!Localizer.isJapanese() && prevSpace > 0) {
                        textLines[textCount++] = text.substring(lineStart, prevSpace);
                        lineStart = prevSpace + 1;
                        prevSpace = 0;
                    } else {
                        textLines[textCount++] = text.substring(lineStart, pos);
                        lineStart = pos;
                    }
                }
            }

            ++pos;
        } while (!done);

        // Writes lineHeight blank lines after the last line, so a page that reads past the end
        // gets empty strings; this needs textCount + lineHeight <= 80.
        for (int j = 0; j < lineHeight; ++j) {
            textLines[textCount + j] = "";
        }

        textPos = 0;
        textAlign = align;
        // Only resetFlag 1 rewinds logPos and sets choiceMode to 14; addDialog passes 0, which
        // leaves both untouched.
        if (resetFlag == 1) {
            logPos = 0;
            choiceMode = 14;
        }

    }

    /**
     * Picks one of seven frames from timer / 2 % 7, so each frame lasts two ticks and the cycle
     * repeats every 14 ticks. Each region is offset by about half its size, so it stays centred on
     * (cacheX, cacheY). Frame 5 draws two 38x38 regions on top of each other.
     */
    public static void drawRankIcon(DrawTarget r, int cacheX, int cacheY, int timer) {
        int comboRate = timer / 2 % 7;
        if (comboRate == 0) {
            r.drawRegion(charSheet[5], cacheX - 1, cacheY - 1, 0, 0, 3, 3);
        } else if (comboRate == 1) {
            r.drawRegion(charSheet[5], cacheX - 5, cacheY - 5, 0, 3, 11, 11);
        } else if (comboRate == 2) {
            r.drawRegion(charSheet[5], cacheX - 9, cacheY - 9, 0, 14, 19, 19);
        } else if (comboRate == 3) {
            r.drawRegion(charSheet[5], cacheX - 19, cacheY - 19, 19, 0, 38, 38);
        } else if (comboRate == 4) {
            r.drawRegion(charSheet[5], cacheX - 19, cacheY - 19, 57, 0, 38, 38);
        } else if (comboRate == 5) {
            r.drawRegion(charSheet[5], cacheX - 19, cacheY - 19, 57, 0, 38, 38);
            r.drawRegion(charSheet[5], cacheX - 19, cacheY - 19, 95, 0, 38, 38);
        } else if (comboRate == 6) {
            r.drawRegion(charSheet[5], cacheX - 19, cacheY - 19, 95, 0, 38, 38);
        }

    }

    /**
     * Draws a box centred on (120, 120) and shifted down by dA. It starts with a 1-pixel border
     * fill and a tiled body, then adds an 18-pixel title band whose pattern scrolls, and finally
     * draws userId in the band with anchor 2.
     */
    public static void drawDialogBox(DrawTarget rec, int width, int height, int dA, String userId) {
        rec.setColor(103, 85, 69);
        rec.fillRect(120 - width / 2 - 1, 120 - height / 2 - 1 + dA, width + 2, height + 2 - 1);
        rec.clipRect((float) (120 - width / 2), (float) (120 - height / 2 + dA), (float) width, (float) (height - 1));

        int i;
        // Draws width / 20 + 1 strips, each 20 pixels wide, so the clip always has the right edge
        // covered; for width 100, six strips span 120 pixels.
        for (i = 0; i < width / 20 + 1; ++i) {
            // 对话框背景
            rec.drawRegion(backgroundSheet[5], 120 - width / 2 + i * 20, 120 - height / 2 + dA, 0, 0, 20, 240);
        }

        rec.resetClip();
        rec.clipRect(120 - width / 2 + 1, 120 - height / 2 + dA + 1, width - 2, 18.0F);
        // The scroll offset animTick / 4 % 9 moves the band 0 to 8 pixels left and repeats every
        // 36 ticks; the second draw fills the 10 pixels beyond the first 240-pixel region.
        rec.drawRegion(backgroundSheet[0], 120 - width / 2 + 1 - animTick / 4 % 9, 120 - height / 2 + dA + 1, 0, 47, 240, 18);
        // 对话框流动底纹
        rec.drawRegion(backgroundSheet[0], 120 - width / 2 + 1 - animTick / 4 % 9 + 240, 120 - height / 2 + dA + 1, 0, 47, 10, 18);
        rec.resetClip();
        rec.setColor(254, 253, 248);
        rec.drawString(userId, 120.0F, 120 - height / 2 - 1 + dA + 15 - 12 + 1, 2);
        // Restores black so later text drawing is not left in the title colour.
        rec.setColor(0, 0, 0);
    }

    /**
     * Builds sum from the channelStateD value of aseru_no and the weights of the chosen parts,
     * then maps sum to a grade. Type codes from sampleDataB and pairType can then override that
     * grade.
     */
    public static int getAffinity(int aseru_no, int murder1, int murder2, int flag) {
        int sum = 0;
        sum += channelStateD[aseru_no];
        if (murder1 > 0) {
            sum += horseWeight[murder1];
        }

        // With no second part, 30% of the first part's weight is added again by integer division;
        // horseWeight[murder1] is read here even when murder1 is 0.
        if (murder2 > 0) {
            sum += horseWeight[murder2];
        } else {
            sum += horseWeight[murder1] * 30 / 100;
        }

        int result = 0;
        // The ranges map 0-3 to 4, 4-5 to 3, 6 to 5, 7-9 to 0, 10 to 5, 11-12 to 1 and 13 or more
        // to 2; a negative sum keeps 0. Example: a channel value of 2, a weight of 5 and no second
        // part give 2 + 5 + 1 = 8, which is grade 0.
        if (sum >= 0 && sum <= 3) {
            result = 4;
        } else if (sum >= 4 && sum <= 5) {
            result = 3;
        } else if (sum >= 6 && sum <= 6) {
            result = 5;
        } else if (sum >= 7 && sum <= 9) {
            result = 0;
        } else if (sum >= 10 && sum <= 10) {
            result = 5;
        } else if (sum >= 11 && sum <= 12) {
            result = 1;
        } else if (sum >= 13) {
            result = 2;
        }

        if (flag == 1) {
            String str1 = "--組み合わせ 結果" + sum + " " + gradeNames[0];
            String[] channelNames = channelNamesA;
            if (murder1 > 0) {
                String[] names = partNames;
            }

            if (murder2 > 0) {
                String[] names = partNames;
            }
        }

        // Tallies three type codes: cell with part 1, cell with part 2, and the pair; index 0 is
        // read when a part is 0.
        int s0 = sampleDataB[aseru_no][murder1];
        int s1 = sampleDataB[aseru_no][murder2];
        int side = pairType[murder1][murder2];
        int[] counts = new int[6];
        counts[s0]++;
        counts[s1]++;
        counts[side]++;
        // The blocks run in order, so a later one overwrites an earlier special, and codes 0 and 3
        // never trigger one. Codes {4,1,0} give 5. Codes {1,1,0} give 2. Codes {2,0,0} give 1.
        // Codes {0,0,3} keep the sum-based grade.
        int special = -1;
        if (counts[4] > 0) {
            if (counts[4] < 2 && counts[1] > 0) {
                special = 5;
            } else {
                special = 4;
            }
        }

        if (counts[1] > 0) {
            if (counts[1] >= 2) {
                if (counts[4] > 0) {
                    special = 5;
                } else {
                    special = 2;
                }
            } else {
                if (counts[4] == 0) {
                    special = 1;
                }
            }
        }

        if (counts[2] > 0) {
            if (counts[4] > 0) {
                special = 5;
            } else if (counts[2] >= 2) {
                special = 2;
            } else if (counts[1] > 0) {
                special = 2;
            } else {
                special = 1;
            }
        }

        if (special >= 0) {
            result = special;
        }

        return result;
    }

    public static String formatYen(long angle) {
        return formatCurrency("万円", angle);
    }

    public static String formatWithUnit(String userId, int teamId) {
        return TextUtil.fillTemplate(Localizer.convertForDisplay(userId), String.valueOf(teamId));
    }

    /**
     * Outside Japanese, a value in "万円" or "万" is divided by 10 and its last digit is kept as a
     * decimal. For example, 1234 becomes "$" + formatNumber(123) + ".4K", and -1234 gives
     * formatNumber(-123) + ".4K". "円" is divided by 100. In the Japanese locale, and for any other
     * unit, the result is the number followed by the unit. The one exception is "\\", which is
     * used as a prefix instead.
     */
    public static String formatCurrency(String e, long clickCount) {
        if (e.equals("万円") || e.equals("万")) {
            if (!Localizer.isJapanese()) {
                return "$" + formatNumber(clickCount / 10L) + "." + Math.abs(clickCount) % 10L + "K";
            }
        } else if (e.equals("円")) {
            if (!Localizer.isJapanese()) {
                return "$" + formatNumber(clickCount / 100L);
            }
        } else if (e.equals("\\")) {
            if (!Localizer.isJapanese()) {
                return "$" + formatNumber(clickCount);
            }

            return "\\" + formatNumber(clickCount);
        }

        return formatNumber(clickCount) + e;
    }

    public static String formatLabel(String username, String key) {
        return TextUtil.fillTemplate(Localizer.convertForDisplay(username), key);
    }

    /**
     * Only changes 0 to 1; any other non-zero value is left as it is.
     */
    public static void markVisited2(int itemId) {
        if (bodyUnlocked[itemId] == 0) {
            bodyUnlocked[itemId] = 1;
        }

    }

    /**
     * Translates both indexes through channelStateC and partIndexes, the same space getAffinity
     * reads; the value is truncated to a byte.
     */
    public static void setSlotType(int cellIndex, int pairIndex, int value) {
        sampleDataB[channelStateC[cellIndex]][partIndexes[pairIndex]] = (byte) value;
    }

    /**
     * Claims the first free slot with a starting value of 99; when all 16 slots are busy, the text
     * is dropped without notice.
     */
    public static void addEffect(String text) {
        for (int i = 0; i < effectActive.length; i++) {
            if (effectActive[i] == 0) {
                effectActive[i] = 99;
                effectState[i] = effectActive[i];
                effectLabels[i] = text;
                effectValues[i] = 0;
                break;
            }
        }
    }

    /**
     * Appends at noticeCount with kind 2, without a bounds check, in the same way as addLogEntry.
     */
    public static void addNotice(String text, int priority, int ttl) {
        instrumentStateM[noticeCount] = 2;
        instrumentNamesC[noticeCount] = text;
        instrumentStateN[noticeCount] = priority;
        instrumentStateO[noticeCount] = ttl;
        noticeCount++;
    }

    /**
     * Builds a frame barW + 16 pixels wide from the left and right halves of an arrowSheet strip
     * ending at x 119, then draws the bar inside it at (+7, +4) and a 5x5 pointer under x. For
     * barW 30, the half-width is 22: the left piece starts at x - 22 and is 24 wide, the right
     * piece starts at x and is 22 wide, and the bar starts at x - 15.
     */
    public static void drawHeroCard(DrawTarget rec, int x, int y, int levelDiff) {
        rec.drawRegion(arrowSheet, x - (barW[levelDiff] + 16 - 2) / 2, y, 47, 49, (barW[levelDiff] + 16) / 2 + 1, 18);
        rec.drawRegion(arrowSheet, x - (barW[levelDiff] + 16 - 2) / 2 + (barW[levelDiff] + 16 - 2) - (barW[levelDiff] + 16 - 2) / 2, y, 119 - (barW[levelDiff] + 16 - 2) / 2, 49, (barW[levelDiff] + 16 - 2) / 2, 18);
        rec.drawRegion(barSheet, x - (barW[levelDiff] + 16 - 2) / 2 + 7, y + 4, barU[levelDiff], barV[levelDiff], barW[levelDiff], 10);
        rec.drawRegion(arrowSheet, x - 2, y + 16, 119, 49, 5, 5);
    }

    /**
     * A shift of -1 draws a single fixed arrowSheet region. Otherwise shift selects a bodySheets
     * sheet holding 56 cells laid out in 8 columns of 30x21. For example, shift 61 is sheet 1,
     * cell 5, source (150, 0). A face, taken from sheets of 84 cells in 12 columns of 20x20, is
     * overlaid only for sheets 0 and 1.
     */
    public static void drawUnitIcon(DrawTarget rec, int unitOffset, int left, int top, int shift) {
        if (shift == -1) {
            rec.drawRegion(arrowSheet, unitOffset + 0 + 8, left + 0 + 6, 145, 34, 13, 24);
        } else {
            rec.drawRegion(bodySheets[shift / 56], unitOffset + 0, left + 0 + 11, shift % 56 % 8 * 30, shift % 56 / 8 * 21, 30, 21);
            if (shift / 56 <= 1) {
                //头像
                rec.drawRegion(faceSheets[top / 84], unitOffset + 5 + 0, left + 0, top % 84 % 12 * 20, top % 84 / 12 * 20, 20, 20);
            }
        }

    }

    /**
     * Draws a 3-pixel-wide track with a marker for item pos of count. The marker sits at y +
     * height * pos / count and is height / count + 1 tall. For length 101, count 4 and pos 1, it
     * sits 25 pixels down and is 26 tall. A count of 0 or less is treated as 1, which avoids
     * dividing by zero.
     */
    public static void drawGauge(DrawTarget rec, int x, int y, int length, int pos, int count) {
        int height = length - 1;
        if (height <= 1) {
            height = 1;
        }
        // 背景条
        rec.setColor(216, 230, 255);
        rec.fillRect(x, y, 3.0F, height);
        int i = count - 1;
        if (i < 0) {
            i = 0;
        }
        // 当前位置标记
        rec.setColor(221, 125, 166);
        rec.fillRect(x, height * pos / (i + 1) + y, 3.0F, height / (i + 1) + 1);
        rec.setColor(214, 98, 148);
        rec.fillRect(x + 1, height * pos / (i + 1) + y, 1.0F, height / (i + 1) + 1);
        float markY = height * pos / (i + 1) + y + 1;
        rec.fillRect(x, markY, 3.0F, height / (i + 1) + 1 - 2);
    }

    /**
     * Returns the last entry among the first showCount whose group matches heroSlots[shift] and
     * whose cellYs value is non-negative, or -1 if none does.
     */
    public static int findHeroIndex(int shift) {
        System.out.println("CallHeroIndex " + shift);
        int index = -1;

        for (int i = 0; i < showCount; i++) {
            if (heroSlots[shift] == entryGroup[i] && cellYs[i] >= 0) {
                index = i;
            }
        }

        System.out.println("CallHeroIndex end");
        return index;
    }

    private static int calcAngle(int x1, int y1, int x2, int y2) {
        int dx = -x1 + x2;
        int dy_ = -y1 + y2;
        int dy = -dy_;
        int angle = 0;
        if (dx == 0 && dy == 0) {
            angle = 0;
        } else {
            int adx = dx;
            if (dx < 0) {
                adx = -dx;
            }

            int ady = dy;
            if (dy < 0) {
                ady = -dy;
            }

            int ax;
            int ay;
            if (adx >= ady) {
                ax = dx * 15 / adx;
                ay = dy * 15 / adx;
            } else {
                ax = dx * 15 / ady;
                ay = dy * 15 / ady;
            }

            if (ax >= 0 && ay >= 0) {
                angle = sinTable[ay][ax] * 360 / 4096;
            } else if (ax < 0 && ay >= 0) {
                angle = -sinTable[ay][-ax] * 360 / 4096 + 180;
            } else if (ax < 0 && ay < 0) {
                angle = sinTable[-ay][-ax] * 360 / 4096 + 180;
            } else if (ax >= 0 && ay < 0) {
                angle = -sinTable[-ay][ax] * 360 / 4096 + 360;
            }
        }

        angle %= 360;
        return angle;
    }

    public static String formatYenValue(long au) {
        return formatCurrency("万円", au);
    }

    /**
     * Writes both orders of the pair, so pairType stays symmetric for getAffinity's lookup.
     */
    public static void setPairType(int murderIndex1, int murderIndex2, int paramB) {
        pairType[partIndexes[murderIndex1]][partIndexes[murderIndex2]] = (byte) paramB;
        pairType[partIndexes[murderIndex2]][partIndexes[murderIndex1]] = (byte) paramB;
    }

    /**
     * Arms a message with its timer at zero; any previous pending message is replaced.
     */
    public static void setMessage(String text) {
        messageActive = 1;
        pendingMessage = text;
        messageTimer = 0;
    }

    /**
     * Lays out a message with no speaker, size and spacing -1, left alignment 0 and resetFlag 0.
     */
    public static void addDialog(String dialogText, int dialogLines, int mainLines) {
        layoutMessage(dialogText, 0, 0, dialogLines, mainLines, "", -1, -1);
    }

    /**
     * dB selects the animation. Modes 1 and 2 hop along a 25-step swing table that rises to 16 and
     * falls back, then rests for 5 steps. Modes 3 and 4 show a fixed icon for ticks 0-10 and
     * another for 11-20, then alternate two icons every 8 ticks; for example, tick 29 gives 46 + 1
     * in mode 3. Modes 5 and 6 alternate every 3 ticks.
     */
    public static void drawModeIcon(DrawTarget rec, int boxW, int boxH, int dir, int dB) {
        int xOffset;
        int dC;
        int iconIndex;
        if (dB == 1) {
            int[] swingTable = new int[]{0, 3, 5, 8, 10, 12, 13, 14, 15, 16, 16, 16, 15, 14, 13, 12, 10, 8, 5, 3, 0, 0, 0, 0, 0};
            int alfSwing = blinkTimer % swingTable.length;
            if (alfSwing >= swingTable.length - 1) {
                alfSwing = swingTable.length - 1;
            }

            dC = swingTable[alfSwing];
            iconIndex = (dC > 0) ? 40 : 3;
            xOffset = 0;
        } else if (dB == 2) {
            int[] swingTable = new int[]{0, 3, 5, 8, 10, 12, 13, 14, 15, 16, 16, 16, 15, 14, 13, 12, 10, 8, 5, 3, 0, 0, 0, 0, 0};
            int alfSwing = blinkTimer % swingTable.length;
            dC = swingTable[alfSwing];
            iconIndex = dC > 0 ? 30 : 6;
            if (dir == 1) {
                // The roll is made only on step 0 and stored in the static specialFlag, so a
                // 1-in-16 result holds for the whole cycle, and only when gameMode is 2 or more.
                if (alfSwing == 0) {
                    specialFlag = 0;
                    int specialProbability = 16;
                    if (randomInt(specialProbability) == 0 && gameMode >= 2) {
                        specialFlag = 1;
                    }
                }

                // A special hop is twice as high, up to 32. While airborne, steps 5-15 cycle icons
                // 55-58 through bonusPhase, and steps 16-21 are forced to icon 30.
                if (specialFlag == 1) {
                    dC = swingTable[alfSwing] * 2;
                    if (dC > 0) {
                        iconIndex = (alfSwing > 4) ? bonusPhase % 4 + 55 : 30;
                    }

                    if (alfSwing == 16 || alfSwing == 17 || alfSwing == 18 || alfSwing == 19 || alfSwing == 20 || alfSwing == 21) {
                        iconIndex = 30;
                    }
                }
            }

            xOffset = 1;
        } else if (dB == 3) {
            if (blinkTimer <= 10) {
                iconIndex = 3;
                xOffset = 0;
                dC = 0;
            } else if (blinkTimer <= 20) {
                iconIndex = 45;
                xOffset = 0;
                dC = 0;
            } else {
                iconIndex = 46 + (blinkTimer - 20 - 1) / 8 % 2;
                xOffset = 0;
                dC = 0;
            }
        } else if (dB == 4) {
            if (blinkTimer <= 10) {
                iconIndex = 6;
                xOffset = 1;
                dC = 0;
            } else if (blinkTimer <= 20) {
                iconIndex = 35;
                xOffset = 1;
                dC = 0;
            } else {
                iconIndex = 36 + (blinkTimer - 20 - 1) / 8 % 2;
                xOffset = 1;
                dC = 0;
            }
        } else if (dB == 5) {
            iconIndex = 41 + blinkTimer / 3 % 2;
            xOffset = 0;
            dC = 0;
        } else if (dB == 6) {
            iconIndex = 31 + blinkTimer / 3 % 2;
            xOffset = 0;
            dC = 0;
        } else if (dB == 7) {
            iconIndex = 3;
            xOffset = 0;
            dC = 0;
        } else if (dB == 8) {
            iconIndex = 6;
            xOffset = 0;
            dC = 0;
        } else {
            iconIndex = 3;
            xOffset = 0;
            dC = 0;
        }

        //头像下面的影子
        rec.drawRegion(arrowSheet, boxW + 2, boxH + 28, 91, 0, 13, 2);
        //头像
        drawPanel(rec, boxW + xOffset, boxH + 1 - dC, 0, dir + 100, iconIndex);
    }

    /**
     * Forwards its arguments unchanged, in the same order, to drawUnit.
     */
    public static void drawPanel(DrawTarget rec, int type, int x, int y, int scale, int charId) {
        drawUnit(rec, type, x, y, scale, charId);
    }

    /**
     * Java's remainder of nextInt lies in (-max, max), and abs folds it into [0, max); max must be
     * positive, since 0 throws ArithmeticException.
     */
    public static int randomInt(int max) {
        // [0, max) 中的随机值
        return Math.abs(random.nextInt() % max);
    }

    private static long sqrtLong(long n) {
        long estimate = 0L;
        if (n != 0L) {
            do {
                ++estimate;
            } while (estimate * estimate < n);

            for (int i = 0; i < 10; ++i) {
                estimate = (estimate + n / estimate) / 2L;
            }
        }

        return estimate;
    }

    public static String localize(String text) {
        return Localizer.convertForDisplay(text);
    }

    /**
     * Appends at particleCount with no bounds check; the starting values are fixed for every
     * particle.
     */
    public static void addParticle(int x, int y) {
        bandGainA[particleCount] = x;
        bandGainB[particleCount] = y;
        bandGainC[particleCount] = 0;
        bandGainD[particleCount] = -25;
        bandGainE[particleCount] = 0;
        bandGainF[particleCount] = 0;
        bandGainG[particleCount] = 92;
        bandGainH[particleCount] = 70;
        bandGainI[particleCount] = 40;
        particleCount++;
    }

    /**
     * Fills the first free slot; the short cast keeps only the low 16 bits of type. A type of 0
     * would leave the slot looking free, and a full queue drops the effect.
     */
    public static void addHitEffect(int type, int x, int y) {
        for (int i = 0; i < eventQueue.length; i++) {
            if (eventQueue[i] == 0) {
                eventQueue[i] = (short) type;
                eventArgs[i] = x;
                eventArgs2[i] = y;
                break;
            }
        }
    }

    /**
     * Each fill paints over the previous one, so the order matters. First a shadow offset by 1
     * pixel, then the face, then a white interior inset by 2 pixels.
     */
    public static void drawFrame(DrawTarget rec, int boxX, int boxY, int boxW, int boxH) {
        rec.setColor(179, 203, 209);
        rec.fillRect(boxX + 1, boxY + 1, boxW - 1, boxH - 1);
        rec.setColor(229, 233, 234);
        rec.fillRect(boxX + 0, boxY + 0, boxW - 1, boxH - 1);
        rec.setColor(255, 255, 255);
        rec.fillRect(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
    }
}
