package net.calmera.bookend.sdk.db;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.ArrayList;

import net.calmera.bookend.sdk.CountData;
import net.calmera.bookend.sdk.db.table.ContentsRecord;
import net.calmera.bookend.sdk.db.table.ContentsTable;
import net.calmera.bookend.sdk.db.table.ContentsTable.FilterType;
import net.calmera.bookend.sdk.db.table.ContentsTable.OrderType;
import net.calmera.bookend.sdk.db.table.LabelRecord;
import net.calmera.bookend.sdk.db.table.LabelTable;
import net.calmera.bookend.sdk.db.table.RefContentsLabelRecord;
import net.calmera.bookend.sdk.db.table.RefContentsLabelTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shelf and cloud library records, written the way the sync (processContentsNew_New,
 * processLicense, processContentsUpdate, processLabel) and the web-site download write them, and
 * read the way BookendGetContentsImpl and BookendGetLabelsImpl call the table API.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsTableTest {
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		ContentsDB.getInstance(ctx).reset();
	}

	/** As processContentsNew_New: no file, far-future expiry, no licence counts yet. */
	private ContentsRecord cloudRecord(String dl, String title, String author, String date) {
		ContentsRecord r = new ContentsRecord();
		r.setContents_id("c-" + dl);
		r.setDownload_id(dl);
		r.setTitle(title);
		r.setAuthor(author);
		r.setDownload_date(date);
		r.setExpiry_date("9999-12-31 23:59:59");
		r.setFileSize(String.valueOf(1234));
		r.setType(String.valueOf(7));
		r.setMain_view(1);
		r.setDeleteFlag(false);
		r.setViewerType("2");
		ContentsTable.insert(ctx, r);
		return r;
	}

	private static String ids(ArrayList<ContentsRecord> list) {
		StringBuilder b = new StringBuilder();
		for (ContentsRecord r : list) b.append(r.getDownload_id());
		return b.toString();
	}

	@Test
	public void shelfPagesInEveryOrderAndListsCloudDeletedRecords() {
		cloudRecord("A", "t3", "w1", "2024-01-03 00:00:00");
		cloudRecord("B", "t1", "w3", "2024-01-05 00:00:00");
		cloudRecord("C", "t2", "w2", "2024-01-01 00:00:00");
		cloudRecord("D", "t5", "w5", "2024-01-04 00:00:00");
		cloudRecord("E", "t4", "w4", "2024-01-02 00:00:00");
		// the cloud library deletes E (processContentsUpdate with DeleteFlag=true)
		ContentsRecord e = ContentsTable.selectByDownloadID(ctx, "E");
		e.setDeleteFlag(true);
		ContentsTable.update(ctx, e);

		assertEquals(5, ContentsTable.count(ctx));
		// GetContentsImpl: index 0 / size 2, then index 2 / size 2, then everything (size = count)
		assertEquals("BD", ids(ContentsTable.select(ctx, 0, 2, OrderType.DOWNLOAD_DATE_DESC, FilterType.NONE, true)));
		assertEquals("AE", ids(ContentsTable.select(ctx, 2, 2, OrderType.DOWNLOAD_DATE_DESC, FilterType.NONE, true)));
		assertEquals("C", ids(ContentsTable.select(ctx, 4, 2, OrderType.DOWNLOAD_DATE_DESC, FilterType.NONE, true)));
		assertEquals("CEADB", ids(ContentsTable.select(ctx, 0, 5, OrderType.DOWNLOAD_DATE_ASC, FilterType.NONE, true)));
		assertEquals("BCAED", ids(ContentsTable.select(ctx, 0, 5, OrderType.TITLE_ASC, FilterType.NONE, true)));
		assertEquals("DEACB", ids(ContentsTable.select(ctx, 0, 5, OrderType.TITLE_DESC, FilterType.NONE, true)));
		assertEquals("ACBED", ids(ContentsTable.select(ctx, 0, 5, OrderType.AUTHOR_ASC, FilterType.NONE, true)));
		assertEquals("DEBCA", ids(ContentsTable.select(ctx, 0, 5, OrderType.AUTHOR_DESC, FilterType.NONE, true)));
		// the deleted one is listed (opening it reports the deletion); without the flag it is not
		assertTrue(ContentsTable.select(ctx, 0, 5, OrderType.TITLE_ASC, FilterType.NONE, true).get(3).getDeleteFlag());
		assertEquals("BCAD", ids(ContentsTable.select(ctx, 0, 5, OrderType.TITLE_ASC, FilterType.NONE, false)));
	}

	@Test
	public void licenceCountsAndDownloadStateSurviveTheTable() {
		cloudRecord("A", "t", "w", "2024-01-01 00:00:00");
		ContentsRecord r = ContentsTable.selectByDownloadID(ctx, "A");
		// a record the licence has not reached yet: unlimited, and using it keeps it unlimited
		assertTrue(r.getBrowse().isUnlimited());
		r.decrementBrowse(1);
		assertTrue(r.getBrowse().isUnlimited());
		assertEquals(7, r.getTypeByInt());
		assertEquals(1234, r.getFileSizeByInt());
		assertEquals(2, r.getViewerTypeByInt());
		assertEquals(0, r.getAnnotation());
		assertFalse(r.getDeleteFlag());

		// processLicense, then the first cloud download (decrementSharedDevice, file paths)
		r.setBrowse(new CountData(5, 5));
		r.setSharedDevice(new CountData(2, 2));
		r.setPrint(new CountData(0, 0));
		r.setExpiry_date("2030-01-01 00:00:00");
		ContentsTable.update(ctx, r);
		r = ContentsTable.selectByDownloadID(ctx, "A");
		r.decrementSharedDevice(1);
		r.setFile_path("/data/A.epub");
		r.setMain_view(0);
		ContentsTable.update(ctx, r);
		// a view (decrementNumberOfBrowse)
		r = ContentsTable.selectByDownloadID(ctx, "A");
		r.decrementBrowse(1);
		ContentsTable.update(ctx, r);

		r = ContentsTable.selectByDownloadID(ctx, "A");
		assertEquals(5, r.getBrowse().getMaxCount());
		assertEquals(4, r.getBrowse().getRemainingCount());
		assertEquals(1, r.getSharedDevice().getRemainingCount());
		assertEquals(0, r.getPrint().getMaxCount());
		assertEquals("2030-01-01 00:00:00", r.getExpiry_date());
		assertEquals("/data/A.epub", r.getFile_path());

		// deleteContentFromBookshelf: paths cleared, the device slot given back
		r.setFile_path(null);
		r.incrementSharedDevice(1);
		ContentsTable.update(ctx, r);
		r = ContentsTable.selectByDownloadID(ctx, "A");
		assertNull(r.getFile_path());
		assertEquals(2, r.getSharedDevice().getRemainingCount());

		// deleteContentFromCloudLibrary
		ContentsTable.deleteByDownloadID(ctx, "A");
		assertNull(ContentsTable.selectByDownloadID(ctx, "A"));
		assertEquals(0, ContentsTable.count(ctx));
	}

	@Test
	public void labelsAsTheDrawerAndTheLabelFilterReadThem() {
		// web-site download: full label record and the link of its content
		LabelTable.insertOrUpdate(ctx, new LabelRecord("L1", "Comics", false, "2024-01-01 00:00:00"));
		RefContentsLabelTable.insertIfNotExist(ctx, new RefContentsLabelRecord("A", "L1"));
		RefContentsLabelTable.insertIfNotExist(ctx, new RefContentsLabelRecord("A", "L1"));
		// sync: partial records; a rename keeps the rest, a new label without a name still lands
		LabelRecord rename = new LabelRecord();
		rename.setLabelID("L1");
		rename.setName("Comics/Old");
		LabelTable.insertOrUpdate(ctx, rename);
		LabelRecord noName = new LabelRecord();
		noName.setLabelID("L2");
		noName.setLastModify("2024-01-02 00:00:00");
		LabelTable.insertOrUpdate(ctx, noName);
		LabelTable.insertOrUpdate(ctx, new LabelRecord("L3", "Art", false, null));

		LabelRecord l1 = LabelTable.selectByLabelID(ctx, "L1");
		assertEquals("Comics/Old", l1.getName());
		assertEquals(Boolean.FALSE, l1.getDeleteFlag());
		assertEquals("L1", LabelTable.selectByLabelName(ctx, "Comics/Old").getLabelID());
		assertEquals("", LabelTable.selectByLabelID(ctx, "L2").getName());

		// GetLabelsImpl: sort_type 1 = NAME_DESC, 2 = NAME_ASC
		ArrayList<LabelRecord> desc = LabelTable.select(ctx, LabelTable.OrderType.NAME_DESC, true);
		assertEquals("L1", desc.get(0).getLabelID());
		assertEquals("L2", desc.get(2).getLabelID());
		assertEquals("L2", LabelTable.select(ctx, LabelTable.OrderType.NAME_ASC, true).get(0).getLabelID());

		// GetContentsImpl label filter: one link per content; none once the label is deleted
		assertEquals("L1", RefContentsLabelTable.selectByDownloadID(ctx, "A").getLabelId());
		assertNull(RefContentsLabelTable.selectByDownloadID(ctx, "B"));
		LabelTable.deleteByLabelID(ctx, "L1");
		RefContentsLabelTable.deleteByLabelID(ctx, "L1");
		assertNull(LabelTable.selectByLabelID(ctx, "L1"));
		assertNull(RefContentsLabelTable.selectByDownloadID(ctx, "A"));
	}
}
