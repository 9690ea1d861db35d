/*
 * Robolectric tests of MyStorage against a ServerStandIn over a temporary folder, covering login,
 * folder listings, download with progress messages and thumbnails. They also test
 * AsyncImageViewBinder fed by that storage, NitrogenFile reading one XML entry, and AOAuth's
 * logout and OAuth steps. The Before hook writes the served tree and starts the server, and the
 * After hook stops it. That tree holds a model with a properties file and a PNG, plus a subfolder
 * with a second model. Tests that use the server log in on the shared storage field before listing
 * or downloading.
 */
package com.evrinex.OAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alnolin.mindstorms.dddbuilder.AppDriver;
import com.alnolin.mindstorms.dddbuilder.R;
import com.evrinex.Fysc.fyscbrowser.adapter.AsyncImageViewBinder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private ServerStandIn server;
	private File served;
	private MyStorage storage = new MyStorage();

	@Before
	public void serve() throws Exception
	{
		served = temp.newFolder("served");
		// The property values are percent-encoded, and the listing is expected to decode them, so
		// "Tractor%20One" becomes "Tractor One".
		Files.write(new File(served, "tractor.fysc").toPath(), "1_1\t2\t3\t3001\t1,2,3\n".getBytes("UTF-8"));
		Files.write(new File(served, "tractor.fysc.properties").toPath(), ("x-ads-metatitle=Tractor%20One\nx-ads-metadescription=A%20tractor\n"
				+ "x-ads-metanumprototriangles=12\nx-ads-metanumdrawtriangles=7\nx-ads-metasizerawvertexdata=300\n").getBytes("UTF-8"));
		Files.write(new File(served, "tractor.png").toPath(), AppDriver.png());
		new File(served, "more").mkdir();
		Files.write(new File(served, "more/digger.fysc").toPath(), "1_1\t2\t3\t3001\t1,2,3\n".getBytes("UTF-8"));
		server = new ServerStandIn(served, "user", "secret");
		server.start();
	}

	@After
	public void stop()
	{
		server.stop();
	}

	private NitrogenFile tractor()
	{
		// Returns the first file entry of the root listing, or null if there is none. It needs a
		// prior login, because getFileList is null before one.
		for (NitrogenContent c : storage.getFileList())
			if (c.isFile())
				return (NitrogenFile) c;
		return null;
	}

	@Test
	public void loginWithTheAccountSucceedsAndAWrongPasswordIsAWrongAccount()
	{
		storage.login("user", "secret");
		assertTrue(storage.Initialized());
		assertFalse(storage.WrongAccount());

		MyStorage wrong = new MyStorage();
		wrong.login("user", "wrong");
		assertFalse(wrong.Initialized());
		// A wrong password leaves the storage uninitialised and flags a wrong account, not some
		// other failure.
		assertTrue(wrong.WrongAccount());
	}

	@Test
	public void fileListsPairFilesWithTheirImagesAndListFolders()
	{
		assertNull(storage.getFileList());
		storage.login("user", "secret");
		List<NitrogenContent> root = storage.getFileList();
		// The root holds four items but lists two entries: the model, with its properties and PNG
		// folded into it, and the "more" folder.
		assertEquals(2, root.size());
		NitrogenFile file = tractor();
		assertEquals("tractor.fysc", file.Name);
		assertEquals("Tractor One", file.Title);
		assertEquals("A tractor", file.Description);
		assertEquals(12, file.NumProtoTriangles);
		assertEquals(7, file.NumDrawTriangles);
		assertEquals(300, file.RawVertexDataSize);
		assertEquals("tractor.png", file.ThumbnailName);
		NitrogenFolder folder = null;
		for (NitrogenContent c : root)
			if (c.isFolder())
				folder = (NitrogenFolder) c;
		assertEquals("more", folder.Name);

		List<NitrogenContent> more = storage.getFileList(folder);
		assertEquals(1, more.size());
		assertEquals("digger.fysc", ((NitrogenFile) more.get(0)).Name);
		assertEquals(MyStorage.ReasonForFail.NONE, storage.getReasonForFail());

		server.stop();
		// Once the server is gone the listing is an empty list, not null, and the reason becomes
		// CONNECTIONFAIL.
		assertTrue(storage.getFileList().isEmpty());
		assertEquals(MyStorage.ReasonForFail.CONNECTIONFAIL, storage.getReasonForFail());
	}

	@Test
	public void downloadWritesTheFileAndItsPropertiesAndReportsProgress() throws Exception
	{
		storage.login("user", "secret");
		final List<int[]> progress = new ArrayList<int[]>();
		// The handler runs on the main looper and records each message's downloaded and total byte
		// counts; idle delivers the queued messages.
		storage.setMessageHandler(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				progress.add(new int[] { msg.getData().getInt("BytesDownloaded"), msg.getData().getInt("BytesToDownload") });
			}
		});
		File out = new File(temp.getRoot(), "t.fysc");
		File props = new File(temp.getRoot(), "t.xml");
		assertTrue(storage.download(tractor(), out.getPath(), props.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Files.readAllBytes(out.toPath()).length > 0);
		assertEquals(new String(Files.readAllBytes(new File(served, "tractor.fysc").toPath())), new String(Files.readAllBytes(out.toPath())));
		Properties p = new Properties();
		p.loadFromXML(new FileInputStream(props));
		assertEquals("Tractor One", p.getProperty("x-ads-metatitle"));
		assertEquals("12", p.getProperty("x-ads-metanumprototriangles"));
		assertEquals("tractor.png.png", p.getProperty("Thumbnail"));
		int size = (int) new File(served, "tractor.fysc").length();
		// The last progress message reports the full file size as both the downloaded and the
		// total count.
		assertEquals(size, progress.get(progress.size() - 1)[0]);
		assertEquals(size, progress.get(progress.size() - 1)[1]);

		// A response without x-ads-filesize: the folder listing.
		storage.FileUrlMode = storage.FolderUrlMode.replace("@root", "{folderId}");
		// This download fails and sets the reason to DATAFAIL.
		assertFalse(storage.download(tractor(), out.getPath(), props.getPath()));
		assertEquals(MyStorage.ReasonForFail.DATAFAIL, storage.getReasonForFail());
	}

	@Test
	public void binderShowsAStorageFilesThumbnailOnceDownloaded() throws Exception
	{
		storage.login("user", "secret");
		NitrogenFile file = tractor();
		File thumbs = new File(temp.getRoot(), "thumbs");
		assertTrue(storage.downloadThumbnail(file, new File(temp.getRoot(), "t.png").getPath()));
		assertTrue(new File(temp.getRoot(), "t.png").length() > 0);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		// The binder takes the list and the storage, and saves fetched thumbnails under the local
		// path given next.
		AsyncImageViewBinder binder = new AsyncImageViewBinder(list, storage);
		binder.setLocalPath(thumbs.getPath());
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("file", file);
		SimpleAdapter adapter = new SimpleAdapter(activity, Collections.singletonList(row), R.layout.list_item_localfilebrowser,
				new String[] { "file" }, new int[] { R.id.imageFyscThumbnail });
		adapter.setViewBinder(binder);
		list.setAdapter(adapter);
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
		// The binder tags the thumbnail view with the file's Id, which is how the test finds it.
		final ImageView image = (ImageView) list.findViewWithTag(file.Id);
		assertNotNull(image);
		// Polls up to 200 times at 20 ms, about four seconds, idling the main looper each time so
		// a result posted from another thread gets applied.
		for (int i = 0; i < 200 && image.getDrawable() == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(image.getDrawable());
		// The saved thumbnail keeps the file's thumbnail name inside the local folder.
		assertTrue(new File(thumbs, "tractor.png").exists());
	}

	@Test
	public void anIndentedFileEntryIsReadWhole() throws Exception
	{
		// Indentation puts whitespace text nodes between the elements, and the title and id must
		// still be read.
		String xml = "<file>\n  <Attributes>\n    <attribute><key>x-ads-metatitle</key><value>Tractor</value></attribute>\n  </Attributes>\n"
				+ "  <id>t1</id>\n</file>";
		NitrogenFile file = new NitrogenFile();
		file.initialize(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
		assertEquals("Tractor", file.Title);
		assertEquals("t1", file.Id);
	}

	@Test
	public void logoutAndTheOAuthSteps() throws Exception
	{
		storage.login("user", "secret");
		storage.logout();
		// Logout clears the login, so the listing is null again.
		assertFalse(storage.Initialized());
		assertNull(storage.getFileList());

		// Logged out, with or without a login before: later requests are signed without the old secret.
		AOAuth account = new AOAuth();
		account.logout();
		assertTrue(account.login("user", "secret"));
		account.logout();
		// The authorize request's body is closed so the connection is released, and the token
		// secret must stay null.
		account.perform(AOAuth.Action_Authorize).getBodyAsStream().close();
		assertNull(((OAuthAccessor) AppDriver.field(account, "mOAuthAccessor")).tokenSecret);

		server.stop();
		// The server restarts over the same folder with another account.
		server = new ServerStandIn(served, "example_user", "PASSWORD_PLACEHOLDER");
		server.start();
		AOAuth oauth = new AOAuth();
		// A fresh AOAuth against this server gets null from the request step, yet gets a token
		// from the access step and a response from authorize.
		assertNull(oauth.perform(AOAuth.Action_Request));
		assertNotNull(oauth.perform(AOAuth.Action_Access).getParameter(OAuth.OAUTH_TOKEN));
		assertNotNull(oauth.perform(AOAuth.Action_Authorize));
	}
}
