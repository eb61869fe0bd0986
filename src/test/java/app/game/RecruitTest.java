package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import net.pelratra.android.animestudio_enL.Launcher;

import org.junit.After;
import org.junit.Test;
import app.screen.TitleDevice;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Menu → 募集 → a week later the applicant list → hire → no free desk → back to the studio. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class RecruitTest
{
	final Launcher device = new Launcher();

	@After
	public void end() throws Exception
	{
		device.stop();
	}

	void pageText() throws Exception
	{
		for (int i = 0; i < 20 && BaseForm.choiceMode == 14; i++)
		{
			device.command("key", "ok");
		}
	}

	@Test
	public void recruitAndHire() throws Exception
	{
		device.data = Files.createTempDirectory("data").toFile();
		device.start();
		MainGameTest.newGame(device);
		// メニュー → 募集 → ネット
		device.command("key", "soft");
		device.command("key", "down", "3");
		device.command("key", "ok");
		device.command("key", "down");
		device.command("key", "ok");
		assertEquals(1, BaseForm.genreIndex);
		int week = BaseForm.baseValue;
		// a week later the result, then the list
		TitleDevice.waitFor(device, () -> BaseForm.choiceMode == 14);
		assertEquals(week + 1, BaseForm.baseValue);
		assertTrue(String.join("", java.util.Arrays.copyOf(BaseForm.textLines, BaseForm.textCount)).contains("『ネット』"));
		pageText();
		assertEquals(10, BaseForm.choiceMode);
		int applicants = BaseForm.applicantCount, money = BaseForm.budget;
		assertTrue(applicants >= 3);
		// the second applicant is hired: paid, seated, and gone from the list
		device.command("key", "down");
		int hired = BaseForm.applicantList[1];
		device.command("key", "ok");
		assertEquals(1, BaseForm.activeCount);
		assertEquals(hired, BaseForm.activeList[0]);
		assertEquals(3, BaseForm.staffTypes[hired]);
		assertEquals(money - BaseForm.staffSalaries[hired], BaseForm.budget);
		assertEquals(applicants - 1, BaseForm.applicantCount);
		assertEquals(BaseForm.staffNames[hired] + "さん", BaseForm.textSpeaker);
		pageText();
		assertEquals(10, BaseForm.choiceMode);
		// every desk taken: a notice, nobody hired, back in the list
		BaseForm.capacity = 1;
		device.command("key", "ok");
		assertEquals(14, BaseForm.choiceMode);
		pageText();
		assertEquals(10, BaseForm.choiceMode);
		assertEquals(1, BaseForm.activeCount);
		assertEquals(applicants - 1, BaseForm.applicantCount);
		// back (the right soft key) leaves the list; the studio runs on
		device.command("tap", "311", "436");
		assertEquals(0, BaseForm.choiceMode);
		assertEquals(0, BaseForm.pendingScene);
		int actor = BaseForm.partnerIndex[hired];
		TitleDevice.waitFor(device, () -> BaseForm.entityX[BaseForm.actorSlot[actor]] > -999);
	}
}
