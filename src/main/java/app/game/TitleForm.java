/*
 * Runs the title screen. `draw` paints a sky and animated scenery, a swaying logo with dew drops,
 * and then either the two-item start menu (formMode 0) or the save-slot picker (formMode 2).
 * `update` advances the frame counters and the dew-drop state machine, then reads keys for the
 * current mode. `init` must run first, because it sets `gameData`, `keys` and `loader`, which the
 * other methods use. The slot picker can queue a dialog in `pendingAction`; a later `update` reads
 * its `focus` to load, start a new game or erase a record. `getValue` and `setValue` expose the
 * cursor and slot by the high bits of an id, and the confirm id there triggers the rain.
 */
package app.game;

import java.io.IOException;

import app.main.Game;
import app.screen.GameScreen;
import ralrarex.android.frame.RegionConfig;
import ralrarex.android.ui.DrawTarget;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.GameView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Resource;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.TextUtil;
import ralrarex.common.PathUtil;

/**
 * タイトル画面。
 */
public final class TitleForm extends BaseForm
{
	/**
	 * Obtained in init. Every message, dialog, screen change and frame-limit change made by this
	 * form goes through it.
	 */
	private FrameTimer loader;
	
	public String label;
	private int formMode, pageIndex, limit;
	
	private Game gameData;
	
	/**
	 * Save slot shown in the picker, 0 or 1. init loads it from settings value 10, and the picker
	 * wraps it with modular arithmetic.
	 */
	public static int saveSlot;
	int lastSlot = 0;
	/**
	 * Picker row: 0 is the suspend record (settings value 8+saveSlot) and 1 is the saved game
	 * (6+saveSlot). A value of -1 in either record means it is empty.
	 */
	private int selectedSlot;
	private int scrollY;
	int animFrame = 0;
	/**
	 * Progress marker set at fixed points in init, draw and update, so its last value shows how
	 * far the latest call got.
	 */
	public static int screenStage = 0;
	/**
	 * Dialog queued by the picker. The next update dispatches on its focus and then sets it back
	 * to null.
	 */
	private GameScreen2 pendingAction;
	private Resource dialog;
	private int flag;
	private GameView keys;
	public int touchSlot;

	// タイトル画面の状態
	private int transition, waitFrames, cursor, menuDepth, playTime, holdFrames;
	private int frameCount, idleTime;
	private int rainState, rainStarted, rainFlag;
	/**
	 * Only index 6 is used: a one-frame pulse that starts the rain, set at frame 100 or by a
	 * confirm arriving through setValue.
	 */
	private final int[] inputFlags = new int[7];
	// 露: 状態 0 = 空き、1-49 = 葉の上、50 から落ちる
	private final int[] dropState = new int[8], dropX = new int[8], dropY = new int[8], dropSpeed = new int[8],
			dropDirection = new int[8], dropTurn = new int[8];
	// デバッグ表示
	private final int[] debugLevels = new int[1];
	private int testMode, debugHidden;
	private String[] versionInfo;
	// 表示サイズ(ロードの初期化の前後で保つ)
	private int baseWidth, baseHeight;

	/**
	 * Indexed by formMode. Each row names two entries of Game.softKeyLabels; row 1 is not selected
	 * by any call in this form.
	 */
	private static final int[][] menuRanges = {
			{10+1, 1-1},
			{0, 4-1},
			{0, 4-1},
	};

	private void setMenuState(int i)
	{
		// Each row holds start and end indexes into Game.softKeyLabels, used as the active key range for
		// that mode.
		int[] ms = menuRanges[i];
		if( ms !=null )setSoftKeys(Game.softKeyLabels[ms[0]], Game.softKeyLabels[ms[1]]);
		// formMode picks both the draw branch and the update branch, so it must match the soft
		// keys set just above.
		formMode = i;
	}

	public TitleForm()
	{
		super(1);
	}

	@Override
	public final void draw(DrawTarget target)
	{
		super.draw(target);
		{//背景
			target.setColor(0, 0, 0);
			target.fillRect(0, 0, target.getCanvas().getWidth(), target.getCanvas().getHeight());
			// Centres a 240-wide area horizontally and aligns its bottom with the canvas. For
			// example, a 320x480 canvas is translated by (40, 240).
			target.translate((target.getCanvas().getWidth()-240)/2, target.getCanvas().getHeight() - 240);
			target.setColor(20, 166, 255);
			// y = 240-H is the canvas top after the translate, so this fills the full height; the
			// next fill covers from the top down to y = 60.
			target.fillRect(0, 240-target.getCanvas().getHeight(), 240, target.getCanvas().getHeight());
			target.setColor(128, 235, 255);
			target.fillRect(0, -(target.getCanvas().getHeight()-240), 240, target.getCanvas().getHeight()-240+60);
			target.drawRegion(titleImages[0], 0, 20, 0,   0, 240, 220);


			target.drawRegion(titleImages[1], 20,    20+175,    125,   0,  20, 17);
			target.drawRegion(titleImages[1], 20+20, 20+186,    151,   0,  20, 16);
			target.drawRegion(titleImages[1], 20+40, 20+193,   125,  17,  20, 19);
			target.drawRegion(titleImages[1], 20+58, 20+201,   147,  18,  26, 22);
			// frameCount/9%4 gives phases 0 to 3, each 9 frames long. The three sprite groups show
			// in phases 0–1, 1–2 and 2–3, so neighbouring groups overlap for one phase.
			if(frameCount/9%4>=0 &&frameCount/9%4<=1){
				target.drawRegion(titleImages[1], 0+19,   100+38,  93,  90,  65, 42);
				target.drawRegion(titleImages[1],  146+20, 100+34,  183,  47,  33, 24);
				target.drawRegion(titleImages[1],  97+20,  100+36,  149,  47,  33, 24);}
			int dq_chara_offset = 0;
			if(frameCount/9%4>0 &&frameCount/9%4<=2){
				target.drawRegion(titleImages[1], 0+92,     100+60,  159,   72,  60, 29);
				target.drawRegion(titleImages[1],  146+48, 100+53,  198,  102,  41, 30);
				dq_chara_offset=1;}
			if(frameCount/9%4>= 2&&frameCount/9%4<=3){
				target.drawRegion(titleImages[1], 0,     100+8, 61,   90,  31, 27);
				target.drawRegion(titleImages[1], 12,    100-3, 61,  117,  14, 15);
				target.drawRegion(titleImages[1], 144,    100+83, 159,  108,  37, 24);
				target.drawRegion(titleImages[1],  40+2,   90, 61,   47,  87, 42);}
			// Drawn one pixel higher during phases 1 and 2, while the middle group is shown.
			target.drawRegion(titleImages[1], 80+24,  65+84-dq_chara_offset,  76, 117,  15, 15);
		}
		//タイトルロゴ
		if( idleTime<260 )
		{
			GameScreen.drawItemWithState( target, 25, 
					0|0, 
					-(target.getCanvas().getHeight()-240)/2 - (target.getCanvas().getHeight()-240)/4 + 6, 
					240, 
					150, 
					(1<<20)|(1<<16), 
					RegionConfig.obtain().setRect( 0, 0, 0, 0)); //ロゴ画像 
			// The sway table advances one step every 15 frames over a 150-frame cycle; for
			// example, frameCount 45 gives index 3 and an offset of +2. The source height differs
			// by language.
			target.drawScaledRegion(titleImages[2], 0, -(target.getCanvas().getHeight()-240)/2 - (target.getCanvas().getHeight()-240)/4 + 6 + ( new int[]{0,1,2,2,1,0,-1,-2,-2,-1} )[frameCount/15%10], 240, 150,   0,   0, 480, Localizer.isJapanese()?300:326);
			for(int i=0;i<dropState.length;i++)if(dropState[i]>0)
			{
				int fx = 0, fy = 0;
				// States 1–2 and 48–49 nudge the drop by +1 and states 3–4 by -1; all other states
				// draw with no offset.
				if(dropState[i] == 2 ||dropState[i] == 1){fx = 1;fy = 1;}
				if(dropState[i] == 3 ||dropState[i] == 4){fx = -1;fy = -1;}
				if( dropState[i] <= 49 )  //露のゆれ
				{
					if( dropState[i] ==48 ||dropState[i] ==49 ){fx = 1;fy = 1;}               
					if( dropState[i] <= 4 )//露
						target.drawRegion(titleImages[1], (Localizer.isJapanese()?0:3)+80-19, -(target.getCanvas().getHeight()-240)/2 - (target.getCanvas().getHeight()-240)/4 + 6 + 1+16+new int[]{0,1,2,2,1,0,-1,-2,-2,-1}[frameCount/15%10]-(Localizer.isJapanese()?0:18),   204,  0, Localizer.isJapanese()?18:21,Localizer.isJapanese()?23:20);
					target.drawRegion(titleImages[1], (Localizer.isJapanese()?0:3)+80-19+fx, -(target.getCanvas().getHeight()-240)/2 - (target.getCanvas().getHeight()-240)/4 + 6 + 1+16+new int[]{0,1,2,2,1,0,-1,-2,-2,-1}[frameCount/15%10]-(Localizer.isJapanese()?0:18)+fy,   204,  0, Localizer.isJapanese()?18:21,Localizer.isJapanese()?23:20);
				}
				// Falling motion is advanced here inside draw, so its pace follows draw calls, not
				// update calls.
				if( dropState[i] < 50 )continue;  //露の落下
				dropY[i]+=dropSpeed[i];
				// dropY is in tenths of a pixel (it is drawn as dropY/10), and the speed grows by
				// 3 each draw as gravity.
				dropSpeed[i]+=3;                                           
				final int bounce[]={0,3,5,8,10,12,13,14,15,16,16,16,15,14,13,12,10,8,5,3,0,0,0,0,0};
				int fallIndex;
				if((fallIndex=(dropState[i]-50))<0)fallIndex=0;
				// The index is state-50, clamped to 0..24. For example, state 59 gives bounce 16,
				// and shift_y = -16*15/10 = -24.
				if(fallIndex>=bounce.length)fallIndex=(bounce.length-1);
				if(dropDirection[i]==0)dropX[i]-=6;else if(dropDirection[i]==1)dropX[i]+=6;
				// Drops move 6 px left per draw. A drop with dropTurn 1 reverses once dropX+61 <
				// 0; starting from 0 that happens at dropX = -66, on the 11th draw.
				if(dropDirection[i]==0&&dropX[i]+80-19<0&&dropTurn[i]==1)dropDirection[i]=1;
				final int shift_x  = dropX[i];
				final int shift_y = -bounce[fallIndex]*15/10;
				target.drawRegion(titleImages[1], (Localizer.isJapanese()?0:3)+80-19 + shift_x-5, -(target.getCanvas().getHeight()-240)/2 - (target.getCanvas().getHeight()-240)/4 + 6 + 1+16-(Localizer.isJapanese()?0:18)+shift_y +dropY[i]/10-5,   26,  45, 25, 25);
			}
		}

			//デバッグ用
			if( (debugLevels[0] >0||debugMode==1||testMode==1) && debugHidden==0 )
			{
				target.setColor(255, 0, 0);
				target.drawText("ﾃﾞﾊﾞｯｸﾞﾓｰﾄﾞです Ver." + versionInfo[2], 8,14);
				target.drawTextAt("[*]で表示OFF", 232, 14, 1);
				target.drawTextAt(debugLevels[0] +" "+debugMode+" "+testMode, 232, 14+14, 1);
			}
			target.resetClip();



			// The menu is drawn only while no transition is running; after 260 idle frames it is
			// replaced, as the logo is.
			if( formMode==0 && transition==0 )//初期メニュー
			{
				if( idleTime<260 )
				{//メニュー
					String sb[] = {Localizer.convertForDisplay("スタート"), Localizer.convertForDisplay("ハイスコア")};
				 	// The second label is overwritten, so the menu reads start and full version,
				 	// matching update where cursor 1 calls openFullVersion.
				 	sb[1] = Localizer.convertForDisplay("正式版へ");
						
					for(int i=0;i<2;i++)//メニュー項目
					{
						target.drawRegion(titleImages[1], 150, 170+32*i, 0, 23, 89, 22);
						if( cursor==i )
						{
							target.drawRegion(titleImages[1], 150, 170+32*i, 0, 0, 89, 22);
							target.setClip(154, 170+32*i+1, 82, 20);
							// Two copies of a 60 px strip, shifted by frameCount%12 and clipped to
							// the button, make a looping scroll.
							target.drawRegion(titleImages[1], 150+(0-(frameCount)%12), 170+32*i+1, 16, 1, 60, 20);
							target.drawRegion(titleImages[1], 150+(60-(frameCount)%12), 170+32*i+1, 16, 1, 60, 20);
							target.resetClip();
							target.setColor(0, 6, 54);
							target.drawTextAt(sb[i], 194, 170+32*i+12, -1);
							// The pointer alternates between two source frames 16 px apart every 2
							// frames.
							target.drawRegion(titleImages[1], 150-7, 170+32*i+4, 91+ (frameCount/2%2*16),   1,  15, 15);
						}
						else
						{
							target.setColor(255, 249, 201);
							target.drawTextAt(sb[i], 194, 170+32*i+12, -1);
						}
						GameScreen.drawItemWithState(target, 0, 150,   170+32*i, 89, 22,  i, RegionConfig.obtain().setRect( 10, 10, 5, 5));
					}
				}
				else
					GameScreen.drawItem(target, 4, -1000, -1000, 2000, 2000,  0);
			}
			
			else if(formMode == 2 )//セーブスロット選択
			{
				screenStage = 3400;
				// セーブスロットウィンドウ
				target.translate((target.getCanvas().getWidth()-240)/2, (target.getCanvas().getHeight()-240)/2);
				// Shows saveSlot+1 of 2. Japanese text omits the extra space.
				drawDialogBox(target,  198, 146, 0,  Localizer.convertForDisplay("セーブスロット ") + (Localizer.isJapanese() ? "" : " ") + (saveSlot+1) + "/2");
				if(Game.isCursorShown(this))
				{
					GameScreen.placeItem(target, 34 - (animFrame%20)/5, 54,  gameData.icons.animations[0], 3, 16);
					GameScreen.placeItem(target, 203 + (animFrame%20)/5, 54,  gameData.icons.animations[0],  1, 18);
				}
				
				screenStage = 3410;
				target.setColor(60, 100, 200);
				if( selectedSlot==0 )
					target.drawTextAt(Localizer.convertForDisplay("中断データから再開"), 240/2,   69, 2);
				else
					target.drawTextAt(Localizer.convertForDisplay("セーブデータを読込"), 240/2,   69, 2);
								
				// セーブデータ表示
screenStage = 3420;
				int slot_x = 29;
				int slot_y = 84;
				
				for(int i=0;i<2;i++)
				{
screenStage = 3430;
					drawFrame(target, slot_x, slot_y, 181, 41);
								
					// 中断セーブ無しか
					int rec_idx = (i==0)?8:6;
					// Row 0 reads the suspend record (8+saveSlot) and row 1 the saved game
					// (6+saveSlot). The record is -1 when empty, otherwise it is a packed date.
					int status = gameData.settings.values[rec_idx+saveSlot];
					if( status==-1 && i==0 )
					{
						// 中断セーブ無し
						gameData.icons.draw(target, (float)slot_x+10, slot_y+15, 4, 1);
						target.setColorValue(DrawTarget.rgb(30,30,30));
						target.drawTextAt(Localizer.convertForDisplay("中断データなし"), 126, slot_y+15, 2);
						// 暗くする
						target.setBlend(1, 0x00000080);
						target.setColor(0,0,0);
						target.fillRect(slot_x, slot_y, 181, 41);
						target.resetBlend();
									
						if( selectedSlot==i )
						{
							if (Game.isCursorShown(this) )gameData.icons.animations[1].draw(target, (float)slot_x+148, slot_y+21, gameData.icons.counter);
						}
					}
					else if( status==-1 && i==1 )
					{
						if( selectedSlot==i )
						{
							target.setColorValue(DrawTarget.rgb(200, 200, 255));
							target.fillRect(slot_x+56,        slot_y+ 15-1, 82, 14);
						}
						GameScreen.drawItem(target, 3,  0,  slot_y-5,  240, 51,  (2<<16)|i);
						gameData.icons.draw(target, (float)slot_x+10, slot_y+15, 4, 0);
						target.setColorValue(DrawTarget.rgb(30,30,30));
						target.drawTextAt(Localizer.convertForDisplay("空きスロット"), 126, slot_y+15, 2);

						if( selectedSlot==i )
						{
							if (Game.isCursorShown(this) )gameData.icons.animations[1].draw(target, (float)slot_x+148, slot_y+21, gameData.icons.counter);
						}
					}
					else
					{
						// セーブ有り
						if( selectedSlot==i )
						{
							target.setColorValue(DrawTarget.rgb(200, 200, 255));
							target.fillRect(slot_x+44-(Localizer.isJapanese()?0:6),        slot_y+  7-1, 106+(Localizer.isJapanese()?0:18), 14);
						}
						GameScreen.drawItem(target, 3,  0,  slot_y-5,  240, 51,  (2<<16)|i);
						gameData.icons.draw(target, (float)slot_x+10, slot_y+6, 4, i==0?1:0);

						
						// 名前
						if( Localizer.isJapanese() == true ){
							target.setColorValue(DrawTarget.rgb(30,30,30));
							target.drawFontTextAt(Font.of("10,,+2"), gameData.settings.strings[(i==0?6:2)+saveSlot], 126, slot_y+7, 2);
						}
						else
						{
							TextBox.drawFitted(Font.of("10,,"),
	        	               target, gameData.settings.strings[(i==0?6:2)+saveSlot], 63, slot_y+7, 126, 12, 
							DrawTarget.rgb(30,30,30), 4, 34);
						}
						// 日付
						int year  = status;
						// The date is decoded as status/10000, status%10000/100 and status%100;
						// the -1 and +1 cancel out. For example, 30412 gives 3, 4 and 12.
						int month = year;
						year /=10000;
						year-=1;
						month=month%10000/100;
						month-=1;
						
						int week  = status;
						week = week%100;
						week-=1;
						target.setColorValue(DrawTarget.rgb(30,30,30));
						target.drawFontText(Font.of("10,,+2"),
						          formatLabel("<0>年<1>月<2>週",TextUtil.padLeft(String.valueOf(year+1),  2,' ') + "\t"
						                              +TextUtil.padLeft(String.valueOf(month+1), 2,' ') + "\t"
						                              +String.valueOf(week+1)),
									 slot_x+5, slot_y+24);
						
						// Long.parseLong throws NumberFormatException if this settings string is
						// not a decimal number.
						target.drawFontTextAt(Font.of("10,,+2"),
								 formatNumber( Long.parseLong(gameData.settings.strings[(i==0?8:4)+saveSlot]) ),
								 201, slot_y+24, 4);
						
						if( selectedSlot==i )
						{
							if (Game.isCursorShown(this) )gameData.icons.animations[1].draw(target, (float)slot_x+158+(Localizer.isJapanese()?0:12), slot_y+12, gameData.icons.counter);
						}
					}
					// Rows sit at y 84 and 131, and the footer text lands at 176.
					slot_y += 47;
				}
screenStage = 3500;				
				// 注意文
				target.setColorValue(DrawTarget.rgb(125,158,116));
				target.drawTextAt(Localizer.convertForDisplay("データを選択してください"), 240/2, slot_y-2, 2);

			}
		
			//バージョン表示
			target.setColorValue(DrawTarget.rgb(255,255,255));
			target.drawLabel(Localizer.convertForDisplay("Lite版"), (target.getOffset()-4 <= 0) ? 1 : -4, DrawTarget.rgb(0x00, 0x00, 0x00));
	}
	
	@Override
	public final boolean init() throws IOException
	{	
screenStage = 1000;
		super.init();
		gameData = Game.getInstance();
		keys = GameView.getInstance();
		
		loader = FrameTimer.acquireLock();

		keys.setBackgroundColor(DrawTarget.rgb(255,255,255));
		keys.clear();

		label = "テスト";
		setMenuState(0);		
		scrollY = -120;
		limit = 220;
		pageIndex = 0;
		saveSlot = 0;

		// The 0 assigned two lines up is overwritten by the stored slot.
		saveSlot = gameData.settings.values[10];
		selectedSlot = 1;
		
		transition = 0;
		waitFrames = 10;
		// マスターボリューム設定
		SoundPlayer player = SoundPlayer.getInstance();
		// Settings 2 and 3 scale by 51 (255/5), so 5 gives 255 and 3 gives 153; 0 also mutes the
		// channel.
		player.setVolume(0, gameData.settings.values[2]*(255/5));
		player.setMute(0, gameData.settings.values[2]==0);
		player.setVolume(1, gameData.settings.values[3]*(255/5));
		player.setMute(1, gameData.settings.values[3]==0);
		
		gameData.prepare(lastSlot);
		
		flag = 0;

		// Low quality applies at or below 854*480 = 409,920 pixels.
		keys.setLowQuality(app.getDisplayWidth()*app.getDisplayHeight()<=854*480? true:false);
		int rotate = app.getRotation();
		// In landscape the rotation steps by one modulo 4 (for example, 3 becomes 0) before it is
		// stored in settings value 12.
		if (app.getDisplayWidth() > app.getDisplayHeight()) 
		{
			rotate++;
			rotate %= 4;
		}
		gameData.settings.values[12] = rotate;
		
		return true;
	}

	@Override
	public final int getValue(int key, int subkey)
	{
		System.out.println( "getTouchValue(" + key+","+subkey+")" );

		// Only the high bits choose a case. A slot query in a mode other than 1 or 2 falls through
		// into default.
		switch( key & ~0xffff )
		{
			case 0x20000://スロットカーソル
				if( formMode == 2 )
					return selectedSlot;
				else if( formMode == 1 )
					return touchSlot;

			default:
				return super.getValue(key & ~0xffff, subkey);

			case 0x30000://メニューカーソル
				return cursor;

		    case 0x110000://タッチ
		             return 0;
		}
	}
	
	
	private int confirmFlag =0;

	@Override
	public final boolean update() throws IOException,InterruptedException
	{
		super.update();
		
		// Clears the pulse each frame, then raises it for one frame if setValue saw a confirm.
		inputFlags[6] = 0;
		if( confirmFlag == 1 ){confirmFlag = 0;inputFlags[6] = 1;}
		
		if( transition == 0 )
		{
			idleTime++;
			frameCount++;
			if( rainState==0 )
			{
				// The first rain starts on its own at frame 100.
				if( rainStarted==0&& frameCount == 100 )inputFlags[6] = 1;
				
				if( inputFlags[6] == 1 )
				{
					rainState = 1;
					// On the first rain the pulse is cleared at once, so the block further down
					// turns the new drop's state 1 into 2 in the same frame.
					if( rainStarted==0 ){rainStarted=1;inputFlags[6] = 0;}       //初雨の時だけ複数同時に
					boolean rainPushed = false;
					for(int i=0;i<dropState.length;i++) //雨ふる
						if(dropState[i]>0&& dropState[i]<=10 )
						{
							rainFlag = 1;
							dropState[i]=48;
							// randomInt(10)/9 is 1 only when randomInt(10) returns 9, so only about one
							// drop in ten bounces back. This assumes random(n) returns values from
							// 0 to n-1.
							dropTurn[i]=randomInt(10)/9;
							dropSpeed[i]=0-randomInt(5);
							dropY[i]=0;
							dropDirection[i]=0;
							dropX[i]=0;
							rainPushed = true;
						}
					// When no drop was released, a new drop grows in the first free entry; if all
					// 8 are in use, nothing happens.
					if( rainPushed == false )
					{//空きを探す
						int freeDrop=-1;
						for(int i=0;i<dropState.length;i++)
							if( dropState[i]==0 ){freeDrop = i;break;}
						if( freeDrop>=0 )
						{
							idleTime=0;
							dropState[freeDrop]=1; //露出し始める処理
						}
					}
				}
			}
			// This stage runs on the first frame in which the pulse is 0, so a drop at state 1 is
			// promoted to 2.
			if(rainState==1 && inputFlags[6]==0 )
			{
				for(int i=0;i<dropState.length;i++)
					if( dropState[i]==1 )dropState[i]=2; //露出し始める処理
				rainState = 0;
			}
		}
		// Growing drops count up to 10 and then rest there. Drops past 40 keep counting and are
		// freed after 200, whether or not a transition is running.
		for(int i=0;i<dropState.length;i++)
			if( dropState[i]>0 &&( dropState[i]<10||dropState[i]>40 ) )
			{
				dropState[i]++;
				if(dropState[i]>200)dropState[i]=0;
			}
		
		if( formMode==0 )
		{
			if( transition == 0 )
			{
				if( keys.isPressed(2097152) )//Rキー
				{
					 GameView.openUrl(PathUtil.homeUrl);
				}
				// Keys still move the cursor for 10 frames after the menu stops drawing at 260;
				// after 270 they only reset idleTime.
				if( idleTime<270 )
				{
					if( keys.isRepeated(131072) )
					{cursor--;}
					
					if( keys.isRepeated(524288) )
					{cursor++;}
					
					if ( keys.isPressed(1048576) )
					{
						if( cursor == 0 )
						{setMenuState(2);}
						else if( cursor == 3)
						{loadSaveSlot();}
						else if( cursor == 1)
						{openFullVersion();}
					}
					
					// Holding any of the three keys keeps the menu visible by resetting idleTime.
					if( keys.isDown(131072) ||keys.isDown(524288) ||keys.isDown(1048576) )idleTime=0;
					
					// The cursor wraps within the two menu items. Because of this, the cursor==3
					// branch above can only run if the cursor is set to 3 from outside, for
					// example through setValue.
					if(cursor<0 )cursor=1;
					if(cursor>1)cursor=0;
					
					holdFrames=0;
				}
				else
				{
					if( keys.isRepeated(131072) )idleTime=0;
					if( keys.isRepeated(524288) )idleTime=0;
					if( keys.isRepeated(1048576) )idleTime=0;
				}
			}
			
		}
		//セーブロードのスロット選択画面
		else if( formMode==2 )
		{
			screenStage = 4400;
			gameData.icons.animations[1].advance();
			if( keys.isRepeated(65536) )
				saveSlot = (saveSlot-1+2)%2;
			if( keys.isRepeated(262144) )
				saveSlot = (saveSlot+1+2)%2;
			//セーブ・ロードの選択
			if( keys.isRepeated(131072) )
				selectedSlot = (selectedSlot-1+2)%2;
			if( keys.isRepeated(524288) )
				selectedSlot = (selectedSlot+1+2)%2;
			// The suspend row cannot be chosen while its record is empty.
			if( selectedSlot==0 && gameData.settings.values[saveSlot+8]==-1 )
				selectedSlot = 1;
						
			screenStage = 4450;

			//タッチ時ダイアログ関係の処理
			if( pendingAction!=null )
			{
				System.out.println("ダイアログ処理 "+pendingAction.focus);
				// Focus 0 loads, 1 starts a new game in this slot and 2 sets the selected record
				// to -1 and saves; save errors are ignored.
				if( pendingAction.focus==0 )
				{//ロード
				   loadSaveSlot();
				}
				else if( pendingAction.focus==1 )
				{
					Game.selectedSaveSlot = saveSlot;                                    
					playTime=0;
					Config.applyConfig( 0, 1 );
					transition=24;
					menuDepth=0;cursor=0;
				}
				else if( pendingAction.focus==2 )
				{
					gameData.settings.values[(selectedSlot==0 ? 8 : 6)+saveSlot] = -1;
					try
					{
						gameData.save();
					}
					catch( Exception e )
					{}
				}
				pendingAction=null;
				return false;
			}
			screenStage = 4500;
			if( keys.isPressed(1048576) )
			{
				//セーブデータ選択
				if( gameData.settings.values[saveSlot + (selectedSlot==0 ? 8 : 6)]!=-1 )
				{
					//ロード(中断再開の時のみ即時)
					if( selectedSlot==0 )
					{
						loadSaveSlot();
						return true;
					}
					// Only reached for row 1, because row 0 loads immediately; this gives 144,
					// which is 13 below that row's top.
					int slot_y = 97+ selectedSlot*47;
					pendingAction = new GameScreen2( slot_y, (byte)0);
					pendingAction.slot=saveSlot;
					return loader.enqueue(pendingAction);
				} else 
				{	//登録処理
					Game.selectedSaveSlot = saveSlot;                                    
					playTime=0;
					Config.applyConfig( 0, 1 );
					transition=24;
					menuDepth=0;cursor=0;
				} 
				// 押したままのキーでここへ戻らないよう、フレームを終える
				return true;
			}
			
			if( Game.isCancelPressed() )
			{
				setMenuState(0);
			}

screenStage = 4800;				
		}
		
			

		// While transition is nonzero, every update clears the titles and enqueues GameScreen2(9);
		// nothing shown here resets transition to 0.
		if( transition!=0 )
		{
			title = " ";
			subtitle = " ";
			return loader.enqueue(new GameScreen2(9));
		}   

		return true;
	}


	@Override
	public final void setValue( int id, int value ) {
	  switch ( id & ~0xffff ) {
	    // Does not act at once: update turns the flag into the one-frame rain pulse.
	    case 0x110000:
	    {
	    	confirmFlag = 1;
	       break;
	    }
		case 0x30000:
			cursor=value;
			break;
		case 0x20000:
			if( formMode==2 )
				selectedSlot=value;
			else if( formMode == 1 )
				touchSlot = value;
			break;
		default:
			super.setValue(id & ~0xffff, value);
	}
	}
	@Override
	public final boolean finishStop()
	{
		return super.finishStop();
	}

	@Override
	public final boolean isDead()
	{
		super.isDead();
		// Releases the dialog resource if present and always reports the form as dead.
		if (dialog!=null)
			dialog.release();
		dialog=null;
		return true;
	}
	
	/** 正式版のページ (Lite の終わりからも開く) */
	static void openFullVersion()
	{
		String pname = IApplication.getInstance().getPackageName();
		// Drops the last character of the package name, so "a.b.cx" becomes "a.b.c", and uses the
		// result as the store id.
		int pname4_len = pname.length()-1;
		pname = pname.substring(0, pname4_len);
		GameView.openUrl("market://details?id="+pname
				+"&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D"+pname
				+"_lite%26utm_campaign%3Dbanner");
	}

	@Override
	public final String toString()
	{
		return "TitleForm:"+formMode;
	}

	private void loadSaveSlot() {
		{
		//データが存在する
		int rec_idx = (selectedSlot==0)?8:6;
		// The same record rule as the picker: 8+saveSlot for the suspend record, 6+saveSlot for
		// the saved game.
		int status = gameData.settings.values[rec_idx+saveSlot];
		if( status==-1 )
		{
			//セーブ無し
			loader.enqueue(GameScreen2.create(Localizer.convertForDisplay("セーブデータがありません") ));
			return;
		}

		//データロード/中断再開
	try {
			// メイン画面をロードし、ゲーム開始	

		keys.setTitle("", "");
		keys.reset();
			gameData.load( saveSlot, selectedSlot==0 );
			
			// 表示サイズを保ったまま初期化
			int oWidth  = baseWidth;
			int oHeight = baseHeight;
			resetState(0);
			baseWidth = oWidth;
			baseHeight = oHeight;
			
			Game.selectedSaveSlot = saveSlot;
			MainForm.loaderState = 1;
			loader.push(new MainForm());
			transition=0;waitFrames=0;
			
			//フレームを上げる
			loader.setFrameLimit(gameData.frameLimit);
			
			// ゴミ掃除.
			System.gc();
		} catch( Exception e ) {
			// Any failure from load onward clears the loaded data and queues an error message; the
			// keys and title reset before the failure stays in place.
			gameData.loadedData = null;
			loader.enqueue(GameScreen2.create(Localizer.convertForDisplay("ロードに失敗しました")));
		}
	
	}
	}


}
