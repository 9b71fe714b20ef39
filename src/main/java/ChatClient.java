/*
 * Probes a TCP and a UDP service from a small window: the user enters an address and port for
 * each, and the test button checks the fields and sends a fixed probe string to each valid pair.
 * For TCP it connects, writes the probe with writeUTF and counts any bytes read back within the
 * timeout as success. For UDP it sends the probe as a datagram, retries up to MAXTRIES failed
 * receives, and reports success only when a reply from the same address equals the probe. Results
 * appear as message dialogs and console lines. The TCP streams live in fields shared by the button
 * handler, the listener thread and close().
 */
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class ChatClient extends Frame {

	/**
	 * Guards the listener loop; the window-closing handler sets it to false before closing the
	 * streams.
	 */
	private boolean connected = false;		//连接是否建立
	/**
	 * Set by each TCP probe and closed by close(); the listener thread reads from dis.
	 */
	private DataOutputStream dos = null;
	private DataInputStream dis = null;
	private static final long serialVersionUID = 1L;			//序列化代号
	/**
	 * Applied to both the TCP read and each UDP receive, so a silent UDP server costs up to 5 ×
	 * 3000 ms = 15 s.
	 */
	private static final int TIMEOUT = 3000; // Resend timeout (milliseconds)
    /**
     * Counts failed receives, not sends: a failed send is only printed and does not use up a try.
     */
    private static final int MAXTRIES = 5;   // Maximum retransmissions

   
    private JTextField tfTCPAddress = null;
    private JTextField tfUDPAddress = null;
    private JTextField tfTCPPort = null;
    private JTextField tfUDPPort = null;
    private JLabel lbTCPAddress = null;
    private JLabel lbUDPAddress = null;
    private JLabel lbTCPPort = null;
    private JLabel lbUDPPort = null;
    private JButton btnTest = null;
    private JPanel paTCP = null;
    private JPanel paUDP = null;
    private JPanel paButton = null;
    private InetAddress serverAddress = null;
    private DatagramSocket socket = null;
    /**
     * Each flag holds the result of the latest regex check made by the button handler.
     */
    private boolean TCPAddressReal = false;
    private boolean UDPAddressReal = false;
    private boolean TCPPortReal = false;
    private boolean UDPPortReal = false;
  
	/**
	 * The window is built before the listener starts; main then returns while the AWT threads and
	 * the listener thread keep running.
	 */
	public static void main(String[] args) {
		ChatClient cc = new ChatClient();
		cc.launchFrame();
		cc.Listen();
	}
	
	public void launchFrame() {
		
		btnTest = new JButton("测试");
		tfTCPAddress = new JTextField("203.0.113.26",10);
		tfUDPAddress = new JTextField("203.0.113.26",10);
		tfTCPPort = new JTextField("4089",5);
		tfUDPPort = new JTextField("4088",5);
		lbTCPAddress = new JLabel("地址   ：");
		lbUDPAddress = new JLabel("地址   ：");
		lbTCPPort = new JLabel("端口号：");
		lbUDPPort = new JLabel("端口号：");
		
		paTCP = new JPanel();
		paUDP = new JPanel();
		paButton = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		paTCP.add(lbTCPAddress);
		paTCP.add(tfTCPAddress);
		paTCP.add(lbTCPPort);
		paTCP.add(tfTCPPort);
		paTCP.setBounds(100,100,400,300);
		paTCP.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.BLACK,2), "TCP连接",
				TitledBorder.LEFT,
				TitledBorder.TOP,
				new Font("宋体", Font.PLAIN, 20)));
		
		paUDP.add(lbUDPAddress);
		paUDP.add(tfUDPAddress);
		paUDP.add(lbUDPPort);
		paUDP.add(tfUDPPort);
		paUDP.setBounds(100,100,400,300);
		paUDP.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.BLACK,2), "UDP连接",
				TitledBorder.LEFT,
				TitledBorder.TOP,
				new Font("宋体", Font.PLAIN, 20)));
		
		paButton.add(btnTest);
		paButton.setBounds(100,100,400,300);
		paButton.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.BLACK,2), "",
				TitledBorder.LEFT,
				TitledBorder.TOP,
				new Font("宋体", Font.PLAIN, 20)));
		
		setTitle("示例采集服务测试软件");
		setLocation(150,50);	
		// Three rows of equal height, top to bottom: TCP panel, UDP panel, button panel; pack()
		// then sizes the frame to fit them.
		setLayout(new GridLayout(3,1));
		
		add(paTCP);
		add(paUDP);	
		add(paButton);		
		
		pack();
		setResizable(false);
		setVisible(true);
		
		
		// Clears connected so the listener loop ends, closes the TCP streams, then exits the JVM
		// with status 0.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				connected = false;
				ChatClient.this.close();
				System.exit(0);
			}
		});
		
		btnTest.addActionListener(new MyMonitor());	
	}
	
	public void Listen() {
		new Thread(new ListenThread()).start();
	}
	
	/**
	 * While connected is true, reads UTF strings from dis and discards them; a SocketException or
	 * other IOException is printed and the loop goes on.
	 */
	public class ListenThread implements Runnable {
		
		public void run() {
					
			while(connected) 
			{
				try 
				{
						dis.readUTF();																					
				} 
				catch (SocketException se) 
				{
					System.out.println("谢谢使用！");
				} 
				catch (IOException e) 
				{	
 					System.out.println("数据丢失！");;
					e.printStackTrace();
				}
			}
		}
	}
	
	private class MyMonitor implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			
			Socket s = null;
			String TCPAddress = tfTCPAddress.getText().trim();
			TCPAddressReal = TCPAddress.matches("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])"
					+ "(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
			String TCPPort = tfTCPPort.getText().trim();
			// Accepts ports 1–65535 without leading zeros: "4089" fits [1-9][0-9]{0,3} and "65535"
			// fits 6553[0-5], while "65536" and "0" match no branch.
			TCPPortReal = TCPPort.matches("^([1-9][0-9]{0,3}|[1-5][0-9]{4}"
					+ "|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]{1}|6553[0-5])$");
			
			// These defaults are applied after the flags are computed, so an empty field stays
			// invalid; an empty string already fails both regexes.
			if(TCPAddress==null || TCPAddress.length()<=0)	
				TCPAddress="0.0.0.0";		
			if(TCPPort==null || TCPPort.length()<=0)	
				TCPPort="0";
			
			// 端口号不合法时不解析，避免非数字输入抛出异常
			int PortTCP = TCPPortReal ? Integer.parseInt(TCPPort) : 0;
			
			
			String UDPAddress = tfUDPAddress.getText().trim();
			UDPAddressReal = UDPAddress.matches("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])"
					+ "(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
			String UDPPort = tfUDPPort.getText().trim();
			UDPPortReal = UDPPort.matches("^([1-9][0-9]{0,3}|[1-5][0-9]{4}"
					+ "|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]{1}|6553[0-5])$");	
			
			if(UDPAddress==null || UDPAddress.length()<=0)	
				UDPAddress="0.0.0.0";		
			if(UDPPort==null || UDPPort.length()<=0)	
				UDPPort="0";
			
			
			int PortUDP = UDPPortReal ? Integer.parseInt(UDPPort) : 0;
			
			// Both protocols use this probe text; its 18 bytes also set the UDP receive buffer
			// size.
			String str = "ST 8888888888 aaNN";
			byte[] bytesToSend = str.getBytes();
			
			if( (TCPAddressReal&&TCPPortReal)||(UDPAddressReal&&UDPPortReal) ) 			//判断给出的地址端口是否正确，正确才启动连接
			{
				if(TCPAddressReal&&TCPPortReal)		//TCP连接
				{
					try 				
					{					
						s = new Socket(TCPAddress,PortTCP);							//创建连接的socket
						// Bounds the read below to 3000 ms; a silent server raises a
						// SocketTimeoutException, which the IOException catch turns into the
						// failure dialog.
						s.setSoTimeout(TIMEOUT);
						dos = new DataOutputStream(s.getOutputStream());
						dis =  new DataInputStream(s.getInputStream());		//得到socket数据输入流
	
						// writeUTF sends a two-byte length before the text, so the server receives
						// 20 bytes for this 18-character probe.
						dos.writeUTF("ST 8888888888 aaNN");															//发送探测信息
						dos.flush();
						byte[] c = new byte[1024];
						// Any reply of one or more bytes counts as success and its content is not
						// checked; -1 means the server closed the stream without replying.
						int len=dis.read(c);
						if(len == -1)
							throw new IOException("服务器未回应即断开");
						JOptionPane.showMessageDialog(null, "TCP成功连接", "消息提示",JOptionPane.INFORMATION_MESSAGE);
						// Closing the socket's input stream also closes the socket.
						dis.close();
					} 
					catch (IOException ioe) 
					{
						System.out.println("服务器连接失败！");
						try
						{
							// s is still null when the Socket constructor itself failed, for
							// example on a refused connection.
							if(s != null) s.close();
						}
						catch (IOException e4)
						{
							e4.printStackTrace();
						}
						JOptionPane.showMessageDialog(null, "TCP连接服务器失败", "消息提示",JOptionPane.INFORMATION_MESSAGE);
					}
				}
				
				if(UDPAddressReal&&UDPPortReal)		//UDP连接
				{
					try
					{
						socket = new DatagramSocket();
						// Set the timeout in milliseconds
						            socket.setSoTimeout(TIMEOUT);
					}catch (SocketException e3) {
						e3.printStackTrace();
					}
					    try 											//初始化目标服务器地址
					    {
					    	serverAddress = InetAddress.getByName(UDPAddress);
					    }
					    catch (UnknownHostException e1) 
					    {
					    	e1.printStackTrace();
					    }
					    
					
					    DatagramPacket sendPacket = new DatagramPacket(bytesToSend, bytesToSend.length, serverAddress, PortUDP);
					    // The buffer is exactly the probe length, so a longer reply is cut to 18
					    // bytes and a shorter one keeps zero bytes at the end, which then take
					    // part in the comparison below.
					    DatagramPacket receivePacket = new DatagramPacket(new byte[bytesToSend.length], bytesToSend.length);
					    int tries = 0;
					    boolean receivedResponse = false;
					      
					    // Each pass sends the probe again and waits up to TIMEOUT for a reply; the
					    // loop ends on the first accepted reply or after 5 failed receives.
					    // Example: after the first timeout, tries is 1 and it prints "4 more
					    // tries".
					    do 
					    {
					    	//发送探测信息
					    	try 
					    	{
					    		socket.send(sendPacket);
					    	}
					    	catch (IOException e1) 
					    	{
					    		e1.printStackTrace();
					    	}
					        
					        //接收探测信息回应
					        try 
					        {
					        	socket.receive(receivePacket);
				
					            // A datagram from any other host is handled like a timeout and
					            // uses up one try.
					            if (!receivePacket.getAddress().equals(serverAddress))  // Check source
					            {
					                throw new IOException("收到不明源地址的数据包");
					            }
					            
					            receivedResponse = true;
					        } 
					        catch (IOException e2) 
					        {
					        	tries += 1;
					        	System.out.println("Timed out, " + (MAXTRIES - tries) +
					        			" more tries...");
					        }
					    } 
					    while ((!receivedResponse) && (tries < MAXTRIES));
					      
					    if (receivedResponse) 
					    {
					        System.out.println("Received: " + new String(receivePacket.getData()));
					        
					        // Success needs the reply bytes to equal the probe exactly; any other
					        // reply is printed but shows no dialog.
					        if(new String(receivePacket.getData()).equals("ST 8888888888 aaNN"))
					        {
					        	JOptionPane.showMessageDialog(null, "UDP成功连接", "消息提示",JOptionPane.INFORMATION_MESSAGE);
					        }
					        
					       
					    }
					    
					    else 
					    {
					    	System.out.println("No response -- giving up./n");
					    	JOptionPane.showMessageDialog(null, "UDP没有回应，放弃链接.", "消息提示",JOptionPane.INFORMATION_MESSAGE);
					    }
					    // A new datagram socket is created on each click, so each one is closed
					    // here.
					    socket.close();
	
					}	
			}
			else
				{
				// Shown when neither pair has both a valid address and a valid port.
				JOptionPane.showMessageDialog(null, "请输入相应的地址与端口号", "消息提示",JOptionPane.INFORMATION_MESSAGE);
				}
			
		}
		
	}

	/**
	 * Closes dos before dis; if closing dos fails, dis is left open and the process exits with
	 * status -1.
	 */
	public void close() {
		
		try {
			if(dos != null) dos.close();
			if(dis != null) dis.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.out.println("客户端断开时出错！");
			System.exit(-1);
		}
	}
}
