/*
 * Handles one UDP client's chat session: the run loop receives acknowledged packets, dispatches
 * them by their first byte, and between packets drains this client's outgoing queue. A client logs
 * in under a cleaned, unique name. It then sends 240×110 one-bit drawings, either raw in three
 * 1100-byte parts or zlib-compressed in one or two parts. Each drawing is decoded into imageData,
 * saved as a PNG in the server directory, and queued with the sender's name to every registered
 * session, the sender included. Login registers a session in the shared ts.users map, close
 * unregisters it, and broadcasts reach other sessions only through their queues.
 */
package alrinex;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

import java.awt.Color;
import java.awt.Robot;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;

import javax.imageio.ImageIO;

public class ChatManager extends ClientManager
{
	private static final int BUFSIZE = 5000;

	/**
	 * Decoded drawing: 3300 bytes hold 240×110 = 26400 pixels at one bit each, in the order
	 * saveReceivedMessage reads them.
	 */
	byte[] imageData;
	public static final byte KEEPALIVE=110;
	/**
	 * Image that is loaded, scaled and streamed for every GET_DATA request, whatever name the
	 * client asks for.
	 */
	public static String defImage="http://chat-server.example/Immagine5.jpg";

	public static final byte LOGIN=1;	
	public static final byte LOGIN_OK=63;	
	public static final byte LOGIN_KO=62;	
	public static final byte LOGOUT=2;
	public static final byte MESSAGE1=3;
	public static final byte MESSAGE2=4;
	public static final byte MESSAGE3=5;
	
	public static final byte MESSAGE11=20;
	public static final byte MESSAGE21=21;
	public static final byte MESSAGE22=22;
	public static final byte LIST=6;
	public static final byte TRANSFER_START=9;	
	public static final byte TRANSFER_DATA=65;	
	public static final byte TRANSFER_DONE=10;	
	public static final byte GET_DATA=11;	
	public static final byte WHERE=12;
	public static final byte HERE=13;

	public static final byte NOT_LOGGED_IN=64;
	public static final byte PINGPONG=33;
	public final static int black=Color.BLACK.getRGB();
	public final static int white=Color.WHITE.getRGB();

	Robot robo;
	BufferedImage prec;
	String userName;
	byte lang, colourTheme;
	boolean logged=false;
	ChatServer ts;
	/**
	 * Outgoing drawings from any session; fair and bounded at 100, and add throws
	 * IllegalStateException when it is full.
	 */
	ArrayBlockingQueue<byte[]> messageQ=new ArrayBlockingQueue<byte[]>(100, true);
	private int mac;
	private byte protocol;
	static int MIN_PROTOCOL=1;

	public ChatManager(UdpServer server, SocketAddress address)
	{
		super(server, address);
		this.ts=(ChatServer) server;
	}

	public void run(){
		while(run){
			byte[] in=null;
			byte[] mess=null;
			int i;
			
			// Up to 250 polls of receiveAndAck(150). Each empty poll while logged in either sends
			// one queued message or, while a raw three-part receive is pending (cmn at 0 or more),
			// counts cmn down. Delivery resumes after cmn+1 idle polls: with cmn=1, two quiet
			// polls pass before the queue is served.
			for(i=0;i<250 && in==null;i++){
				
				in=receiveAndAck(150);
				if(in==null && logged && cmn<0){
					mess=messageQ.poll();
					if(mess!=null)
						sendMessage(mess);
				}else if(in==null && logged && cmn>-1) {
					cmn--;
					System.out.println("receiving???");
				}
			}
			// All 250 polls came back empty, so the client is treated as gone.
			if(in==null){
				System.out.println("Disconnecting "+this);
				close();
				return;
			}

			parseCommand(in);
		}
		close();
	}

	private void parseCommand(byte[] in) {
		if (in==null || in.length==0) return;

		byte command=in[0];

		// Before login only LOGIN and LOGOUT pass; any other command gets NOT_LOGGED_IN.
		if(command!=LOGIN && command!=LOGOUT && !logged) {
			sendError();
			System.out.println("Not logged in!");
			cleanQueue();
			return;
		}

		switch (command) {
			case WHERE:
				iam();
				break;
			case LOGIN: 
				// Login needs header bytes 5 to 11 before the name.
				if(in.length>11)
					login(in);
				break;
			case LOGOUT: 
				logout(in);
				break;
			case MESSAGE1: 
				recMess3(in);
				break;
			// A second or third part arriving outside recMess3's sequence is not stored; only
			// cleanQueue is called.
			case MESSAGE2: cleanQueue();
				break;
			case MESSAGE3: cleanQueue();
				break;
			case MESSAGE11: 
				recMess1(in);
				break;
			case MESSAGE21:
				recMess2(in);
				break;
			case MESSAGE22: cleanQueue();
				break;
			// The name starts at byte 5, but sendImage does not use it.
			case GET_DATA:if(in.length>=5) sendImage(new String(in, 5, in.length-5));
				break;
			case LIST:list(in);
				break;	
			case ACK:ack(command);
				break;
			default:
		}
	}

	/**
	 * Receives a compressed drawing in two packets, MESSAGE21 then MESSAGE22, each with its
	 * payload from byte 5. The joined bytes are inflated into imageData, while the compressed form
	 * is what gets forwarded, with a 33-byte name trailer. If the next packet is another command,
	 * that command is dispatched and this message is dropped.
	 */
	private void recMess2(byte[] in) {
		if(in.length<5) return;
		imageData=new byte[3300];

		byte[] next=receiveAndAck(1500);
		if(next==null || next.length==0) return;
		if(next[0]!=MESSAGE22){
			parseCommand(next);
			return;
		}
		if(next.length<5) return;

		byte[] data= new byte[(in.length-5) + (next.length-5)];
		System.arraycopy(in, 5, data, 0, in.length-5);
		System.arraycopy(next, 5, data, in.length-5, next.length-5);
		System.out.println("rec mess size="+data.length);
		decomp(data, imageData);
		
		// The 33 trailer bytes fit a 32-character name plus its NUL; recipients choose the packet
		// form from the total length.
		byte[] messageWithName=new byte[data.length+33];
		System.arraycopy(data, 0, messageWithName, 0, data.length);
		System.out.println("rec mess size="+data.length);
		if(userName==null) return; 
		writeCString(userName, messageWithName, data.length);
		System.out.println("New MESSAGE from "+userName+" size "+data.length);
		sendMessage(ts.users.values(), messageWithName);
		saveReceivedMessage();
	}

	private void saveReceivedMessage() {
		
		int bit=0;
		
		// Pixels are read column by column, y fastest, least significant bit first. So (0,0) is
		// bit 0 of byte 0, (0,8) is bit 0 of byte 1, and (1,0) is bit 110, which is byte 13, bit
		// 6. A set bit gives a black pixel.
		BufferedImage bi = new BufferedImage(240, 110, BufferedImage.TYPE_BYTE_BINARY);  
		for(int x=0; x<240; x++){
			for(int y=0; y<110; y++){
				int byteIndex=bit>>3;
				int bitIndex=bit%8;
				if((imageData[byteIndex] & (1<<bitIndex))!=0)
				bi.setRGB(x, y, black);
				else bi.setRGB(x, y, white);
				bit++;
			}
		}
		

		try {
			// Saved as <millis>_<name>.png in ts.dir and recorded in ts.messageLog as a name and
			// file pair.
			String fileName= System.currentTimeMillis()+"_"+userName+".png";
			ImageIO.write(bi, "png", new File(ts.dir, fileName));
			ts.messageLog.add(new String[]{userName, fileName});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single-packet compressed drawing: decoded, saved and forwarded as in recMess2, but from one
	 * MESSAGE11 packet.
	 */
	private void recMess1(byte[] in) {
		if(in.length<5) return;
		imageData=new byte[3300];
		byte[] data= new byte[in.length-5];
		System.out.println("rec mess size="+data.length);
		System.arraycopy(in, 5, data, 0, in.length-5);
		decomp(data, imageData);
		byte[] messageWithName=new byte[data.length+33];
		System.arraycopy(data, 0, messageWithName, 0, data.length);
		
		if(userName==null) return; 
		writeCString(userName, messageWithName, data.length);
		System.out.println("New MESSAGE from "+userName+" size "+data.length);

		saveReceivedMessage();
		sendMessage(ts.users.values(), messageWithName);
	}
	private void iam() {
		sendWaitAck(HERE, null);
	}

	/**
	 * The name is removed only if it still maps to this session, so closing a replaced session
	 * leaves the newer one registered.
	 */
	public void close(){
		cleanQueue();
		super.close();
		run=false;
		messageQ.clear();
		if(userName!=null && ts.users.get(userName)==this) ts.users.remove(userName);
	}

	/**
	 * ACKs are consumed inside receiveAndAck, so one that reaches the dispatcher is only logged.
	 */
	private void ack(byte command) {
		System.out.println("STRANGE! ack for command "+command);
	}

	public static final String[] ERRORS={"not logged in",
	"user name taken"};

	private void sendError() {
		// The payload is four zero bytes.
		sendWaitAck(NOT_LOGGED_IN, new byte[4]);
	}

	private void list(byte[] in) {
		byte[] payload=new byte[1200];
		Enumeration<ChatManager> userList=ts.users.elements();
		int pos=0;
		// a name takes 33 bytes at most (see login) and two zeros end the list
		while (userList.hasMoreElements() && pos<1200-34) {
			ChatManager cm = userList.nextElement();
			pos+=writeCString(cm.userName, payload, pos);
			payload[pos]=0;
		}
		// A name starts only while pos is at most 1165, so after at most 33 more bytes pos+1 is at
		// most 1199, inside the buffer.
		payload[pos+1]=0;
		if(!sendWaitAck(LIST, payload)){
			System.out.println("send error");
			return;
		}
	}

	/**
	 * Receives a raw drawing as MESSAGE1, MESSAGE2 and MESSAGE3, waiting with receiveAndAck(1500)
	 * for each. Any other command in between is dispatched and ends the sequence, leaving cmn set
	 * for run to count down.
	 */
	private void recMess3(byte[] in) {
		recMess3Part(in);
		in = receiveAndAck(1500);
		if(in==null || in.length==0) return;
		if(in[0]!=MESSAGE2){
			parseCommand(in);
			return;
		}

		recMess3Part(in);

		in = receiveAndAck(1500);
		if(in==null || in.length==0) return;
		if(in[0]!=MESSAGE3){
			parseCommand(in);
			return;
		}
		recMess3Part(in);
	}

	/**
	 * Index of the last raw part stored (0 to 2), or -1 when none is pending; run holds back
	 * queued messages while it is 0 or more.
	 */
	int cmn=-1;

	private void recMess3Part(byte[] in) {
		// Commands 3, 4 and 5 map to parts 0, 1 and 2; each part needs 5 header bytes plus 1100
		// data bytes.
		int msgNum=in[0]-3;
		if(msgNum<0 || msgNum>2 || in.length<1105) return;
		cmn=msgNum;
		if(msgNum==0) imageData=new byte[3300];
		if(imageData==null) return;
		// Part n fills imageData bytes 1100·n to 1100·n+1099, so three parts cover all 3300.
		System.arraycopy(in, 5, imageData, 1100*msgNum, 1100);
		if (msgNum==2) {
			cmn=-1;
			// 3300 bitmap bytes plus the 33-byte name give the 3333 length that sendMessage splits
			// into three parts.
			byte[] messageWithName=new byte[3333];
			System.arraycopy(imageData, 0, messageWithName, 0, 3300);
			if(userName==null) return; 
			writeCString(userName, messageWithName, 3300);
			sendMessage(ts.users.values(), messageWithName);
			System.out.println("New MESSAGE from "+userName+" size 3300");
			saveReceivedMessage();
		}
	}

	/**
	 * Broadcasts by queueing on each session; a full queue only skips that recipient.
	 */
	private void sendMessage(Collection<ChatManager> dest,  byte[] idata){
		for(ChatManager cm : dest) try {
			cm.queueMessage(idata);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public void queueMessage(byte[] idata){
		messageQ.add(idata);
	}

	/**
	 * Chooses the packet form by length. 3333 bytes go as 1100, 1100 and 1133 (the last carries
	 * the name); up to 1133 go as one MESSAGE11; anything longer goes as 1100 in MESSAGE21 and the
	 * rest in MESSAGE22. Example: 1500 compressed bytes plus 33 make 1533, sent as 1100 and 433.
	 */
	private void sendMessage(byte[] idata) {
		System.out.println("Sending message to "+userName);
		if(idata.length==3333){
			byte[] payload=new byte[1100];
			System.arraycopy(idata, 0, payload, 0, 1100);
			if(!sendWaitAck(MESSAGE1, payload)){
				System.out.println("send error");
				return;
			}
			System.arraycopy(idata, 1100, payload, 0, 1100);
			if(!sendWaitAck(MESSAGE2, payload)){
				System.out.println("send error");
			}
			byte[] payload2=new byte[1133];
			System.arraycopy(idata, 2200, payload2, 0, 1133);
			if(!sendWaitAck(MESSAGE3, payload2)){
				System.out.println("send error");
			}

		}else if(idata.length<=1133){
			if(!sendWaitAck(MESSAGE11, idata)){
				System.out.println("send error");
				return;
			}

		}else if(idata.length>1133){
			byte[] payload=new byte[1100];
			System.arraycopy(idata, 0, payload, 0, 1100);
			if(!sendWaitAck(MESSAGE21, payload)){
				System.out.println("send error");
				return;
			}
			payload=new byte[idata.length-1100];
			System.arraycopy(idata, 1100, payload, 0, idata.length-1100);
			if(!sendWaitAck(MESSAGE22, payload)){
				System.out.println("send error");
				return;
			}
		}
	}

	private void logout(byte[] in) {
		close();
		System.out.println("logout!");
	}

	/**
	 * Packet layout: byte 5 is the language, byte 6 the colour theme, bytes 7 to 10 the mac int,
	 * byte 11 the protocol, and the name runs from byte 12.
	 */
	private void login(byte[] in) {
		userName=new String(in, 12, in.length-12);
		userName=cleanUp(userName);
		if(userName.length()<=0) userName="A"; 
		// a name is sent in 33 bytes with its NUL: 32 characters at most
		if(userName.length()>32) userName=userName.substring(0, 32);
		lang=in[5];
		colourTheme=in[6];
		mac=UdpServer.readInt(in, 7);
		protocol=in[11]; 
		
		System.out.println("Here is "+userName);
		String userName2 = userName;
		int suffix=1;

		// A name held by another session with a different mac gets a numeric suffix, trimmed to
		// stay within 32 characters. "bob" taken gives "bob1", then "bob2"; a 32-character name
		// becomes its first 31 characters plus "1". The same mac keeps the name.
		while(ts.users.get(userName2)!=null && ts.users.get(userName2)!=this 
		&& ts.users.get(userName2).mac!=mac )
			userName2=userName.substring(0, Math.min(userName.length(), 32-(""+suffix).length()))+(suffix++);
		
		ChatManager old = ts.users.get(userName2);
		// The earlier session with the same mac is removed from the server before this one takes
		// its name.
		if(old!=null && old.mac==mac){
			ts.remove(old);
			if(userName!=null && ts.users.contains(userName))
				ts.users.remove(userName);
		}

		// The session is registered only after the client acknowledges LOGIN_OK, which carries the
		// final name.
		if(sendWaitAck(LOGIN_OK, toCString(userName2))){
			ts.users.put(userName2, this);
			userName=userName2;
			logged=true;
			System.out.println("* Login "+userName2+" from ip: "+ip.getAddress()+" at "+
			DateFormat.getDateTimeInstance(DateFormat.SHORT, 
			DateFormat.SHORT).format(new Date()));
		} else System.out.println("!!! No reply on login!");
		cleanQueue();
	}

	/**
	 * Keeps letters, digits, '.', '@' and space and turns every other char into '_', so "a-b!"
	 * gives "a_b_".
	 */
	public String cleanUp(String src){
		StringBuffer buffer=new StringBuffer();
		for(int i=0; i<src.length();i++){
			if(!Character.isLetterOrDigit(src.charAt(i)) && src.charAt(i)!='.' 
			&& src.charAt(i)!='@' &&
			src.charAt(i)!=' ' ) buffer.append('_');
			else buffer.append(src.charAt(i));
		}
		return buffer.toString();
	}

	/**
	 * Returns the cleaned text as ASCII bytes plus a closing NUL; a non-ASCII letter passes
	 * cleanUp but is encoded as '?'.
	 */
	byte[] toCString(String text) {
		text=cleanUp(text);
		try {
			byte[] bytes = text.getBytes("ASCII");
			byte[] withNul=new byte[bytes.length+1];
			System.arraycopy(bytes, 0, withNul, 0, bytes.length);
			withNul[bytes.length]=0;
			return withNul;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the count of bytes written, NUL included, so callers can advance pos past it.
	 */
	int writeCString(String st, byte[] data, int pos){
		byte[] s = toCString(st); 
		for(int i=0;i<s.length;i++)
		data[i+pos] = s[i];
		return s.length;
	}

	/**
	 * Streams defImage, scaled to 70×64 and JPEG-encoded: first TRANSFER_START with the total
	 * length in its first four bytes, then TRANSFER_DATA packets, then TRANSFER_DONE with the
	 * packet count.
	 */
	private void sendImage(String string) {
	    BufferedImage image = null;
	    ByteArrayOutputStream bos=new ByteArrayOutputStream();
	    // read URL
	    try {
	      URL url = new URL(defImage);
	      try {
	        image = ImageIO.read(url);
	      } catch (IOException e) {
	        e.printStackTrace();
	        return;
	      }
	    } catch (MalformedURLException e) {
	      return;
	    }
	    // resize
	    try {
	      int w = image.getWidth();
	      int h = image.getHeight();
	      AffineTransformOp op = new AffineTransformOp(
	          AffineTransform.getScaleInstance ((double) 70 / w, (double) 64 / h),
	          AffineTransformOp.TYPE_BILINEAR);
	      image = op.filter(image, new BufferedImage(70, 64, BufferedImage.TYPE_3BYTE_BGR));
	      ImageIO.write(image, "jpg", bos);
	    } catch (IOException e) {}

	    	    
		byte[] data=bos.toByteArray();
	    ByteArrayInputStream bis = new ByteArrayInputStream(data);
	    
	    try {
			byte[] bin=new byte[1030];
			int len, seq=0;
			byte[] packet=new byte[1430];
			long start, end; double rate = 0;
			UdpServer.writeInt(packet, 0, data.length);
			send(TRANSFER_START, packet);
			// Each data packet holds the command in byte 0, the length in bytes 1-2 and the
			// sequence in bytes 3-4, then up to 1424 data bytes from byte 6, filling the 1430-byte
			// packet.
			while((len=bis.read(packet, 6, 1424))!=-1){
				start = System.currentTimeMillis();
				packet[0]=TRANSFER_DATA;				
				UdpServer.writeShort(packet, 1, len);
				UdpServer.writeShort(packet, 3, seq);				
				send(packet);
				seq++;
				end = System.currentTimeMillis();
				if (start != end){ 
					rate += 1000.0/(end-start);
				}
				// One reply is read after each packet; a reply starting with 'c' stops the
				// transfer without sending TRANSFER_DONE.
				bin = receive();
				// the client cancelled the transfer
				if(bin != null && bin[0]=='c') return;
			}
			UdpServer.writeShort(packet, 0, seq);				
			send(TRANSFER_DONE, packet);
		}  finally {
			try {
			    bis.close();
			} catch (IOException e) {}
		}
	}


  /**
   * Inflates all of source into dest in one Z_FINISH call. After a complete stream it returns the
   * inflateEnd result, otherwise the inflate error, with Z_NEED_DICT reported as Z_DATA_ERROR.
   * Callers ignore the result, so dest keeps whatever was inflated.
   */
  public static int decomp(byte[] source, byte[] dest){
    ZStream stream = new ZStream();
    stream.next_in = source;
    stream.avail_in = source.length;
    stream.next_out = dest;
    stream.avail_out = dest.length;
    int err=stream.inflateInit();
    
    if(err!=JZlib.Z_OK)System.out.println("ERROR:"+err);
    err=stream.inflate(JZlib.Z_FINISH);
	if(err!=JZlib.Z_STREAM_END){
	  stream.inflateEnd();
	  if(err==JZlib.Z_NEED_DICT) return JZlib.Z_DATA_ERROR;
	  else return err; 
	}
	
	return stream.inflateEnd();
  }


}
