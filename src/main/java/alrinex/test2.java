/*
 * Runs a one-shot UDP exchange on its own thread: binds port 8188, sends the bytes of "list" to
 * port 8888 on the local host, prints them, then prints one reply.
 */
package alrinex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class test2 extends Thread 
{
	DatagramSocket sock;
	
public void run(){
		
		try {sock = new DatagramSocket(8188);} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
		byte[] auth = new byte[5];
		auth[0] = 0x01;
		UdpServer.writeInt(auth, 1, 12345);		
	    auth = "list".getBytes();
	    	
        // Initialize a datagram packet with data and address
      	try {
        DatagramPacket dp = new DatagramPacket( auth, auth.length);
        dp.setAddress(InetAddress.getLocalHost());
        dp.setPort(8888);
        sock.send(dp);
        UdpServer.printData(auth);
        
        // Blocks until a datagram arrives, which is received into the same four-byte buffer the
        // request used.
        sock.receive(dp);
        UdpServer.printData(dp.getData());}
		catch (IOException e) {e.printStackTrace();}
}
		
	public static void main (String[] args){
		
		Thread t = new test2();
		t.start();
		
	}
	InetAddress add;
	
	private void send(byte data[]){}
	
	int port;
	private void ack(){}
	
}
