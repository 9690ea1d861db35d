/*
 * Stand-in for the outside services the code names, which cannot be had here: the OAuth server
 * (auth.example, https), the storage service (storage.example) and the shared-model service
 * (api.models.example). It runs in-process on loopback, ports 80 (http) and 443 (https), and
 * serves the files of the folder it is given. Settings, not code, point the names at it: a hosts
 * file (-Djdk.net.hosts.file) maps them to 127.0.0.1, and the https key and trust come from
 * -Djavax.net.ssl.keyStore and -Djavax.net.ssl.trustStore.
 *
 * A file's x-ads-* metadata (title, description, triangle counts) is read from a sidecar
 * "<file name>.properties" beside it, which is not served itself.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class ServerStandIn
{
	private static final String FOLDERS = "/storage/folders/v1/user/@me/service/@default/folder/";
	private static final String FILES = "/storage/files/v1/user/@me/service/@default/folder/";
	private static final String ROOT = "@root";

	private final File mFolder;
	private final String mUser;
	private final String mPassword;
	private final Set<String> mTokens = Collections.synchronizedSet(new HashSet<String>());
	private ServerSocket mHttp;
	private ServerSocket mHttps;
	private Thread[] mListeners;

	public ServerStandIn(File folder, String user, String password)
	{
		mFolder = folder;
		mUser = user;
		mPassword = password;
	}

	/** One request: its path, its query and form parameters, and the answer being built (404 until a handler answers). */
	private static class Exchange
	{
		String path;
		Map<String, String> params = new HashMap<String, String>();
		int status = 404;
		String type = "text/plain";
		Map<String, String> headers = new LinkedHashMap<String, String>();
		byte[] body = new byte[0];

		void answer(int status, String type, byte[] body)
		{
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	public void start() throws Exception
	{
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		mHttp = new ServerSocket();
		mHttps = SSLContext.getDefault().getServerSocketFactory().createServerSocket();
		mHttp.setReuseAddress(true);
		mHttps.setReuseAddress(true);
		mHttp.bind(new InetSocketAddress(loopback, 80));
		mHttps.bind(new InetSocketAddress(loopback, 443));
		mListeners = new Thread[] { listen(mHttp), listen(mHttps) };
	}

	/** Closes both ports and waits until their listeners have let them go. */
	public void stop()
	{
		try
		{
			mHttp.close();
			mHttps.close();
			for (Thread listener : mListeners)
				listener.join(5000);
		}
		catch (IOException | InterruptedException e)
		{
		}
	}

	private Thread listen(final ServerSocket server)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				while (!server.isClosed())
				{
					try
					{
						final Socket socket = server.accept();
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								handle(socket, server == mHttps);
							}
						}).start();
					}
					catch (IOException e)
					{
						// closed by stop
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Reads one request, answers it and closes the connection. */
	private void handle(Socket socket, boolean secure)
	{
		try
		{
			InputStream in = socket.getInputStream();
			String[] request = readLine(in).split(" ");
			int length = 0;
			String line;
			while (!(line = readLine(in)).isEmpty())
			{
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
					length = Integer.parseInt(line.substring(colon + 1).trim());
			}
			byte[] form = new byte[length];
			for (int read = 0, n; read < length; read += n)
			{
				if ((n = in.read(form, read, length - read)) == -1)
					return;
			}

			Exchange exchange = new Exchange();
			URI uri = URI.create(request[1]);
			exchange.path = uri.getPath();
			exchange.params.putAll(parse(uri.getRawQuery()));
			exchange.params.putAll(parse(new String(form, "UTF-8")));
			if (secure && exchange.path.startsWith("/OAuth/"))
				oauth(exchange);
			else if (exchange.path.startsWith("/storage/"))
				storage(exchange);
			else if (!secure && exchange.path.startsWith("/shared/"))
				shared(exchange);

			StringBuilder head = new StringBuilder("HTTP/1.1 " + exchange.status + " " + (exchange.status == 200 ? "OK" : "Error") + "\r\n");
			head.append("Content-Type: ").append(exchange.type).append("\r\n");
			head.append("Content-Length: ").append(exchange.body.length).append("\r\n");
			head.append("Connection: close\r\n");
			for (Map.Entry<String, String> header : exchange.headers.entrySet())
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.append("\r\n").toString().getBytes("UTF-8"));
			out.write(exchange.body);
			out.flush();
		}
		catch (Exception e)
		{
			// the client went away
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
				line.write(c);
		}
		return line.toString("UTF-8");
	}

	/** POST AccessToken or RequestToken with the account's x_auth credentials; GET Authorize. */
	private void oauth(Exchange exchange) throws IOException
	{
		String path = exchange.path;
		if (path.equals("/OAuth/Authorize"))
		{
			// Authorize answers an empty 200 at once. It has no user consent step and returns no
			// oauth_verifier, which an OAuth 1.0a provider gives only after the user approves.
			exchange.answer(200, "text/plain", new byte[0]);
		}
		else if (path.equals("/OAuth/AccessToken") || path.equals("/OAuth/RequestToken"))
		{
			if (mUser.equals(exchange.params.get("x_auth_username")) && mPassword.equals(exchange.params.get("x_auth_password")))
			{
				String token = UUID.randomUUID().toString();
				mTokens.add(token);
				String body = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_session_handle="
						+ UUID.randomUUID();
				exchange.answer(200, "application/x-www-form-urlencoded", body.getBytes("UTF-8"));
			}
			else
			{
				exchange.answer(401, "application/x-www-form-urlencoded", "oauth_problem=permission_denied".getBytes("UTF-8"));
			}
		}
	}

	/** GET a folder listing (folders/…/folder/{id}) or a file's bytes (files/…/folder/{id}/file/{name}); only with a token the OAuth server gave. */
	private void storage(Exchange exchange) throws IOException
	{
		if (!mTokens.contains(exchange.params.get("oauth_token")))
		{
			exchange.answer(401, "text/plain", new byte[0]);
			return;
		}
		String path = exchange.path;
		boolean listing = path.startsWith(FOLDERS);
		if (!listing && !path.startsWith(FILES))
			return;
		String[] parts = path.substring((listing ? FOLDERS : FILES).length()).split("/");
		File folder = folder(parts[0]);
		if (listing && parts.length == 1 && folder.isDirectory())
		{
			exchange.answer(200, "application/xml", listing(parts[0], folder).getBytes("UTF-8"));
		}
		else if (!listing && parts.length == 3 && parts[1].equals("file") && servable(folder, parts[2]))
		{
			File file = new File(folder, parts[2]);
			exchange.headers.put("x-ads-filesize", String.valueOf(file.length()));
			exchange.answer(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	/** GET /shared/{name}: the file's bytes with its x-ads-* headers. */
	private void shared(Exchange exchange) throws IOException
	{
		String name = exchange.path.substring("/shared/".length());
		if (!servable(mFolder, name))
			return;
		File file = new File(mFolder, name);
		int dot = name.lastIndexOf('.');
		exchange.headers.put("x-ads-id", dot < 0 ? name : name.substring(0, dot));
		exchange.headers.put("x-ads-filesize", String.valueOf(file.length()));
		for (Map.Entry<Object, Object> entry : metadata(file).entrySet())
			exchange.headers.put((String) entry.getKey(), (String) entry.getValue());
		exchange.answer(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	/** A folder id is its path below the served folder, with ':' for '/'; "@root" is the folder itself. */
	private File folder(String id)
	{
		return id.equals(ROOT) ? mFolder : new File(mFolder, id.replace(':', '/'));
	}

	private boolean servable(File folder, String name) throws IOException
	{
		File file = new File(folder, name);
		return file.isFile() && !name.endsWith(".properties")
				&& file.getCanonicalPath().startsWith(mFolder.getCanonicalPath() + File.separator);
	}

	private Properties metadata(File file) throws IOException
	{
		Properties props = new Properties();
		File sidecar = new File(file.getPath() + ".properties");
		if (sidecar.exists())
		{
			InputStream in = new FileInputStream(sidecar);
			try
			{
				props.load(in);
			}
			finally
			{
				in.close();
			}
		}
		return props;
	}

	private String listing(String id, File folder) throws IOException
	{
		StringBuilder files = new StringBuilder();
		StringBuilder folders = new StringBuilder();
		int count = 0;
		File[] children = folder.listFiles();
		for (File child : children == null ? new File[0] : children)
		{
			String name = child.getName();
			if (child.isDirectory())
			{
				String childId = (id.equals(ROOT) ? "" : id + ":") + name;
				folders.append("<folder><id>").append(childId).append("</id><parentId>").append(id).append("</parentId><name>")
						.append(URLEncoder.encode(name, "UTF-8")).append("</name></folder>");
			}
			else if (name.endsWith(".properties"))
			{
				continue;
			}
			else
			{
				String type = name.toLowerCase().endsWith(".png") ? "image/png" : "application/octet-stream";
				files.append("<file><Attributes>");
				for (Map.Entry<Object, Object> entry : metadata(child).entrySet())
					files.append("<attribute><key>").append(escape((String) entry.getKey())).append("</key><value>")
							.append(escape((String) entry.getValue())).append("</value></attribute>");
				files.append("</Attributes><id>").append(escape(name)).append("</id><parentId>").append(id)
						.append("</parentId><fileSize>").append(child.length()).append("</fileSize><mimeType>").append(type)
						.append("</mimeType><name>").append(escape(name)).append("</name></file>");
			}
			count++;
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<list>\n<totalResults>" + count + "</totalResults>\n<startIndex>0</startIndex>\n<itemsPerPage>"
				+ count + "</itemsPerPage>\n<Files>" + files + "</Files>\n<Folders>" + folders + "</Folders>\n</list>\n";
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> parse(String form) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		if (form == null || form.isEmpty())
			return params;
		for (String pair : form.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}
}
