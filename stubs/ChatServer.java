/*
 * Stand-in for the Tki Chat server, which is not part of this project: a small working chat
 * relay written from what RCl sends and waits for. Run from the repo root:
 * java -Dfile.encoding=UTF-8 stubs/ChatServer.java [port] [capacity] [password]
 * (defaults 3000, 4, none). Texts go in the default charset, as RCl sends them.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class ChatServer {

    static final String FULL = "X:ただいま満室です。";
    static final String LOGIN = "Hanamori_Chat=TkiChat";
    static final String LIST = "Hanamori_Chat=NAMEDATAin";
    static final String OUT = "Hanamori_Chat=NAMEDATAout";

    static int port = 3000;
    static int capacity = 4;
    static String password = "none";
    static Member[] members;

    public static void main(String[] args) throws IOException {
        if (args.length > 0) port = Integer.parseInt(args[0]);
        if (args.length > 1) capacity = Integer.parseInt(args[1]);
        if (args.length > 2) password = args[2];
        members = new Member[capacity];
        ServerSocket server = new ServerSocket(port);
        System.out.println("ChatServer listening on port " + port);
        while (true) {
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                new PrintWriter(s.getOutputStream(), true).println(answer(in.readLine()));
            } catch (IOException e) {
                System.out.println(e);
            }
        }
    }

    /** Answers a line sent to the login port: "login" or "secand_login" with the password. */
    static synchronized String answer(String line) {
        int free = -1;
        for (int i = members.length - 1; i >= 0; i--) {
            if (members[i] == null) free = i;
        }
        if ("login".equals(line)) {
            return free < 0 ? FULL : "X:tkichat:" + named() + ":" + capacity + ":Welcome to the Tki Chat stub server";
        }
        if (line == null || !line.startsWith("secand_login")) return "X:unknown request";
        if (!line.substring("secand_login".length()).equals(password)) return "X:tc_fail_pass";
        if (free < 0) return FULL;
        try {
            members[free] = new Member(free);
        } catch (IOException e) {
            return "X:ports in use";
        }
        return free + ":tc_scses_lin";
    }

    static int named() {
        int n = 0;
        for (Member m : members) {
            if (m != null && m.name != null) n++;
        }
        return n;
    }

    /** Sends the member list to the newcomer and its login line, the join notice, to the others. */
    static synchronized void enter(Member m, String login) {
        m.name = login.split(LOGIN)[0];
        StringBuilder list = new StringBuilder(named() + LIST + capacity);
        for (Member o : members) {
            if (o != null && o.name != null) list.append(LIST).append(o.id).append(':').append(o.name);
        }
        m.out.println(list);
        for (Member o : members) {
            if (o != null && o.name != null && o != m) o.out.println(login);
        }
    }

    /** Lines to all go to every member; private lines ("＞id＜name＞:text") to the target and sender. */
    static synchronized void relay(Member m, String line) {
        boolean priv = line.startsWith("＞");
        int to = -1;
        try {
            if (priv) to = Integer.parseInt(line.substring(1, line.indexOf("＜")));
        } catch (RuntimeException e) {
        }
        for (Member o : members) {
            if (o != null && o.name != null && (!priv || o == m || o.id == to)) o.out.println(line);
        }
    }

    static synchronized void leave(Member m) {
        members[m.id] = null;
        if (m.name == null) return;
        for (Member o : members) {
            if (o != null && o.name != null) o.out.println(m.id + ":" + m.name + OUT);
        }
    }

    /** One member: the client sends on port+1+id*2 and receives on port+2+id*2. */
    static class Member extends Thread {
        final int id;
        final ServerSocket fromClient;
        final ServerSocket toClient;
        PrintWriter out;
        String name;

        Member(int id) throws IOException {
            this.id = id;
            fromClient = new ServerSocket(port + 1 + id * 2);
            try {
                toClient = new ServerSocket(port + 2 + id * 2);
            } catch (IOException e) {
                fromClient.close();
                throw e;
            }
            fromClient.setSoTimeout(30000);
            toClient.setSoTimeout(30000);
            start();
        }

        public void run() {
            try (ServerSocket a = fromClient; ServerSocket b = toClient;
                    Socket send = a.accept(); Socket receive = b.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(send.getInputStream()));
                out = new PrintWriter(receive.getOutputStream(), true);
                String login = in.readLine();
                if (login != null && login.contains(LOGIN)) {
                    enter(this, login);
                    for (String line; (line = in.readLine()) != null && !line.equals("Good bye!");) {
                        relay(this, line);
                    }
                }
            } catch (IOException e) {
                System.out.println("member " + id + ": " + e);
            }
            leave(this);
        }
    }
}
