/*
 * Exercises the offline change queues and the message table through their table classes on a DB
 * emptied before each test. The licence queue keeps one row per download id and merges later
 * changes into it, and the contents queue keeps only the latest access date. One test runs a full
 * cloud sync against an unreachable server and checks that the queued update is still there
 * afterwards. The message tests show that the created date survives both an update from the server
 * and a reset followed by reinsertion.
 */
package net.calmera.bookend.sdk.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.ArrayList;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.Bookend;
import net.calmera.bookend.sdk.api.BookendException;
import net.calmera.bookend.sdk.api.SdkTestSupport;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.param.SyncWithCloudLibraryParam;
import net.calmera.bookend.sdk.db.table.MessageRecord;
import net.calmera.bookend.sdk.db.table.MessageTable;
import net.calmera.bookend.sdk.db.table.UpdateContentsRecord;
import net.calmera.bookend.sdk.db.table.UpdateContentsTable;
import net.calmera.bookend.sdk.db.table.UpdateLicenseRecord;
import net.calmera.bookend.sdk.db.table.UpdateLicenseTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The offline queues as ApiCommon fills them and the cloud library sync empties them, and the app
 * messages as SyncAppMessageImpl and ResetCloudLibraryImpl store them.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueAndMessageTableTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// The DB instance outlives each test, so it is reset here to start every test from empty
		// tables.
		ContentsDB.getInstance(ctx).reset();
	}

	@Test
	public void offlineChangesQueueOnePerContentUntilTheSyncSendsThem() {
		// two views and a removal from the bookshelf of A while offline, one view of B
		UpdateLicenseTable.insertOrUpdate(ctx, UpdateLicenseRecord.createUpdateNumberOfBrowse("A", -1));
		UpdateLicenseTable.insertOrUpdate(ctx, UpdateLicenseRecord.createUpdateNumberOfBrowse("B", -1));
		// A's second view merges into A's existing row, giving the -2 asserted below.
		UpdateLicenseTable.insertOrUpdate(ctx, UpdateLicenseRecord.createUpdateNumberOfBrowse("A", -1));
		// The bookshelf removal lands on A's row as a false shared-device flag and keeps the
		// summed views.
		UpdateLicenseTable.insertOrUpdate(ctx, UpdateLicenseRecord.createDeleteContentFromBookshelf("A"));
		UpdateContentsTable.insertOrUpdate(ctx, UpdateContentsRecord.createUpdateLastAccessDate("A", "2024-01-01 10:00:00"));
		// The later access date replaces the earlier one in A's single row.
		UpdateContentsTable.insertOrUpdate(ctx, UpdateContentsRecord.createUpdateLastAccessDate("A", "2024-01-01 11:00:00"));

		ArrayList<UpdateLicenseRecord> lic = UpdateLicenseTable.selectAll(ctx);
		assertEquals(2, lic.size());
		assertEquals("A", lic.get(0).getDownloadID());
		assertEquals(Integer.valueOf(-2), lic.get(0).getBrowse());
		assertEquals(Boolean.FALSE, lic.get(0).getSharedDevice());
		assertEquals(Integer.valueOf(-1), lic.get(1).getBrowse());
		// B only had a view queued, so its shared-device value stays null.
		assertNull(lic.get(1).getSharedDevice());

		ArrayList<UpdateContentsRecord> con = UpdateContentsTable.selectAll(ctx);
		assertEquals(1, con.size());
		assertEquals("2024-01-01 11:00:00", con.get(0).getLastAccessDate());
		// The delete flag stays null because only an access date was queued.
		assertNull(con.get(0).getDeleteFlag());

		// sendUpdateLicense / sendUpdateContents empty the queues
		UpdateLicenseTable.deleteAll(ctx);
		UpdateContentsTable.deleteAll(ctx);
		assertTrue(UpdateLicenseTable.selectAll(ctx).isEmpty());
		assertTrue(UpdateContentsTable.selectAll(ctx).isEmpty());
	}

	@Test
	public void aContentUpdateTheSyncCouldNotSendStaysQueued() throws Exception {
		// initSdk replaces the plain DB reset so that AppSetting holds the context and network
		// settings changed below.
		ctx = SdkTestSupport.initSdk();
		UpdateContentsTable.insertOrUpdate(ctx, UpdateContentsRecord.createUpdateLastAccessDate("A", "2024-01-01 10:00:00"));
		// online, but the server does not answer (nothing listens on port 1)
		AppSetting setting = AppSetting.getInstance();
		Resources res = ctx.getResources();
		// Answers only the server URL string with an address where nothing responds; every other
		// string comes from the real resources.
		final Resources down = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.bookend_server_url ? "http://127.0.0.1:1/BookEnd/" : super.getString(id);
			}
		};
		// Installed into AppSetting so the SDK reads its server URL through this context.
		setting.app_context = new ContextWrapper(ctx) {
			@Override
			public Resources getResources() {
				return down;
			}
		};
		// No retries, so the failed connection ends the sync at once.
		setting.network_setting.retry_count = 0;
		SyncWithCloudLibraryParam p = new SyncWithCloudLibraryParam();
		p.time_interval = 0;
		try {
			Bookend.SyncWithCloudLibrary(p);
			fail();
		} catch (BookendException e) {
			// The sync threw, and the queued contents update was kept rather than deleted.
			assertEquals(1, UpdateContentsTable.selectAll(ctx).size());
		}
	}

	/**
	 * A message as the sync receives it: id, title and priority only, with no created or updated
	 * date.
	 */
	private static MessageRecord fromServer(String id, String title) {
		MessageRecord r = new MessageRecord();
		r.setMessage_id(id);
		r.setTitle(title);
		r.setPriority(1);
		return r;
	}

	@Test
	public void messagesGetCreatedOnceAndKeepItAcrossUpdatesAndAReset() {
		MessageTable.insertOrUpdate(ctx, fromServer("M1", "first"));
		MessageRecord stored = MessageTable.selectByMessageID(ctx, "M1");
		// insertOrUpdate fills in created and updated itself.
		assertNotNull(stored.getCreated());
		assertNotNull(stored.getUpdated());
		String created = "2000-01-01 00:00:00";
		// make the stored row old, then the next sync replaces it, carrying view_date over
		stored.setView_date("2024-02-02 00:00:00");
		// Raw SQL back-dates created to a known value and sets view_date, which the assertions
		// after the update then compare against.
		ContentsDB.getInstance(ctx).getWritableDatabase().execSQL(
				"UPDATE message SET created=?, view_date=? WHERE message_id=?",
				new Object[] { created, stored.getView_date(), "M1" });
		MessageRecord update = fromServer("M1", "second");
		// The stored view_date is carried into the update, as the sync does.
		update.setView_date(MessageTable.selectByMessageID(ctx, "M1").getView_date());
		MessageTable.insertOrUpdate(ctx, update);

		stored = MessageTable.selectByMessageID(ctx, "M1");
		assertEquals("second", stored.getTitle());
		// The update keeps the existing created date instead of setting a new one.
		assertEquals(created, stored.getCreated());
		assertEquals("2024-02-02 00:00:00", stored.getView_date());
		assertEquals(1, stored.getPriority());

		// ResetCloudLibraryImpl: back up, reset the DB, insert the backup again
		ArrayList<MessageRecord> backup = MessageTable.selectAll(ctx);
		ContentsDB.getInstance(ctx).reset();
		// The backed-up records carry their created date, so reinserting them restores it after
		// the reset.
		for (MessageRecord r : backup) MessageTable.insertOrUpdate(ctx, r);
		assertEquals(created, MessageTable.selectByMessageID(ctx, "M1").getCreated());
		// Reinsertion leaves one row for M1 and no duplicate.
		assertEquals(1, MessageTable.selectAll(ctx).size());
	}
}
