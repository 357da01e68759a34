/*
 * Runs a TCP chat relay on port 7077. main accepts each connection, adds its socket to the shared
 * synchronized list and starts one thread for it, but closes the socket instead when 100 are
 * already registered. Each thread greets its client and announces the arrival to the others. It
 * then relays every line it reads to all other registered sockets until the client sends a line
 * starting with QUIT, in any case, or closes the stream. On leaving, the socket is closed and
 * removed from the list, and the others are told.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SCTCP2 extends Thread {

    Socket id;
    /**
     * Shared by all client threads. Iterating a synchronized list still needs its lock held for
     * the whole loop, which publicar does.
     */
    static List lista=Collections.synchronizedList(new ArrayList());

    public SCTCP2(Socket id) {
        this.id = id;
    }

    public void publicar(String s) {
        synchronized (lista) {
            for (int i = 0; i < lista.size(); i++) {
                Socket c = (Socket) lista.get(i);
                // A failed write to one socket is ignored, so the broadcast still reaches the
                // rest.
                try {
                    PrintWriter wr = new PrintWriter(c.getOutputStream(), true);
                    // The sender's own socket is skipped, so a client never sees its own messages
                    // echoed.
                    if (!(c.equals(this.id))) {
                        wr.println(s);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void run() {
        boolean run=true;
        String s="";
        try {
            BufferedReader b = new BufferedReader(new InputStreamReader(id.getInputStream()));
            PrintWriter wr = new PrintWriter(id.getOutputStream(), true);
            wr.printf("Estas conectado al servidor: benvingut %d.\n", id.getPort());
            publicar(String.format(
                    "Avis a clients: %d ha entrat", id.getPort()));
            while (run==true) {
                s = b.readLine();
                System.out.print(id.getPort());
                System.out.printf("-- %s.\n", s);
                // a null line means the client closed the connection
                if (s == null || s.toUpperCase().startsWith("QUIT")) {
                    break;
                }
                publicar(String.format("%d> %s", id.getPort(), s));
            }
            
            
            wr.println("uno fuera");
            
            id.close();
            lista.remove(id);
            // The count printed here no longer includes this client.
            System.out.printf("Conexiones %d.\n", lista.size());
            publicar(String.format("%d> abandona", id.getPort()));
        } catch (Exception e) {
            e.printStackTrace();
            // a connection that broke leaves the list too
            lista.remove(id);
            try {
                id.close();
            } catch (IOException x) {
            }
        }
    }

    /**
     * @param args the command line arguments
    **/
    public static void main(String[] args) throws IOException {
        ServerSocket servidor = new ServerSocket(7077);
        Socket cliente;
        System.out.println("Socket llansat sobre 7077.");
        while (true) {
            cliente = servidor.accept();
            SCTCP2 lcp = new SCTCP2(cliente);
            // With 100 sockets registered, a new connection is closed without a thread. Slots free
            // up as clients leave.
            if(lista.size() < 100){
            lista.add(cliente);
            System.out.printf("Conexiones %d.\n", lista.size());
            lcp.start();
            }
            else
                cliente.close();
        }
    }
    
}
