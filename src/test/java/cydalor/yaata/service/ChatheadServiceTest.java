/*
 * Robolectric tests send ChatheadService one command at a time through the "ACTION" extra and then
 * check the overlay views in the WindowManager, the activity started, any app task finished, and
 * whether the service stopped itself. setUp installs the fake providers, allows overlays, clears
 * ChatHeadManager.chatheads so heads from a previous test are not counted, and creates a
 * one-contact thread and a two-contact group thread whose ids all commands use. The tests count
 * heads across separate service instances, so head state has to outlive a single instance.
 * openLater() covers OPEN_CHATHEAD, which loads on a worker thread before anything shows.
 */
package cydalor.yaata.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.ActivityManager.*;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.view.*;
import android.widget.ImageView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

import cydalor.yaata.TestHost;
import cydalor.yaata.activity.ThreadActivity;
import cydalor.yaata.chat.Conversation;
import cydalor.yaata.chat.ConversationLoader;
import cydalor.yaata.chathead.ChatHeadManager;

@RunWith(RobolectricTestRunner.class)
public class ChatheadServiceTest
{
	private Application app = RuntimeEnvironment.getApplication();
	private String one, group;

	@Before
	public void setUp()
	{
		TestHost.install(app);
		ShadowSettings.setCanDrawOverlays(true);
		ChatHeadManager.chatheads = null;
		one = "" + Telephony.Threads.getOrCreateThreadId(app, "+15550100");
		// Both threads share +15550100; the group is the set of the two numbers.
		group = "" + Telephony.Threads.getOrCreateThreadId(app, Set.of("+15550100", "+15550111"));
	}

	private ShadowService start(String action, Intent in)
	{
		// Each call builds a new service, runs onCreate, then onStartCommand with flags 0 and
		// start id 1.
		return shadowOf(Robolectric.buildService(ChatheadService.class, in.putExtra("ACTION", action)).create().startCommand(0, 1).get());
	}

	private static Intent thread(String id)
	{
		return new Intent().putExtra("THREAD_ID", id);
	}

	private List<View> views()
	{
		// Advancing the main looper by a second lets work posted with a delay of up to that long
		// run before the views are listed.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		return ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews();
	}

	private Intent started()
	{
		return shadowOf(app).getNextStartedActivity();
	}

	/** OPEN_CHATHEAD loads on a worker thread: waits for it, then runs what it posted */
	private ShadowService openLater(String id) throws InterruptedException
	{
		// Threads present before the command are excluded; each new one is joined for at most 5 s,
		// then the looper runs what those threads posted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ShadowService service = start("OPEN_CHATHEAD", thread(id).putExtra("SHOW_KEYBOARD", true));
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (!before.contains(t))
			{
				t.join(5000);
			}
		}
		shadowOf(getMainLooper()).idle();
		return service;
	}

	private ShadowAppTask task(String id)
	{
		// A fake app task whose base intent points at the conversation URI for the id, set as the
		// only app task; the returned shadow shows whether the service finished and removed it.
		AppTask task = ShadowAppTask.newInstance();
		RecentTaskInfo info = new RecentTaskInfo();
		info.baseIntent = new Intent().setData(Uri.parse("content://mms-sms/conversations/" + id));
		ShadowAppTask s = Shadow.extract(task);
		s.setTaskInfo(info);
		shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(task));
		return s;
	}

	@Test
	public void openShowsBubbleThatOpensConversation() throws Exception
	{
		// The comma-separated numbers, one written with spaces, are expected to resolve to the
		// group thread created in setUp.
		ShadowService service = start("CHATHEAD_OPEN", new Intent().putExtra("PHONE_NR", "+1 555 0100,+15550111")
				.putExtra("EXPANDED", true).putExtra("SMS_BODY", "hi"));
		assertNotNull(((ImageView) views().get(0)).getDrawable());
		Intent o = started();
		assertEquals("cydalor.yaata.activity.ThreadActivity " + group + " true hi", o.getComponent().getClassName() + " "
				+ o.getStringExtra("THREAD_ID") + " " + o.getBooleanExtra("WINDOWED", false) + " " + o.getStringExtra("SMS_BODY"));
		assertFalse(service.isStoppedBySelf());
		// Tapping the foreground notification sends CHATHEAD_CLOSE_ALL back to the service.
		assertEquals("CHATHEAD_CLOSE_ALL", shadowOf(service.getLastForegroundNotification().contentIntent).getSavedIntent().getStringExtra("ACTION"));

		openLater(one);
		assertEquals(2, views().size());
		Intent expanded = started();
		assertEquals(one, expanded.getStringExtra("THREAD_ID"));
		// SHOW_KEYBOARD from openLater must reach ThreadActivity as a visible soft-input state.
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE, Robolectric.buildActivity(ThreadActivity.class, expanded).setup().get()
				.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
	}

	@Test
	public void closeRemovesHeadsAndCollapsesPermanentOnes()
	{
		start("CHATHEAD_OPEN", thread(one));
		start("CHATHEAD_OPEN", thread(group).putExtra("PERMANENT", true).putExtra("EXPANDED", true));
		ShadowAppTask task = task(group);
		start("CHATHEAD_CLOSE_ALL_NOT_PERMANENT", new Intent());
		assertEquals(1, views().size());
		// The plain head for one is removed, while the permanent group head stays but its expanded
		// task is finished, which collapses it.
		assertTrue(task.isFinishedAndRemoved());

		start("CHATHEAD_OPEN", thread(one));
		// Closing the last plain head does not stop the service while the permanent one remains;
		// CLOSE_ALL removes that one as well and stops.
		assertFalse(start("CHATHEAD_CLOSE", thread(one)).isStoppedBySelf());
		assertEquals(1, views().size());
		assertTrue(start("CHATHEAD_CLOSE_ALL", new Intent()).isStoppedBySelf());
		assertEquals(0, views().size());
	}

	@Test
	public void refreshMinimizeHideAndReveal()
	{
		start("CHATHEAD_OPEN", thread(one).putExtra("EXPANDED", true));
		ShadowAppTask task = task(one);
		start("CHATHEAD_MINIMIZE_ALL", new Intent());
		// MINIMIZE_ALL finishes the conversation's task while keeping its head.
		assertTrue(task.isFinishedAndRemoved());

		start("HIDE_CHATHEAD", thread(one));
		// HIDE and REVEAL switch the head view between GONE and VISIBLE rather than removing it.
		assertEquals(View.GONE, views().get(0).getVisibility());
		start("REVEAL_CHATHEAD", thread(one));
		assertEquals(View.VISIBLE, views().get(0).getVisibility());

		Conversation shown = ConversationLoader.getConversation(app, one);
		start("CHATHEAD_REFRESH", thread(one));
		// Arguments are evaluated left to right, so the old conversation is compared with the
		// freshly loaded one, and shown then holds the new one for the REFRESH_ALL check.
		assertNotSame(shown, shown = ConversationLoader.getConversation(app, one));
		start("CHATHEAD_REFRESH_ALL", new Intent());
		assertNotSame(shown, ConversationLoader.getConversation(app, one));
	}

	@Test
	public void permanentHeadsStayUnlessForcedAndServiceStopsWhenEmpty() throws Exception
	{
		start("CHATHEAD_OPEN", thread(one).putExtra("PERMANENT", true));
		// A second open of a permanent head's thread does not make it plain: CLOSE without FORCE
		// leaves the head.
		start("CHATHEAD_OPEN", thread(one));
		start("CHATHEAD_CLOSE", thread(one));
		assertEquals(1, views().size());
		assertTrue(start("CHATHEAD_CLOSE", thread(one).putExtra("FORCE", true)).isStoppedBySelf());
		assertEquals(0, views().size());

		// no thread, or no overlay permission: no head, service stops
		assertTrue(start("CHATHEAD_OPEN", thread("99")).isStoppedBySelf());
		ShadowSettings.setCanDrawOverlays(false);
		assertTrue(start("CHATHEAD_OPEN", thread(one)).isStoppedBySelf());
		assertEquals(0, views().size());
		ShadowSettings.setCanDrawOverlays(true);

		// OPEN_CHATHEAD only refreshes (expands) a group's open head; the service stops once no head
		// opened, and runs on while the head it opened for a single contact shows
		assertTrue(openLater(group).isStoppedBySelf());
		assertEquals(0, views().size());
		assertFalse(openLater(one).isStoppedBySelf());
		assertEquals(one, started().getStringExtra("THREAD_ID"));
		start("CHATHEAD_OPEN", thread(group));
		// After CHATHEAD_OPEN gives the group a head, OPEN_CHATHEAD expands it and starts its
		// thread; the two views are this head and the one opened for one.
		openLater(group);
		assertEquals(2, views().size());
		assertEquals(group, started().getStringExtra("THREAD_ID"));
	}
}
