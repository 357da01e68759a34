package alrinex;

import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * UDP chat server for the handheld clients, one {@link ChatManager} per client.
 */
public class ChatServer extends UdpServer{
	/** logged-in users by name */
	Hashtable<String, ChatManager> users=new Hashtable<String, ChatManager>();
	/** where the received drawings are saved as PNG */
	File dir=new File("messages");
	/** {user name, file name} of each saved drawing */
	List<String[]> messageLog=Collections.synchronizedList(new ArrayList<String[]>());

	public ChatServer(DatagramSocket d) {
		super(d);
		dir.mkdirs();
	}

	ClientManager getClientManager(SocketAddress socketAddress) {
		return new ChatManager(this, socketAddress);
	}

	/** args[0], optional: the URL of the picture that GET_DATA sends */
	public static void main(String[] args) throws SocketException {
		if(args.length>0) ChatManager.defImage=args[0];
		new ChatServer(new DatagramSocket(8888)).start();
		System.out.println("Chat server on UDP port 8888.");
	}
}
