/*
 * Returns an HTML page from the swagger-ui classpath folder by the name in the URL, or 404 when no
 * such page exists.
 */
package io.confluent.rbacapi.swagger;

import java.io.InputStream;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Serves the API documentation pages from the classpath folder swagger-ui.
 */
@Path("/security/openapi/swagger-ui")
public class SwaggerFilesResource {

  /**
   * The template admits only letters, digits, dots, underscores and hyphens ending in .html, so
   * the name never contains a slash.
   */
  @GET
  @Path("{file: [A-Za-z0-9_.-]+\\.html}")
  @Produces(MediaType.TEXT_HTML)
  public InputStream page(@PathParam("file") String file) {
    InputStream page = SwaggerFilesResource.class.getResourceAsStream("/swagger-ui/" + file);
    if (page == null) {
      throw new NotFoundException();
    }
    return page;
  }
}
