package net.sf.garmero;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.sf.garmero.file.RemoteFile;
import net.sf.garmero.file.RemoteFileBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the low-level telnet-like interface to an FTPServer.
 */
public abstract class Rfc959Impl {

    public static final int __SO_TIMEOUT__ = 60 * 1000;

    /** ACTIVE connection mode constant. */
    public static final int CONNECTION_MODE_ACTIVE = 1;

    /** PASSIVE connection mode constant. */
    public static final int CONNECTION_MODE_PASSIVE = 2;

    private Socket controlConnection;

    private OutputStream controlOutput;

    private InputStream controlInput;

    private Writer controlWriter;

    private int connectionMode = CONNECTION_MODE_PASSIVE;

    private FtpReply reply;

    private Log logger = LogFactory.getLog(Rfc959Impl.class);

    /**
     * Sets the connection mode of the data connections that retr() and stor()
     * open.
     * 
     * @param mode
     *            CONNECTION_MODE_ACTIVE or CONNECTION_MODE_PASSIVE
     */
    public void setConnectionMode(int mode) {
        connectionMode = mode;
    }

    /**
     * Opens a connection to the specified server on the specified port and
     * returns the connection reply.
     * 
     * @param host
     *            host name or IP address
     * @param port
     *            port number
     * @return true if the server responded with a success code
     * @throws IOException
     * @throws UnknownHostException
     */
    public boolean openConnection(String host, int port) throws IOException,
            UnknownHostException {

        controlConnection = new Socket();
        InetSocketAddress address = new InetSocketAddress(host, port);

        if (address.isUnresolved()) {
            throw new UnknownHostException(host);
        }

        controlConnection.connect(address);
        controlConnection.setSoTimeout(__SO_TIMEOUT__);
        controlOutput = controlConnection.getOutputStream();
        controlWriter = new OutputStreamWriter(controlOutput);

        controlInput = controlConnection.getInputStream();
        reply = new FtpReply(controlInput);
        log(reply);

        if (reply.getCode() == 220) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Closes the control connection.
     * 
     * @throws IOException
     */
    public void closeConnection() throws IOException {
        if ((controlConnection != null) && controlConnection.isConnected()
                && !controlConnection.isClosed()) {
            controlConnection.shutdownInput();
            controlConnection.shutdownOutput();
            controlConnection.close();
        }
        controlWriter = null;
        controlOutput = null;
        controlInput = null;
        controlConnection = null;
        System.gc();
    }

    /**
     * Sends any command to the FTP server and reads the results. If the
     * connection is not opened, it fails silently.
     * 
     * @param literalCmd
     *            the command to be sent
     * @throws IOException
     */
    public void sendLiteral(String literalCmd) throws IOException {
        if (controlConnection.isConnected()) {
            if (literalCmd.startsWith("PASS")) {
                log("> PASS ****");
            } else {
                log("> " + literalCmd);
            }
            controlWriter.write(literalCmd);
            controlWriter.write("\r\n");
            controlWriter.flush();
            reply = new FtpReply(controlInput);
            log(reply);
        }
    }

    /**
     * Returns the last sever reply received.
     * 
     * @return the last sever reply received
     */
    public FtpReply lastReply() {
        return reply;
    }

    /**
     * Reads the next reply from the control connection, such as the one that
     * ends a transfer started by retr() or stor().
     * 
     * @return the reply read
     * @throws IOException
     */
    public FtpReply readReply() throws IOException {
        reply = new FtpReply(controlInput);
        log(reply);
        return reply;
    }

    /**
     * Sends the NOOP command and returns the server response. The NOOP command
     * tells the server to take no action other than sending an OK reply.
     * 
     * @return true if successful
     * @throws IOException
     */
    public boolean noop() throws IOException {
        sendLiteral("NOOP");
        if (reply.getCode() == 200) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the SYST command and returns the server response.
     * 
     * @return the server response or an empty string if the reply was not
     *         positive.
     * @throws IOException
     */
    public String syst() throws IOException {
        sendLiteral("SYST");
        if (reply.getCode() == 215) {
            return reply.getString();
        }
        return "";
    }

    /**
     * Gives a list of files in the current working directory in a system
     * dependent format.
     * 
     * @return a list of files in the current working directory
     * @throws IOException
     */
    public List<RemoteFile> list() throws IOException {
        return list("");
    }

    /**
     * Lists remote files indicated by the given pathname. It does not traverse
     * subdirectories.
     * 
     * @param path
     * @throws IOException
     */
    public List<RemoteFile> list(String path) throws IOException {

        if (path == null) {
            throw new NullPointerException("Argument path cannot be null.");
        }

        List<RemoteFile> files = new ArrayList<RemoteFile>();

        DataConnection dataConn = new DataConnection(CONNECTION_MODE_PASSIVE);
        if (dataConn == null) {
            return null;
        }

        StringBuilder command = new StringBuilder("LIST");

        if (path.trim().length() > 0) {
            command.append(" ").append(path);
        }
        sendLiteral(command.toString());
        if (reply.getCode() == 150 || reply.getCode() == 125) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    dataConn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                RemoteFile rfile = null;
                try {
                    rfile = RemoteFileBuilder.build(line);
                } catch (Exception e) {
                    log(e);
                    dataConn.close();
                    // the server ends the transfer with a reply all the same
                    reply = new FtpReply(controlInput);
                    log(reply);
                    return null;
                }
                if (rfile != null) {
                    files.add(rfile);
                }
            }
            dataConn.close();
            reply = new FtpReply(controlInput);
            log(reply);
            if (reply.getCode() == 226) {
                return files;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Sends the USER command to the remote host.
     * 
     * @param username
     *            the name of the user being identified to the server
     * @return true if successful
     * @throws IOException
     */
    public boolean user(String username) throws IOException {

        if (username == null) {
            throw new NullPointerException("User name cannot be null.");
        }

        if (username.trim().length() == 0) {
            throw new IllegalArgumentException("User name cannot be empty.");
        }

        sendLiteral("USER " + username);

        if (reply.getCode() == 331 || reply.getCode() == 230) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the PASS command to the remote host.
     * 
     * @param password
     *            the password to be used with the user name given in the USER
     *            command
     * @return true if successful
     * @throws IOException
     */
    public boolean pass(String password) throws IOException {

        if (password == null) {
            throw new NullPointerException("Password cannot be null.");
        }

        if (password.trim().length() == 0) {
            throw new IllegalArgumentException("Password cannot be empty.");
        }

        sendLiteral("PASS " + password);

        if (reply.getCode() == 230) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the QUIT command to the remote host.
     * 
     * @return true if successful
     * @throws IOException
     */
    public boolean quit() throws IOException {

        sendLiteral("QUIT");
        return (reply.getCode() == 221) ? true : false;
    }

    /**
     * Sends the RNFR command to the remote host.
     * 
     * @param name
     *            specifies the file name to rename
     * @return true if successful
     * @throws IOException
     */
    public boolean rnfr(String name) throws IOException {

        if (name == null) {
            throw new NullPointerException("Path/file name cannot be null.");
        }

        if (name.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Path/file name cannot be empty.");
        }

        sendLiteral("RNFR " + name);

        if (reply.getCode() == 350) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the RNTO command to the remote host.
     * 
     * @param name
     *            specifies the new name to be assigned to the file specified by
     *            the RNFR command.
     * @return true if successful
     * @throws IOException
     */
    public boolean rnto(String name) throws IOException {

        if (name == null) {
            throw new NullPointerException("Path/file name cannot be null.");
        }

        if (name.trim().length() == 0) {
            throw new IllegalArgumentException(
                    "Path/file name cannot be empty.");
        }

        sendLiteral("RNTO " + name);

        if (reply.getCode() == 250) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the DELE command to the remote host.
     * 
     * @param name
     *            the file to be deleted
     * @return true if successful
     * @throws IOException
     */
    public boolean dele(String name) throws IOException {

        if (name == null) {
            throw new NullPointerException("File name cannot be null.");
        }

        if (name.trim().length() == 0) {
            throw new IllegalArgumentException("File name cannot be empty.");
        }

        sendLiteral("DELE " + name);

        if (reply.getCode() == 250) {
            return true;
        } else {
            return false;
        }
    }

    public String pwd() throws IOException {

        sendLiteral("PWD");

        if (reply.getCode() == 257) {
            String message = reply.getString();

            int start = message.indexOf("\"");
            if (start > 0) {
                int end = message.lastIndexOf("\"");
                if (end > 0) {
                    return message.substring(start + 1, end);
                }
            }
        }
        return null;
    }

    public boolean cwd(String path) throws IOException {
        sendLiteral("CWD " + path);
        return (reply.getCode() == 250) ? true : false;
    }

    public boolean cdup() throws IOException {
        sendLiteral("CDUP");
        return (reply.getCode() == 250) ? true : false;
    }

    public boolean mkd(String path) throws IOException {
        sendLiteral("MKD " + path);
        return (reply.getCode() == 257) ? true : false;
    }

    public boolean rmd(String path) throws IOException {
        sendLiteral("RMD " + path);
        return (reply.getCode() == 250) ? true : false;
    }

    /**
     * Opens a data connection and sends the RETR command to the remote host.
     * 
     * @param name
     *            the name of the file to be retrieved
     * @return DataConnection instance or null if the connection cannot be
     *         opened
     * @throws IOException
     * @throws UnknownHostException
     */
    public DataConnection retr(String name) throws IOException,
            UnknownHostException {

        DataConnection dataConn = new DataConnection();

        sendLiteral("RETR " + name);

        if (reply.isPositivePreliminary()) {
            return dataConn;
        } else {
            dataConn.close();
            return null;
        }
    }

    /**
     * Opens a data connection and sends the STOR command to the remote host.
     * 
     * @param name
     *            the name of the file to be stored
     * @return DataConnection instance or null if the connection cannot be
     *         opened
     * @throws IOException
     * @throws UnknownHostException
     */
    public DataConnection stor(String name) throws IOException,
            UnknownHostException {

        DataConnection dataConn = new DataConnection();

        sendLiteral("STOR " + name);

        if (reply.isPositivePreliminary()) {
            return dataConn;
        } else {
            dataConn.close();
            return null;
        }
    }

    protected void log(String message) {
        if (logger == null) {
            return;
        }
        logger.info(message);
    }

    protected void log(FtpReply r) {

        if (logger == null) {
            return;
        }

        if (r.isMultiLine()) {
            List<String> messages = r.getMessages();
            for (String message : messages) {
                log("> " + message);
            }
        } else {
            log("> " + r.getString());
        }
    }

    protected void log(Throwable exception) {

        if (logger == null) {
            return;
        }
        logger.error(exception.getMessage(), exception);
    }

    public class DataConnection {

        private OutputStream dataOut;

        private InputStream dataIn;

        private Socket socket;

        private ServerSocket serverSocket;

        public DataConnection() throws IOException, UnknownHostException {
            this(connectionMode);
        }

        public DataConnection(int mode) throws IOException, UnknownHostException {

            switch (mode) {
            case CONNECTION_MODE_ACTIVE:
            case CONNECTION_MODE_PASSIVE:
                if (mode == CONNECTION_MODE_ACTIVE) {
                    serverSocket = new ServerSocket(0);
                    InetAddress localhost = controlConnection
                            .getLocalAddress();
                    String portOctets = octetsFromAddress(
                            localhost.getAddress(), serverSocket
                                    .getLocalPort());
                    sendLiteral("PORT " + portOctets);
                    // the server connects once RETR, STOR or LIST is sent:
                    // accept() waits for the first use of a stream
                } else {
                    sendLiteral("PASV");
                    if (reply.getCode() == 227) {
                        String address = scanPasvAddress(reply.getString());
                        String host = hostFromOctets(address);
                        int port = portFromOctets(address);
                        log("Connecting FTP data socket " + host + ":" + port
                                + "...");
                        InetSocketAddress socketAddress = new InetSocketAddress(
                                host, port);
                        if (socketAddress.isUnresolved()) {
                            throw new UnknownHostException(host);
                        }
                        socket = new Socket();
                        socket.connect(socketAddress);
                        dataOut = socket.getOutputStream();
                        dataIn = socket.getInputStream();
                    }
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown mode: " + mode);
            }
        }

        public void close() throws IOException {
            if (socket != null) {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        }

        public OutputStream getOutputStream() throws IOException {
            accept();
            return dataOut;
        }

        public InputStream getInputStream() throws IOException {
            accept();
            return dataIn;
        }

        private void accept() throws IOException {
            if (socket == null && serverSocket != null) {
                socket = serverSocket.accept();
                dataOut = socket.getOutputStream();
                dataIn = socket.getInputStream();
            }
        }

        private String scanPasvAddress(String message) {

            int pos1 = message.indexOf("(");

            if (pos1 == -1) {
                return "";
            }

            int pos2 = message.indexOf(")", pos1);
            if (pos2 == -1) {
                return "";
            }

            return message.substring(pos1 + 1, pos2);
        }

        private String hostFromOctets(String octets) {

            if (!octets.matches("^[0-9]{1,3},[0-9]{1,3},[0-9]{1,3},"
                    + "[0-9]{1,3},[0-9]{1,3},[0-9]{1,3}$")) {
                return "";
            }

            String[] parts = octets.split(",");

            StringBuilder host = new StringBuilder();

            for (int i = 0; i < parts.length - 2; i++) {
                host.append(parts[i]);
                if (i < parts.length - 3) {
                    host.append(".");
                }
            }

            return host.toString();
        }

        private int portFromOctets(String octets) {

            if (!octets.matches("^[0-9]{1,3},[0-9]{1,3},[0-9]{1,3},"
                    + "[0-9]{1,3},[0-9]{1,3},[0-9]{1,3}$")) {
                return -1;
            }

            String[] parts = octets.split(",");

            int p1 = Integer.parseInt(parts[parts.length - 2]);
            int p2 = Integer.parseInt(parts[parts.length - 1]);

            return (p1 << 8) + p2;
        }

        private String octetsFromAddress(byte[] ip, int port) {
            StringBuilder buffer = new StringBuilder();
            for (byte b : ip) {
                buffer.append(unsignedShort(b)).append(",");
            }
            buffer.append(unsignedShort((byte) (port >> 8))).append(",").append(
                    unsignedShort((byte) (port & 0xFF)));
            return buffer.toString();
        }

        private short unsignedShort(byte b) {
            return (b < 0) ? (short) (b + 256) : b;
        }
    }
}
