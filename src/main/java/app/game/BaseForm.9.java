/*
 * Drains the shared event queue one entry per call. processEvents scans eventQueue, with its
 * parallel eventArgs and eventArgs2, and runs the handler for the first pending code. It then
 * clears that entry, recounts pendingEvents and returns. Nearly all state is static and shared, so
 * handlers report back by setting fields such as pendingScene, pendingAction, money and
 * screenMode, and by calling showText, showTalk, addDialog and addButton. The handlers cover
 * production progress, recruitment, year-end salaries, the yearly awards, fan letters, character
 * rankings and broadcast incidents. An event is handled only while no scene is pending and
 * busyLevel is at most 1, so the method has to be called again whenever the game goes idle.
 */
package app.game;

import app.main.Game;
import ralrarex.android.task.Job;
import ralrarex.android.ui.IApplication;

/**
 * Job subclass whose static fields carry the whole game state that the event handlers read and
 * change; the instance fields give access to the platform and the game object.
 */
public class BaseForm extends Job
{
	/**
	 * Progress marker that is rewritten as processEvents advances. On an exception, its value is
	 * combined with the exception text in the catch block, so each distinct number locates the
	 * section that was running.
	 */
	public static int step;
	/**
	 * Game clock. Handlers derive the current year as baseValue/48+1, and the Lite month shows 4
	 * units per month, so 48 units make a year. Character age in the rankings is also measured in
	 * these units.
	 */
	public static int baseValue;
	static String letterSource;
	/**
	 * Follow-up code left next to a message. Handlers set it to 5, 6, 7, 8, 9, 10 or 99 depending
	 * on the event.
	 */
	static int pendingAction;
	/**
	 * Amount of a pending cash change. It is set to 1500 for the bonus, to minus the salary total
	 * at year end, or raised by award prizes; showTextType is set alongside it to tag the kind of
	 * change.
	 */
	static int money;
	static int showTextType;
	static int introDone;
	static int selectedIndex;
	static int staffTotal;
	static int castIndex;
	static int stageIndex;
	static int editorIndex;
	static int guestIndex;
	static int hitPartIndex;
	static int choiceOption;
	static int characterCount;
	static int showIndex;
	static int debtAmount;
	static int penaltyAmount;
	static int hintType;
	static int screenMode;
	static int newTenantId;
	static int guestId;
	static int guestPortrait;
	static int effectType;
	static int faceDesignId;
	static int bodyDesignId;
	static int rankingCount;
	static int fameLevel;
	static int priceCap;
	static int eventArg;
	static int eventArg2;
	/**
	 * Number of non-zero entries left in eventQueue, recomputed after every handled event.
	 */
	static int pendingEvents;
	static int totalViewers;
	static int letterWorkIndex;
	static long totalRevenue;
	public static int budget;
	static int coins;
	static int extraPoints;
	static int lockFlag;
	static int activeCount;
	static int needsRefresh;
	static int rankingStart;
	static int awardStep;
	static int grandPrixMissed;
	static int rivalCount;
	static int rivalTotal;
	static int genreIndex;
	static int progressStage;
	static int filmIndex;
	static int difficulty;
	static int opponentIndex;
	static int freeSlot;
	static int staffApplicants;
	static int gameMode;
	static int candidateCount;
	static int applicantCount;
	static int nextScene;
	static int pendingScene;
	static int slotIndex;
	static int letterType;
	/**
	 * Time limit in baseValue units. With 95 the greeting shows year 95/48+1 = 2 and month
	 * (94/4)%12+1 = 23%12+1 = 12.
	 */
	static int liteLimit = 95;
	/**
	 * Prize added to money for each award index won by an own work. Index 2 is negative, matching
	 * the award whose ranking favours low scores.
	 */
	static int[] awardPrizes = new int[] { 1000, 1000, -3000, 5000, 10000 };
	/**
	 * Labels for the four columns of outputParamTable. The fan letter uses them to name a work's
	 * highest and lowest parameter.
	 */
	static String[] workParamNames = new String[] { 
		localize("ストーリー"), localize("キャラクター"), localize("映像"), localize("音楽")
	};
	/**
	 * Labels for the five trait columns of characterTraits. The fan letter names the hero's
	 * highest trait with one of these.
	 */
	static String[] heroParamNames = new String[] { 
		localize("勇敢"), localize("ギャグ"), localize("親しみ"), localize("可愛さ"), localize("変り者") 
	};
	static int[] cellLock;
	static int[] equipFlags;
	static int[] cellIndex;
	static String[] tenantNames;
	static int[] staffTypes;
	static int[] rewardItemIds;
	public static int[] staffFaceIds;
	public static int[] staffBodyIds;
	static byte[] staffLevels;
	static String[] staffNames;
	static int[] staffSalaries;
	static String[] stationNames;
	static int[] abilityFlag;
	static int[] stationPortraits;
	static String[] stageNames;
	/**
	 * Per-design flags set to 1 when event 27 (faces) or event 28 (bodies) reveals a design.
	 */
	static byte[] faceUnlocked;
	static byte[] bodyUnlocked;
	static byte[] effectX;
	static byte[] effectY;
	static byte[] bodyTypeIds;
	static byte[] bodyLevels;
	static int[] flagHits;
	static String[] offerNames;
	static int[] guestIdTable;
	static String[] entryNames;
	static int[] characterFaceIds;
	static int[] characterBodyIds;
	static int[] characterAppearances;
	static int[] characterDebut;
	static int[][] characterTraits;
	static int[] partIndexes;
	static String[] partNames;
	/**
	 * Per-part value whose tens give the level that is shown and tested as value/10; for example,
	 * 47 reads as Lv.4.
	 */
	static byte[] horseCondition;
	/**
	 * One-shot flags. Entries 1, 3, 4 and 8 are set to 1 the first time their explanation is
	 * shown, so the long tutorial text appears only once.
	 */
	static short[] envelopeShortA;
	/**
	 * Pending event codes, where zero means empty. eventArgs and eventArgs2 hold the two arguments
	 * at the same index.
	 */
	static int[] eventQueue;
	static int[] eventArgs;
	static int[] eventArgs2;
	/**
	 * Ranking tables indexed [rank][ranking j] and filled by event 25. A holds the ranked position
	 * and B its adjusted score.
	 */
	static int[][] commandTableA;
	static int[][] commandTableB;
	static int[][] commandTableC;
	static int[] commandStateA;
	static int[] commandStateB;
	/**
	 * Winner per award index: a work index when an own work wins, otherwise a negative rival
	 * number from -1 down to -rivalCount.
	 */
	static int[] awardWinners;
	static String[] textLines;
	static int[] awardFlags;
	public static String bestTitle;
	static String defaultText;
	static String bestWorkTitle;
	static int[] instrumentStateH;
	static int[] activeList;
	static String[] recruitMethodNames;
	static int[] recruitLevels;
	static int[] recruitCounts;
	static int[] menuFlags;
	static int[] workStates;
	static String[] workTitles;
	static int[][] outputParamTable;
	static int[] workStages;
	static int[][] outputParamTableB;
	static int[] workStartWeeks;
	static int[] itemLevels2;
	static int[] activeTime;
	static int[] outputStateO;
	static int[] outputStateQ;
	static short[][] outputShortTable;
	static int[][] viewerCounts;
	static int[] outputStateX;
	static int[] rentalFees;
	static byte[] actorState;
	/**
	 * Maps a slot to a staff index. Event 4 uses it to find the staff member who made the
	 * proposal.
	 */
	public static short[] slotStaff;
	static int[] currentPoint;
	static int[] homePoint;
	/**
	 * Number of wins per award index, incremented once for each own win.
	 */
	static int[] awardCounts;
	/**
	 * The five most recent own wins per award, newest at position 0. awardHistoryYears holds the
	 * matching years.
	 */
	static String[][] awardHistoryTitles;
	static int[][] awardHistoryYears;
	/**
	 * Scratch list reused in two ways: recruitment fills it with a weighted draw pool, and the
	 * ranking event fills it with a sort order.
	 */
	static int[] candidateList;
	/**
	 * Results of the recruitment draw, and in event 10 the list of this year's eligible works.
	 */
	static int[] applicantList;
	/**
	 * Gate for event handling: no event runs while busyLevel is above 1.
	 */
	static int busyLevel;


	/** プラットフォーム管理 */
	protected IApplication app;
	/** Instance of the game */
	protected Game game;


	/** Handles the first pending event in the event queue. */
	public final void processEvents()
	{
			// Any exception ends the call. The catch builds a message from the exception and the
			// last step value, so the queue entry being handled is not cleared.
			try {
				step = 7800;
				boolean hasMulti = false;
				// only the first queued event of type 1 is kept
				for (int i = 0; i < eventQueue.length; i++)
				{
					// Only code 1 is deduplicated here. Other codes can stay queued several times
					// and are then handled one per call.
					switch (eventQueue[i])
					{
					case 1:
						if (!hasMulti)
						{
							hasMulti = true;
						}
						else {
							eventQueue[i] = 0;
						}
						break;
					}
				}
				// The gate does not depend on i, so either the first non-zero entry is handled or
				// nothing is. Every path below ends at the clear, recount and return.
				for (int i = 0; i < eventQueue.length; i++) {
					if (eventQueue[i] > 0 && pendingScene == 0 && busyLevel <= 1)
					{
						// Handlers below read the arguments from these shared fields instead of
						// the arrays.
						eventArg = eventArgs[i];
						eventArg2 = eventArgs2[i];
						step = 7810;
						// Production finished. From stage 2 it moves to stage 3, where NG scenes
						// are removed, and explains that step; from any other stage it moves to 4
						// and starts the next work.
						if (eventQueue[i] == 1)
						{
							if (progressStage == 2)
							{
								progressStage = 3;
								String s0 = localize("制作していたアニメが完成しました。これから仕上げ作業を行いNGシーンを取り除きます。");
								// The extra explanation is appended only the first time, guarded
								// by envelopeShortA[4].
								if (envelopeShortA[4] == 0)
								{
									envelopeShortA[4] = 1;
									s0 += localize("/NGシーンが残っていると作品に悪影響があり、最悪の場合テレビ放送が打ち切りになってしまいます。/NGは取り除くたびに資料ポイントが増え、社員の能力によっては作品ポイントが入りますよ!!");
								}
								showText(s0, 0);
								
							}
							else {
								progressStage = 4;
								startNextWork();
							}
						}
						step = 7820;
						// Opening greeting followed by the Lite limit. The year and month are
						// computed from liteLimit and joined with a tab for formatLabel: 95 gives
						// "2\t12".
						if (eventQueue[i] == 2)
						{
							showText(localize("はじめまして!!/わたしはスタジオの秘書をつとめる秘山ひしょ子と申します。/今は小さなスタジオですが、いつの日かアニメデミー賞グランプリを獲得するようなステキな作品を目指しましょう。/さっそくスタッフを増やして制作の準備に取り掛かりましょう。")+
							    formatLabel("/なお、このLite版では|<0>年の<1>月まで遊べます。どうぞお楽しみください。",
							    		liteLimit / 48 + 1 + "\t" + ((liteLimit - 1) / 4 % 12 + 1)), 0);
						}
						step = 7830;
						if (eventQueue[i] == 3)
						{
							// eventArg 0 opens scene 48 with slot 3 to set the hero. eventArg 1
							// prepares the staff preview stage; other values do nothing.
							if (eventArg == 0)
							{
								progressStage = 1;
								pendingScene = 48;
								resetState(48);
								slotIndex = 3;
								showText(localize("順調に制作が進みましたね。|主人公を設定しましょう!!"), pendingScene);
							}
							else {
								if (eventArg == 1)
								{
									// All five fees are cleared first, because only indexes 0 to 3
									// are filled below and index 4 must stay 0.
									for (int j = 0; j < 5; j++) {
										rentalFees[j] = 0;
									}
									for (int j = 0; j < 4; j++) {
										// The bound grows with the year and is capped at 20. Year
										// 1 gives (1+0)*2+5 = 7, year 3 gives 11, and year 8 would
										// give 21, so it is held at 20.
										int h = (1+baseValue/48)*2+5;
										if (h > 20)
										{
											h = 20;
										}
										rentalFees[j] = randomInt(h);
										// Indexes 2 and 3 get a flat +10. If equipFlags[8] is set,
										// all four are then raised by half using integer division:
										// a draw of 6 at index 2 becomes 16 and then 24.
										if (j == 2)
										{
											rentalFees[j] += 10;
										}
										if (j == 3)
										{
											rentalFees[j] += 10;
										}
										if (equipFlags[8] > 0)
										{
											rentalFees[j] = rentalFees[j]*150/100;
										}
									}
									// Studios with 30 or fewer coins get the range starting at 14;
									// others get the range starting at 10.
									if (coins <= 30)
									{
										staffApplicants = randomInt(10)+14;
									}
									else {
										staffApplicants = randomInt(8)+10;
									}
									progressStage = 2;
									String s0 = localize("制作が佳境を迎えました。|社内スタッフによる試写会を行いましょう。");
									if (equipFlags[8] > 0)
									{
										s0 += localize("/テナント『試写室』の効果でいつもよりポイントが多く入りそうです。");
									}
									if (envelopeShortA[3] == 0)
									{
										envelopeShortA[3] = 1;
										s0 += localize("/試写会では実際の作品を見ながら、映像と音楽部分を中心にチェックを行います。/スタッフの職業によって制作ポイントを生み出すこともあるので、どこまで数値が伸びるか楽しみです!!");
									}
									showText(s0, pendingScene);
									pendingAction = 7;
								}
							}
						}
						step = 7840;
						if (eventQueue[i] == 4)
						{
							// A staff proposal. The slot in eventArg picks the staff member whose
							// name, face and body are shown in the talk window.
							freeSlot = eventArg;
							castIndex = slotStaff[freeSlot];
							showTalk(localize("社長、/")+
									localize("制作中のアニメについて、私の職業を生かした良い案が浮かんだのですが挑戦の許可を頂けるでしょうか。"),
									0, 1, isLoaded() ? 14 : 15, 4, formatLabel("<0>さん", staffNames[castIndex]),
									staffFaceIds[castIndex], staffBodyIds[castIndex]);
							pendingAction = 6;
							// Budget divided by 20, rounded down to a multiple of 10, and clamped
							// to 500..8000. A budget of 50000 gives 2500; a budget of 5000 gives
							// 250, which is raised to 500.
							priceCap = (budget/20/10)*10;
							if (priceCap < 500)
							{
								priceCap = 500;
							}
							if (priceCap > 8000)
							{
								priceCap = 8000;
							}
							// Takes the smaller of 20 and coins.
							fameLevel = 20;
							if (20 > coins)
							{
								fameLevel = coins;
							}
							// The proposing actor's state is reset and its position returned to
							// its home point.
							actorState[freeSlot] = 0;
							currentPoint[freeSlot] = homePoint[freeSlot];
						}
						step = 7850;
						if (eventQueue[i] == 5)
						{
							// Recruitment result. It draws applicants from staff entries of type 2
							// according to the genre's recruit level.
							applicantCount = 0;
							step = 78500;
							// The draw works on a new array so that marking a chosen member as 3
							// excludes them from later draws without changing staffTypes.
							int[] copy = new int[staffTotal];
							for (int j = 0; j < staffTotal; j++) {
								copy[j] = staffTypes[j];
							}
							step = 78501;
							// The number of draws is the recruit count for the chosen method plus
							// a random extra.
							int addN = recruitCounts[genreIndex]+randomInt(3);
							step = 785010;
							for (int j = 0; j < addN; j++) {
								step = 785012;
								candidateCount = 0;
								step = 785013;
								for (int k = 0; k < staffTotal; k++) {
									step = 785014;
									// Only entries of type 2 with a non-negative level are
									// eligible. Each is added to the pool 2, 4 or 1 times when its
									// level is one below, equal to or one above
									// recruitLevels[genreIndex]. With a target of 3, a level-3
									// member is four times as likely as a level-4 one.
									if (copy[k] == 2 && staffLevels[k] >= 0)
									{
										step = 785015;
										if (staffLevels[k] == recruitLevels[genreIndex]-1)
										{
											step = 785016;
											candidateList[candidateCount++] = k;
                                            candidateList[candidateCount++] = k;
										}
										if (staffLevels[k] == recruitLevels[genreIndex])
										{
											candidateList[candidateCount++] = k;
                                            candidateList[candidateCount++] = k;
                                            candidateList[candidateCount++] = k;
                                            candidateList[candidateCount++] = k;
										}
										if (staffLevels[k] == recruitLevels[genreIndex]+1)
                                        {
                                            candidateList[candidateCount++] = k;
                                        }
									}
								}
								step = 785016;
								// An empty pool skips the draw, so applicantCount can end up
								// smaller than addN.
								if (candidateCount > 0)
								{
                                    // The chosen member is marked 3 in the copy, so the next round
                                    // rebuilds the pool without them.
                                    int mem = candidateList[randomInt(candidateCount)];
                                    applicantList[applicantCount++] = mem;
                                    copy[mem] = 3;
								}
							}
							// Special applicants from rewardItemIds are appended only when total
							// viewers, the recruit method, an equipFlags entry and a part level
							// (horseCondition/10) all reach the listed values. The last two also
							// need a minimum year.
							if (totalViewers >= 3000000 && genreIndex == 3 && equipFlags[2] > 0)
							{
								applicantList[applicantCount++] = rewardItemIds[55];
							}
							if (totalViewers >= 5000000 && genreIndex == 2 && equipFlags[2] > 0)
                            {
								applicantList[applicantCount++] = rewardItemIds[55];
                            }
							if (totalViewers >= 5000000 && genreIndex == 1 && equipFlags[5] > 0
									&& horseCondition[partIndexes[78]] / 10 >= 3)
							{
								applicantList[applicantCount++] = rewardItemIds[55];
							}
							if (totalViewers >= 7000000 && genreIndex == 0 && equipFlags[10] > 0
									&& horseCondition[partIndexes[63]] / 10 >= 4)
							{
								applicantList[applicantCount++] = rewardItemIds[55];
							}
							if (totalViewers >= 9000000 && genreIndex == 4 && equipFlags[3] > 0
									&& horseCondition[partIndexes[55]] / 10 >= 4)
							{
								applicantList[applicantCount++] = rewardItemIds[55];
							}
							if (totalViewers >= 10000000 && genreIndex == 3 && equipFlags[16] > 0
									&& horseCondition[partIndexes[70]] / 10 >= 4)
							{
								applicantList[applicantCount++] = rewardItemIds[55];
							}
							if (totalViewers >= 12000000 && genreIndex == 2 && equipFlags[9] > 0
									&& horseCondition[partIndexes[76]] / 10 >= 5)
							{
								applicantList[applicantCount++] = rewardItemIds[55];
							}
							if ((1+baseValue/48) >= 18 && totalViewers >= 15000000 && genreIndex == 0 && equipFlags[18] > 0
									&& horseCondition[partIndexes[87]] / 10 >= 5)
							{
								applicantList[applicantCount++] = rewardItemIds[56];
							}
							if ((1+baseValue/48) >= 19 && totalViewers >= 17000000 && genreIndex == 1 && equipFlags[18] == 0
									&& horseCondition[partIndexes[79]] / 10 >= 5)
							{
								applicantList[applicantCount++] = rewardItemIds[57];
							}
							step = 78502;
							// With no applicants, only a message is shown and no scene is opened.
							if (applicantCount == 0)
							{
								showText(localize("社長!!/先日スタッフの募集を行ったのですが…/なんと応募がありませんでした。/他の方法でも募集してみると見つかるかもしれません!!"), 0);
							}
							else {
								pendingScene = 10;
								resetState(10);
								slotIndex = 0;
								String s1;
								// The detailed wording naming the method and the count is used
								// once, guarded by envelopeShortA[1]; later results use the
								// shorter form.
								if (envelopeShortA[1] == 0)
								{
									envelopeShortA[1] = 1;
									s1 = formatLabel("社長、/先日『<0>』でのスタッフ募集を行いましたが…/<1>名も応募が来ています。誰を採用しましょうか。",
											recruitMethodNames[genreIndex]+"\t"+applicantCount);
								}
								else {
									s1 = formatWithUnit("社長、/先日のスタッフ募集に対して|<0>名の応募がありました!!||誰を採用しますか。",
											applicantCount);
								}
								showText(s1, pendingScene);
							}
						}
						step = 78503;
						if (eventQueue[i] == 7)
						{
							// Opening-result report for the work in eventArg2, shown only when
							// eventArg is 1.
							opponentIndex = eventArg2;
							if (eventArg == 1)
							{
								String s0 = formatLabel("『<0>』のオープニングが終了し、集計速報が届きました!!/",
										workTitles[opponentIndex]);
								s0 += formatLabel("現在の視聴者は<0>人で、|視聴率は…/",
										formatWithCommas((long) viewerCounts[opponentIndex][0]));
								// The rating is stored in tenths of a percent: 123 prints as 12.3.
								s0 += formatLabel("<0>.<1>％でした!!/このあと放送中にどこまで視聴者が増えるか楽しみですね。",
										outputShortTable[opponentIndex][0]/10+"\t"+(outputShortTable[opponentIndex][0]%10));
								showText(s0, pendingScene);
							}
							else {
								int arg = eventArg;
							}
						}
						// One-time cash bonus of 1500, shown when eventArg is 0.
						if (eventQueue[i] == 8 && eventArg == 0)
						{
							money = 1500;
							showTextType = 6;
							addButton(formatLabel("臨時収入 <0>GET!!", formatYenValue((long) money)));
							showText(localize("ちょっとスタジオの資金が少なくなってきましたね…/しかしご安心ください、実家にあったアニメＤＶＤを売ったら結構な高値になりました。/今後はお金が少なくなったらお仕事を受注して稼いでもいいかもしれませんよ。"), pendingScene);
						}
						// eventArg 0 is year end and deducts salaries; any other value only gives
						// an advance warning.
						if (eventQueue[i] == 9)
						{
							if (eventArg == 0)
							{
								// Total salary of every staff member in activeList.
								int j = 0;
								for (int k = 0; k < activeCount; k++) {
									j = staffSalaries[activeList[k]] + j;
								}
								String s0 = localize("年度末になりました。")+
										formatLabel("来期分のスタッフの合計年俸 <0>が引かれます。",
												formatYenValue((long) j));
								// In year 2 the salaries are shown but money is not set, so
								// nothing is deducted that year.
								if (1+baseValue/48 == 2)
								{
									s0 += localize("/しかし今年はアニメ産業に対する特例法により国が負担してくれました!!/来期からは年度末に社員全員分の年俸が引かれるので、資金難にご注意ください。");
								}
								else {
									money = -j;
									showTextType = 3;
									addButton(formatLabel("給料支払い -<0>", formatYenValue((long) j)));
								}
								showText(s0, pendingScene);
							}
							else {
								showText(localize("年度末が近づいてきましたよ。|3月末には社員の年俸が引かれるので今から資金繰りには注意しておきましょう。"), pendingScene);
							}
						}
						// Yearly awards. Rival placeholders are drawn first, then own works may
						// replace them award by award.
						if (eventQueue[i] == 10)
						{
							grandPrixMissed = 0;
							rivalCount = rivalTotal;
							textLines[0] = defaultText;
							for (int j = 0; j < 5; j++) {
								// Every award starts with a random rival number between -1 and
								// -rivalCount.
								awardWinners[j] = -(randomInt(rivalCount)+1);
							}
							// Keeps awards 2 and 4 from naming the same rival. With rivalCount 5
							// and both at -5, index 2 becomes -6, which is below -5, so +2 brings
							// it to -4.
							if (awardWinners[2] == awardWinners[4])
							{
								awardWinners[2]--;
								if (awardWinners[2] < -rivalCount)
								{
									awardWinners[2] += 2;
								}
							}
							for (int j = 0; j < awardFlags.length; j++) {
								awardFlags[j] = 0;
							}
							// works of this year that are eligible for the awards
							applicantCount = 0;
							for (int j = 0; j < workStates.length; j++) {
								if (workStates[j] > 0 && activeTime[j] > 0 && baseValue/48+1 == workStartWeeks[j]/48+1)
								{
									applicantList[applicantCount++] = j;
								}
							}
							int[] awarded = new int[32];
							for (int j = 0; j < applicantCount; j++) {
								String s0 = workTitles[applicantList[j]]+" "+outputParamTable[applicantList[j]][0]+" "
										+outputParamTable[applicantList[j]][1]+" "+outputParamTable[applicantList[j]][2]
										+" "+outputParamTable[applicantList[j]][3];
								addLog(workTitles[applicantList[j]]);
							}
							// Awards are decided from index 4 down to 0, so the top award claims a
							// work first and awarded[] excludes that work from lower awards. A
							// work meeting all four minima for index 4 is still left out, setting
							// grandPrixMissed, when its rating is not 1, 2 or 5.
							for (int j = 4; j >= 0; j--) {
								int count = 0;
								int[] order = new int[32];
								int[] scores = new int[32];
								for (int k = 0; k < applicantCount; k++) {
									int work = applicantList[k];
									if (awarded[work] == 0)
									{
										int rating = rateCombination(workStages[work], outputParamTableB[work][0], outputParamTableB[work][1], 0);
										if (j == 4 && outputParamTable[work][0] >= 160 && outputParamTable[work][1] >= 160
												&& outputParamTable[work][2] >= 150 && outputParamTable[work][3] >= 150)
										{
											if (rating != 1 && rating != 2 && rating != 5)
											{
												grandPrixMissed = 1;
											}
											else {
												scores[work] = outputParamTable[work][0]+outputParamTable[work][1];
												order[count] = k;
												count++;
											}
										}
										if (j == 3 && outputParamTable[work][0] >= 100
												&& (outputParamTable[work][1] >= 90 || outputParamTable[work][2] >= 90 || outputParamTable[work][3] >= 90))
										{
											scores[work] = outputParamTable[work][0]+outputParamTable[work][1];
											order[count] = k;
											count++;
										}
										// Index 2 is open only from year 2. It stores negative
										// totals, so after the descending sort the weakest work
										// wins it. A rating-4 work can also enter when
										// randomInt(10) returns 0.
										if (baseValue/48+1 > 1 && j == 2
												&& (rating == 3 && (outputParamTable[work][0] <= 25 || outputParamTable[work][1] <= 25)
												|| rating == 4 && (outputParamTable[work][0] <= 40 || outputParamTable[work][1] <= 40 || randomInt(10) == 0)))
										{
											scores[work] = -(outputParamTable[work][0]+outputParamTable[work][1]);
											order[count] = k;
											count++;
										}
										if (j == 1 && outputParamTable[work][1] >= 30 && outputParamTable[work][3] >= 50)
										{
											scores[work] = outputParamTable[work][1]+outputParamTable[work][3];
											order[count] = k;
											count++;
										}
										if (j == 0 && outputParamTable[work][0] >= 30 && outputParamTable[work][2] >= 50)
										{
											scores[work] = outputParamTable[work][0]+outputParamTable[work][2];
											order[count] = k;
											count++;
										}
									}
								}
								for (int k = 0; k < count; k++) {
									String s0 = workTitles[applicantList[order[k]]]+" "+scores[applicantList[order[k]]];
								}
								if (count > 0)
								{
									// Insertion sort by descending score. Equal scores keep their
									// earlier order, so order[0] is the highest-scoring and
									// earliest entrant.
									for (int k = 0; k < count; k++) {
										for (int l = k; l > 0 && scores[applicantList[order[l]]] > scores[applicantList[order[l - 1]]]; l--) {
											int mem = order[l - 1];
											order[l - 1] = order[l];
											order[l] = mem;
										}
									}
									for (int k = 0; k < count; k++) {
										String s0 = workTitles[applicantList[order[k]]]+" "+scores[applicantList[order[k]]];
									}
									String s0 = awardNames[j]+"を受賞!!";
									// The winner is marked so it cannot take a lower award, and
									// its work index replaces the rival placeholder.
									awarded[applicantList[order[0]]] = 1;
									awardWinners[j] = applicantList[order[0]];
								}
							}
							// For each award an own work won, the prize is added and the five-deep
							// history shifts down. With k from 0 to 3 it copies 3→4, 2→3, 1→2 and
							// 0→1, working from the end so nothing is overwritten before it moves;
							// slot 0 then gets this year.
							for (int j = 0; j < 5; j++) {
								if (awardWinners[j] >= 0)
								{
									String s0 = "賞金とトロフィーを保存 "+j;
									money += awardPrizes[j];
									showTextType = 0;
									for (int k = 0; k < 4; k++) {
										awardHistoryYears[j][5-k-1] = awardHistoryYears[j][5-k-2];
										awardHistoryTitles[j][5-k-1] = awardHistoryTitles[j][5-k-2];
									}
									awardHistoryYears[j][0] = baseValue/48+1;
									awardHistoryTitles[j][0] = workTitles[awardWinners[j]];
									awardCounts[j]++;
								}
							}
							// awardStep restarts at 0 before prepareAwards so the award
							// presentation begins from its first step.
							awardStep = 0;
							prepareAwards();
							String s0 = (baseValue/48+1 == 1
									? localize("いよいよアニメデミー賞発表の時期になりました。")
									: localize("今年もついにアニメデミー賞発表の時期になりました。"))
									+ localize("/この1年に放送されたアニメ作品に対して、いくつかの賞が設定されています。");
							String s2;
							// With no entrants, only the empty-year text is shown and
							// pendingAction is left unchanged.
							if (applicantCount == 0)
							{
								s2 = s0+localize("/しかし今年は自社からのエントリーは無かったようです…来年に期待しましょう。");
							}
							else {
								String s3 = s0+formatLabel("/<0>からは|", bestTitle);
								for (int j = 0; j < applicantCount; j++) {
									String s4 = s3+formatLabel("『<0>』", workTitles[applicantList[j]]);
									// Every entrant name is followed by a separator, but the last
									// one gets a different separator.
									if (j == applicantCount-1)
									{
										s3 = s4+localize("|");
									}
									else {
										s3 = s4+localize("と|");
									}
								}
								s2 = s3+localize("がエントリーされたようです!!/受賞できるか楽しみですね。|さあ会場に足を運んでみましょう!!");
								// Code 10 is left as the follow-up only when at least one own work
								// was entered.
								pendingAction = 10;
							}
							showText(s2, pendingScene);
						}
						if (eventQueue[i] == 11)
						{
							showText("", pendingScene);
						}
						// A TV station offers a slot. The station in eventArg is named in the talk
						// window, and a button reports it as added.
						if (eventQueue[i] == 12)
						{
							editorIndex = eventArg;
							String s0 = formatLabel("どうも初めまして、|わたしは <0>というテレビ局で編成局長をしている者です。/この度、私たちの局ではアニメ番組を強化しようと考えています。/番組枠を売り出し中ですので、ぜひ提供をご検討下さい。", stationNames[editorIndex]);
							showTalk(s0, pendingScene, 1, isLoaded() ? 14 : 15, 4, formatLabel("<0> 編成局長",stationNames[editorIndex]), -3, stationPortraits[editorIndex]);
							pendingAction = 8;
							addButton(formatLabel("ﾃﾚﾋﾞ局『<0>』追加", stationNames[editorIndex]));
						}
						step = 7860;
						if (eventQueue[i] == 13)
						{
							step = 78600;
							String s0 = formatLabel("『<0>』の制作が完了しました!!", offerNames[filmIndex]);
							showText(s0, pendingScene);
							step = 78605;
							pendingAction = 5;
						}
						step = 7861;
						// A real-estate offer whose wording depends on gameMode 0 or 1. Other
						// modes show nothing, but the event is still cleared.
						if (eventQueue[i] == 14)
						{
							if (gameMode == 0)
							{
								String s0 = formatLabel("こんにちは。/わたしは近所の不動産屋の者です。<0>さんのアニメも大好きです。/さて、オフィスは手狭じゃないでしょうか？ちょうど空き物件が出たのでよろしければ引っ越しをご検討下さい。", bestTitle);
								showTalk(s0, pendingScene, 1, isLoaded() ? 14 : 15, 4, localize("森野不動産 営業部長"), -3, 4);
								pendingAction = 9;
							}
							else if (gameMode == 1)
							{
								String s0 = localize("ごぶさたしています。|順調な活躍を遂げていて嬉しい限りです。わたしの目は確かだった…/さて、今日はとっておきの豪華な物件情報を持ってきました。/管理もうちの業者がやってて安心ですよ。ぜひご検討下さい。");
								showTalk(s0, pendingScene, 1, isLoaded() ? 14 : 15, 4, localize("森野不動産 取締役"), -3, 4);
								pendingAction = 9;
							}
						}
						step = 7862;
						int[] queue = eventQueue;
						step = 7863;
						// End of the timed game. The menu flag is cleared and the platform flag
						// set whatever eventArg is.
						if (eventQueue[i] == 16)
						{
							menuFlags[5] = 0;
							game.app.flags[11] = 1;
							// eventArg 0 gives the full ending: it locks further play, records the
							// best result, notifies the game and switches to scene 61.
							if (eventArg == 0)
							{
								lockFlag = 1;
								introDone = 1;
								int year = 1+baseValue/48;
								String s0 = formatWithUnit("おつかれさまでした。|<0>年が経過しました。/これにてゲームを一区切りとなります。", year);
								updateBest();
								game.onGameEnd();
								// The summary is added only when difficulty is above 0; it is
								// shown as the number of works broadcast.
								if (difficulty > 0)
								{
									s0 += formatLabel("/<0>は<1>作のアニメを放送し、|",
											bestTitle+"\t"+difficulty);
									s0 += formatLabel("累計 <0>人もの視聴者を獲得しました。/",
											formatWithCommas(totalRevenue));
									s0 += formatLabel("最も人気のあった作品は|<0>で|視聴者数 <1>人を記録しました。/",
											bestWorkTitle+"\t"+formatWithCommas((long) totalViewers));
									s0 += localize("この後もまだまだゲームを遊べます。しかしハイスコアの総資産は更新されません。/次回ニューゲームでは内容Lvや発見された顔と体ﾃﾞｻﾞｲﾝが引き継がれてﾊｲｽｺｱ更新がしやすくなります!!");
								}
								pendingScene = 61;
								screenMode = 0;
								Config.applyConfig(0, 1);
								showText(s0, pendingScene);
							}
							else {
								String s0 = formatWithUnit("おつかれさまでした。|<0>年が経過しました。/これにてゲームを一区切りとなります。",
                                        1+baseValue/48);
								showText(s0, 0);
							}
						}
						// Viewer milestone for the work in eventArg. eventArg2 values 4 to 11 map
						// to 10 through 2000, shown in units of ten thousand; other values leave
						// 0.
						if (eventQueue[i] == 17)
						{
							opponentIndex = eventArg;
							int rank = 0;
							if (eventArg2 == 4)
							{
								rank = 10;
							}
							else if (eventArg2 == 5)
							{
								rank = 25;
							}
							else if (eventArg2 == 6)
							{
								rank = 50;
							}
							else if (eventArg2 == 7)
							{
								rank = 100;
							}
							else if (eventArg2 == 8)
							{
								rank = 200;
							}
							else if (eventArg2 == 9)
							{
								rank = 500;
							}
							else if (eventArg2 == 10)
							{
								rank = 1000;
							}
							else if (eventArg2 == 11)
							{
								rank = 2000;
							}
							applyChoice(1, 0);
							Config.applyConfig(0, screenMode=1);
							addDialog(formatLabel("<0>の視聴者が|<1>万人を突破しました!!|おめでとうございます",
									workTitles[opponentIndex]+"\t"+rank),
									15, 3);
							pendingScene = 29;
						}
						step = 7861;
						// An offer arrives. A flagHits state of 1 opens the visitor scene and
						// moves to 2, a state of 3 moves straight to 2, and the offer button is
						// added in every case.
						if (eventQueue[i] == 18)
						{
							opponentIndex = eventArg;
							guestIndex = eventArg2;
							if (envelopeShortA[8] == 0)
							{
								envelopeShortA[8] = 1;
							}
							if (flagHits[guestIndex] == 1)
							{
								choiceOption = 6;
								applyChoice(0, choiceOption);
								screenMode = 10;
								Config.applyConfig(0, screenMode);
								guestId = guestIdTable[guestIndex];
								guestPortrait = 41;
								addDialog(localize("スタジオに来客がありました"), 15, 3);
								pendingScene = 29;
								resetState(29);
								flagHits[guestIndex] = 2;
								hintType = 3;
							}
							else if (flagHits[guestIndex] == 3) {
								flagHits[guestIndex] = 2;
							}
							addButton(formatLabel("ｵﾌｧｰ追加『<0>』", offerNames[guestIndex]));
						}
						step = 7870;
						// Fan letter about work letterWorkIndex. It is written only when
						// findHeroIndex finds a hero, that is, when the result is not negative.
						if (eventQueue[i] == 19)
						{
							int[] pts = new int[5];
							step = 8000;
							int index = letterWorkIndex;
							int staffId = 0;
							int channel = workStages[index];
							int parts[] = new int[2];
							int _man = 0;
							parts[0] = outputParamTableB[index][0];
							parts[1] = outputParamTableB[index][1];
							int rating = rateCombination(channel, parts[0], parts[1], 0);
							int man = findHeroIndex(index);
							if (man >= 0)
							{
								step = 8010;
								step = 8012;
								// Strict comparison keeps the first of equal maxima: traits
								// {3,7,7,2,1} give _man 1.
								for (int j = 0; j < characterTraits[0].length; j++)
								{
									if (characterTraits[man][_man] < characterTraits[man][j])
									{
										_man = j;
									}
								}
								int low_param = 0;
								// staffId ends at the highest of the four work parameters and
								// low_param at the lowest, with ties again keeping the first.
								for (int j = 0; j < 4; j++)
								{
									String text = workParamNames[j]+" "+outputParamTable[index][j];
									if (outputParamTable[index][staffId] < outputParamTable[index][j])
									{
										staffId = j;
									}
									if (outputParamTable[index][low_param] > outputParamTable[index][j])
									{
										low_param = j;
									}
								}
								step = 8020;
								nextScene = 51;
								pendingScene = 15;
								letterType = 6;
								// The thresholds 25, 50, 70 and 90 split the draw into age groups
								// 0 to 4. Groups up to 2 can get the more casual greetings.
								int r = randomInt(100);
								int age = 0;
								if (r < 25)
								{
									letterSource = localize("小学生からの手紙");
									age = 0;
								}
								else if (r < 50)
								{
									letterSource = localize("中高生からの手紙");
									age = 1;
								}
								else if (r < 70)
								{
									letterSource = localize("大学生からの手紙");
									age = 2;
								}
								else if (r < 90)
								{
									letterSource = localize("社会人からの手紙");
									age = 3;
								}
								else {
									letterSource = localize("熟年層からの手紙");
									age = 4;
								}
								final String text1 = "|  ";
								final String text2 = "  ";
								String welcomeCmnt;
								if (randomInt(2) == 0)
								{
									if (age <= 2)
									{
										if (randomInt(2) == 0)
										{
											welcomeCmnt = formatLabel(text2+"こんにちわ!!僕は<0>の作品の大ファンです!!", bestTitle);
										}
										else {
											welcomeCmnt = formatLabel(text2+"はじめまして!!いつも<0>のアニメを楽しんでいます!!", bestTitle);
										}
									}
									else {
										welcomeCmnt = formatLabel(text2+"はじめまして、わたしは昔から<0>のアニメが大好きです。", bestTitle);
									}
								}
								else if (randomInt(2) == 0)
								{
									welcomeCmnt = formatLabel(text2+"こんにちわ!!わたしは<0>のアニメの大ファンです!!", bestTitle);
								}
								else {
									welcomeCmnt = formatLabel(text2+"突然のお手紙で失礼致します。わたくしは<0>のファンの者です。", bestTitle);
								}
								String graphCmnt;
								int r2 = randomInt(100);
								if (r2 < 43)
								{
									graphCmnt = welcomeCmnt+formatLabel(text1+"この前放送された<0>も画面にかじりついて見ました!!", workTitles[index]);
								}
								else if (r2 < 86) {
									graphCmnt = welcomeCmnt+formatLabel(text1+"この前放送された<0>もネットで情報を知ってから放送が楽しみでたまりませんでした。", workTitles[index]);
								}
								else {
									graphCmnt = welcomeCmnt+formatLabel(text1+"この前の<0>は友達にビデオを借りて見たほどでした。", workTitles[index]);
								}
								String topic = "作品は"+workTitles[index];
								String imgCmnt = "舞台は"+stageNames[channel];
								String charaCmnt;
								if (parts[1] > 0)
								{
									charaCmnt = "内容は"+partNames[parts[0]]+"と"+partNames[parts[1]];
								}
								else {
									charaCmnt = "内容は"+partNames[parts[0]];
								}
								charaCmnt = "主人公の"+entryNames[man];
								String topParam = "主人公は"+entryNames[man]+"は"+
									heroParamNames[_man]+"が高く";
								String sceneCmnt = "作品は"+workParamNames[staffId]+"が高い";
								String parameterCmnt = "作品は"+workParamNames[low_param]+"が低い";
								String boaCmnt = "今最も人気のある作品は"+workTitles[findOldestActive()];
								String finalCmnt;
								int flag;
								// Rating 3 triggers this branch when a draw out of 100 is below
								// 25, and rating 4 when it is below 40. Within it, draws below 20
								// give a letter that stays supportive (flag 1); the rest are
								// negative (flag 0).
								if ((rating == 3 && randomInt(100) < 25) || (rating == 4 && randomInt(100) < 40))
								{
									if (randomInt(100) < 20)
									{
										String s2 = graphCmnt+formatLabel(text1+"<0>が舞台で<1>", stageNames[channel]+"\t"+partNames[parts[0]]);
										if (parts[1] > 0)
										{
											s2 += formatLabel("と<0>", partNames[parts[1]]);
										}
										s2 += localize("の組み合わせが一部では評判が悪いようですが、");
										finalCmnt = s2+localize("そんなアニメが大好きな人たちもいるので、今後も頑張ってください!!期待しています。");
										flag = 1;
									}
									else {
										String s2 = graphCmnt+formatLabel(text1+"<0>が舞台で<1>", stageNames[channel]+"\t"+partNames[parts[0]]);
										if (parts[1] > 0)
										{
											s2 += formatLabel("と<0>", partNames[parts[1]]);
										}
										s2 += localize("の組み合わせは、ちょっと熱中できませんでした…");
										// Negative letters for rating 4 may mention losing
										// interest. Otherwise the closing line depends on whether
										// story, column 0, reached 50.
										if (rating == 4 && randomInt(100) <= 30)
										{
											if (randomInt(100) <= 20)
											{
												finalCmnt = s2+localize("|  いままでずっと好きだったのにガッカリしてしまいました。もうファンもやめようと思ってます…でも次も見ちゃうかもしれません。");
												flag = 0;
											}
											else {
												finalCmnt = s2+localize("|  ネットの掲示板でも「微妙だなぁ」と書かれてますから、次アニメこそおもしろい組み合わせをお願いします。応援してます!!");
												flag = 0;
											}
										}
										else if (outputParamTable[index][0] >= 50)
										{
											finalCmnt = s2+localize("|  全体としては楽しめたのですが、もっとステキな内容を研究してみるとグッと面白いアニメになる予感がしました。");
											flag = 0;
										}
										else {
											finalCmnt = s2+localize("|  ストーリーもなんか楽しめず、次は舞台や内容を見直しておもしろいアニメを作って下さい。楽しみにしてますよ!!");
											flag = 0;
										}
									}
								}
								else if (randomInt(100) < 25 && rating != 2 && index != findOldestActive()) {
									String a2 = graphCmnt+formatLabel(text1+"<0>が舞台で<1>", stageNames[channel]+"\t"+partNames[parts[0]]);
									if (parts[1] > 0)
									{
										a2 += formatLabel("と<0>", partNames[parts[1]]);
									}
									a2 += localize("の内容だから楽しみだったのに、見てみたらあんまり面白くなかったです…");
									String a3 = a2;
									if (randomInt(3) == 0) {
										a3 += localize("まわりのアニメ好きの友達も「他の番組を見ようかな」と言ってました…");
									}
									a3 += formatLabel("|  たぶん<0>が低かったのが原因ではないかと分析しています。",
											workParamNames[low_param]);
									a3 += formatLabel("|  <0>みたいなアニメが好きだったので、次の作品にも期待を寄せています!!", workTitles[findOldestActive()]);
									finalCmnt = a3;
									flag = 0;
								}
								else {
									String a1;
									// Rating 5 gets special praise for the combination; other
									// ratings praise the stage and contents separately.
									if (rating == 5)
									{
										String a2 = graphCmnt+formatLabel(text1+"<0>が舞台で<1>", stageNames[channel]+"\t"+partNames[parts[0]]);
										if (parts[1] > 0)
										{
											a2 += formatLabel("と<0>", partNames[parts[1]]);
										}
										a2 += localize("の組み合わせで絶妙だなと思ったのですが、やっぱり最高に面白かったです。");
										a1 = a2;
										if (randomInt(3) == 0)
										{
											a1 += localize("ゴメンなさい(笑)");
										}
									}
									else {
										String a2 = graphCmnt+formatLabel(text1+"舞台の<0>は好きなのですが", stageNames[channel]);
										a2 += formatLabel("内容も<0>", partNames[parts[0]]);
										if (parts[1] > 0)
										{
											a2 += formatLabel("と<0>", partNames[parts[1]]);
										}
										a1 = a2+localize("ということで、とっても楽しめました。");
									}
									// Sometimes adds a remark on the work's strongest parameter,
									// using the index chosen earlier.
									if (randomInt(3) == 0)
									{
										if (staffId == 0)
										{
											a1 += formatLabel("<0>が良くグイグイと画面に引っ張られました!!", workParamNames[staffId]);
										}
										else if (staffId == 1) {
											a1 += formatLabel("<0>が活躍しており、すっかり元気をもらいました!!", workParamNames[staffId]);
										}
										else if (staffId == 2) {
											a1 += formatLabel("<0>がすごくてスッカリ物語の世界にひたってしまいまいた!!", workParamNames[staffId]);
										}
										else if (staffId == 3) {
											a1 += formatLabel("<0>が良くて気分もノリノリになってしまいました!!", workParamNames[staffId]);
										}
									}
									if (randomInt(3) <= 1) {
										finalCmnt = a1+localize("|  今後はファンサイトなどを作って盛り上げていきたいと思いました!!");
										flag = 1;
									}
									else if (randomInt(20) <= 0){
										finalCmnt = a1+localize("|  アニメ制作は大変なお仕事と聞きますが、今後も頑張ってください。さようならモジャ。");
										flag = 1;
									}
									else {
										finalCmnt = a1+localize("|  アニメ制作は大変なお仕事と聞きますが、今後も頑張ってください。さようなら。");
										flag = 1;
									}
								}
								addDialog(finalCmnt, isLoaded() ? 13 : 14, 6);
								// Only letters with flag 1 set needsRefresh and store a boost of
								// randomInt(6)+3 in each of the five instrumentStateH entries.
								if (flag > 0)
								{
									needsRefresh = 1;
									for (int j = 0; j < 5; j++) {
										pts[j] = randomInt(6)+3;
										instrumentStateH[j] = pts[j];
									}
								}
							}
						}
						// Tenant installed. The tenant from eventArg2 is selected and explained
						// only when eventArg is 0.
						if (eventQueue[i] == 20)
						{
							if (eventArg == 0)
							{
								selectedIndex = eventArg2;
								showText(localize("テナントの設置が完了し、社員全員の能力がアップしました!!/テナントは維持費もあるので、資金不足の際は一時的に撤去しても良いかもしれません。"), pendingScene);
							}
						}
						if (eventQueue[i] == 21)
						{
							// Special visitor for eventArg 16, followed by a hit effect on cell
							// 11.
							if (eventArg == 16)
							{
								String s0 = localize("こんにちは、職業を極めた社員が出たとのうわさを聞いてお伺いしました。/")+
										localize("私共は日夜アニメ業界を研究しており、その成果をテナントの研究所にまとめることに成功しました。/");
								showTalk(s0+localize("ぜひ職業研究所をご利用して、良い作品の制作に励んで下さい。"),
										pendingScene, 1, isLoaded() ? 14 : 15, 4, localize("ﾊﾟﾝﾌﾟｷﾝ営業所"), -3, 36);
								addHitEffect(22, cellIndex[11], 0);
							}
							int arg = eventArg;
						}
						// New tenant. It is granted only when cellLock is 1 and then moves to 2,
						// so the same cell cannot be granted twice.
						if (eventQueue[i] == 22)
						{
							selectedIndex = eventArg;
							if (cellLock[selectedIndex] == 1)
							{
								cellLock[selectedIndex] = 2;
								Config.applyConfig(0, screenMode=4);
								effectType = 3;
								newTenantId = selectedIndex;
								applyChoice(1, 0);
								addButton(formatLabel("ﾃﾅﾝﾄ <0> 追加",tenantNames[selectedIndex]));
								addDialog(formatLabel("新しいテナント|『<0>』が|手に入りました!!",
										tenantNames[selectedIndex]), 15, 3);
								pendingScene = 29;
							}
						}
						// Broadcast accident for the work in eventArg2. eventArg 0 costs
						// popularity only, and any other value cancels the broadcast.
						if (eventQueue[i] == 23)
						{
							opponentIndex = eventArg2;
							String s1;
							if (eventArg == 0)
							{
								s1 = formatLabel("た、大変です!!|<0>のNGｼｰﾝにより|放送事故が起きました!!/すぐに放送は復旧しましたが|会社の人気が下がりました…",
										workTitles[opponentIndex]);
								extraPoints -= 5;
								for (int j = 0; j < 5; j++) {
									instrumentStateH[j] = -(randomInt(3)+12);
								}
							}
							else {
								// Compensation is 8% of activeTime with integer division, stored
								// as a negative number. An activeTime of 50000 gives -4000, shown
								// as 4000.
								int pts = -(activeTime[opponentIndex]*800/10000);
								debtAmount = pts;
								penaltyAmount = 0;
								s1 = formatLabel("た、大変です!!|<0>のNGｼｰﾝにより|放送事故が起きました!!/放送は打ち切られ|<1>の賠償金を|支払いました…",
										workTitles[opponentIndex]+"\t"+formatYenValue((long) -pts));
								extraPoints -= 8;
								// A cancelled work gets outputStateO 20 and itemLevels2 3.
								outputStateO[opponentIndex] = 20;
								itemLevels2[opponentIndex] = 3;
								addString(formatLabel("<0> 打ち切り", workTitles[opponentIndex]));
								
								for (int j = 0; j < 5; j++) {
									instrumentStateH[j] = -(randomInt(5)+15);
								}
							}
							Config.applyConfig(0, screenMode=9);
							applyChoice(1, 5);
							addDialog(s1, 15, 3);
							pendingScene = 29;
							resetState(29);
						}
						if (eventQueue[i] == 24)
						{
							if (eventArg == 8)
							{
								String s1 = localize("なんと放送中のアニメを見て商品オファーが飛び込んで起案した!!/メニュー「ｵﾌｧｰ」から内容を確認してみましょう!!");
								showText(s1, pendingScene);
							}
							if (eventArg == 14)
							{
								showText(localize("なかなか順調なスタジオ経営が出来ていますね。/そろそろ自社のオリジナルキャラを制作しても良いかもしれません。/メニュー[制作]-[ｷｬﾗｸﾀｰ図鑑]を選んでみましょう。"), pendingScene);
							}
						}
						// Rebuilds the four character popularity rankings and opens scene 54 to
						// show them.
						if (eventQueue[i] == 25)
						{
							// four rankings, each sorted by its own score
							for (int j = 0; j < 4; j++) {
								// Each ranking restarts from rankingStart and adds characters that
								// have a body and at least one appearance.
								rankingCount = rankingStart;
                                for (int k = 0; k < characterCount; k++) {
                                    if (characterBodyIds[k] >= 0 && characterAppearances[k] > 0) {
                                        addUnitEntry(entryNames[k], characterFaceIds[k] + 1, characterBodyIds[k] + 1, characterTraits[k][0], characterTraits[k][1], characterTraits[k][2], characterTraits[k][3], characterTraits[k][4]);
                                        // Character k is recorded at position rankingCount-1, so
                                        // its debut can be looked up when scores are aged.
                                        commandStateA[rankingCount-1] = k;
                                    }
                                }
								for (int k = 0; k < rankingCount; k++) {
									if (j == 0) {
										// Each ranking weights the five columns of commandTableC
										// differently and adds random noise. For {10,20,30,40,50},
										// ranking 0 gives 10+10+60+40+25 = 145, times 4 is 580,
										// plus the draw.
										commandStateB[k] = commandTableC[k][0]+commandTableC[k][1]/2+commandTableC[k][2]*2+commandTableC[k][3]+commandTableC[k][4]/2;
										commandStateB[k] = commandStateB[k]*4;
										commandStateB[k] += randomInt(22);
									}
									else if (j == 1) {
										commandStateB[k] = commandTableC[k][2]+commandTableC[k][3]*2;
										commandStateB[k] = commandStateB[k]*2;
										commandStateB[k] += randomInt(15);
									}
									else if (j == 2) {
										commandStateB[k] = commandTableC[k][0]*3+commandTableC[k][4];
										commandStateB[k] += randomInt(15);
									}
									else if (j == 3) {
										commandStateB[k] = commandTableC[k][1]+commandTableC[k][2]*2;
										commandStateB[k] = commandStateB[k]*2;
										commandStateB[k] += randomInt(18);
									}
									// Scores fade with age measured from the debut. Above 24 units
									// they are scaled to 90, 80, 70, 60 or 50 percent in steps of
									// 12 units, and to 25 percent past 84. An age of 40 turns 580
									// into 464.
									if (commandStateA[k] >= 0)
									{
										int l = baseValue-characterDebut[commandStateA[k]];
										if (l > 24)
										{
											if (l <= 36) {
												commandStateB[k] = commandStateB[k]*90/100;
											}
											else if (l <= 48) {
                                                commandStateB[k] = commandStateB[k]*80/100;
                                            }
                                            else if (l <= 60) {
                                                commandStateB[k] = commandStateB[k]*70/100;
                                            }
                                            else if (l <= 72) {
                                                commandStateB[k] = commandStateB[k]*60/100;
                                            }
                                            else if (l <= 84) {
                                                commandStateB[k] = commandStateB[k]*50/100;
                                            }
                                            else {
                                                commandStateB[k] = commandStateB[k]*25/100;
                                            }
										}
									}
								}
								// Starts from the identity order, then an insertion sort puts the
								// highest scores first, keeping equal scores in their original
								// order.
								candidateCount = 0;
								for (int k = 0; k < rankingCount; k++) {
									candidateList[candidateCount++] = k;
								}
								
								for (int k = 0; k < candidateCount; k++) {
                                    for (int l = k; l > 0 && commandStateB[candidateList[l]] > commandStateB[candidateList[l - 1]]; l--) {
                                        int mem = candidateList[l - 1];
                                        candidateList[l - 1] = candidateList[l];
                                        candidateList[l] = mem;
                                    }
                                }
								// Writes rank k into column j. Score B adds 10-k, so higher ranks
								// get a larger bonus, and negative totals are clamped to 0.
								for (int k = 0; k < commandTableA.length; k++) {
									commandTableA[k][j] = candidateList[k];
									commandTableB[k][j] = commandStateB[candidateList[k]]+(10-k);
									if (commandTableB[k][j] < 0)
									{
										commandTableB[k][j] = 0;
									}
								}
								
							}
							pendingScene = 54;
							resetState(54);
							showText(""+localize("アニメ雑誌が集計する|『好きなアニメキャラTOP5』が更新されました。"), pendingScene);
						}
						// A character's success raised a content part. The level shown is the
						// part's value divided by 10.
						if (eventQueue[i] == 26)
						{
							applyChoice(1, 4);
							showIndex = eventArg;
							hitPartIndex = eventArg2;
							Config.applyConfig(0, screenMode=1);
							addDialog(formatLabel("『<0>』の活躍で|内容「<1>」が|Lv.<2>になりました!!",
									entryNames[showIndex]+"\t"+partNames[hitPartIndex]+"\t"+horseCondition[hitPartIndex]/10),
									15, 3);
							pendingScene = 29;
						}
						// A face design is revealed for hero creation. The part and level shown
						// come from effectX and effectY for that design.
						if (eventQueue[i] == 27)
						{
							int index = 0;
							Config.applyConfig(0, screenMode=4);
							effectType = 3;
							applyChoice(1, 6);
							index = eventArg;
							faceDesignId = index;
							faceUnlocked[index] = 1;
							addDialog(formatLabel("<0>がLv.<1>になり|新しく主人公の顔デザインが|発見されました!!",
									partNames[effectX[index]]+"\t"+(int) effectY[index]),
									15, 3);
							pendingScene = 29;
						}
						// Body-design counterpart of event 27, using bodyTypeIds and bodyLevels
						// for the part and level.
						if (eventQueue[i] == 28)
						{
							int index = 0;
							Config.applyConfig(0, screenMode=4);
							effectType = 3;
							applyChoice(1, 6);
							index = eventArg;
							bodyDesignId = index;
							bodyUnlocked[index] = 1;
							addDialog(formatLabel("<0>がLv.<1>になり|新しく主人公の体デザインが|発見されました!!",
									partNames[bodyTypeIds[index]]+"\t"+(int) bodyLevels[index]),
									15, 3);
							pendingScene = 29;
						}
						// Media coverage for the work in eventArg2. Each eventArg from 0 to 4
						// picks stronger wording, a larger rank boost and a larger itemNo.
						if (eventQueue[i] == 29)
						{
							opponentIndex = eventArg2;
							int rank = 0;
							int itemNo = 0;
							String s0 = "";
							String debug = "紹介イベント "+opponentIndex+" ";
							screenMode = 0;
							applyChoice(1, 1);
							if (eventArg == 0)
							{
								s0 = formatLabel("放送中の<0>が|三流雑誌で紹介されました!!|視聴者増が期待できます。",
										workTitles[opponentIndex]);
								rank = 5;
								itemNo = 3;
							}
							else if (eventArg == 1)
							{
								s0 = formatLabel("放送中の<0>が|二流雑誌で紹介されました!!|視聴者ｱｯﾌﾟが期待できます。",
										workTitles[opponentIndex]);
								rank = 8;
								itemNo = 6;
							}
							else if (eventArg == 2)
							{
								s0 = formatLabel("放送中の<0>が|ネット上で話題になってます!!|視聴者大幅ｱｯﾌﾟが期待できます",
										workTitles[opponentIndex]);
								rank = 10;
								itemNo = 9;
							}
							else if (eventArg == 3)
							{
								s0 = formatLabel("放送中の<0>が|大人気雑誌で紹介されました!!|視聴者大幅ｱｯﾌﾟが期待できます",
										workTitles[opponentIndex]);
								rank = 15;
								itemNo = 15;
							}
							else if (eventArg == 4)
							{
								s0 = formatLabel("放送中の<0>が|テレビ番組で紹介されました!!|視聴者大幅ｱｯﾌﾟが期待できます",
										workTitles[opponentIndex]);
								rank = 17;
								itemNo = 20;
							}
							// Indexes 0 to 3 get rank/2 and index 4 gets rank/4, each plus
							// randomInt(2). Rank 10 gives a base of 5 and 2.
							for (int i2 = 0; i2 < 5; i2++) {
								if (i2 == 4)
								{
									instrumentStateH[i2] = (rank/4+randomInt(2));
								}
								else {
									instrumentStateH[i2] = (rank/2+randomInt(2));
								}
							}
							
							// Both output states of the work are raised by itemNo, for example 9
							// for eventArg 2.
							outputStateQ[opponentIndex] += itemNo;
							outputStateO[opponentIndex] += itemNo;
							
							applyChoice(1, 0);
							Config.applyConfig(0, screenMode=1);
							addDialog(s0, 15, 3);
							pendingScene = 29;
						}
						// Station feedback after a work is completed. eventArg2 0 means the stage
						// was well received and raises that station's abilityFlag.
						if (eventQueue[i] == 30)
						{
							opponentIndex = eventArg;
							editorIndex = outputStateX[opponentIndex];
							stageIndex = workStages[opponentIndex];
							String s0;
							if (eventArg2 == 0)
							{
								s0 = formatLabel("<0>の完成おめでとうございました。/物語の舞台『<1>』はうちの局でも視聴者の評判が良く、きっと人気も出るに違いありません。/社長も喜んでましたので、今後もぜひうちの局をご利用下さいね。",
										workTitles[opponentIndex]+"\t"+stageNames[stageIndex]);
								abilityFlag[editorIndex]++;
								addButton(formatLabel("<0>の仲良し度ｱｯﾌﾟ", stationNames[editorIndex]));
								// The increment happens first, then the value is capped at 4, so a
								// station already at 4 stays at 4.
								if (abilityFlag[editorIndex] > 4)
								{
									abilityFlag[editorIndex] = 4;
								}
							}
							else {
								s0 = formatLabel("<0>の完成おめでとうございました。/物語の舞台『<1>』ですが…なぜかうちの局では視聴者の評判があまり良くないんですよね…/もしかしたら今後は違う舞台の方が視聴率が良くなるかもしれません…では失礼します。",
										workTitles[opponentIndex]+"\t"+stageNames[stageIndex]);
							}
							showTalk(s0, pendingScene,
									1, isLoaded() ? 14 : 15, 4, formatLabel("<0> 編成局長", stationNames[editorIndex]), -3, stationPortraits[editorIndex]);
							
						}
						// Special letter shown as a dialog, using the same letter scene as the fan
						// letters but with letterType 5.
						if (eventQueue[i] == 31)
						{
							String s0 = "";
							if (eventArg == 0)
							{
								letterSource = localize("かわら版 創刊号");
								s0 = localize("\u3000みなさん、初めまして。|\u3000このかわら版は、全国に散らばる情報通から最新の大名ニュースをお伝えする新しいタイプの情報誌です。|\u3000さっそく最新のニュースですが、江戸の近くに『』という新しい藩が誕生しました。|  幕府の特例により自由な商業活動が認可されてるとのことで、今後どのような発展をするか楽しみです。|  まだお城は無いようですがいつの日か立派な城下町になると良いですね。");
							}
							addDialog(s0, 13, 6);
							nextScene = 51;
							pendingScene = 15;
							letterType = 5;
						}
						// Award result screen for award index eventArg. Index 2 uses screen mode 9
						// and choice 5, like broadcast accidents; the others use the celebratory
						// mode.
						if (eventQueue[i] == 32)
						{
							formatWithUnit("受賞ｲﾍﾞﾝﾄ<0>", eventArg);
							if (eventArg == 0)
							{
								Config.applyConfig(0, screenMode=1);
								applyChoice(1, 4);
								addDialog(localize("映像賞を受賞しました|おめでとうございます!!"), 15, 3);
								pendingScene = 29;
								resetState(29);
							}
							if (eventArg == 1)
							{
								Config.applyConfig(0, screenMode=1);
								applyChoice(1, 4);
								addDialog(localize("ﾅｲｽｻｳﾝﾄﾞ賞を受賞しました|おめでとうございます!!"), 15, 3);
								pendingScene = 29;
								resetState(29);
							}
							if (eventArg == 2)
							{
								Config.applyConfig(0, screenMode=9);
								applyChoice(1, 5);
								addDialog(localize("ﾀﾞﾒｱﾆｰ賞を受賞しました…|めげずに頑張りましょう"), 15, 3);
								pendingScene = 29;
								resetState(29);
							}
							if (eventArg == 3)
							{
								Config.applyConfig(0, screenMode=1);
								applyChoice(1, 4);
								addDialog(localize("準ｸﾞﾗﾝﾌﾟﾘを獲得しました|おめでとうございます!!"), 15, 3);
								pendingScene = 29;
								resetState(29);
							}
							if (eventArg == 4)
							{
								Config.applyConfig(0, screenMode=1);
								applyChoice(1, 4);
								addDialog(localize("遂にグランプリ獲得です|おめでとうございます!!"), 15, 3);
								pendingScene = 29;
								resetState(29);
							}
						}
						// End of the Lite period. The follow-up is set to 99.
						if (eventQueue[i] == 99)
						{
							String s0 = localize("おつかれさまでした。|ここでLite版は終了となります。/なお製品版では年数制限なく心ゆくまでゲームが遊べ、スタジオは更なる発展をとげるようです!!/このあと正式版のサイトにアクセスすることが出来ます。/それではまた会いましょう。");
							showText(s0, 0);
							pendingAction = 99;
						}
						// The entry is cleared before the recount, so pendingEvents excludes the
						// event just handled.
						eventQueue[i] = 0;
						
						pendingEvents = 0;
						for (int j = 0; j < eventQueue.length; j++) {
							if (eventQueue[j] > 0)
							{
								pendingEvents++;
							}
						}
						return;
					}
				}
				
				return;
			}
			catch (Exception e) {
				// Combines the exception text with the last step marker, so the failing section
				// can be told apart.
				String YYYY = "Event "+e.toString()+" "+step;
			}
		}


	
}
