/*
 * Installs an uploaded jar as an OSGi bundle through a JAX-RS POST endpoint, optionally starting
 * it. The handler gets its own bundle's context and names a target file in that bundle's data
 * area. It moves the upload there only after confirming, by canonical path, that the target stays
 * inside the area. It then installs from a stream over the chosen file and closes that stream on
 * every path.
 */
package biz.fenrevo.osgi.remoteadmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

@Path("/remoteadmin")
public class RemoteAdminWS {

  private static final Logger LOGGER = Logger.getLogger(RemoteAdminWS.class.getName());

  /**
   * Canonical paths resolve '..' segments and symbolic links before the prefix test. The added
   * separator stops a sibling such as 'data2' from matching base 'data'. A null area, a null file
   * or an IOException all count as outside.
   */
  private static boolean isInDataArea(final BundleContext bundleContext, final File file) {
    File dataArea = bundleContext.getDataFile("");
    if ((dataArea == null) || (file == null)) {
      return false;
    }
    try {
      String basePath = dataArea.getCanonicalPath();
      if (!basePath.endsWith(File.separator)) {
        basePath = basePath + File.separator;
      }
      return file.getCanonicalPath().startsWith(basePath);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Returns the context of the bundle that loaded clazz, so this class must be loaded from a
   * bundle.
   */
  private <T> BundleContext getBundleContext(final Class<T> clazz) {
    Bundle bundle = FrameworkUtil.getBundle(clazz);
    return bundle.getBundleContext();
  }

  @POST
  @Path("/install/{bundleName}/{startBundle}")
  public Response installBundle(@PathParam("bundleName") final String bundleName,
      @PathParam("startBundle") final boolean start, final File bundleFile) {
    BundleContext bundleContext = getBundleContext(getClass());

    String bundleFinalName = bundleName;

    // For example, 'tool' becomes 'tool.jar', while 'tool.jar' is left as it is.
    if (!bundleFinalName.endsWith(".jar")) {
      bundleFinalName = bundleFinalName + ".jar";
    }

    // The name comes from the URL path, so this file is checked with isInDataArea before any
    // rename.
    File destFile = bundleContext.getDataFile("remoteinstall_" + bundleFinalName);
    // Install from the moved file when the move worked, otherwise from the original upload
    File installFile = isInDataArea(bundleContext, destFile) && bundleFile.renameTo(destFile)
        ? destFile : bundleFile;

    InputStream is = null;
    try {
      is = new FileInputStream(installFile);
      // The absolute path is used as the bundle location, so the location differs depending on
      // whether the move succeeded.
      Bundle bundle = bundleContext.installBundle(installFile.getAbsolutePath(), is);

      // The bundle is started only when it is in the INSTALLED state.
      if (start && (bundle.getState() == Bundle.INSTALLED)) {
        bundle.start();
      }
      LOGGER.info("Installed bundle remotely with name: " + bundleFinalName);
      // Success returns 204 with no body; both catch blocks return 500 with the exception message.
      return Response.noContent().build();
    } catch (FileNotFoundException e) {
      LOGGER.log(Level.SEVERE, "Error during remotely installing bundle " + bundleFinalName, e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
    } catch (BundleException e) {
      LOGGER.log(Level.SEVERE, "Error during remotely installing bundle " + bundleFinalName, e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          LOGGER.log(Level.SEVERE, "Error during remotely installing bundle " + bundleFinalName, e);
        }
      }
    }
  }

}
