package biz.fenrevo.osgi.testing.maven.result;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives the test results that the test containers send, each as the container id written with
 * writeUTF followed by the run, failure, error and ignore counts and the run time as longs.
 */
public class SocketTestResultReceiver implements Runnable {

  private final ServerSocket serverSocket;

  private final Map<String, TestResult> testResults = new ConcurrentHashMap<String, TestResult>();

  /**
   * A null host listens on the loopback address, port 0 on any free port.
   */
  public SocketTestResultReceiver(String host, int port) throws IOException {
    serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
    Thread thread = new Thread(this, "SocketTestResultReceiver");
    thread.setDaemon(true);
    thread.start();
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  /**
   * Null while no result has come from that container.
   */
  public TestResult getTestResult(String id) {
    return testResults.get(id);
  }

  public void close() throws IOException {
    serverSocket.close();
  }

  public void run() {
    while (!serverSocket.isClosed()) {
      try {
        Socket socket = serverSocket.accept();
        try {
          DataInputStream in = new DataInputStream(socket.getInputStream());
          String id = in.readUTF();
          testResults.put(id, new TestResult(in.readLong(), in.readLong(), in.readLong(), in.readLong(),
              in.readLong()));
        } finally {
          socket.close();
        }
      } catch (IOException e) {
        // The socket was closed, or a sender broke off
      }
    }
  }

}
