package alrinex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Generic Udp server responsible to send/receive data from the clients.
 * you must override <code>getClientManager</code> to create your client
 * connection manager.
 */
public abstract class UdpServer extends Thread{
	volatile boolean run=true;
	private DatagramSocket ds;
	private Sendt st;
	/** waiting time after an udp send (in milliseconds), default = 14 */
	static long DELAY=14;
	/** hold all connected clients */
	Map<SocketAddress,ClientManager> clients = new Hashtable<SocketAddress, ClientManager>(2048);

	public UdpServer(DatagramSocket d) {
		super("MAIN_receive");
		ds=d;
		st=new Sendt(ds, this);
		st.start();
	}
	
	private static class Sendt extends Thread{
		ArrayBlockingQueue<Pacco> out = new ArrayBlockingQueue<Pacco>(4, true);
		private DatagramSocket ds;
		private UdpServer s;

		Sendt(DatagramSocket d, UdpServer s) {
			super("MAIN_send");
			ds=d;
			this.s=s;
		}
		/**
		 * Send packets entered in the queue in {@link Sendt#out} and waits 
		 * an amount of time designed in {@link UdpServer#DELAY}
		 */
		public void run() {
			while(s.run){
				Pacco p = null;
				while(p==null){			// obtain data or stop once s.run is cleared
					try {				
						p = out.poll(10l,TimeUnit.SECONDS);
						if(!s.run) return;
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}			
				}
				DatagramPacket dp= new DatagramPacket(p.data,p.data.length);				
				dp.setAddress(p.c.ip.getAddress());
				dp.setPort(p.c.port);
				try {
					ds.send(dp);
					if(DELAY!=0)
					Thread.sleep(DELAY);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public boolean isRunning(){
		return run;
	}
	private static class Pacco{
		ClientManager c;
		byte[] data;

		public Pacco(ClientManager m, byte[] out) {
			c=m;
			data=out;
		}
	}
	/** receive udp packet, do what you want with the data and process the data with your ClientManager */
	public void run(){
		byte[] buf= new byte[64000];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);				
		try {
			ds.setSoTimeout(10000);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		while(run){
			boolean go=true;
			try{
				while(go)
				try {
					ds.receive(dp);
					go=false;
				} catch (SocketTimeoutException e) {
					if(!run)return;
				}
				ClientManager c = clients.get(dp.getSocketAddress());
				if(c!=null && !c.run){
					clients.remove(dp.getSocketAddress());
					c=null;
				}
				if(c==null){
					try {
						c=getClientManager(dp.getSocketAddress());
					} catch (BannedClientException E) {
						System.out.println("* Connection from banned ip:"+dp.getSocketAddress());
						continue;
					}
					c.start();
					clients.put(dp.getSocketAddress(), c);
					System.out.println("New client at:"+dp.getAddress()+":"+dp.getPort());
				}				
				byte[] data = new byte[dp.getLength()];
				// copy only the bytes actually received, the buffer is reused
				System.arraycopy(dp.getData(), dp.getOffset(), data, 0, dp.getLength());
				c.incoming(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/** get your ClientManager extending <code>ClientManager</code>*/
	abstract ClientManager getClientManager(SocketAddress socketAddress) throws BannedClientException;
	public class BannedClientException extends Exception{}
	public void send(ClientManager c, byte[] data) {
		byte[] data2=new byte[data.length];
		System.arraycopy(data, 0, data2, 0, data.length);
		Pacco p = new Pacco(c,data2);
		try {
			st.out.put(p);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	/** sends data without copy. data is sent and discarded, so don't change data array*/
	public void sendNoCopy(ClientManager c, byte[] data) {
		Pacco p = new Pacco(c,data);
		try {
			st.out.put(p);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	public void send(ClientManager m, byte[] data, int len) {
		byte[] data2=new byte[len];
		System.arraycopy(data, 0, data2, 0, len);				
		send(m,data2);
	}
	public static int readInt(byte[] data,int offset){
		int t = (data[offset+0]&0xFF)<<24
		       |(data[offset+1]&0xFF)<<16
		       |(data[offset+2]&0xFF)<<8
		       |data[offset+3]&0xFF;
		return t;
	 }
	public static void writeInt(byte[] data,int offset,int toWrite) {		
		data[offset+0]=(byte)(toWrite>>>24);
		data[offset+1]=(byte)(toWrite>>>16);
		data[offset+2]=(byte)(toWrite>>>8);
		data[offset+3]=(byte)(toWrite);
	}
	public static int readShort(byte[] data,int offset){
		int t = (data[offset+0]&0xFF)<<8
		        |data[offset+1]&0xFF;
		return t;
	 }
	public static void writeShort(byte[] data,int offset,int toWrite) {
		data[offset+0]=(byte)(toWrite>>>8);
		data[offset+1]=(byte)(toWrite);
	}
	/** print an array of bytes trasforming them to unsigned values and connecting with an underscore */
	public static void printData(byte[] data) {
		for (int i = 0; i < data.length; i++) 
			System.out.print((data[i]&0xff)+"_");
		System.out.println();
	}
	/** remove <code>client</code> that is a registered client*/
	public void remove(ClientManager client) {
		clients.remove(client.ip);
	}
}
