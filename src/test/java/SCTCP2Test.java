import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SCTCP2Test {

	@BeforeClass
	public static void start() throws Exception {
		Thread t = new Thread(() -> {
			try {
				SCTCP2.main(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		// wait until the server listens
		for (int i = 0; i < 250 && !Arrays.toString(t.getStackTrace()).contains("accept"); i++) Thread.sleep(20);
	}

	static Socket join() throws IOException {
		Socket s = new Socket("localhost", 7077);
		s.setSoTimeout(5000);
		return s;
	}

	static BufferedReader in(Socket s) throws IOException {
		return new BufferedReader(new InputStreamReader(s.getInputStream()));
	}

	/** gives the server's threads up to 5 s to drop the clients that left */
	static void waitForEmptyList() throws InterruptedException {
		for (int t = 0; t < 100 && !SCTCP2.lista.isEmpty(); t++) Thread.sleep(50);
	}

	/** the next line that is not skip */
	static String lineBut(BufferedReader r, String skip) throws IOException {
		String l = r.readLine();
		return skip.equals(l) ? r.readLine() : l;
	}

	@Test
	public void a_linesGoToTheOtherClients() throws Exception {
		Socket a = join(), b = null;
		try {
			BufferedReader ra = in(a);
			int pa = a.getLocalPort();
			assertEquals("Estas conectado al servidor: benvingut " + pa + ".", ra.readLine());
			b = join();
			BufferedReader rb = in(b);
			int pb = b.getLocalPort();
			// a's thread may still be announcing a when b joins: b passes that notice over
			String late = "Avis a clients: " + pa + " ha entrat";
			assertEquals("Estas conectado al servidor: benvingut " + pb + ".", lineBut(rb, late));
			assertEquals("Avis a clients: " + pb + " ha entrat", ra.readLine());
			new PrintWriter(b.getOutputStream(), true).println("hola");
			assertEquals(pb + "> hola", ra.readLine());
			new PrintWriter(a.getOutputStream(), true).println("quit");
			assertEquals("uno fuera", ra.readLine());
			// b's next line is a's leaving, not its own 'hola' echoed back
			assertEquals(pa + "> abandona", lineBut(rb, late));
		} finally {
			a.close();
			if (b != null) b.close();
		}
	}

	@Test
	public void b_theClientPastHundredIsClosed() throws Exception {
		waitForEmptyList();
		List<Socket> all = new ArrayList<Socket>();
		try {
			for (int i = 0; i < 100; i++) all.add(join());
			Socket extra = join();
			all.add(extra);
			assertEquals(-1, extra.getInputStream().read());
		} finally {
			for (Socket s : all) s.close();
		}
	}

	@Test
	public void c_aResetClientLeavesTheList() throws Exception {
		waitForEmptyList();
		Socket a = join();
		in(a).readLine();
		// closing with linger 0 resets the connection, so the server's readLine throws
		a.setSoLinger(true, 0);
		a.close();
		waitForEmptyList();
		assertTrue(SCTCP2.lista.isEmpty());
	}
}
