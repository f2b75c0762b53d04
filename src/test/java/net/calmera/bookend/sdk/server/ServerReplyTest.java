/*
 * Runs the server API classes through their own request and parsing code against an HttpServer on
 * a free local port. The server records each request's path, query and body and answers with
 * whatever the test put in reply. setUp wraps the application's Resources and Context so that the
 * base URL string resource points at that server, stores the wrapper in AppSetting and sets
 * environment 1. Each test sets reply (and, if needed, redirect), calls exec and checks the
 * request seen together with the parsed response or the thrown exception.
 */
package net.calmera.bookend.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import net.calmera.bookend.sdk.R;
import net.calmera.bookend.sdk.api.data.AppSetting;
import net.calmera.bookend.sdk.api.data.NetworkSetting;
import net.calmera.bookend.sdk.server.api.Activate2;
import net.calmera.bookend.sdk.server.api.ApiErrorException;
import net.calmera.bookend.sdk.server.api.GetContents;
import net.calmera.bookend.sdk.server.api.GetLabel;
import net.calmera.bookend.sdk.server.api.GetLicense;
import net.calmera.bookend.sdk.server.api.SetContents;
import net.calmera.bookend.sdk.server.api.UpdateLicense;
import net.calmera.bookend.sdk.server.api.exception.GetLicenseApiErrorException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reply rules the server API classes rest on, through their own request and parsing code,
 * answered by a local HTTP server with replies written here.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerReplyTest {
	/**
	 * Each reply starts with this declaration, so the parser gets a complete UTF-8 document.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private HttpServer server;
	/**
	 * Must be set before any request that is not redirected, because the handler reads
	 * reply.length without a null check.
	 */
	private byte[] reply;
	private String requestPath;
	private String requestQuery;
	/**
	 * When set, the next request gets only a 302 to this Location and the field is cleared, so the
	 * request that follows the redirect is answered normally.
	 */
	private String redirect;
	private String requestBody;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			if (redirect != null) { // once, to the Location given
				ex.getResponseHeaders().add("Location", redirect);
				redirect = null;
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
			requestPath = ex.getRequestURI().getPath();
			// The raw query keeps percent-escapes as they were sent, which the redirect test
			// compares.
			requestQuery = ex.getRequestURI().getRawQuery();
			// The whole body is read before replying; for a form request it holds the URL-encoded
			// fields.
			requestBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The length is given up front for the fixed body; the try closes the body stream,
			// which ends the exchange.
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();

		// The environment's base URL resource, pointed at this test's server.
		final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/BookEnd/";
		Context app = RuntimeEnvironment.getApplication();
		Resources res = app.getResources();
		// Only bookend_server_url is answered with the local base; every other ID falls through to
		// the app's own resources.
		final Resources resources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.bookend_server_url ? base : super.getString(id);
			}
		};
		AppSetting setting = AppSetting.getInstance();
		// The API classes find the server URL through AppSetting's context, so replacing it sends
		// every request here.
		setting.app_context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
		setting.environment = 1;
	}

	@After
	public void tearDown() {
		// stop(0) closes at once, without waiting for exchanges still running.
		server.stop(0);
	}

	private static NetworkSetting net() {
		NetworkSetting n = NetworkSetting.getDefaultSetting();
		// With retry_count 0 a failed request is made only once, so each test sees exactly one
		// request per call.
		n.retry_count = 0;
		return n;
	}

	@Test
	public void flatReplyOfAFormRequest() throws Exception {
		reply = (XML + "<Response><Status>20000</Status><UserID>u1</UserID><AccessCode>ac1</AccessCode></Response>").getBytes(StandardCharsets.UTF_8);
		Activate2.Param p = new Activate2.Param();
		p.libraryID = "lib 1";
		p.ownerID = 7;

		Activate2.Response r = Activate2.exec(p, 1, net());

		assertEquals("/BookEnd/Activate2", requestPath);
		// Fields are URL-encoded in order: the space in lib 1 becomes +, and OwnerID is sent as
		// its decimal text.
		assertEquals("LibraryID=lib+1&OwnerID=7", requestBody);
		assertEquals("u1", r.userID);
		assertEquals("ac1", r.accessCode);
	}

	@Test
	public void redirectGoesToTheLocationAsSent() throws Exception {
		reply = (XML + "<Response><Status>20000</Status><UserID>u1</UserID></Response>").getBytes(StandardCharsets.UTF_8);
		// The Location holds %2B and %26, and the next request must send them unchanged, so an
		// encoded + or & is not decoded and split into new parameters.
		redirect = "/BookEnd/Activate2?from=a%2Bb%26c";

		assertEquals("u1", Activate2.exec(new Activate2.Param(), 1, net()).userID);
		assertEquals("from=a%2Bb%26c", requestQuery);
	}

	@Test
	public void listReplyGivesOneRecordPerGroupAndTheNextOffset() throws Exception {
		// Status 11001 with Offset 2 and Total 3 comes back as a normal response rather than an
		// exception.
		reply = (XML + "<Response><Status>11001</Status><Offset>2</Offset><Total>3</Total><LastSyncDate>2020-01-02 03:04:05</LastSyncDate>"
				+ "<ContentsNew><DownloadID>d1</DownloadID><FileType>6</FileType><Title>T1</Title><SalesID>s1</SalesID><SalesID>s2</SalesID></ContentsNew>"
				+ "<ContentsUpdate><DownloadID>d2</DownloadID><DeleteFlag>true</DeleteFlag></ContentsUpdate>"
				+ "<Sales><SalesID>s1</SalesID><Title>Shop</Title><Type>1</Type><SalesURL>http://shop.example/</SalesURL></Sales>"
				+ "</Response>").getBytes(StandardCharsets.UTF_8);
		GetContents.Param p = new GetContents.Param();
		p.offset = 0;

		GetContents.Response r = GetContents.exec(p, 1, net());

		assertEquals(11001, (int) r.status);
		assertEquals(2, (int) r.offset);
		assertEquals(3, (int) r.total);
		assertEquals("2020-01-02 03:04:05", r.lastSyncDate);
		assertEquals(1, r.contentsNewList.size());
		assertEquals("d1", r.contentsNewList.get(0).downloadID);
		assertEquals(6, (int) r.contentsNewList.get(0).fileType);
		// Repeated SalesID elements inside one group are collected into a list in their order.
		assertEquals(Arrays.asList("s1", "s2"), r.contentsNewList.get(0).salesIDList);
		assertTrue(r.contentsUpdateList.get(0).deleteFlag);
		assertEquals(1, r.salesList.size()); // one record per Sales group, not one per field
		assertEquals("http://shop.example/", r.salesList.get(0).salesURL);
		// A group missing from the reply leaves its list null, not empty.
		assertNull(r.licenseList);
	}

	@Test
	public void zlibCompressedReplyIsInflated() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// DeflaterOutputStream writes zlib-wrapped data, and closing it flushes the last block
		// before toByteArray.
		try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
			out.write((XML + "<Response><Status>12000</Status><Label><LabelID>l1</LabelID><Name>Novels</Name>"
					+ "<DeleteFlag>false</DeleteFlag></Label></Response>").getBytes(StandardCharsets.UTF_8));
		}
		reply = bos.toByteArray();
		GetLabel.Param p = new GetLabel.Param();
		// With compress set, Compress=true goes into the form body and the reply must be inflated
		// before it is parsed.
		p.compress = true;

		GetLabel.Response r = GetLabel.exec(p, 1, net());

		assertTrue(requestBody.contains("Compress=true"));
		assertEquals("Novels", r.labelList.get(0).name);
		assertFalse(r.labelList.get(0).deleteFlag);
	}

	@Test
	public void failureStatusesThrowApiErrorsWithTheirErrorGroupsAndReplies() throws Exception {
		reply = (XML + "<Response><Status>16001</Status><Error><DownloadID>d1</DownloadID><Status>7</Status></Error></Response>").getBytes(StandardCharsets.UTF_8);
		try {
			UpdateLicense.exec(new UpdateLicense.Param(), 1, net());
			fail();
		} catch (ApiErrorException e) {
			assertEquals(16001, e.getStatus());
			// The Error group's inner Status 7 reaches the caller through getError_info.
			assertEquals(7, (int) e.getError_info().get(0).status);
		}

		reply = (XML + "<Response><Status>11041</Status><StatusDescription>no library</StatusDescription></Response>").getBytes(StandardCharsets.UTF_8);
		try {
			GetContents.exec(new GetContents.Param(), 1, net());
			fail();
		} catch (ApiErrorException e) {
			// A failing status with only a StatusDescription still throws and keeps its status
			// code.
			assertEquals(11041, e.getStatus());
			assertFalse(IOException.class.isInstance(e)); // IOException means "offline" to the callers
		}

		// a reply without a Status is a failure too, with its error groups
		reply = (XML + "<Response><Error><DownloadID>d1</DownloadID><Status>3</Status></Error></Response>").getBytes(StandardCharsets.UTF_8);
		try {
			SetContents.exec(new SetContents.Param(), 1, net());
			fail();
		} catch (ApiErrorException e) {
			assertEquals(3, (int) e.getError_info().get(0).status);
		}
		try {
			GetContents.exec(new GetContents.Param(), 1, net());
			fail();
		} catch (ApiErrorException e) {
			// GetContents reports status 0 for the same reply with no Status.
			assertEquals(0, e.getStatus());
		}

		reply = (XML + "<Response><Status>19001</Status><NewContentsID>c2</NewContentsID></Response>").getBytes(StandardCharsets.UTF_8);
		try {
			GetLicense.exec(new GetLicense.Param(), 1, net());
			fail();
		} catch (GetLicenseApiErrorException e) {
			assertEquals(19001, e.getStatus());
			// GetLicense throws its own exception type, which keeps the parsed response, so a
			// failing status still delivers NewContentsID.
			assertEquals("c2", e.getResponse().newContentsID);
		}
	}
}
