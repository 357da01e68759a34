/*
 * Drives a running ChatServer over real UDP on port 8888 from in-process fake handhelds, and reads
 * the server's users, messageLog and dir directly to check its state. Each Handheld thread acks
 * every non-ack packet it receives and queues it, while its send retries a packet until the
 * matching ack comes back. login, list, zip, picture and assertSaved build on these to check
 * naming, relaying, saving and the picture transfer. All tests share one server, so each uses its
 * own MAC values and reads messageLog from its size before sending.
 */
package alrinex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChatServerTest {
	static ChatServer srv;

	@BeforeClass
	public static void start() throws Exception {
		File pic = File.createTempFile("pic", ".png");
		pic.deleteOnExit();
		ImageIO.write(new BufferedImage(140, 128, BufferedImage.TYPE_INT_RGB), "png", pic);
		// main starts the server thread and returns, so the loop below picks the running
		// ChatServer out of all live threads to reach its fields.
		ChatServer.main(new String[] { pic.toURI().toString() });
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof ChatServer) srv = (ChatServer) t;
	}

	/** plays the handheld: acks each packet it gets, resends its own until acked */
	static class Handheld extends Thread {
		/**
		 * Port 0 takes a free loopback port, so each handheld is a separate client address to the
		 * server.
		 */
		DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		BlockingQueue<byte[]> acks = new LinkedBlockingQueue<byte[]>(), got = new LinkedBlockingQueue<byte[]>();
		int seq;
		String name;

		Handheld() throws IOException {
			setDaemon(true);
			start();
		}

		public void run() {
			// The buffer is reused for every receive; copying it to the packet's length keeps each
			// queued packet independent of the next one.
			byte[] buf = new byte[64000];
			try {
				while (true) {
					DatagramPacket dp = new DatagramPacket(buf, buf.length);
					s.receive(dp);
					byte[] r = Arrays.copyOf(buf, dp.getLength());
					// Acks are kept for send to match by seq; any other packet is acked by echoing
					// its bytes 1 to 4, the seq, then queued in got.
					if (r[0] == ClientManager.ACK) {
						acks.add(r);
						continue;
					}
					s.send(new DatagramPacket(new byte[] { ClientManager.ACK, r[1], r[2], r[3], r[4] }, 5, dp.getSocketAddress()));
					got.add(r);
				}
			} catch (IOException e) {
			}
		}

		void send(int command, byte[] payload) throws Exception {
			byte[] p = new byte[5 + payload.length];
			p[0] = (byte) command;
			UdpServer.writeInt(p, 1, ++seq);
			System.arraycopy(payload, 0, p, 5, payload.length);
			// Each try keeps reading acks while they arrive within 300 ms of each other and
			// discards acks for other seqs, so a lost packet costs about 300 ms before it is
			// resent, up to 20 times.
			for (int t = 0; t < 20; t++) {
				s.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), 8888));
				byte[] a;
				while ((a = acks.poll(300, TimeUnit.MILLISECONDS)) != null)
					if (UdpServer.readInt(a, 1) == seq) return;
			}
			fail("no ack for command " + command);
		}

		/** the next packet of that command; packets of other commands are passed over */
		byte[] next(int command) throws Exception {
			byte[] r;
			// Waits up to 10 s for each packet; packets of other commands are taken out of got and
			// lost to later calls.
			while ((r = got.poll(10, TimeUnit.SECONDS)) != null)
				if (r[0] == command) return r;
			fail("no packet of command " + command);
			return null;
		}
	}

	/** a handheld logged in, with the name LOGIN_OK gave it, once the server lists it */
	static Handheld login(String name, int mac) throws Exception {
		Handheld h = new Handheld();
		// Bytes 0 and 1 stay zero, bytes 2 to 5 hold the MAC and byte 6 is 1; name.length() is
		// used as the byte count, so names here must be ASCII.
		byte[] p = new byte[7 + name.length()];
		UdpServer.writeInt(p, 2, mac);
		p[6] = 1;
		System.arraycopy(name.getBytes(), 0, p, 7, name.length());
		h.send(ChatManager.LOGIN, p);
		// LOGIN_OK carries the name the server chose, zero-terminated after the 5-byte header.
		h.name = cString(h.next(ChatManager.LOGIN_OK), 5);
		// the server lists a user once its LOGIN_OK is acked
		waitFor(() -> srv.users.containsKey(h.name));
		return h;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 100 times, 20 ms apart, about 2 s, and returns quietly if the condition
		// never holds, leaving the failure to the caller's next assertion.
		for (int t = 0; t < 100 && !done.getAsBoolean(); t++) Thread.sleep(20);
	}

	static String cString(byte[] data, int from) {
		int end = from;
		while (data[end] != 0) end++;
		return new String(data, from, end - from);
	}

	static List<String> list(Handheld h) throws Exception {
		h.send(ChatManager.LIST, new byte[0]);
		byte[] p = h.next(ChatManager.LIST);
		// The LIST payload is names separated by zero bytes; split drops trailing empty strings.
		return Arrays.asList(new String(p, 5, p.length - 5).split("\0"));
	}

	static byte[] zip(byte[] data) {
		Deflater d = new Deflater();
		d.setInput(data);
		d.finish();
		byte[] out = new byte[5000];
		// deflate returns the number of bytes written; the compressed form must fit in 5000 bytes,
		// which holds for the pictures used here.
		return Arrays.copyOf(out, d.deflate(out));
	}

	static byte[] picture(int randomBytes) {
		byte[] r = new byte[randomBytes];
		// Seeding with the count makes the same call give the same bytes; the result is always
		// 3300 bytes, 26400 bits, the 240x110 drawing, with zeros after the random part.
		new Random(randomBytes).nextBytes(r);
		return Arrays.copyOf(r, 3300);
	}

	/** the drawing logged at index is user's, saved as a 240x110 PNG of img's bits, column by column */
	static void assertSaved(int index, String user, byte[] img) throws Exception {
		waitFor(() -> srv.messageLog.size() > index);
		String[] e = srv.messageLog.get(index);
		assertEquals(user, e[0]);
		BufferedImage png = ImageIO.read(new File(srv.dir, e[1]));
		assertEquals(240, png.getWidth());
		assertEquals(110, png.getHeight());
		// Bit 111, for example, is bit 7 of byte 13 and must match pixel (1, 1), since x is bit /
		// 110 and y is bit % 110.
		for (int bit = 0; bit < 26400; bit++)
			assertEquals((img[bit >> 3] >> (bit % 8) & 1) != 0, png.getRGB(bit / 110, bit % 110) == ChatManager.black);
	}

	@Test
	public void loginCleansAndNumbersNamesAndIsRequired() throws Exception {
		// The server turns the "!" into "_" and numbers a second login under the same name.
		assertEquals("ann_", login("ann!", 1).name);
		assertEquals("ann_1", login("ann!", 2).name);
		// A handheld that never logged in is answered with NOT_LOGGED_IN instead of the list.
		Handheld h = new Handheld();
		h.send(ChatManager.LIST, new byte[0]);
		h.next(ChatManager.NOT_LOGGED_IN);
	}

	@Test
	public void longNamesAreCutToFitMessagesAndTheList() throws Exception {
		// Builds a 40-character name of repeated "long", longer than the 32 the server allows.
		String name = "";
		while (name.length() < 40) name += "long";
		List<Handheld> hs = new ArrayList<Handheld>();
		try {
			// 37 names of 32 characters overfill the list's 1200 bytes
			for (int i = 0; i < 37; i++) {
				hs.add(login(name, 100 + i));
				assertTrue(hs.get(i).name.length() <= 32);
			}
			Handheld a = hs.get(0), b = hs.get(1);
			byte[] z = zip(picture(20));
			a.send(ChatManager.MESSAGE11, z);
			// The relayed MESSAGE11 has the sender's name right after the zipped drawing.
			assertEquals(a.name, cString(b.next(ChatManager.MESSAGE11), 5 + z.length));
			// Other tests' users are listed too, so only a lower bound on the count is checked.
			assertTrue(list(a).size() >= 36);
		} finally {
			// Logs every handheld out even on failure, so later tests do not see these users.
			for (Handheld h : hs) h.send(ChatManager.LOGOUT, new byte[0]);
			waitFor(() -> srv.users.keySet().stream().noneMatch(n -> n.startsWith("long")));
		}
	}

	@Test
	public void listWhereAndLogout() throws Exception {
		Handheld a = login("lia", 3), b = login("leo", 4);
		assertTrue(list(a).containsAll(Arrays.asList("lia", "leo")));
		b.send(ChatManager.WHERE, new byte[0]);
		b.next(ChatManager.HERE);
		b.send(ChatManager.LOGOUT, new byte[0]);
		waitFor(() -> !srv.users.containsKey("leo"));
		assertFalse(list(a).contains("leo"));
	}

	@Test
	public void rawDrawingReachesEveryUserAndIsSaved() throws Exception {
		Handheld a = login("rae", 5), b = login("rob", 6);
		byte[] img = picture(3300);
		// Taken before sending so assertSaved looks at the entry this drawing adds.
		int logged = srv.messageLog.size();
		for (int i = 0; i < 3; i++)
			a.send(ChatManager.MESSAGE1 + i, Arrays.copyOfRange(img, 1100 * i, 1100 * i + 1100));
		// The sender gets its own drawing back as well as the other user.
		for (Handheld h : new Handheld[] { a, b }) {
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			for (int i = 0; i < 3; i++)
				got.write(h.next(ChatManager.MESSAGE1 + i), 5, 1100);
			assertArrayEquals(img, got.toByteArray());
		}
		assertSaved(logged, "rae", img);
	}

	@Test
	public void zippedDrawingsInOneAndTwoPackets() throws Exception {
		Handheld a = login("zed", 7), b = login("zoe", 8);
		int logged = srv.messageLog.size();

		byte[] img = picture(20), z = zip(img);
		a.send(ChatManager.MESSAGE11, z);
		byte[] p = b.next(ChatManager.MESSAGE11);
		assertArrayEquals(z, Arrays.copyOfRange(p, 5, 5 + z.length));
		assertEquals("zed", cString(p, 5 + z.length));
		assertSaved(logged, "zed", img);

		// 1650 random bytes cannot compress below 1100 bytes, so the zipped drawing needs both
		// MESSAGE21 and MESSAGE22.
		img = picture(1650);
		z = zip(img);
		a.send(ChatManager.MESSAGE21, Arrays.copyOf(z, 1100));
		a.send(ChatManager.MESSAGE22, Arrays.copyOfRange(z, 1100, z.length));
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		got.write(b.next(ChatManager.MESSAGE21), 5, 1100);
		p = b.next(ChatManager.MESSAGE22);
		got.write(p, 5, p.length - 5);
		byte[] both = got.toByteArray();
		assertArrayEquals(z, Arrays.copyOf(both, z.length));
		// As with MESSAGE11, the sender's name follows the zipped data.
		assertEquals("zed", cString(both, z.length));
		assertSaved(logged + 1, "zed", img);
	}

	@Test
	public void pictureDownload() throws Exception {
		Handheld a = login("gus", 9);
		a.send(ChatManager.GET_DATA, new byte[0]);
		// TRANSFER_START gives the total byte count; each TRANSFER_DATA holds its data length at
		// byte 1, its index from 0 at byte 3 and the data from byte 6.
		int n = UdpServer.readInt(a.next(ChatManager.TRANSFER_START), 5);
		assertTrue(n > 0);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		int packets = 0;
		while (jpg.size() < n) {
			byte[] p = a.next(ChatManager.TRANSFER_DATA);
			assertEquals(packets++, UdpServer.readShort(p, 3));
			jpg.write(p, 6, UdpServer.readShort(p, 1));
		}
		assertEquals(n, jpg.size());
		// TRANSFER_DONE carries the number of data packets sent.
		assertEquals(packets, UdpServer.readShort(a.next(ChatManager.TRANSFER_DONE), 5));
		BufferedImage im = ImageIO.read(new ByteArrayInputStream(jpg.toByteArray()));
		// The 140x128 picture given to main comes back at half size.
		assertEquals(70, im.getWidth());
		assertEquals(64, im.getHeight());
	}

	@Test(timeout = 30000)
	public void probeGetsNotLoggedIn() throws Exception {
		// Runs alrinex.test2 in its own JVM on the same classpath and checks the first two lines
		// it prints; the timeout guards against a blocking readLine.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "alrinex.test2").redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			assertEquals("108_105_115_116_", out.readLine());
			assertTrue(out.readLine().startsWith("64_"));
		} finally {
			p.destroy();
		}
	}
}
