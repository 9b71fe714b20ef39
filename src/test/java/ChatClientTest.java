/*
 * Tests drive the ChatClient Swing window in the same JVM. Each test starts the program, finds its
 * window among the open frames, fills its four text fields in order and clicks its first button on
 * the event thread, then polls for the resulting message dialogs, reading and closing them one at
 * a time. Loopback TCP and UDP sockets play the server side by echoing, closing or staying silent.
 * The close test instead runs this class's main in a child JVM to observe the exit status. The
 * frame field is shared state: start replaces it and closeFrame disposes it after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class ChatClientTest {

	private ChatClient frame;

	/** Child JVM for the close test: starts the program, then closes its window. */
	public static void main(String[] args) {
		// Posting WINDOW_CLOSING, rather than calling dispose, leaves the window's own close
		// handling to decide the exit status that closingWindowExitsWithStatusZero checks.
		ChatClient.main(args);
		Toolkit.getDefaultToolkit().getSystemEventQueue()
				.postEvent(new WindowEvent(openFrame(), WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * Frames disposed by earlier tests still appear in Frame.getFrames but are no longer
	 * displayable, so only the live window is returned.
	 */
	private static ChatClient openFrame() {
		for (Frame f : Frame.getFrames())
			if (f instanceof ChatClient && f.isDisplayable())
				return (ChatClient) f;
		throw new AssertionError("no ChatClient window");
	}

	/**
	 * Depth-first, so components are collected in tree order; start relies on this order to map
	 * its arguments onto the fields.
	 */
	private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				find((Container) child, type, found);
		}
		return found;
	}

	/** Starts the program and fills in TCP address, TCP port, UDP address, UDP port. */
	private void start(String... fields) {
		// Disposing the previous window first keeps openFrame from returning it.
		closeFrame();
		ChatClient.main(new String[0]);
		frame = openFrame();
		List<JTextField> tf = find(frame, JTextField.class, new ArrayList<>());
		// Fields beyond the given arguments keep whatever the program put there; start() fills
		// none.
		for (int i = 0; i < fields.length; i++)
			tf.get(i).setText(fields[i]);
	}

	private void clickTest() {
		JButton button = find(frame, JButton.class, new ArrayList<>()).get(0);
		// The click is queued on the event dispatch thread, leaving the test thread free to poll
		// for the dialog the click may block on.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for the next message dialog, reads its message and closes it. */
	private static String nextMessage(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				// Dialogs without an option pane are skipped. Disposing the found one lets the
				// program go on and show its next message, which the two-message tests depend on.
				if (w instanceof JDialog && w.isShowing()) {
					List<JOptionPane> panes = find((JDialog) w, JOptionPane.class, new ArrayList<>());
					if (panes.isEmpty())
						continue;
					w.dispose();
					return String.valueOf(panes.get(0).getMessage());
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog within " + timeoutMillis + " ms");
	}

	@After
	public void closeFrame() {
		if (frame != null)
			frame.dispose();
	}

	@Test
	public void startOpensWindowWithPanelsAndButton() {
		start();
		assertTrue(frame.isShowing());
		assertEquals("示例采集服务测试软件", frame.getTitle());
		assertEquals(4, find(frame, JTextField.class, new ArrayList<>()).size());
		assertEquals("测试", find(frame, JButton.class, new ArrayList<>()).get(0).getText());
	}

	@Test
	public void incompleteAddressAndPortAsksForThem() throws Exception {
		// An empty address with a valid port counts as incomplete.
		start("", "4089", "", "4088");
		clickTest();
		assertEquals("请输入相应的地址与端口号", nextMessage(5000));
		// A port that is not a number leaves the pair incomplete rather than failing to parse.
		start("127.0.0.1", "abc", "", "4088");
		clickTest();
		assertEquals("请输入相应的地址与端口号", nextMessage(5000));
	}

	@Test
	public void closingWindowExitsWithStatusZero() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "ChatClientTest")
				.inheritIO().start();
		try {
			assertTrue("child did not exit", child.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, child.exitValue());
		} finally {
			child.destroyForcibly();
		}
	}

	@Test
	public void answeringServerGivesTcpThenUdpSuccess() throws Exception {
		// Port 0 lets the system choose a free port. The peer thread echoes one readUTF string
		// over TCP, then sends one datagram back to its sender.
		try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			Thread peers = new Thread(() -> {
				try (Socket s = tcp.accept()) {
					String probe = new DataInputStream(s.getInputStream()).readUTF();
					new DataOutputStream(s.getOutputStream()).writeUTF(probe);
					DatagramPacket p = new DatagramPacket(new byte[64], 64);
					udp.receive(p);
					udp.send(p);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			peers.start();
			start("127.0.0.1", "" + tcp.getLocalPort(), "127.0.0.1", "" + udp.getLocalPort());
			clickTest();
			assertEquals("TCP成功连接", nextMessage(10000));
			assertEquals("UDP成功连接", nextMessage(10000));
		}
	}

	@Test
	public void silentServerGivesTcpFailureThenUdpGivesUp() throws Exception {
		int closedPort;
		// The socket is closed before the click, so the TCP attempt finds no listener on this
		// port.
		try (ServerSocket unused = new ServerSocket(0)) {
			closedPort = unused.getLocalPort();
		}
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			start("127.0.0.1", "" + closedPort, "127.0.0.1", "" + silent.getLocalPort());
			clickTest();
			assertEquals("TCP连接服务器失败", nextMessage(10000));
			// The longer wait allows for the program's own retries against a socket that never
			// answers.
			assertEquals("UDP没有回应，放弃链接.", nextMessage(30000));
		}
	}

	@Test
	public void tcpServerThatClosesOrNeverRepliesGivesFailure() throws Exception {
		// A backlog of 2 lets both clicks' connections queue. The first connection reads the probe
		// and closes without replying; the second is held open but never written to.
		try (ServerSocket tcp = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
			start("127.0.0.1", "" + tcp.getLocalPort(), "", "");
			clickTest();
			try (Socket closing = tcp.accept()) {
				new DataInputStream(closing.getInputStream()).readUTF();
			}
			assertEquals("TCP连接服务器失败", nextMessage(10000));
			clickTest();
			try (Socket silent = tcp.accept()) {
				assertEquals("TCP连接服务器失败", nextMessage(10000));
			}
		}
	}

	@Test
	public void udpReplyFromAnotherAddressCountsAsFailedTry() throws Exception {
		AtomicInteger probes = new AtomicInteger();
		try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				DatagramSocket stray = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
			udp.setSoTimeout(10000);
			Thread peer = new Thread(() -> {
				try {
					DatagramPacket p = new DatagramPacket(new byte[64], 64);
					udp.receive(p);
					probes.incrementAndGet();
					stray.send(p);
					// receive shrinks the packet length to the first datagram's size, so the
					// length is reset before reuse.
					p.setLength(64);
					udp.receive(p);
					probes.incrementAndGet();
					udp.send(p);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			peer.start();
			start("", "", "127.0.0.1", "" + udp.getLocalPort());
			clickTest();
			assertEquals("UDP成功连接", nextMessage(10000));
			assertEquals(2, probes.get());
		}
	}
}
