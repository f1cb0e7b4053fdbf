package biz.fenrevo.osgi.testing.maven.tinybundle;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import biz.fenrevo.osgi.junit4runner.GlobalResult;
import biz.fenrevo.osgi.junit4runner.TestResultContainer;

/**
 * Runs in the test container: sends the last test result to the port that the integration test
 * mojo listens on, in the form that SocketTestResultReceiver reads.
 */
public class OsgiTestResponseActivator implements BundleActivator {

  public void start(BundleContext context) throws Exception {
    GlobalResult result = TestResultContainer.getLastResult();
    int port = Integer.parseInt(System.getProperty("biz.fenrevo.osgi.maven.surfire.responseport"));
    Socket socket = new Socket(InetAddress.getByName(null), port);
    try {
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeUTF(System.getProperty("biz.fenrevo.osgi.maven.surfire.testContainerId"));
      out.writeLong(result.getRunCount());
      out.writeLong(result.getFailureCount());
      out.writeLong(result.getErrorCount());
      out.writeLong(result.getIgnoreCount());
      out.writeLong(result.getRunTime());
      out.flush();
    } finally {
      socket.close();
    }
  }

  public void stop(BundleContext context) throws Exception {
  }

}
