/*
 * Runs one screen of a game from shared static state. runBonus moves an award-ceremony script
 * forward one page per call: it sets a message, the award slot being shown, and values in
 * awardCounts and mixStateB at indexes from randomInt. updateMenu clamps the shared counters,
 * steps the flash, slide and message timers, and rebuilds the menuKinds/menuArgs list.
 * drawScoreChart draws five rows of values with bars and a total, and uses bonusPhase to stage how
 * the changes in instrumentStateH are revealed. Because every field is static, all callers share
 * one state, and runBonus pages only work when called in order.
 */
package app.game;

import ralrarex.android.task.Job;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.FontSpec;
import ralrarex.android.ui.ImageBuffer;
import ralrarex.android.util.Localizer;

/**
 * Apart from draw, which advances frameCounter2, all the logic is static and works on the
 * class-level fields below.
 */
public class BaseForm extends Job
{
    /**
     * updateMenu writes 7990, 79900, 79910 and 79920 as it enters each section, so the value shows
     * how far the last call got.
     */
    public static int step;
    /**
     * runBonus sets this to 999 on its last page; drawScoreChart reads it against the thresholds
     * 1, 10–20, 30–45, above 50, 61 and 64 to choose what to show.
     */
    static int bonusPhase;
    static int bonusShown;
    /**
     * runBonus sets this to 11 after it has shown the final summary.
     */
    static int pendingScene;
    static int animTick;
    /**
     * While positive and choiceMode is 0, updateMenu adds one per call and drops it back to 0 at
     * 50, so a value of 1 lasts 49 calls.
     */
    static int messageActive;
    static int coins;
    static int gauge;
    /**
     * The summary page adds 20, subtracts 10 or adds 4 per trophy; updateMenu then holds it
     * between 5 and 100.
     */
    static int extraPoints;
    /**
     * drawScoreChart compares the chart total with this baseline; 0 makes it show the raw total
     * instead of a percentage, which avoids dividing by zero.
     */
    static int targetTotal;
    /**
     * runBonus increments this before it dispatches, so the first call runs page 1; values above
     * 21 match no page and do nothing.
     */
    static int listPage;
    /**
     * When this is 1, the trophy summary appends an extra line and clears it, so the line appears
     * at most once per setting.
     */
    static int awardFlag;
    /**
     * The award slot being announced: pages use slots 0, 1, 3, 2, 4 in that order, indexing
     * prizeAmounts, awardTitles and awardWinners.
     */
    static int currentIndex;
    static String message;
    static int messageType;
    static int messageStep;
    static int progressStage;
    static int alertLevel;
    /**
     * updateMenu moves this by 14 per call toward 5 (direction 0) or 45, clamps it there and stops
     * the slide.
     */
    static int slideOffset;
    static int slideActive;
    static int slideDirection;
    /**
     * Once started at a positive value, this counts up to 6 and then returns to 0; a nonzero
     * choiceMode cancels it at once.
     */
    static int flashTimer;
    static int cursorIndex2;
    static int itemCount;
    /**
     * A value of 1 moves cursorIndex2 to the status entry and 2 moves it to the first item entry;
     * either is cleared once used.
     */
    static int cursorRequest;
    static ImageBuffer iconSheet;
    static int choiceMode;
    static ImageBuffer barSheet2;
    static ImageBuffer arrowSheet;
    static ImageBuffer buttonSheet;

    /**
     * Indexed by award slot; slot 2 is negative and is shown as a fine by negating it.
     */
    static int[] prizeAmounts = {1000, 1000, -3000, 5000, 10000};
    /**
     * Per slot, a non-negative value indexes itemNames, and a negative value n selects
     * awardNames[-n-1], e.g. -1 gives awardNames[0] and -3 gives awardNames[2]; only non-negative
     * winners count in the summary.
     */
    static int[] awardWinners;
    static String[] awardNames;
    static int[] awardCounts;
    static int[] mixStateB;
    /**
     * Five row values, held between 0 and 999 by updateMenu and drawn as bars by drawScoreChart.
     */
    static int[] instrumentStateG;
    /**
     * Per-row change that drawScoreChart adds to instrumentStateG once bonusPhase passes 50;
     * positive and negative values get different number styles.
     */
    static int[] instrumentStateH;
    static int[] activeFlag;
    static String[] itemNames;
    static int[] itemLevels2;
    /**
     * Kinds written by updateMenu: 1 or 5 for the status entry, 3 when alertLevel is 0, 2 for an
     * item whose index goes in menuArgs, and 4 when no item qualifies.
     */
    static int[] menuKinds;
    static int[] menuArgs;
    static ImageBuffer[] backgroundSheet;

    protected int frameCounter2;

    /**
     * Each call runs exactly one page chosen by listPage; when randomInt returns the same k twice
     * on one page, the later assignment overwrites the earlier one.
     */
    public static void runBonus()
    {
        listPage++;

        if (listPage == 1) {
            currentIndex = 0;
            messageType = 0;
            message = Localizer.convertForDisplay("皆様、ようこそアニメデミー賞へ…");

            int k;
            k = randomInt(3);
            awardCounts[k] = 30;
            mixStateB[k] = 60;
            k = randomInt(3);
            awardCounts[k] = 40;
            mixStateB[k] = 61;
        }

        if (listPage == 2) {
            currentIndex = 0;
            messageType = 1;
            message = Localizer.convertForDisplay("さぁ!!さっそく発表を行っていきます");

            int k;
            k = randomInt(3);
            awardCounts[k] = 35;
            mixStateB[k] = 60;
        }

        if (listPage == 3) {
            messageType = 2;
            // The currency text and the title are passed as one tab-joined argument to a template
            // that has both <0> and <1>.
            message = formatLabel("賞金<0>の<1>は…!!", formatCurrency("万", (long) prizeAmounts[currentIndex]) + "\t" + awardTitles[currentIndex]);
        }

        if (listPage == 4) {
            messageType = 3;
            messageStep = 0;
            // A winner of 2 shows itemNames[2], and a winner of -2 shows awardNames[1].
            if (awardWinners[currentIndex] >= 0) {
                message = formatLabel("<0>が受賞しました!!", itemNames[awardWinners[currentIndex]]);
            } else {
                message = formatLabel("<0>が受賞しました!!", awardNames[-awardWinners[currentIndex]-1]);
            }
            int k;
            k = randomInt(3);
            awardCounts[k] = 50;
            mixStateB[k] = 62;
        }

        if (listPage == 5) {
            messageType = 2;
            currentIndex = 1;
            message = formatLabel("続いて賞金<0> <1>は…", formatCurrency("万", (long) prizeAmounts[currentIndex]) + "\t" + awardTitles[currentIndex]);
        }

        if (listPage == 6) {
            messageType = 3;
            messageStep = 0;
            if (awardWinners[currentIndex] >= 0) {
                message = formatLabel("<0>が受賞しました!!", itemNames[awardWinners[currentIndex]]);
            } else {
                message = formatLabel("<0>が受賞しました!!", awardNames[-awardWinners[currentIndex]-1]);
            }
            int k;
            k = randomInt(3);
            awardCounts[k] = 50;
            mixStateB[k] = 62+randomInt(3);
        }

        if (listPage == 7) {
            messageType = 2;
            currentIndex = 3;
            message = formatLabel("次は賞金<0>の<1>です…", formatCurrency("万", (long) prizeAmounts[currentIndex]) + "\t" + awardTitles[currentIndex]);
        }

        if (listPage == 8) {
            messageType = 3;
            messageStep = 0;
            if (awardWinners[currentIndex] >= 0) {
                message = formatLabel("<0>が受賞しました!!", itemNames[awardWinners[currentIndex]]);
            } else {
                message = formatLabel("<0>が受賞しました!!", awardNames[-awardWinners[currentIndex]-1]);
            }
            int k;
            k = randomInt(3);
            awardCounts[k] = 50;
            mixStateB[k] = 62+randomInt(3);
        }

        if (listPage == 9) {
            messageType = 0;
            message = formatLabel("さて最後の<0>発表の前に", awardTitles[4]);
        }

        if (listPage == 10) {
            messageType = 2;
            currentIndex = 2;
            // Slot 2 holds -3000, so it is negated and shows as 3000 with the fine wording.
            message = formatLabel("罰金<0>の<1>の発表です", formatCurrency("万", (long) -prizeAmounts[currentIndex]) + "\t" + awardTitles[currentIndex]);
        }

        if (listPage == 11) {
            messageType = 3;
            messageStep = 0;
            if (awardWinners[currentIndex] >= 0) {
                message = formatLabel("<0>が受賞しました!!", itemNames[awardWinners[currentIndex]]);
            } else {
                message = formatLabel("<0>が受賞しました!!", awardNames[-awardWinners[currentIndex]-1]);
            }
            int k;
            k = randomInt(3);
            awardCounts[k] = 50;
            // The fine slot sets mixStateB to 5, where the other winner pages use 62 or higher.
            mixStateB[k] = 5;
        }

        if (listPage == 12) {
            message = Localizer.convertForDisplay("二度と受賞しないよう努力して下さい");
        }

        if (listPage == 13) {
            messageType = 1;
            // Slot 4 stays current through pages 14 to 17, so the grand-prize title, winner and
            // prize amount all read from it.
            currentIndex = 4;
            message = formatLabel("さて!!いよいよ<0>の発表です!!", awardTitles[currentIndex]);
        }

        if (listPage == 14) {
            messageType = 2;
            message = formatLabel("今年のｱﾆﾒﾃﾞﾐｰ賞 <0>作品は…", awardTitles[4] );
        }

        if (listPage == 15) {
            message = Localizer.convertForDisplay("みごと…");
        }

        if (listPage == 16) {
            messageType = 3;
            messageStep = 0;
            if (awardWinners[currentIndex] >= 0) {
                message = formatLabel("<0>が受賞しました!!", itemNames[awardWinners[currentIndex]]);
            } else {
                message = formatLabel("<0>が受賞しました!!", awardNames[-awardWinners[currentIndex]-1]);
            }
            // Three picks at rising values 50, 55 and 60; a repeated k keeps only the last value
            // written.
            int k;
            k = randomInt(3);
            awardCounts[k] = 50;
            mixStateB[k] = 62+randomInt(3);
            k = randomInt(3);
            awardCounts[k] = 55;
            mixStateB[k] = 62+randomInt(3);
            k = randomInt(3);
            awardCounts[k] = 60;
            mixStateB[k] = 62+randomInt(3);
        }

        if (listPage == 17) {
            message = formatLabel("賞金<0>も獲得しました", formatCurrency("万", (long) prizeAmounts[currentIndex]));
        }

        if (listPage == 18) {
            message = Localizer.convertForDisplay("今年受賞したｽﾀｼﾞｵもそうでないｽﾀｼﾞｵも");
        }

        if (listPage == 19) {
            message = Localizer.convertForDisplay("また来年を目指して頑張ってください");
            int k;
            k = randomInt(3);
            awardCounts[k] = 40;
            mixStateB[k] = 51;
        }

        if (listPage == 20) {
            message = Localizer.convertForDisplay("それではさようなら");
        }

        if (listPage == 21) {
            // Setting 999 puts bonusPhase past every threshold drawScoreChart checks, so the chart
            // shows its final state.
            bonusPhase = 999;
            int grand_prize = 0;
            int popular = 0;
            int normal = 0;
            // Slot 4 counts as grand prize, slot 2 as the fine award and the rest as normal; the
            // branches below apply only the highest one, e.g. winners in slots 0, 2 and 3 give
            // popular=1 and normal=2, so the fine message wins and extraPoints drops by 10 with no
            // trophy credit.
            for (int i=0;i<5;i++) {
                if (awardWinners[i] >= 0) {
                    if (i == 4) {
                        grand_prize++;
                    } else if (i == 2) {
                        popular++;
                    } else {
                        normal++;
                    }
                }
            }
            String mes;
            if (grand_prize > 0) {
                mes = Localizer.convertForDisplay("おめでとうございます!!見事にグランプリを受賞しました!!/さっそく会社に戻って社員たちに自慢しましょう。");
                extraPoints += 20;
            } else if (popular > 0) {
                mes = Localizer.convertForDisplay("なんとﾀﾞﾒｱﾆｰ賞を受賞してしまいました…/二度と受賞しないように努力しましょう…");
                extraPoints -= 10;
            } else if (normal > 0) {
                mes = formatWithUnit("見事に<0>個のトロフィーを受賞しました!!", normal);
                // A 0 from randomInt(16) picks the alternative wording of the same sentence.
                if (randomInt(16) == 0) {
                    mes += Localizer.convertForDisplay("これで我が社の知名度もうなぎのぼりでござるね。");
                } else {
                    mes += Localizer.convertForDisplay("これで我が社の知名度もうなぎのぼりですな。");
                }
                if (awardFlag == 1) {
                    awardFlag = 0;
                    mes += Localizer.convertForDisplay("/グランプリを受賞するには組み合わせも重要みたいですよ!!次に期待が持てます。");
                }
                // Three trophies, for example, add 12 points before updateMenu clamps the total.
                extraPoints += normal * 4;
            } else {
                mes = Localizer.convertForDisplay("惜しくも受賞を逃しましたが、来年こそはグランプリを狙いましょう!!");
            }
            showText(mes, 0);
            pendingScene = 11;
        }
    }

    /**
     * Clamps shared values first so the rest of the call and later draws see them in range, then
     * rebuilds the menu; menuKinds and menuArgs must hold one status entry plus one entry per
     * qualifying item.
     */
    public static void updateMenu()
    {
        for (int i=0;i<instrumentStateG.length;i++) {
            if (instrumentStateG[i] < 0) instrumentStateG[i] = 0;
            if (instrumentStateG[i] > 999) instrumentStateG[i] = 999;
        }
        if (extraPoints > 100) extraPoints = 100;
        if (extraPoints < 5) extraPoints = 5;
        if (gauge > 100) gauge = 100;
        if (gauge < 5) gauge = 5;
        if (coins > 999) coins = 999;
        if (coins < 0) coins = 0;

        if (flashTimer > 0) {
            flashTimer++;

            if (flashTimer > 6) {
                flashTimer = 0;
            }
        }
        if (flashTimer > 0 && choiceMode != 0) flashTimer = 0;

        // Starting at 45 with direction 0, three calls give 31, 17 and then 3, which is clamped to
        // 5 and ends the slide.
        if (slideActive > 0) {
            slideActive++;

            if (slideDirection == 0) {
                slideOffset -= 14;
                if (slideOffset < 5) {
                    slideOffset = 5;
                    slideActive = 0;
                }
            } else {
                slideOffset += 14;
                if (slideOffset > 45) {
                    slideOffset = 45;
                    slideActive = 0;
                }
            }
        }

        if (messageActive > 0 && choiceMode == 0) {
            messageActive++;

            if (messageActive >= 50) {
                messageActive = 0;
            }
        }

        step = 7990;
        itemCount = 0;
        // With alertLevel positive, progressStage up to 4 adds kind 1, exactly 5 adds kind 5, and
        // above 5 adds no status entry; otherwise kind 3 is added.
        if (alertLevel > 0) {
            if (progressStage <= 4) {
                menuKinds[itemCount] = 1;
                menuArgs[itemCount] = 0;
                if (cursorRequest == 1) {
                    cursorRequest = 0;
                    cursorIndex2 = itemCount;
                }
                itemCount++;
            } else
            if (progressStage == 5) {
                menuKinds[itemCount] = 5;
                menuArgs[itemCount] = 0;
                if (cursorRequest == 1) {
                    cursorRequest = 0;
                    cursorIndex2 = itemCount;
                }
                itemCount++;
            }
        } else {
            menuKinds[itemCount] = 3;
            menuArgs[itemCount] = 0;
            itemCount++;
        }

        step = 79900;
        int plan_count = 0;
        for (int ti=0;ti<activeFlag.length;ti++) {
            // Only active entries whose level is 1 to 3 are listed, and menuArgs keeps their
            // index.
            if (activeFlag[ti] == 1 && itemLevels2[ti] > 0 && itemLevels2[ti] <= 3) {
                plan_count++;
                menuKinds[itemCount] = 2;
                menuArgs[itemCount] = ti;
                if (cursorRequest == 2) {
                    cursorRequest = 0;
                    cursorIndex2 = itemCount;
                }
                itemCount++;
            }
        }
        // The placeholder ensures itemCount is at least 1, so the cursor clamp below never sets
        // -1.
        if (plan_count == 0) {
            menuKinds[itemCount] = 4;
            menuArgs[itemCount] = 0;
            itemCount++;
        }

        step = 79910;
        if (cursorIndex2 >= itemCount) cursorIndex2 = itemCount - 1;
        if (coins > 999) coins = 999;

        step = 79920;
    }

    @Override
    public void draw(DrawTarget g) {
        // Taking the modulus makes the counter wrap to 0 when it would reach Integer.MAX_VALUE, so
        // it never overflows.
        frameCounter2 = (frameCounter2 + 1) % Integer.MAX_VALUE;
    }

    /**
     * Mode 0 shows settled values; mode 1 stages the reveal by bonusPhase: change figures in two
     * windows, merged values after 50, and the arrow and growth line later.
     */
    public final void drawScoreChart(DrawTarget g, int mode)
    {
        drawFrame(g, 17, 85, 223, 195);
        g.drawRegion(backgroundSheet[18], 24.0F, 69.0F, 0, 0, 14, 14);
        for (int row = 0; row < 5; row++) {
            g.drawRegion(iconSheet, 26.0F, row * 20 + 106 - 10, 127, 35, 11, 10);
        }
        // Each button graphic is clipped to a 22-pixel band at its own row, 20 pixels apart, to
        // match the five chart rows.
        g.setClip(0.0F, 86.0F, 240.0F, 22.0F);
        g.drawRegion(buttonSheet, 194.0F, 88.0F, 100, 56, 20, 28);
        g.setClip(0.0F, 106.0F, 240.0F, 22.0F);
        g.drawRegion(buttonSheet, 194.0F, 110.0F, 60, 28, 20, 28);
        g.setClip(0.0F, 126.0F, 240.0F, 22.0F);
        g.drawRegion(buttonSheet, 194.0F, 130.0F, 200, 0, 20, 28);
        g.setClip(0.0F, 146.0F, 240.0F, 22.0F);
        g.drawRegion(buttonSheet, 194.0F, 150.0F, 140, 28, 20, 28);
        g.setClip(0.0F, 166.0F, 240.0F, 22.0F);
        g.drawRegion(buttonSheet, 194.0F, 170.0F, 160, 0, 20, 28);
        g.clearClip();

        // applyChoice(1, 6) runs on every draw in which mode is 1 and bonusPhase is exactly 1.
        if (mode == 1 && bonusPhase == 1) {
            applyChoice(1, 6);
        }
        if (mode == 1 && bonusPhase >= 61) {
            bonusShown = 1;
            // animTick is only reset at phase 61; the blink below shows the arrow for 10 ticks and
            // hides it for 10.
            if (bonusPhase == 61) {
                animTick = 0;
            }
            // blinking arrow
            if (animTick / 10 % 2 == 0) {
                g.drawRegion(arrowSheet, 202.0F, 208.0F, 60, 0, 6, 3);
            }
        }

        int total = 0;
        for (int row = 0; row < 5; row++) {
            // Outside Japanese, the row label shifts 3 pixels left and uses a 43-pixel width
            // instead of 39.
            g.drawRegion(backgroundSheet[12], 45 - (Localizer.isJapanese() ? 0 : 3), row * 20 + 106 - 10, 0, row * 10,
                    Localizer.isJapanese() ? 39 : 43, 10);
            int value = instrumentStateG[row];
            int phase = bonusPhase;
            if (mode == 1 && bonusPhase > 50) {
                value = instrumentStateG[row] + instrumentStateH[row];
            }
            int numberStyle = 0;
            // Style 1 marks a row that rose and style 2 a row that fell; unchanged rows keep style
            // 0.
            if (mode == 0 || mode == 1 && bonusPhase > 50) {
                if (mode == 1 && instrumentStateH[row] > 0) {
                    numberStyle = 1;
                } else if (mode == 1 && instrumentStateH[row] < 0) {
                    numberStyle = 2;
                }
                g.setClip(0.0F, row * 20 + 106 - 10 - 2, 240.0F, 15.0F);
                // the number scrolls up into place once the phase passes 50
                int rise = (bonusPhase - 51) * 1;
                if (rise > 16) {
                    rise = 16;
                }
                // Rows with no change, and all rows in mode 0, skip the scroll and appear in place
                // at once.
                if (mode == 0 || mode == 1 && instrumentStateH[row] == 0) {
                    rise = 16;
                }
                drawNumber(g, 116, row * 20 + 106 - 10 + 16 - rise, value, 0, 1, numberStyle);
                g.clearClip();
            }

            // bar length grows more slowly for higher values
            int barWidth;
            // Value ranges 0–99, 100–299, 300–599 and 600–999 map to widths 0–23, 24–35, 36–47 and
            // 48–54, e.g. 450 gives 150*12/300+36 = 42 and 999 gives 54.
            if (value < 100) {
                barWidth = value * 24 / 100;
            } else if (value < 300) {
                barWidth = (value - 100) * 12 / 200 + 24;
            } else if (value < 600) {
                barWidth = (value - 300) * 12 / 300 + 36;
            } else {
                barWidth = (value - 600) * 6 / 399 + 48;
            }
            // In mode 1 the sum with a negative change can go below zero, which would give a
            // negative width.
            if (barWidth < 0) {
                barWidth = 0;
            }
            g.drawRegion(barSheet2, 120.0F, row * 20 + 105 - 8, 0, 10, barWidth, 8);
            g.drawRegion(barSheet2, 120.0F, row * 20 + 105 - 8, 0, 18, barWidth, 8);
            // A one-pixel strip at the bar's end caps it.
            g.drawRegion(barSheet2, barWidth + 120, row * 20 + 105 - 8, 0, 10, 1, 8);
            total += value;

            if (mode == 1 && (bonusPhase >= 10 && bonusPhase <= 20 || bonusPhase >= 30 && bonusPhase <= 45)) {
                int change = instrumentStateH[row];
                if (change > 0) {
                    drawNumber(g, 116, row * 20 + 106 - 10, change, 2, 1, 1);
                } else if (change < 0) {
                    drawNumber(g, 116, row * 20 + 106 - 10, change, 2, 1, 2);
                }
            }
        }

        g.setColor(30, 30, 30);
        g.drawString(FontSpec.parse("11,,+2"), Localizer.convertForDisplay("合計"), 186.0F, 70.0F, 4);
        // A four-digit total is drawn 6 pixels further right.
        if (total < 1000) {
            drawNumber(g, 214, 72, total, 0, 1, 0);
        } else {
            drawNumber(g, 220, 72, total, 0, 1, 0);
        }

        // When all five changes are zero during phases 20 to 60, a no-change line replaces the
        // change figures.
        if (mode == 1 && bonusPhase >= 20 && bonusPhase <= 60 && instrumentStateH[0] == 0 && instrumentStateH[1] == 0
                && instrumentStateH[2] == 0 && instrumentStateH[3] == 0 && instrumentStateH[4] == 0) {
            g.setColor(30, 30, 30);
            g.drawString(FontSpec.parse("11,,"),
                    Localizer.convertForDisplay("特に変化はありませんでした…"),
                    120.0F, 198.0F, 2);
        }

        if (mode == 0 || mode == 1 && bonusPhase >= 64) {
            g.setColor(60, 100, 200);
            g.drawString(FontSpec.parse("11,-10,"), Localizer.convertForDisplay("昨年からの伸び"), 94.0F, 198.0F, 2);
            if (targetTotal == 0) {
                g.setColor(30, 30, 30);
                if (total == 0) {
                    g.drawString(FontSpec.parse("11,+10,"), Localizer.convertForDisplay("変わらず"), 190.0F, 198.0F, 4);
                } else {
                    g.drawString(FontSpec.parse("11,+10,"), formatWithUnit("+<0>", total), 190.0F, 198.0F, 4);
                }
            } else if (total < targetTotal) {
                g.setColor(255, 30, 30);
                // Integer division truncates toward zero: total 80 against 100 gives -20%, and 120
                // gives +20%.
                g.drawString(FontSpec.parse("11,+10,"), formatWithUnit("<0>%", (total - targetTotal) * 100 / targetTotal), 190.0F, 198.0F, 4);
            } else if (total > targetTotal) {
                g.setColor(30, 30, 255);
                g.drawString(FontSpec.parse("11,+10,"), formatWithUnit("+<0>%", (total - targetTotal) * 100 / targetTotal), 190.0F, 198.0F, 4);
            } else {
                g.setColor(30, 30, 30);
                g.drawString(FontSpec.parse("11,+10,"), Localizer.convertForDisplay("変わらず"), 190.0F, 198.0F, 4);
            }
        }
    }
}
