package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import app.screen.TitleDevice;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Offers (a work on air brings one, take it, the commission is paid; decline one) and TV stations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class OfferTest extends StudioTest
{
	/** New game with two staff, whose answers are paged. */
	void start() throws Exception
	{
		begin();
		hire(0, 1);
		until(() -> BaseForm.choiceMode == 0);
	}

	@Test
	public void offerTakenAndPaid() throws Exception
	{
		start();
		// a work is on air (no hero, no accident) and stays on air while the offer is awaited (one week in eight)
		device.command("pause");
		BaseForm.activeFlag[0] = 1;
		BaseForm.baseValues[0] = 1000;
		BaseForm.itemLevels2[0] = 2;
		BaseForm.itemNames[0] = "ミナトの空";
		BaseForm.heroSlots[0] = -5;
		BaseForm.outputIntTableB[0][1] = -1;
		device.command("resume");
		// the visitor's popup is drawn whole: the card over the visitor shows its bar (other.dat's 7, a solid 0x286eaa)
		until(() -> BaseForm.choiceMode == 29 && BaseForm.guestId >= 0 && BaseForm.bonusPhase >= 10);
		android.graphics.Bitmap popup = device.screen();
		assertTrue(java.util.stream.IntStream.range(0, popup.getWidth() * popup.getHeight()).anyMatch(i -> popup.getPixel(i % popup.getWidth(), i / popup.getWidth()) == 0xff286eaa));
		// then the tip about the menu
		until(() -> texts.contains("なんと放送中") && BaseForm.choiceMode == 0);
		int o = java.util.stream.IntStream.range(0, BaseForm.flagCount).filter(k -> BaseForm.flagHits[k] == 2).findFirst().getAsInt();
		// ｵﾌｧｰ → the offer → はい: the commission runs
		menu(4);
		key("ok", true);
		device.command("shot", "offer");
		key("ok", false);
		assertEquals(5, BaseForm.eventStage);
		assertEquals(o, BaseForm.filmIndex);
		until(() -> BaseForm.choiceMode == 0 && BaseForm.itemCount > 0 && BaseForm.menuKinds[0] == 5);
		device.command("shot", "commission");
		int money = BaseForm.budget;
		until(() -> BaseForm.flagHits[o] == 3);
		assertTrue(texts.contains("『" + BaseForm.offerNames[o]));
		for (int i = 0; i < 4; i++)
		{
			assertTrue(BaseForm.stock[i] >= BaseForm.itemValues[o][i]);
		}
		assertEquals(BaseForm.itemF[o], BaseForm.ledger[4][0][0]);
		assertTrue(BaseForm.budget >= money + BaseForm.itemF[o]);
		assertEquals(0, BaseForm.alertLevel);
		assertEquals(3, BaseForm.menuKinds[0]);
		device.command("shot", "paid");
	}

	@Test
	public void offerDeclined() throws Exception
	{
		start();
		BaseForm.flagHits[1] = 2;
		// ｵﾌｧｰ → the offer → いいえ: nothing changes, the offer stays
		menu(4);
		key("ok", true);
		MainGameTest.focus(device, 1);
		key("ok", false);
		assertEquals(0, BaseForm.alertLevel);
		assertEquals(2, BaseForm.flagHits[1]);
		// during a production it can only be looked at
		BaseForm.alertLevel = 1;
		menu(4);
		key("ok", true);
		assertTrue(((GameScreen2) TitleDevice.top()).isTerminal());
		key("ok", false);
		assertEquals(0, BaseForm.eventStage);
	}

	@Test
	public void stationOffersSlot() throws Exception
	{
		start();
		// one work has been made: the second station comes the next week
		BaseForm.difficulty = 1;
		until(() -> BaseForm.abilityKind[1] == 1 && MainGameTest.idle());
		assertTrue(texts.contains(BaseForm.stationNames[1]));
		// 制作開始 → the station list → 東西放送 → はい
		key("ok", true);
		device.command("shot", "stations");
		MainGameTest.focus(device, 1);
		key("ok", true);
		key("ok", false);
		assertEquals(1, BaseForm.levelIndex);
		assertEquals(1, BaseForm.alertLevel);
	}
}
