package alrinex;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The half of a {@link UdpServer} that serves one client: its packets arrive
 * through <code>incoming</code>, and every packet is
 * [command][int seq][payload], acknowledged with [90][the same seq].
 */
public abstract class ClientManager extends Thread{
	static final byte ACK=90;
	volatile boolean run=true;
	InetSocketAddress ip;
	int port;
	private UdpServer server;
	private int seq=0;
	private ArrayBlockingQueue<byte[]> in=new ArrayBlockingQueue<byte[]>(100);

	public ClientManager(UdpServer server, SocketAddress address) {
		this.server=server;
		ip=(InetSocketAddress) address;
		port=ip.getPort();
	}

	/** called by the server's receive thread: queues the packet, drops it when the queue is full */
	public void incoming(byte[] data) {
		in.offer(data);
	}

	/** next packet waiting up to timeout ms, null if none; a packet that is not an ack is acked */
	public byte[] receiveAndAck(int timeout) {
		byte[] p=poll(timeout);
		if(p!=null && p.length>=5 && p[0]!=ACK){
			byte[] ack=new byte[5];
			ack[0]=ACK;
			System.arraycopy(p, 1, ack, 1, 4);
			send(ack);
		}
		return p;
	}

	private byte[] poll(long timeout) {
		try {
			return in.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** next packet if one is waiting, else null */
	public byte[] receive() {
		return in.poll();
	}

	public void cleanQueue() {
		in.clear();
	}

	/** sends [command][seq][payload] and returns without waiting */
	public void send(byte command, byte[] payload) {
		send(packet(command, payload));
	}

	public void send(byte[] packet) {
		server.send(this, packet);
	}

	/**
	 * sends [command][seq][payload], 3 tries of 500 ms; true once the client acks that seq.
	 * Other packets read meanwhile are dropped unacked: the client resends them.
	 */
	public boolean sendWaitAck(byte command, byte[] payload) {
		byte[] p=packet(command, payload);
		int s=UdpServer.readInt(p, 1);
		for(int t=0;t<3;t++){
			send(p);
			long end=System.currentTimeMillis()+500;
			long left;
			while((left=end-System.currentTimeMillis())>0){
				byte[] r=poll(left);
				if(r!=null && r.length>=5 && r[0]==ACK && UdpServer.readInt(r, 1)==s)
					return true;
			}
		}
		return false;
	}

	private byte[] packet(byte command, byte[] payload) {
		int len=payload==null ? 0 : payload.length;
		byte[] p=new byte[5+len];
		p[0]=command;
		UdpServer.writeInt(p, 1, ++seq);
		if(len>0) System.arraycopy(payload, 0, p, 5, len);
		return p;
	}

	/** stops serving the client and removes it from the server */
	public void close() {
		run=false;
		server.remove(this);
	}
}
