package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.screen.TitleDevice;

/** Business: a visitor's tenant is placed, the office moves, the one-off income. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class OfficeTest extends StudioTest
{
	/** OK on the dialog that has just opened (a dialog drops the keys pressed before its first frame) */
	void ok() throws Exception
	{
		device.waitMs(300);
		device.command("key", "ok");
	}

	@Test
	public void visitorGrantsTenantThatIsPlaced() throws Exception
	{
		// a director (the last job) is hired: the research lab's visitor comes
		begin();
		int director = 0;
		while (BaseForm.staffJobs[director] != BaseForm.costCount - 1)
		{
			director++;
		}
		hire(director);
		int lab = BaseForm.cellIndex[11];
		until(() -> BaseForm.choiceMode == 29 && BaseForm.bonusPhase > 20);
		assertEquals(2, BaseForm.cellLock[lab]);
		device.command("shot", "tenant-granted");
		// メニュー → テナント → the lab → the first spot
		menu(5);
		Object list = TitleDevice.top();
		ok();
		TitleDevice.waitFor(device, () -> TitleDevice.top() != list && TitleDevice.top() instanceof GameScreen2);
		device.waitMs(300);
		device.command("shot", "tenant-spots");
		device.command("key", "ok");
		until(() -> BaseForm.choiceMode == 14);
		assertTrue(BaseForm.textLines[0], BaseForm.textLines[0].startsWith("テナントの設置"));
		assertEquals(lab, BaseForm.entryTarget[0]);
		device.command("shot", "tenant-placed");
		// a second tenant on the same spot: told, nothing changes
		BaseForm.cellLock[BaseForm.cellIndex[1]] = 2;
		menu(5);
		ok();
		ok();
		device.waitMs(300);
		device.command("shot", "tenant-taken");
		assertEquals(lab, BaseForm.entryTarget[0]);
		assertEquals(-1, BaseForm.entryTarget[1]);
	}

	@Test
	public void fullOfficeMovesWhenAccepted() throws Exception
	{
		begin();
		hire(0, 1, 2, 3);
		BooleanSupplier offer = () -> TitleDevice.top() instanceof GameScreen2 && BaseForm.textSpeaker.contains("不動産");
		until(offer);
		device.waitMs(300);
		// declined: the office stays, the offer comes again later
		MainGameTest.focus(device, 1);
		device.command("key", "ok");
		assertEquals(0, BaseForm.gameMode);
		BaseForm.textSpeaker = "";
		int week = BaseForm.baseValue, money = BaseForm.budget;
		until(offer);
		assertTrue(BaseForm.baseValue >= week + 12);
		device.command("shot", "move-offer");
		ok();
		assertEquals(1, BaseForm.gameMode);
		assertEquals(6, BaseForm.capacity);
		assertEquals(money, BaseForm.budget);
		// the staff walk in from the door to their desks
		int actor = BaseForm.slotOwner[3];
		until(() -> BaseForm.currentPoint[actor] == BaseForm.homePoint[actor]);
		device.command("shot", "move-office");
	}

	@Test
	public void lowMoneyBringsOneOffIncome() throws Exception
	{
		begin();
		BaseForm.budget = 900;
		until(() -> BaseForm.choiceMode == 14 && BaseForm.textLines[0].startsWith("ちょっと"));
		// the income is booked at the end of the frame that opened the text
		device.waitMs(100);
		device.command("shot", "income");
		assertTrue(BaseForm.budget >= 900 + 1500);
		// only once
		until(() -> BaseForm.choiceMode == 0);
		BaseForm.budget = 900;
		int week = BaseForm.baseValue;
		until(() -> BaseForm.baseValue >= week + 2);
		assertTrue(BaseForm.budget < 900 + 1500);
	}
}
